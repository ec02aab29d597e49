/*
 * Shows a selectable list of voucher levels and, when present, the subscription expiry time. On
 * each resume the fragment sends a voucher-level request, and its success callback calls updateUI,
 * which redraws the list and shows or hides the expiry block. The list rows read the fragment's
 * mCurrentVoucherLevel to place the check mark. Each level row opens its own detail activity when
 * tapped. init must run from onCreateView before updateUI, because updateUI uses the lateinit
 * views that init assigns.
 */
package com.garlenex.fourSecure.drawerMenu.service

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.drawerMenu.service.basic.ServiceBasicActivity
import com.garlenex.fourSecure.drawerMenu.service.premium.ServicePremiumActivity
import com.garlenex.fourSecure.drawerMenu.service.premiumPlus.ServicePremiumPlusActivity
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.UIHelper

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

import org.json.JSONObject

class ServicePaymentFragment : CommandFragment() {
    companion object {
        fun newInstance(): ServicePaymentFragment {
            return ServicePaymentFragment()
        }
    }

    private lateinit var mLevelRecyclerView: RecyclerView
    private lateinit var mExpireTimeBlock: View
    private lateinit var mDateTextView: TextView
    /**
     * Public level read by row binding and by updateUI; 1, 2 and 3 map to the basic, premium and
     * premium plus rows, and it starts at 1 until code elsewhere changes it.
     */
    var mCurrentVoucherLevel = 1

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The inflater is force-unwrapped, so a null inflater throws here instead of returning a
        // null view.
        val view = inflater!!.inflate(R.layout.fragment_service_payment, container, false)
        init(view)
        return view
    }

    private fun init(v: View) {
        val viewManager = LinearLayoutManager(context)
        // The rows come from the flavor's level list, so the list's order and length follow the
        // build flavor and not this fragment.
        val viewAdapter = VoucherLevelAdapter(FlavorFactory.getFlavorInstance().getVoucherLevel())

        mLevelRecyclerView = v.findViewById<View>(R.id.voucher_level_recycler_view) as RecyclerView
        mLevelRecyclerView.layoutManager = viewManager
        mLevelRecyclerView.adapter = viewAdapter

        mExpireTimeBlock = v.findViewById(R.id.expire_time_block)
        mDateTextView = v.findViewById(R.id.date_textview)

    }

    override fun onResume() {
        super.onResume()
        // Requesting in onResume rather than in onCreateView refreshes the level each time the
        // screen returns to the foreground, such as after one of the level activities closes.
        doGetVoucherLevel()
    }

    private fun doGetVoucherLevel() {
        val params = JSONObject()
        val showProgressDialog = true

        // The request body is an empty JSON object; the session token is the only data sent with
        // it.
        sendRESTCommand(HomePortalCommands.VOUCHER_LEVEL_GET, GlobalInfo.sToken, params,
                object : VolleyResponseListener(this, showProgressDialog) {
                    override fun onResponse(response: JSONObject?) {
                        super.onResponse(response)
                        // Called with no argument, so expireTime is the empty string: level 1
                        // hides the expiry block, and levels 2 and 3 leave it as it was.
                        updateUI()
                    }
                },
                object : VolleyErrorListener(this, showProgressDialog, HomePortalCommands.PANEL_PASS_CODE) {},
                showProgressDialog, null)
    }

    private inner class VoucherLevelAdapter : RecyclerView.Adapter<VoucherLevelAdapter.VoucherLevelViewHolder> {
        private val items : ArrayList<Int>
        /**
         * Lazy, so the inflater is built from the fragment's context on first row creation, when
         * the fragment is attached, not when the adapter is constructed.
         */
        private val mInflater: LayoutInflater by lazy { LayoutInflater.from(context) }

        constructor(items: ArrayList<Int>) {
            this.items = items
        }

        inner class VoucherLevelViewHolder : RecyclerView.ViewHolder {
            var mRootView: ViewGroup
            var mCheckImageView: ImageView
            var mVoucherLevelTextView: TextView

            constructor(itemView: View) : super(itemView) {
                mRootView = itemView.findViewById(R.id.root_view)
                mCheckImageView = itemView.findViewById(R.id.check_image_view)
                mVoucherLevelTextView = itemView.findViewById(R.id.voucher_level_text_view)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VoucherLevelAdapter.VoucherLevelViewHolder {
            val v = mInflater.inflate(R.layout.voucher_level_list_row, parent, false)
            return VoucherLevelViewHolder(v)
        }

        override fun onBindViewHolder(holder: VoucherLevelViewHolder, position: Int) {
            val voucherLevel = items[position]

            // Check mark
            if (voucherLevel == mCurrentVoucherLevel) {
                holder.mCheckImageView.visibility = View.VISIBLE
            } else if (voucherLevel != mCurrentVoucherLevel) {
                holder.mCheckImageView.visibility = View.GONE
            }

            // Level row
            if (voucherLevel == 1) {
                // Level name
                val levelName = UIHelper.getResString(R.string.v2_service_level_basic) + getLevelPrice("v2_service_level_basic_price")
                // The label is the level name plus an optional price suffix; a price string of
                // "9.99" gives "<level name> - $9.99", and a missing price leaves the name alone.
                holder.mVoucherLevelTextView.text = levelName

                // A level value other than 1, 2 or 3 falls through every branch, leaving this
                // row's text and click listener as they were.
                holder.mRootView.setOnClickListener({
                    startNewActivity(false, ServiceBasicActivity.newIntent(context))
                })
            } else if (voucherLevel == 2) {
                // Level name
                val levelName = UIHelper.getResString(R.string.v2_service_level_premium) + getLevelPrice("v2_service_level_premium_price")
                holder.mVoucherLevelTextView.text = levelName

                holder.mRootView.setOnClickListener({
                    startNewActivity(false, ServicePremiumActivity.newIntent(context))
                })
            } else if (voucherLevel == 3) {
                // Level name
                val levelName = UIHelper.getResString(R.string.v2_service_level_premium_plus) + getLevelPrice("v2_service_level_premium_plus_price")
                holder.mVoucherLevelTextView.text = levelName

                holder.mRootView.setOnClickListener({
                    startNewActivity(false, ServicePremiumPlusActivity.newIntent(context))
                })
            }
        }

        override fun getItemCount(): Int {
            return items.size
        }

        // For price
        private fun getLevelPrice(name :String): String {
            // Looks the price up by resource name at run time, so a flavor without that string
            // yields null and the suffix is dropped.
            val price = UIHelper.getStringResourceByName(name)
            return if (price != null) " - $" + price else ""
        }
    }

    fun updateUI(expireTime: String = "") {
        // Rebinding every row moves the check mark to the row matching mCurrentVoucherLevel.
        mLevelRecyclerView.adapter.notifyDataSetChanged()

        when (mCurrentVoucherLevel) {
            1 -> { // Basic
                mExpireTimeBlock.visibility = View.GONE
            }
            2 -> { // Premium
                // The expiry block is shown only for a non-empty string that parses strictly;
                // otherwise levels 2 and 3 keep the block's current visibility and text.
                if (expireTime.length > 0 && isTimeValid(expireTime)) {
                    mExpireTimeBlock.visibility = View.VISIBLE
                    mDateTextView.text = getTimeFormat(expireTime)
                }
            }
            3 -> { // Premium Plus
                if (expireTime.length > 0 && isTimeValid(expireTime)) {
                    mExpireTimeBlock.visibility = View.VISIBLE
                    mDateTextView.text = getTimeFormat(expireTime)
                }
            }
        }
    }

    private fun getTimeFormat(time : String) : String {
        // Input pattern must match the one in isTimeValid; the strict check there ensures this
        // lenient parse does not throw.
        val inputsdf = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault())
        var format : SimpleDateFormat ?= null

        // Output ordering follows the user's date setting: 0 keeps year/month/day, 1 gives
        // day/month/year, and any other value gives month/day/year, each with two spaces before
        // the time.
        when (GlobalInfo.sUserInfo.mDateFormat) {
            0 -> {
                format = SimpleDateFormat("yyyy/MM/dd  HH:mm:ss", Locale.getDefault())
            }
            1 -> {
                format = SimpleDateFormat("dd/MM/yyyy  HH:mm:ss", Locale.getDefault())
            }
            else -> {
                format = SimpleDateFormat("MM/dd/yyyy  HH:mm:ss", Locale.getDefault())
            }
        }

        val date = inputsdf.parse(time)
        val formattedTime = format.format(date)

        return formattedTime
    }

    private fun isTimeValid(time: String) : Boolean {
        var conversuccess = true
        val format = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault())
        try {
            // Strict mode rejects out-of-range fields such as month 13 or hour 25, which lenient
            // parsing would roll into a later date.
            format.setLenient(false)
            format.parse(time)
        } catch (e: ParseException) {
            // Only a ParseException is caught, so the method returns false for unparsable input
            // instead of throwing.
            conversuccess = false
            e.printStackTrace();
        }

        // DateFormat.parse reads from the start of the string, so text after a valid timestamp
        // does not make this false.
        return conversuccess
    }
}
