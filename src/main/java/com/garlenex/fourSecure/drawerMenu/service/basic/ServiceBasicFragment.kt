/*
 * Shows one service level with its price, and posts that level to the server when Save is pressed.
 * The level comes from mLevel, which subclasses override with 2 for premium and 3 for premium
 * plus. The same value picks the label built in onCreateView and the number sent by
 * doPostVoucherLevel, and the screen closes only after a successful reply.
 */
package com.garlenex.fourSecure.drawerMenu.service.basic

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.UIHelper

import org.json.JSONObject

open class ServiceBasicFragment : CommandFragment() {

    /**
     * This value is read only in onCreateView and doPostVoucherLevel, both after construction, so
     * an overriding subclass value is already in place when it is used.
     */
    protected open val mLevel = 1

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater!!.inflate(R.layout.fragment_service_level, container, false)
        val levelTextView = v.findViewById<TextView>(R.id.voucher_level_text_view)
        // Any level other than 1 or 2 gets the premium plus label.
        levelTextView.text = when (mLevel) {
            1 -> getString(R.string.v2_service_level_basic) + getLevelPrice("v2_service_level_basic_price")
            2 -> getString(R.string.v2_service_level_premium) + getLevelPrice("v2_service_level_premium_price")
            else -> getString(R.string.v2_service_level_premium_plus) + getLevelPrice("v2_service_level_premium_plus_price")
        }
        v.findViewById<Button>(R.id.btn_save).setOnClickListener { doPostVoucherLevel() }
        return v
    }

    private fun getLevelPrice(name: String): String {
        val price = UIHelper.getStringResourceByName(name)
        // If the price resource holds 9.99, the suffix is " - $9.99". If the named resource is not
        // found, the label is the level name alone.
        return if (price != null) " - $" + price else ""
    }

    private fun doPostVoucherLevel() {
        val params = JSONObject()
        // The level is sent as a JSON number; the premium page, for example, sends {"level":2}.
        params.put("level", mLevel)

        sendRESTCommand(HomePortalCommands.VOUCHER_LEVEL_POST, GlobalInfo.sToken, params,
                object : VolleyResponseListener(this, true) {
                    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                        if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                            referencedFragment.finishCurrentActivity()
                        }
                    }
                },
                VolleyErrorListener(this, true, HomePortalCommands.VOUCHER_LEVEL_POST), true, null)
    }

    companion object {
        fun newInstance(): ServiceBasicFragment {
            return ServiceBasicFragment()
        }
    }
}
