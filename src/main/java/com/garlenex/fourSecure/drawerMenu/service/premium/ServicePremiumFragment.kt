/*
 * Premium page: reuses ServiceBasicFragment's screen and request unchanged, with mLevel set to 2
 * instead of 1.
 */
package com.garlenex.fourSecure.drawerMenu.service.premium

import com.garlenex.fourSecure.drawerMenu.service.basic.ServiceBasicFragment

class ServicePremiumFragment : ServiceBasicFragment() {

    override val mLevel = 2

    companion object {
        fun newInstance(): ServicePremiumFragment {
            return ServicePremiumFragment()
        }
    }
}
