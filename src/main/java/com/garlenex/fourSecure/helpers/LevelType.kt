/*
 * An enum of two levels, Manager and Normal.
 */
package com.garlenex.fourSecure.helpers

enum class LevelType {
    Manager,
    Normal
}
