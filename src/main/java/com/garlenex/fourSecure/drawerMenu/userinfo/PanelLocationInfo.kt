/*
 * Mutable panel address record, Serializable so it can be passed between components.
 */
package com.garlenex.fourSecure.drawerMenu.userinfo

import java.io.Serializable

data class PanelLocationInfo(
    var address: String, var city: String, var state: String, var zipCode: String
) : Serializable
