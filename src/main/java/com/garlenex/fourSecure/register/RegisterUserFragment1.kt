/*
 * First step of the user registration wizard. It picks a layout from the app type and the flavor
 * flags, and hides or shows the device-choice views. It records whether a panel user or a VDP user
 * is being registered in GlobalInfo.sRegisterNewPanelUser. The Next button either moves to
 * RegisterUserFragment2 or, for the Blaupunkt flavor, first walks through guide images. Those
 * guide steps are tracked by mBlauPunktSteps, which switchGuideImg steps back through. The cancel
 * menu item and the first guide step both lead to the same exit dialog.
 */
package com.garlenex.fourSecure.register

import android.os.Bundle
import android.support.v4.app.FragmentTransaction
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.AppType
import com.garlenex.fourSecure.helpers.UIHelper

class RegisterUserFragment1 : CommandFragment() {

    /**
     * Set in onCreateOptionsMenu; stays null until the menu has been inflated.
     */
    private var mMenuItemCancelButton: MenuItem? = null

    override fun onCreateView(
            inflater: LayoutInflater?,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        // Without this, onCreateOptionsMenu is not called and the cancel button never appears.
        setHasOptionsMenu(true)
        // The branches are tried in order and the first match wins. For example, a _GX app whose
        // flavor shows device selected mode gets fragment_new_user_setup1, not the GX layout. Only
        // the last branch sets sRegisterNewPanelUser here, from the activity's register type; the
        // other layouts set it from the radio group when Next is pressed.
        val layout = if (AppType.current == AppType._4Both
                || FlavorFactory.getFlavorInstance().isShowDeviceSelectedMode()) {
            R.layout.fragment_new_user_setup1
        }
        else if (AppType.current == AppType._GX) {
            R.layout.fragment_new_user_setup1_gx
        }
        else if (FlavorFactory.getFlavorInstance().isShowBlaupunktFirstTimeRegistration()) {
            R.layout.fragment_new_user_step1_bp
        }
        else {
            // This branch requires the host activity to be a RegisterUserActivity, or the cast
            // throws.
            if ((activity as RegisterUserActivity).mRegisterType == RegisterUserActivity.RegisterType.VDP) {
                GlobalInfo.sRegisterNewPanelUser = false
                R.layout.fragment_new_user_setup1_vdp
            } else {
                GlobalInfo.sRegisterNewPanelUser = true
                R.layout.fragment_new_user_setup1_panel
            }
        }

        val v = inflater!!.inflate(layout, container, false)

        // When the device choice is shown but the flavor does not offer VDP, both the VDP radio
        // button and its image are removed from the layout.
        if (FlavorFactory.getFlavorInstance().isShowDeviceSelectedMode() && !FlavorFactory.getFlavorInstance().isShowVDP()) {
            v.findViewById<RadioButton>(R.id.radio_vdp).visibility = View.GONE
            v.findViewById<ImageView>(R.id.vdp_image_view).visibility = View.GONE
        }

        if(  FlavorFactory.getFlavorInstance().isHidePanelIcon_Sp() ) {
            val v_panel = v.findViewById<View>(R.id.panel_block)
            val v_panel_center = v.findViewById<View>(R.id.panel_image_center)
            v_panel.visibility = View.GONE
            v_panel_center.visibility = View.GONE
        }

        // Show Z-series logic:
        if( FlavorFactory.getFlavorInstance().isSupportZXRegistration()){
            val v_z = v.findViewById<ImageView>(R.id.z_series_image_view)
            val v_z_button = v.findViewById<RadioButton>(R.id.radio_z_series)
            v_z.visibility = View.VISIBLE
            v_z_button.visibility = View.VISIBLE
        }

        
        val nextButton = v.findViewById<Button>(R.id.next_button)

        // The three lateinit guide views are bound only for the Blaupunkt flavor. The Blaupunkt
        // branch of Next and switchGuideImg read them, and reading them before this binding throws
        // UninitializedPropertyAccessException.
        if( FlavorFactory.getFlavorInstance().isShowBlaupunktFirstTimeRegistration() ) {
            mBPguideIMG = v.findViewById(R.id.description_image)
            mStepNums = v.findViewById(R.id.steps_numbs_text_view)
            mDescription = v.findViewById(R.id.description_text_view)
        }

        nextButton.setOnClickListener {
            // Determine register device
            if (AppType.current == AppType._4Both || AppType.current == AppType._GX || FlavorFactory.getFlavorInstance().isShowDeviceSelectedMode()) {
                val radioGroup = v.findViewById<RadioGroup>(R.id.radio_group)
                // True when either the panel or the Z-series radio button is checked. False when
                // VDP is checked or nothing is checked, since checkedRadioButtonId is then -1.
                GlobalInfo.sRegisterNewPanelUser =
                        // Panel
                        (radioGroup.checkedRadioButtonId == R.id.radio_panel
                                // Z series
                                || radioGroup.checkedRadioButtonId == R.id.radio_z_series);
            }


            if( FlavorFactory.getFlavorInstance().isShowBlaupunktFirstTimeRegistration() ) {
                // Each press advances one guide step. Step 0 shows image 2, sets the step text to
                // 0+2 = "2" and moves the counter to 1. Step 1 shows image 3_4, sets the text to
                // "3" and moves the counter to 2. Step 2 leaves the guide and does not change the
                // counter.
                when( mBlauPunktSteps ) {
                    0 -> {
                        ImageViewAnimatedNext(  mBPguideIMG, R.drawable.blaupunkt_login_animate_2 )
                        mStepNums.text = (mBlauPunktSteps + 2).toString();
                        mDescription.setText(R.string.v2_registration_connect_power)
                        mBlauPunktSteps++;
                    }
                    1 -> {
                        ImageViewAnimatedNext(  mBPguideIMG, R.drawable.blaupunkt_login_animate_3_4 )
                        mStepNums.text = (mBlauPunktSteps + 2).toString();
                        mDescription.setText(R.string.v2_registration_light_up)
                        mBlauPunktSteps++;
                    }
                    2 -> {
                        // Builds its own transaction so the next fragment is added under
                        // TAG_REGISTER_USER_FRAGMENT2, while using the same enter/exit animations.
                        val ft: FragmentTransaction = activity.supportFragmentManager.beginTransaction()
                        ft.setCustomAnimations(
                            R.anim.enter_from_right, R.anim.exit_to_left)
                        ft.replace(R.id.fragment_container,RegisterUserFragment2.newInstance(),RegisterUserActivity.TAG_REGISTER_USER_FRAGMENT2).commit()
                    }
                }
            }
            else {
                UIHelper.replaceFragmentWithAnimationNext(activity as SingleFragmentActivity, RegisterUserFragment2.newInstance())
            }
        }

        // Restores the radio buttons from the stored choice, so returning to this screen shows the
        // earlier selection. The Z-series button is not set here.
        if (AppType.current == AppType._4Both || AppType.current == AppType._GX) {
            val radioPanel = v.findViewById<RadioButton>(R.id.radio_panel)
            val radioVDP = v.findViewById<RadioButton>(R.id.radio_vdp)
            val panelImage = v.findViewById<ImageView>(R.id.panel_image_view)
            val vdpImage = v.findViewById<ImageView>(R.id.vdp_image_view)

            radioPanel.isChecked = GlobalInfo.sRegisterNewPanelUser
            radioVDP.isChecked = !GlobalInfo.sRegisterNewPanelUser

            // Tapping an image is routed to a listener that holds the matching radio button.
            panelImage.setOnClickListener(PanelImageClickListener(radioPanel))
            vdpImage.setOnClickListener(VdpImageClickListener(radioVDP))
        }

        return v
    }

    private lateinit var mDescription: TextView
    private lateinit var mBPguideIMG: ImageView
    private lateinit var mStepNums: TextView

    /**
     * Ranges over 0..2. Next raises it from 0 or 1, and switchGuideImg lowers it from 1 or 2.
     */
    private var mBlauPunktSteps: Int  = 0
    /**
     * Loads the exit-left and enter-right animations and sets both to 200 ms. Only the
     * out-animation is started here; its listener receives the target image and the in-animation.
     */
    fun ImageViewAnimatedNext(v: ImageView, new_image: Int) {
        val anim_out = AnimationUtils.loadAnimation(context, R.anim.exit_to_left)
        val anim_in = AnimationUtils.loadAnimation(context, R.anim.enter_from_right)
        anim_out.duration = 200
        anim_in.duration = 200
        anim_out.setAnimationListener(GuideImageNextAnimationListener( v, new_image, anim_in ))
        v.startAnimation(anim_out)
    }

    /**
     * Mirror of ImageViewAnimatedNext with the directions reversed, used when stepping back.
     */
    fun ImageViewAnimatedBack(v: ImageView, old_image: Int) {
        val anim_out = AnimationUtils.loadAnimation(context, R.anim.exit_to_right)
        val anim_in = AnimationUtils.loadAnimation(context, R.anim.enter_from_left)
        anim_out.duration = 200
        anim_in.duration = 200
        anim_out.setAnimationListener(GuideImageBackAnimationListener( v, old_image, anim_in ))
        v.startAnimation(anim_out)
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)

        inflater!!.inflate(R.menu.menu_cancel_button, menu)

        // findItem returns null when the inflated menu has no such id, hence the check below.
        mMenuItemCancelButton = menu!!.findItem(R.id.cancel_button)

        if (mMenuItemCancelButton != null) {
            mMenuItemCancelButton!!.isVisible = true
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        if (id == R.id.cancel_button) {
            showExitWizardDialog()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * The dialog is added to mDialogs, a list held by CommandFragment. Only the positive button is
     * set; choosing it finishes the whole wizard activity.
     */
    private fun showExitWizardDialog() {
        val builder = AlertDialog.Builder(context)
        builder.setTitle("")
        builder.setMessage(R.string.v2_wifi_wizard_exit_alert)
        builder.setPositiveButton(R.string.v2_yes) { _, _ ->
            activity.finish()
        }
        val dialog = builder.create()
        mDialogs.add(dialog)
        dialog.show()
    }

    /**
     * Steps the Blaupunkt guide back one step. The step text shows the counter before it is
     * decremented: at 2 it shows image 2 and "2" and drops to 1; at 1 it shows image 1 and "1" and
     * drops to 0. At 0 it offers to exit instead.
     */
    fun switchGuideImg(){
        when( mBlauPunktSteps ) {
            0 -> {
                showExitWizardDialog()
            }
            1 -> {
                ImageViewAnimatedBack(mBPguideIMG, R.drawable.blaupunkt_login_animate_1 )
                mStepNums.text = mBlauPunktSteps.toString();
                mDescription.setText(R.string.v2_registration_connect_ethernet)
                mBlauPunktSteps--;
            }
            2 -> {
                ImageViewAnimatedBack(mBPguideIMG, R.drawable.blaupunkt_login_animate_2 )
                mStepNums.text = mBlauPunktSteps.toString();
                mDescription.setText(R.string.v2_registration_connect_power)
                mBlauPunktSteps--;
            }
        }
    }

    companion object {
        fun newInstance(): RegisterUserFragment1 {
            return RegisterUserFragment1()
        }
    }
}
