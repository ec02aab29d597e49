/*
 * Plain record of an area, zone and user id; the short constructor sets id "0".
 */
package com.garlenex.fourSecure.haTab.group.TagGroupDB

data class HealthUser(var area: String,
                      var zone  : String,
                      var user_id: String) {

    constructor(area: String,zone: String) : this(area, zone, "0")


}
