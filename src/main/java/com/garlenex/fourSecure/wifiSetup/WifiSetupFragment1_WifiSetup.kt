/*
 * Shows the first step of a Wi-Fi setup wizard: it picks a layout and description texts by device
 * type, sets the step dots, and wires a Next and a Reset button. The type and edit flag are read
 * in onCreateView, so setType and setIsEdit must run before the view is created. The Next listener
 * reads them again at click time. Location permission is checked twice. On view creation a
 * non-cancelable dialog asks for both location permissions. On Next, a missing permission sends
 * the user to a leave-app description step instead of the device route. Next otherwise chooses one
 * of three following fragments by type and flavor, while Reset swaps in a factory-reset fragment
 * on the back stack.
 */
package com.garlenex.fourSecure.wifiSetup

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.app.FragmentTransaction
import android.support.v7.app.AlertDialog
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.AppType
import com.garlenex.fourSecure.helpers.Constants
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper

class WifiSetupFragment1_WifiSetup : CommandFragment() {

    /**
     * Edit flag: for the R1 and R3 types it cuts the description to two lines, and for every
     * non-VDP type it is passed on to the next fragment.
     */
    var mIsEditIPCAm: Boolean = false

    /**
     * Selects the layout, the description texts and the Next destination. A value matching none of
     * the four non-VDP constants in setupDescription leaves the layout's own texts and image.
     */
    var mType = 0

    /**
     * Changing the type after the view exists does not re-inflate or relabel the screen, but it
     * does change where Next goes, since the listener reads mType at click time.
     */
    fun setType(type: Int) {
        mType = type
    }

    fun setIsEdit(bEdit: Boolean) {
        mIsEditIPCAm = bEdit
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View
        // Only the VDP type gets fragment_wifi_setup1. Every other type uses the secom_z1 layout,
        // which must hold descriptionA to descriptionD and app_image_view for setupDescription to
        // find them.
        if(mType == Constants.WIFI_SETUP_ITEM_VDP) { //ipcam 3(manual) 4(step)
            view = inflater!!.inflate(R.layout.fragment_wifi_setup1, container, false)
        }else{
            view = inflater!!.inflate(R.layout.fragment_wifi_setup1_secom_z1, container, false)
        }

        setupDescription(view)

        val mNextButton = view.findViewById<Button>(R.id.next_button)
        val mResetButton = view.findViewById<Button>(R.id.reset_button)

        val mStepsDots = view.findViewById<CircleIndicator>(R.id.steps_indicator)
        // The indicator is optional in the layout, so dots are set only when the view has one.
        if (null != mStepsDots)
            setStepDotsCount(mStepsDots)

        mNextButton.setOnClickListener {
            // Checked again at click time because the user may have refused the dialog shown at
            // creation or revoked the permission since.
            val permissionCheck1 = ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.ACCESS_COARSE_LOCATION)
            val permissionCheck2 = ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.ACCESS_FINE_LOCATION)

            // Both permissions must be granted. If either is missing, the leave-app description
            // fragment is shown with its tag, and the return skips the device routing.
            if (permissionCheck1 != PackageManager.PERMISSION_GRANTED
                || permissionCheck2 != PackageManager.PERMISSION_GRANTED) {
                UIHelper.replaceFragmentWithAnimationNext(activity as SingleFragmentActivity, WifiSetupFragment2_LeaveAppDescription.newInstance()
                    ,WifiSetupActivity.TAG_WIFI_SETUP_FRAGMENT_2_LEAVE_APP_DESCRIPTION)
                return@setOnClickListener
            }

            // Routing: any non-VDP type goes to the 1_5 step, carrying type and edit flag. VDP
            // goes to the route selection when the flavor enables QR code setup, and to the access
            // point auto scan otherwise.
            if (mType != Constants.WIFI_SETUP_ITEM_VDP) {
                val obj = WifiSetupFragment1_5_WifiSetup.newInstance();
                obj.setType(mType)
                obj.setIsEdit(mIsEditIPCAm)
                UIHelper.replaceFragmentWithAnimationNext(activity as SingleFragmentActivity, obj)
            } else if (FlavorFactory.getFlavorInstance().isShowQRcodeSetup) {
                UIHelper.replaceFragmentWithAnimationNext(activity as SingleFragmentActivity, WifiSetupFragment2_SelectRouteToSetup.newInstance())
            }else{
                UIHelper.replaceFragmentWithAnimationNext(activity as SingleFragmentActivity, WifiSetupFragment2_5_AutoScanIPCamAP.newInstance())
            }
        }

        mResetButton.setOnClickListener{
            // Fade transition with addToBackStack(null), so Back returns to this screen. Unlike
            // Next, this path calls the fragment manager directly rather than UIHelper.
            val fm = activity.getSupportFragmentManager()
            fm.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .replace(R.id.fragment_container, WifiSetupFragment1_FactoryReset.newInstance())
                    .addToBackStack(null)
                    .commit()
        }

        // Request permission
        val permissionCheck1 = ContextCompat.checkSelfPermission(activity,
                Manifest.permission.ACCESS_COARSE_LOCATION)
        val permissionCheck2 = ContextCompat.checkSelfPermission(activity,
                Manifest.permission.ACCESS_FINE_LOCATION)
        // The dialog is not cancelable, so the only way out is OK, which issues the request for
        // both permissions under one request code. The dialog is also kept in mDialogs.
        if (permissionCheck1 != PackageManager.PERMISSION_GRANTED
            || permissionCheck2 != PackageManager.PERMISSION_GRANTED) {
            LogUtils.w(TAG,"[WifiSetupFragment1_WifiSetup][onCreateView] permission.ACCESS_COARSE_LOCATION not granted ")
            val builder = AlertDialog.Builder(context)
            builder.setTitle(R.string.v2_mg_android_permission_request)
            builder.setMessage(R.string.v2_mg_android_permission_coarse_location)
            builder.setPositiveButton(R.string.v2_ok,
                { _, _ ->
                    requestPermissions(
                            arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION),
                            Constants.PERMISSION_REQUEST_ACCESS_COARSE_LOCATION)
                })
            val dialog = builder.create()
            dialog.setCancelable(false)
            mDialogs.add(dialog)
            dialog.show()
        }

        return view
    }

    /**
     * The result is only logged, and the screen does not change. Only grantResults[0] is examined,
     * which is the coarse permission since it is first in the request array. An empty result array
     * is logged as rejected.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        LogUtils.i(TAG,"[WifiSetupFragment1_WifiSetup][onRequestPermissionsResult] requescode = "+requestCode)
        when (requestCode) {
            // location permission request sent from the dialog in onCreateView
            Constants.PERMISSION_REQUEST_ACCESS_COARSE_LOCATION -> {
                if (grantResults.size != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    LogUtils.i(TAG,"[WifiSetupFragment1_WifiSetup][onRequestPermissionsResult] PERMISSION_REQUEST_ACCESS_COARSE_LOCATION granted")
                } else {
                    LogUtils.w(TAG,"[WifiSetupFragment1_WifiSetup][onRequestPermissionsResult] PERMISSION_REQUEST_ACCESS_COARSE_LOCATION rejected")
                }
            }
        }
    }

    /**
     * HPGW and Z1 fill all four lines with their own button text and image. R1 and R3 do the same
     * when not editing. In edit mode they show two edit lines and blank the other two. Their image
     * depends only on the type, not on the edit flag.
     */
    private fun setupDescription(v: View) {
        if (mType == Constants.WIFI_SETUP_ITEM_VDP) {
            // the VDP layout keeps its own description texts
        } else {
            val mDescript1 = v.findViewById<TextView>(R.id.descriptionA)
            val mDescript2 = v.findViewById<TextView>(R.id.descriptionB)
            val mDescript3 = v.findViewById<TextView>(R.id.descriptionC)
            val mDescript4 = v.findViewById<TextView>(R.id.descriptionD)
            val mDescriptImage = v.findViewById<ImageView>(R.id.app_image_view)


            when (mType) {
                Constants.WIFI_SETUP_ITEM_HPGW -> {
                    mDescript1.setText(getString(R.string.v2_wifi_wizard_start_info_mac))
                    mDescript2.setText(getString(R.string.v2_wifi_wizard_start_info_power))
                    mDescript3.setText(getString(R.string.v2_wifi_wizard_start_info_button_panel))
                    mDescript4.setText(getString(R.string.v2_wifi_wizard_start_info_light_indication_panel))
                    mDescriptImage.setImageResource(R.drawable.factory_reset_h)
                }
                Constants.WIFI_SETUP_ITEM_Z1 -> {
                    mDescript1.setText(getString(R.string.v2_wifi_wizard_start_info_mac))
                    mDescript2.setText(getString(R.string.v2_wifi_wizard_start_info_power))
                    mDescript3.setText(getString(R.string.v2_wifi_wizard_start_info_button_z))
                    mDescript4.setText(getString(R.string.v2_wifi_wizard_start_info_light_indication_panel))
                    mDescriptImage.setImageResource(R.drawable.factory_reset_z_1)
                }
                Constants.WIFI_SETUP_ITEM_R1 -> {
                    if (mIsEditIPCAm) {
                        mDescript1.setText(getString(R.string.v2_wifi_wizard_edit_info_button_ipcam))
                        mDescript2.setText(getString(R.string.v2_wifi_wizard_edit_info_light_indication_ipcam))
                        mDescript3.setText("")
                        mDescript4.setText("")

                    } else {
                        mDescript1.setText(getString(R.string.v2_wifi_wizard_start_info_mac))
                        mDescript2.setText(getString(R.string.v2_wifi_wizard_start_info_power))
                        mDescript3.setText(getString(R.string.v2_wifi_wizard_start_info_button_ipcam))
                        mDescript4.setText(getString(R.string.v2_wifi_wizard_start_info_light_indication_ipcam))
                    }
                    mDescriptImage.setImageResource(R.drawable.factory_reset_ipcam_2)
                }
                Constants.WIFI_SETUP_ITEM_R3 -> {
                    if (mIsEditIPCAm) {
                        mDescript1.setText(getString(R.string.v2_wifi_wizard_edit_info_button_ipcam))
                        mDescript2.setText(getString(R.string.v2_wifi_wizard_edit_info_light_indication_ipcam))
                        mDescript3.setText("")
                        mDescript4.setText("")

                    } else {
                        mDescript1.setText(getString(R.string.v2_wifi_wizard_start_info_mac))
                        mDescript2.setText(getString(R.string.v2_wifi_wizard_start_info_power))
                        mDescript3.setText(getString(R.string.v2_wifi_wizard_start_info_button_ipcam))
                        mDescript4.setText(getString(R.string.v2_wifi_wizard_start_info_light_indication_ipcam))
                    }
                    mDescriptImage.setImageResource(R.drawable.factory_reset_ipcam_1)
                }
            }
        }
    }

    /**
     * With AppType _4Both the wizard shows 6 dots, or 5 when GlobalInfo.sXML_Version equals 6. Any
     * other app type gets a count of 0 in both version branches. setCurrent(0) marks this screen
     * as the first step.
     */
    private fun setStepDotsCount(stepdots: CircleIndicator) {
        if (AppType.current == AppType._4Both) {
            if (GlobalInfo.sXML_Version != 6) {
                stepdots.setCount(6)
                stepdots.setCurrent(0)
            } else {
                stepdots.setCount(5)
                stepdots.setCurrent(0)
            }
        } else {
            if (GlobalInfo.sXML_Version != 6) {
                stepdots.setCount(0)
                stepdots.setCurrent(0)
            } else {
                stepdots.setCount(0)
                stepdots.setCurrent(0)
            }
        }
    }

    companion object {
        /**
         * Shared tag for every LogUtils line in this fragment.
         */
        private const val TAG = "climax.4secure"

        fun newInstance(): WifiSetupFragment1_WifiSetup {
            return WifiSetupFragment1_WifiSetup()
        }

    }
}
