/*
 * Holds one device binding row, copied to and from the brpd_binding table.
 */
package com.garlenex.fourSecure.drawerMenu.brpd.BRPDDB

data class BRPDBindData(var user_id:String,
                      var mac:String,
                      var name:String,
                      var device_id:String,
                      var lowB:Int)
