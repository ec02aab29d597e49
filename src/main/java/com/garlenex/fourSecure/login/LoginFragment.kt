/*
 * Runs the login screen: it builds the form, prefills it from remembered credentials in shared
 * preferences, offers fingerprint login on resume, sends the AUTH_LOGIN request and reacts to its
 * result. Saved data is read once into three maps (username to password, server user ID to
 * username, fingerprint-bound user to password), and saveNewCredential and removeCredential keep
 * those maps and the preferences in step. A login starts from the login button or from closing the
 * fingerprint dialog and goes through doLogin. AUTH_LOGINResponseListener then fills GlobalInfo,
 * stores credentials through rememberUserName, sets up geofencing and opens the main activity.
 * Failures go to loginWrongCredentials, the captcha screen or a dialog, chosen by response code
 * and HTTP status. onCreateView must initialise the fields before the login button and attach the
 * checkbox listener last.
 */
package com.garlenex.fourSecure.login

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.drawable.DrawableCompat
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat
import android.support.v7.app.AlertDialog
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.android.volley.NoConnectionError
import com.android.volley.VolleyError
import com.garlenex.fourSecure.BuildConfig
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.MainActivity
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.drawerMenu.smartalert.GeoFencingDB.GeoFencingData
import com.garlenex.fourSecure.drawerMenu.smartalert.GeoFencingDB.GeoFencingDatabaseHandler
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.AppType
import com.garlenex.fourSecure.helpers.Constants
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LevelType
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.PanelCenter
import com.garlenex.fourSecure.register.RegisterUserActivity
import com.garlenex.fourSecure.scanLocalDevices.LanScanActivity
import com.garlenex.fourSecure.websocket.WebsocketReceiver
import com.garlenex.fourSecure.wifiSetup.WifiSetupActivity
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

import org.json.JSONException
import org.json.JSONObject

/**
 * Extends CommandFragment, which supplies sendRESTCommand, startNewActivity and mDialogs. The
 * buttons it shows depend on AppType.current and the flavor from FlavorFactory, so one class
 * drives several different button sets.
 */
class LoginFragment : CommandFragment() {

    /**
     * Tracks whether the setting toggle has revealed the extra buttons. It starts false, so the
     * first tap on mShowHideButton shows them and the next tap hides them.
     */
    private var mShow = false
    private lateinit var mPasswordEditText: EditText
    private lateinit var mUsernameEditText: AutoCompleteTextView
    private lateinit var mShowHideButton: ImageView
    private lateinit var mLoginButton: Button
    /**
     * Nullable and used only through safe calls, so a layout without lanButton leaves it null
     * without crashing.
     */
    private  var mLanButton: Button?= null
    private lateinit var mWifiSetupButton: Button
    /**
     * Stays null unless initInstallerLoginButton runs, which happens only when the flavor enables
     * installer login. For that reason initShowHideButton touches it only through safe calls.
     */
    private var mInstallerLoginButton: Button?= null
    private lateinit var mNewUserButton: Button
    private lateinit var mWrongPassowordViewText: TextView
    /**
     * Maps a server user_id to the username it was saved under. saveNewCredential fills it when a
     * login response supplies an ID, and removeCredential prunes it by value.
     */
    private lateinit var mUseridToUsernameMap: HashMap<String, String>

    // key is username, value is password
    private lateinit var mSavedUsernameMap: HashMap<String, String>
    // key is the fingerprint-bound username, value is password
    private lateinit var mFingerprintUserInfoMap: HashMap<String, String>

    /**
     * Runs when the fingerprint dialog closes. If the stored login type is still fingerprint and a
     * bound user exists, it copies that user and the matching password from
     * mFingerprintUserInfoMap into the fields. It then calls doLogin directly, without the
     * non-empty check the login button uses.
     */
    private val mFingerprintdismissListener = object: DialogInterface.OnDismissListener {
        override fun onDismiss(dialog: DialogInterface?) {
            val sharedPref = activity!!.getSharedPreferences(
                    GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID, Context.MODE_PRIVATE)

            val getLoginType = sharedPref.getInt(Constants.getSharedPreKeyLoginType() ,0)
            val getFingerprintBindingUser = sharedPref.getString(Constants.getSharedPreKeyFingerprintBindingUserID(), "")

            LogUtils.d("[login][fingerprint] getFingerprintBindingUser = ", getFingerprintBindingUser)
            val s = mFingerprintUserInfoMap.keys.toString()
            LogUtils.d("[login][fingerprint] mFingerprintUserInfoMap = ", s)
            if (getLoginType == Constants.LOGIN_FROM_FINGERPRINT && getFingerprintBindingUser != "") {
                mUsernameEditText.setText(getFingerprintBindingUser)
                // A bound user missing from the map gives null here, and setText shows null as an
                // empty field.
                mPasswordEditText.setText(mFingerprintUserInfoMap[getFingerprintBindingUser])
            }

            doLogin()
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // The layout comes from the active flavor, so every view ID looked up without a null check
        // below must exist in each flavor's login layout.
        val v = inflater!!.inflate(FlavorFactory.getFlavorInstance().loginFragmentLayoutResourceID(), container, false)

        // Order matters here. initEditTextFields prefills the fields before attaching their text
        // watchers, and only afterwards does initLoginButton create mLoginButton. If a watcher
        // fired earlier, resetLoginButtonEnabledState would read an uninitialised lateinit and
        // throw.
        initEditTextFields(v)
        initLoginButton(v)
        initNewUserButton(v)

        // The setting toggle is wired only for these four app types, and only when the flavor asks
        // for it. initWifiSetupButton runs for the same app types, so mWifiSetupButton is always
        // set before the toggle can use it.
        if( (AppType.current == AppType._4Door || AppType.current == AppType._4Secure || AppType.current == AppType._4Both || AppType.current == AppType._GX)
                && FlavorFactory.getFlavorInstance().isShowLoginSettingButton()) {
            initShowHideButton(v)
        }

        if(AppType.current == AppType._4Door || AppType.current == AppType._4Secure || AppType.current == AppType._4Both || AppType.current == AppType._GX)
            initWifiSetupButton(v)
        if (FlavorFactory.getFlavorInstance().isShowInstallerLogin_Secom())
            initInstallerLoginButton(v)
        // The CCTV icon is made visible only for flavors that enable it; otherwise its visibility
        // is left as the layout defines it.
        if (FlavorFactory.getFlavorInstance().isShowCCTV_Sp())
            initCCTVButton(v)
        // initOthers attaches the remember-me listener last. As a result, checkbox changes made
        // while loading saved credentials do not call rememberUserName, which needs the fragment
        // view that onCreateView has not yet returned.
        initOthers(v)
        return v
    }

    companion object {
        /**
         * Level codes compared with the login response's level field; only LEVEL_NORMAL is matched
         * in AUTH_LOGINResponseListener.
         */
        private var LEVEL_MANAGER = "0"
        private var LEVEL_NORMAL = "9"

        fun newInstance(): LoginFragment {
            return LoginFragment()
        }
    }

    /**
     * Fingerprint login is offered every time the fragment resumes, not only when it is created,
     * as long as the flavor supports it.
     */
    override fun onResume() {
        super.onResume()

        if (FlavorFactory.getFlavorInstance().isShowFingerprint()) {
            showFingerprintAuth()
        }
    }

    /**
     * Shows the fingerprint dialog only when all of these hold: the saved login type is
     * fingerprint, a bound user ID is stored, and the device has fingerprint hardware with at
     * least one enrolled fingerprint. Otherwise the user just sees the form.
     */
    private fun showFingerprintAuth () {

        val sharedPref = activity!!.getSharedPreferences(
                GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID, Context.MODE_PRIVATE)

        val getLoginType = sharedPref.getInt(Constants.getSharedPreKeyLoginType() ,0)
        val getFingerprintBindingUser = sharedPref.getString(Constants.getSharedPreKeyFingerprintBindingUserID(), "")

        if (getLoginType == Constants.LOGIN_FROM_FINGERPRINT && getFingerprintBindingUser != "") {

            val manager = FingerprintManagerCompat.from(context!!)
            if (manager.isHardwareDetected && manager.hasEnrolledFingerprints()) {
                val s = String.format(getString(R.string.v2_mg_fp_login_title_android),getString(R.string.app_name))
                val fingerprintLoginDialog = FingerprintDialogFragment.newInstance(s, mFingerprintdismissListener)
                // Not cancelable, so back presses and outside taps do not close the dialog.
                fingerprintLoginDialog.isCancelable = false
                fingerprintLoginDialog.show(activity!!.fragmentManager, FingerprintDialogFragment.FRAGMENT_TAG)
            }
        }
    }

    /**
     * Wires the secondary controls: the forgot-password link, the remember-me checkbox, the
     * optional call icon and the version label.
     */
    private fun initOthers(v: View) {

        mWrongPassowordViewText = v.findViewById(R.id.wrong_password_reminder_text_view)

        val forgetPasswordTextView = v.findViewById<TextView>(R.id.forget_password_text_view)
        forgetPasswordTextView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(clickedView: View) {
                startNewActivity(false, LoginForgetPasswordActivity.newIntent(context!!))
            }
        })

        val rememberMeCheckbox = v.findViewById<CheckBox>(R.id.remember_me_checkBox)
        // Every toggle is persisted at once through rememberUserName with no user ID. Checking
        // saves the typed pair and unchecking deletes it, so the user ID map changes only after a
        // successful login.
        rememberMeCheckbox.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                rememberUserName(null)
            }
        })

        if (FlavorFactory.getFlavorInstance().hasCallButtonOnLoginFragment()) {
            val callButton = v.findViewById<ImageView>(R.id.call_image_view)
            // The null check lets a layout without call_image_view skip the listener instead of
            // throwing.
            if (callButton != null) {
                callButton.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(clickedView: View) {
                        // ACTION_DIAL opens the dialer with the service number filled in. The user
                        // still places the call, so no call permission is needed.
                        val intentDial = Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + getString( R.string.service_number)))
                        startActivity(intentDial)
                    }
                })
            }
        }

        val versionTextView = v.findViewById<TextView>(R.id.version_text_view)
        versionTextView.setText(Helper.getVersion())
    }

    /**
     * Binds the two text fields and prefills them. It then sets up dropdown selection,
     * tap-to-open, and the login button's enabled state.
     */
    private fun initEditTextFields(v: View) {

        mPasswordEditText = v.findViewById<EditText>(R.id.password_text_field)
        mUsernameEditText = v.findViewById(R.id.username_text_field)

        loadCredentialsIfPreferred(v)

        mUsernameEditText.setOnItemClickListener(object : AdapterView.OnItemClickListener{
            override fun onItemClick(parent: AdapterView<*>?, clickedView: View?, position: Int, id: Long) {
                // position indexes the adapter's possibly filtered list, so the username is read
                // from parent rather than from the map. The size check ignores positions at or
                // beyond the number of saved usernames.
                if (mSavedUsernameMap.size > position) {
                    //  get the key by its index.
                    val key = parent!!.getItemAtPosition(position) as String
                    val password = mSavedUsernameMap.get(key)
                    mPasswordEditText.setText(password)

                    val rememberMeCheckbox = view!!.findViewById<CheckBox>(R.id.remember_me_checkBox)
                    // If the box was unchecked, this fires its change listener. That listener
                    // calls rememberUserName, which stores the chosen pair again as the last login
                    // username.
                    rememberMeCheckbox.isChecked = true

                    UIHelper.hideSoftKeyboard(activity!!)
                    LogUtils.d("climax.4secure", "[LoginFragment][mUsernameEditText.setOnItemClickListener] key = " + key)
                }
            }
        })

        mUsernameEditText.setOnClickListener(object: View.OnClickListener{
            override fun onClick(clickedView: View) {
                // Tapping the field opens the whole saved-username list before any character is
                // typed, which the threshold of 1 would otherwise require.
                if (!mUsernameEditText.isPopupShowing) {
                    mUsernameEditText.showDropDown()
                }
            }
        })

        mUsernameEditText.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(editable: Editable) {
                // no op
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                // no op
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Both watchers recompute the button state on every edit, so the button is enabled
                // only while both fields are non-empty.
                resetLoginButtonEnabledState()
            }
        })

        mPasswordEditText.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(editable: Editable) {
                // no op
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                // no op
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                resetLoginButtonEnabledState()
            }
        })
    }

    /**
     * Reads the remember-me state, three JSON maps and two usernames from one preferences file.
     * From these it decides what to prefill, then builds the dropdown from the saved usernames.
     */
    private fun loadCredentialsIfPreferred(v: View) {

        val rememberMeCheckbox = v.findViewById<CheckBox>(R.id.remember_me_checkBox)

        val sharedPref = activity!!.getSharedPreferences(
                GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID, Context.MODE_PRIVATE)

        val isUserRemembered = sharedPref.getBoolean(Constants.getSharedPrefKeyRememberUserCheckboxState(),false)

        val savedCredentialMapGSON = sharedPref.getString(Constants.getSharedPrefKeyUserName(),"")
        val savedUseridMapGSON = sharedPref.getString(Constants.getSharedPrefKeyUserID(),"")
        val lastLoginUsername = sharedPref.getString(Constants.getSharedPrefKeyLastLoginUserName(),"")

        val savedFingerprintMapGSON = sharedPref.getString(Constants.getSharePreKeyFingerprintBindingUserLoginInfo(),"")
        val bindingFingerprintUserID = sharedPref.getString(Constants.getSharedPreKeyFingerprintBindingUserID(), "")

        try {
            // Gson returns null for an empty string, and the as? cast yields null for any result
            // that is not a HashMap. Either way a missing preference becomes an empty map, and
            // malformed JSON is caught below with the same outcome.
            mSavedUsernameMap = Gson().fromJson(savedCredentialMapGSON, HashMap::class.java) as? HashMap<String, String> ?: HashMap()
        } catch (e: JsonSyntaxException) {
            mSavedUsernameMap = HashMap()
            LogUtils.e("climax.4secure", "[LoginFragment][loadCredentialsIfPreferred] load saved credential map failed.")
        }

        try {
            mUseridToUsernameMap = Gson().fromJson(savedUseridMapGSON, HashMap::class.java) as? HashMap<String, String> ?: HashMap()
        } catch (e: JsonSyntaxException) {
            mUseridToUsernameMap = HashMap()
            LogUtils.e("climax.4secure", "[LoginFragment][loadCredentialsIfPreferred] load saved mUseridToUsernameMap failed.")
        }


        try {
            mFingerprintUserInfoMap = Gson().fromJson(savedFingerprintMapGSON, HashMap::class.java) as? HashMap<String, String> ?: HashMap()
            var s = mFingerprintUserInfoMap.keys.toString()
            LogUtils.d("[login][fingerprint][hashmap] mFingerprintUserInfoMap = ", s)

        } catch (e: JsonSyntaxException) {
            mFingerprintUserInfoMap = HashMap()
            LogUtils.e("climax.4secure", "[LoginFragment][loadCredentialsIfPreferred] load saved mFingerprintUserInfoMap failed.")
        }

        // With remember-me off, the fields are cleared whatever the maps hold.
        if (isUserRemembered) {

            // for biometrics special case
            if (!mFingerprintUserInfoMap.isEmpty() && bindingFingerprintUserID.isNotEmpty() && bindingFingerprintUserID == lastLoginUsername) {


                // Example: the bound user and the last login are both user1, and user1 is in the
                // fingerprint map. The pair is copied into mSavedUsernameMap through
                // saveNewCredential, which also rewrites the last-login and password keys, and it
                // is then shown in the fields.
                if (mFingerprintUserInfoMap.containsKey(bindingFingerprintUserID)) {
                    saveNewCredential(bindingFingerprintUserID, mFingerprintUserInfoMap.get(bindingFingerprintUserID).toString(), null)
                    rememberMeCheckbox.isChecked = true
                    mUsernameEditText.setText(bindingFingerprintUserID)
                    mPasswordEditText.setText(mFingerprintUserInfoMap.get(bindingFingerprintUserID))
                }

            } else {

                // Otherwise the last login username is looked up in the ordinary saved map. If it
                // was removed, for example by unchecking remember-me for it, the form starts empty
                // with the box unchecked.
                if (mSavedUsernameMap.containsKey(lastLoginUsername)) {
                    rememberMeCheckbox.isChecked = true
                    mUsernameEditText.setText(lastLoginUsername)
                    mPasswordEditText.setText(mSavedUsernameMap.get(lastLoginUsername))
                } else {
                    rememberMeCheckbox.isChecked = false
                    mUsernameEditText.setText("")
                    mPasswordEditText.setText("")
                }
            }

        } else {
            rememberMeCheckbox.isChecked = false
            mUsernameEditText.setText("")
            mPasswordEditText.setText("")
        }

        // Built once from the loaded map and not rebuilt afterwards. Usernames saved while this
        // view lives appear in the dropdown only when the view is created again.
        initAutocompleteDropdownList()
    }

    /**
     * Asks the user to confirm that unchecking remember-me for the fingerprint-bound user also
     * turns off fingerprint login. v is the fragment view, used to reach the checkbox.
     */
    private fun showWarningDialog(v: View) {

        val checkBox = v.findViewById<CheckBox>(R.id.remember_me_checkBox)

        val builder = AlertDialog.Builder(context!!)
        val dialogView = LayoutInflater.from(context!!).inflate(R.layout.dialog_warning_message, null)
        builder.setView(dialogView)

        val buttonOK = dialogView.findViewById<Button>(R.id.ok_button)
        val buttonCancel = dialogView.findViewById<Button>(R.id.cancel_button)
        val title = dialogView.findViewById<TextView>(R.id.title)
        val textMessage = dialogView.findViewById<TextView>(R.id.text2)

        textMessage.text = getString(R.string.v2_mg_bio_uncheck_remember_me_disable_fast_login)

        title.visibility = View.GONE
        buttonCancel.visibility = View.VISIBLE

        val dialog = builder.create()
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(false)

        buttonOK.setOnClickListener( object: View.OnClickListener {
            override fun onClick(clickedView: View) {
                val sharedPref = activity!!.getSharedPreferences(
                        GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID, Context.MODE_PRIVATE)

                val fingerprintBindingUser = sharedPref.getString(Constants.getSharedPreKeyFingerprintBindingUserID(), "")
                val lastLoginUsername = sharedPref.getString(Constants.getSharedPrefKeyLastLoginUserName(),"")
                val mac = GlobalInfo.sMacID

                val hashMap = HashMap<String, String>()
                val gson = Gson()
                // Gson writes an empty HashMap as {}, so OK stores an empty fingerprint map rather
                // than removing the key. loadCredentialsIfPreferred then reads it back as an empty
                // map.
                val jsonMapString = gson.toJson(hashMap)

                val editor = sharedPref.edit()
                // Switching the login type to text entry stops showFingerprintAuth from opening
                // the dialog on later resumes.
                editor.putInt(Constants.getSharedPreKeyLoginType() ,Constants.LOGIN_FROM_EDITTEXT)
                editor.putString(Constants.getSharePreKeyFingerprintBindingUserLoginInfo(), jsonMapString)
                // if last user is binding with Fingerprint, only remove key in these case
                if (fingerprintBindingUser == lastLoginUsername) {
                    // The binding is cleared only if the bound user is the last login, which
                    // rememberUserName has just set to the unchecked username. Per-area flags are
                    // keyed as username + MAC + area index. Example: user1, MAC AABB and 3 areas
                    // clear user1AABB0, user1AABB1 and user1AABB2.
                    editor.putString(Constants.getSharedPreKeyFingerprintBindingUserID(), "")
                    editor.putBoolean(Constants.getShareIsBioLoginActived(), false)
                    val p = PanelCenter.instace.panel
                    val totalNumberOfAreas = p.mNumberOfAreas
                    // 0..totalNumberOfAreas-1 is empty when the panel reports zero areas, so no
                    // flags are touched then.
                    for(i in 0..totalNumberOfAreas-1) {
                        editor.putBoolean(lastLoginUsername + mac + i, false)
                    }
                }
                // apply writes asynchronously, unlike the commit calls elsewhere in this class.
                editor.apply()

                dialog.dismiss()
            }
        })

        // The cancel button goes through dialog.cancel, so it reaches the same cancel listener as
        // the back key.
        buttonCancel.setOnClickListener { dialog.cancel() }

        // keep the remember-me option checked when the user backs out
        dialog.setOnCancelListener {
            // Setting the box back to checked fires its change listener, which saves the typed
            // credentials again through rememberUserName.
            checkBox.isChecked = true
            dialog.dismiss()
        }

        mDialogs.add(dialog)
        dialog.show()
    }

    /**
     * A threshold of 1 makes suggestions appear after one typed character. Rows use
     * credential_list_row and list only usernames, not passwords.
     */
    private fun initAutocompleteDropdownList() {
        // init dropdown list to show saved usernames
        val list = ArrayList(mSavedUsernameMap.keys)
        val adapter = ArrayAdapter(context!!, R.layout.credential_list_row, list)
        mUsernameEditText.threshold = 1
        mUsernameEditText.setAdapter(adapter)
    }

    private fun initLoginButton(v: View) {

        mLoginButton = v.findViewById(R.id.submit_button)
        mLoginButton.setOnClickListener(object :View.OnClickListener {
            override fun onClick(clickedView: View) {
                // Repeats the non-empty check that controls the enabled state, so a click reaches
                // doLogin only with both fields filled.
                if (mUsernameEditText.text.length > 0 && mPasswordEditText.text.length > 0) {
                    doLogin()
                }
            }
        })

        // Sets the first enabled state from the prefilled fields, because the watchers react only
        // to later edits.
        resetLoginButtonEnabledState()
    }

    /**
     * The new-user button is shown only when the flavor enables it and has no setting toggle. With
     * a toggle, it starts hidden and is revealed by the listener from initShowHideButton.
     */
    private fun initNewUserButton(v: View) {
        mNewUserButton = v.findViewById(R.id.new_user_button)

        if (FlavorFactory.getFlavorInstance().isShowNewUser()) {
            mNewUserButton.visibility = View.VISIBLE

            if( FlavorFactory.getFlavorInstance().isShowLoginSettingButton()) {
                mNewUserButton.visibility = View.GONE
            }

            mNewUserButton.setOnClickListener( object: View.OnClickListener{
                override fun onClick(clickedView: View) {
                    startNewActivity(false, RegisterUserActivity.newIntent(context!!, FlavorFactory.getFlavorInstance().registerTypeBeforeLogin()))
                }
            })

        }
    }

    /**
     * Applies the new-user visibility rule to both the Wi-Fi setup and LAN buttons. The LAN button
     * is hidden outright when the flavor has no LAN scan.
     */
    private fun initWifiSetupButton(v: View) {
        mWifiSetupButton = v.findViewById(R.id.wifiSetupButton)
        if (FlavorFactory.getFlavorInstance().isShowWifiWizard()) {
            mWifiSetupButton.visibility = View.VISIBLE

            if( FlavorFactory.getFlavorInstance().isShowLoginSettingButton()) {
                mWifiSetupButton.visibility = View.GONE
            }

            mWifiSetupButton.setOnClickListener( object: View.OnClickListener {

                override fun onClick(clickedView: View) {
                    startNewActivity(false, WifiSetupActivity.newIntentFromLogin(context!!))
                }
            })


        }

        mLanButton = v.findViewById(R.id.lanButton)
        if (FlavorFactory.getFlavorInstance().shouldShowLanScanFragment()) {
            mLanButton?.visibility = View.VISIBLE

            if( FlavorFactory.getFlavorInstance().isShowLoginSettingButton()) {
                mLanButton?.visibility = View.GONE
            }

            mLanButton?.setOnClickListener( object: View.OnClickListener {

                override fun onClick(clickedView: View) {
                    startNewActivity(false, LanScanActivity.newIntent(context!!))
                }
            })

        } else {
            mLanButton?.visibility = View.GONE
        }
    }

    /**
     * Opens another app by package name. If it is not installed, it falls back to the store page
     * through the market scheme, and if nothing handles that, to the store's web page.
     */
    private fun initCCTVButton(v: View) {

        val cctvImageView = v.findViewById<ImageView>(R.id.cctv_image_view)
        cctvImageView.visibility = View.VISIBLE
        cctvImageView.setOnClickListener(object:View.OnClickListener {
            override fun onClick(clickedView: View) {
                val packageName = "com.gzch.lsplat.bitdog"
                val launchIntent = activity!!.packageManager.getLaunchIntentForPackage(packageName)
                if (launchIntent != null) {
                    startActivity(launchIntent)//null pointer check in case package name was not found
                } else
                {
                    try
                    {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)))
                    }
                    catch (anfe: ActivityNotFoundException)
                    {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)))
                    }
                }
            }
        })
    }

    /**
     * Toggles the extra buttons as one group. On show, the LAN and installer buttons still obey
     * their flavor checks, while Wi-Fi setup and new user are shown without a check.
     */
    private fun initShowHideButton(v: View) {
        mShowHideButton = v.findViewById<ImageView>(R.id.setting_showhide)
        mShowHideButton.setOnClickListener( object: View.OnClickListener{
            override fun onClick(clickedView: View) {
                if (mShow) {
                    mLanButton?.visibility = View.GONE
                    mWifiSetupButton.visibility = View.GONE
                    mNewUserButton.visibility = View.GONE
                    mInstallerLoginButton?.visibility = View.GONE
                    mShow = false
                } else {
                    if (FlavorFactory.getFlavorInstance().shouldShowLanScanFragment()) {
                        mLanButton?.visibility = View.VISIBLE
                    }
                    mWifiSetupButton.visibility = View.VISIBLE
                    mNewUserButton.visibility = View.VISIBLE
                    if (FlavorFactory.getFlavorInstance().isShowInstallerLogin_Secom()) {
                        mInstallerLoginButton?.visibility = View.VISIBLE
                    }
                    mShow = true
                }
            }
        })
    }

    /**
     * Starts hidden even when enabled; only the setting toggle reveals it.
     */
    private fun initInstallerLoginButton(v: View) {
        mInstallerLoginButton = v.findViewById(R.id.installer_login_button)

        mInstallerLoginButton!!.setOnClickListener( object: View.OnClickListener {
            override fun onClick(clickedView: View) {
                startNewActivity(false, SecomInstallerLoginActivity.newIntent(context!!))
            }
        })

        mInstallerLoginButton!!.visibility = View.GONE
    }

    /**
     * Called from both text watchers and from initLoginButton, so mLoginButton must already be
     * initialised whenever either field can change.
     */
    private fun resetLoginButtonEnabledState() {
        mLoginButton.isEnabled = mPasswordEditText.text.length > 0 && mUsernameEditText.text.length > 0
    }


    /**
     * commit writes synchronously, so the saved state is on disk before the caller continues, for
     * example before the main activity starts after login.
     */
    @SuppressLint("CommitPrefEdits")
    private fun rememberUserName(userid: String?) {
        // Persists or erases the typed credentials according to the remember-me box, and records
        // the password in GlobalInfo.sLoginPassword either way. userid is the server's user_id
        // after a login and null when called from a checkbox change.
        val rememberMeCheckbox = view!!.findViewById<CheckBox>(R.id.remember_me_checkBox)

        val sharedPref = activity!!.getSharedPreferences(
                GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID, Context.MODE_PRIVATE)
        val editor = sharedPref.edit()

        val fingerprintUserID = sharedPref.getString(Constants.getSharedPreKeyFingerprintBindingUserID(), "")



        // The fields are read through the view by the same IDs that mUsernameEditText and
        // mPasswordEditText were bound to.
        val userNameEditText = view!!.findViewById<EditText>(R.id.username_text_field)
        val passwordEditText = view!!.findViewById<EditText>(R.id.password_text_field)
        val userName = userNameEditText.getText().toString()
        val pw = passwordEditText.getText().toString()
        GlobalInfo.sLoginPassword = pw

        if (rememberMeCheckbox.isChecked) {
            saveNewCredential(userName, pw, userid)
            editor.putBoolean(Constants.getSharedPrefKeyRememberUserCheckboxState(), rememberMeCheckbox.isChecked)
            editor.commit()
        } else {
            // Unchecking still records the username as the last login, which the warning dialog
            // then compares with the fingerprint-bound user.
            removeCredential(userName)
            editor.remove(Constants.getSharedPrefKeyPassword())
            editor.putString(Constants.getSharedPrefKeyLastLoginUserName(), userName)
            editor.putBoolean(Constants.getSharedPrefKeyRememberUserCheckboxState(), rememberMeCheckbox.isChecked)
            editor.commit()

            // Only unchecking for the fingerprint-bound user asks whether to disable fingerprint
            // login; other users are simply forgotten.
            if (userName == fingerprintUserID) {
                showWarningDialog(view!!)
                return
            }
        }
    }

    @SuppressLint("CommitPrefEdits")
    private fun saveNewCredential(username: String, password: String, userid: String?) {
        if (username.length > 0 && password.length > 0) {
            mSavedUsernameMap[username] = password

            val gson = Gson()
            val jsonMapString = gson.toJson(mSavedUsernameMap)

            val sharedPref = activity!!.getSharedPreferences(
                    GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID, Context.MODE_PRIVATE)
            val editor = sharedPref.edit()
            editor.putString(Constants.getSharedPrefKeyUserName(), jsonMapString)
            editor.putString(Constants.getSharedPrefKeyPassword(), password)
            editor.putString(Constants.getSharedPrefKeyLastLoginUserName(), username)
            editor.commit()

            if(userid != null) {
                mUseridToUsernameMap.put(userid, username)

                // The same editor is reused, so this second commit writes the ID map on top of the
                // values already committed.
                var gson = Gson()
                var jsonString = gson.toJson(mUseridToUsernameMap)
                editor.putString(Constants.getSharedPrefKeyUserID(), jsonString)
                editor.commit()
            }
        }
    }

    /**
     * Removes the username from the saved map and every user ID entry that points to it, then
     * writes both maps back. An empty username changes nothing.
     */
    @SuppressLint("CommitPrefEdits")
    private fun removeCredential(username: String) {
        if (username.length > 0) {
            mSavedUsernameMap.remove(username)

            // An explicit iterator allows entries to be removed while walking the map. Several IDs
            // may map to one username, and all of them are dropped.
            val iter = mUseridToUsernameMap.entries.iterator()
            while (iter.hasNext()) {
                val e = iter.next()
                if (username == e.value) {
                    iter.remove()
                }
            }


            val gson = Gson()
            val jsonMapString = gson.toJson(mSavedUsernameMap)

            val sharedPref = activity!!.getSharedPreferences(
                    GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID, Context.MODE_PRIVATE)

            val editor = sharedPref.edit()

            editor.putString(Constants.getSharedPrefKeyUserName(), jsonMapString)
            editor.commit()


            var gson1 = Gson()
            var jsonMapStringUserID = gson1.toJson(mUseridToUsernameMap)
            editor.putString(Constants.getSharedPrefKeyUserID(), jsonMapStringUserID)
            editor.commit()


        }
    }

    /**
     * Shown when a 406 error body carries code 009. The OK button only dismisses the dialog.
     */
    private fun showNotSupportedAccontDialog() {
        val builder = AlertDialog.Builder(context!!)
        builder.setTitle(R.string.v2_mg_login_userid_not_supported)
        builder.setPositiveButton(R.string.v2_ok, DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
        val dialog = builder.create()
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(false)
        mDialogs.add(dialog)
        dialog.show()
    }

    /**
     * Builds the account, password and login_entry body and sends AUTH_LOGIN with a progress
     * dialog. Results arrive in AUTH_LOGINResponseListener or AUTH_LOGINErrorListener.
     */
    private fun doLogin() {
        val params = JSONObject()

        val loginEntry: String

        // login_entry depends on the app type, and for _4Secure and _4Both also on the build
        // flavor. Any other app type throws NoWhenBranchMatchedException, so a new AppType needs a
        // branch here before it can log in.
        when (AppType.current) {
            AppType._4Secure -> loginEntry =
            when(BuildConfig.FLAVOR) {
                "four_secure_secom" -> "Homeportal-4Secure"
                "four_secure_secom_test" -> "Homeportal-4Secure"
                "secu24" -> "Homeportal-secu24"
                "of_vco"-> "of_vco"
                "p1" -> "Homeportal-P1"
                else -> "Homeportal-1"
            }

            AppType._4Control -> loginEntry = "Homeportal-4Secure"
            AppType._4Door -> loginEntry = "VDP-1"
            AppType._4Both -> loginEntry =
                    when(BuildConfig.FLAVOR) {
                        "secom_merge" -> "Homeportal-4Secure"
                        else -> "Homeportal-1"
                    }
            AppType._GX -> loginEntry = "Homeportal-4Secure"
            else -> throw NoWhenBranchMatchedException()
        }

        // The catch only logs, and the request is still sent afterwards.
        try {
            params.put("account", mUsernameEditText.getText().toString())
            params.put("password", mPasswordEditText.getText().toString())
            params.put("login_entry", loginEntry)
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }

        // sUserID is set to the typed account before the request is sent; the response listener
        // sets it again from the field on success.
        GlobalInfo.sUserID = mUsernameEditText.getText().toString()

        val showProgressDialog = true
        sendRESTCommand(HomePortalCommands.AUTH_LOGIN, null, params, AUTH_LOGINResponseListener(this, showProgressDialog), AUTH_LOGINErrorListener(this, showProgressDialog, HomePortalCommands.AUTH_LOGIN), showProgressDialog, null)
    }

    /**
     * Marks the form as holding wrong credentials: red icons, a cleared password, tinted
     * backgrounds and the reminder text. The username is kept so the user can retry.
     */
    private fun loginWrongCredentials() {
        val passwordIcon = mPasswordEditText.getCompoundDrawables()[0]

        val pwIcon = ContextCompat.getDrawable(context!!, R.drawable.icon_pw_red)
        // Both new icons take the password icon's bounds, so they match its size.
        // setCompoundDrawables, unlike the intrinsic-bounds variant, uses bounds that must be set
        // beforehand.
        pwIcon.setBounds(passwordIcon.bounds)

        val userNameIcon = ContextCompat.getDrawable(context!!, R.drawable.icon_username_red)
        userNameIcon.setBounds(passwordIcon.bounds)

        mPasswordEditText.setCompoundDrawables(pwIcon, null, null, null)
        mUsernameEditText.setCompoundDrawables(userNameIcon, null, null, null)
        // Clearing the password also disables the login button through its text watcher.
        mPasswordEditText.setText("")
        if (BuildConfig.FLAVOR == "gpbm") {
            tintWidget(mPasswordEditText, R.color.colorPrimaryDark)
            tintWidget(mUsernameEditText, R.color.colorPrimaryDark)
        } else {
            tintWidget(mPasswordEditText, R.color.wrongPW)
            tintWidget(mUsernameEditText, R.color.wrongPW)
        }

        mWrongPassowordViewText.visibility = View.VISIBLE
    }

    /**
     * wrap lets DrawableCompat tint on older API levels. mutate keeps the tint from spreading to
     * other views that share the same background drawable.
     */
    private fun tintWidget(view: View, color: Int) {
        val wrappedDrawable = DrawableCompat.wrap(view.background)
        DrawableCompat.setTint(wrappedDrawable.mutate(), ContextCompat.getColor(context!!, color))

        view.background = wrappedDrawable
    }

    /**
     * Called for code 010. It resets the login type to text entry, empties the fingerprint map to
     * {} and clears the bound user only if it matches the typed username. Unlike the warning
     * dialog, it leaves the bio flag and per-area keys alone and commits synchronously.
     */
    private fun removeFingerPrintBindingUserID() {

        val sharedPref = activity!!.getSharedPreferences(
                GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID, Context.MODE_PRIVATE)

        val fingerprintBindingUser = sharedPref.getString(Constants.getSharedPreKeyFingerprintBindingUserID(), "")
        val loginUsername = mUsernameEditText.getText().toString()

        val hashMap = HashMap<String, String>()
        val gson = Gson()
        val jsonMapString = gson.toJson(hashMap)

        val editor = sharedPref.edit()
        editor.putInt(Constants.getSharedPreKeyLoginType() ,Constants.LOGIN_FROM_EDITTEXT)
        editor.putString(Constants.getSharePreKeyFingerprintBindingUserLoginInfo(), jsonMapString)
        if (fingerprintBindingUser == loginUsername) {
            editor.putString(Constants.getSharedPreKeyFingerprintBindingUserID(), "")
        }

        editor.commit()
    }

    /**
     * A nested, non-inner class. It receives the fragment as referencedFragment and casts it to
     * LoginFragment to reach private members.
     */
    private class AUTH_LOGINResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyResponseListener(outerclass, mShowProgressDialog) {
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            val fragment = referencedFragment as LoginFragment

            // A true result is the success path. The token is needed only here, and a success
            // response without a token does nothing further.
            if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                if (responseJsonObject.has("token")) {
                    try {
                        GlobalInfo.sToken = responseJsonObject.getString("token")

                        // Each getString on data throws JSONException if its key is absent. The
                        // catch at the end then logs and skips navigation, while any GlobalInfo
                        // fields already set stay set.
                        val data = responseJsonObject.getJSONObject("data")

                        val isMaster = data.getString("master")
                        // master is compared with the string 1, so any other value, for example 0,
                        // gives a non-master user.
                        GlobalInfo.sIsMasterUser = (isMaster == "1")

                        GlobalInfo.sXML_Version = Integer.valueOf(data.getString("xml_version"))

                        GlobalInfo.sUserID = fragment.mUsernameEditText.getText().toString()
                        GlobalInfo.sMacID = data.getString("mac")
                        // The master MAC starts equal to the login MAC.
                        GlobalInfo.sMasterMacID = GlobalInfo.sMacID
                        GlobalInfo.sId = data.getString("user_id")

                        if (data.has("ipcam_view_time")) {
                            GlobalInfo.sIpcamViewTime = data.getString("ipcam_view_time")
                        }

                        // isNull is also true for an absent key, so level is optional. Only
                        // LEVEL_NORMAL changes sSecomUserLevel, and other values leave it
                        // unchanged.
                        if(!data.isNull("level")) {
                            val userLevel = data.getString("level")

                            when(userLevel) {
                                LEVEL_NORMAL -> {
                                    // Normal user
                                    GlobalInfo.sSecomUserLevel = LevelType.Normal
                                }
                             }
                        }

                        if(data.has("temperature_format")) {
                            GlobalInfo.sTempertureFormat = data.getString("temperature_format")
                        }

                        if(data.has("weight_format")) {
                            GlobalInfo.sWeightFormat = data.getString("weight_format")
                        }

                        val topic = data.getString("ws_topic")
                        // sub websocket
                        WebsocketReceiver.getInstance().setTopic(topic)

                        val sharedPref = fragment.activity!!.getSharedPreferences(
                                GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID, Context.MODE_PRIVATE)

                        val editor = sharedPref.edit()
                        // Stores the MAC under the typed username plus the getSharePreKeyMacID
                        // suffix, so each account keeps its own MAC.
                        editor.putString(fragment.mUsernameEditText.getText().toString() + Constants.getSharePreKeyMacID(), data.getString("mac"))

                        editor.apply()

                        // store login info to shared preference
                        fragment.rememberUserName(data.getString("user_id"))

                        // start main activity
                        val version = data.getString("fw_version")
                        // These three fields are optional and keep their earlier GlobalInfo values
                        // when absent.
                        if(data.has("security"))
                            GlobalInfo.sSecurity = data.getString("security")
                        if(data.has("pers"))
                            GlobalInfo.sPers = data.getString("pers")
                        if(data.has("medical"))
                            GlobalInfo.sMedical = data.getString("medical")

                        // geofencing
                        if (FlavorFactory.getFlavorInstance().isSupportGeofencing()) {

                            // bHasGeoData stays true only if geo_fencing_info exists and has
                            // non-empty longitude, latitude and radius. Any gap marks the data as
                            // not ready, though values already parsed are still stored in
                            // GlobalInfo.
                            var bHasGeoData = true

                            var geoMethod = 1

                            var geoLong = 0.0f
                            var geoLat = 0.0f
                            var geoRadius = 0.0f

                            if (data.has("geo_fencing") && (data.getString("geo_fencing").length > 0)) {
                                // A missing or empty geo_fencing value keeps method 1.
                                geoMethod = data.getString("geo_fencing").toInt()
                            }

                            if (data.has("geo_fencing_info")) {
                                val geoInfo = data.getJSONObject("geo_fencing_info")

                                if (geoInfo.has("longitude") && (geoInfo.getString("longitude").length > 0)) {
                                    geoLong = geoInfo.getString("longitude").toFloat()
                                    GlobalInfo.sGeoFencingLong = geoLong
                                } else
                                    bHasGeoData = false

                                if (geoInfo.has("latitude") && (geoInfo.getString("latitude").length > 0)) {
                                    geoLat = geoInfo.getString("latitude").toFloat()
                                    GlobalInfo.sGeoFencingLat = geoLat
                                } else
                                    bHasGeoData = false

                                if (geoInfo.has("radius") && (geoInfo.getString("radius").length > 0)) {
                                    geoRadius = geoInfo.getString("radius").toFloat()
                                    GlobalInfo.sGeoFencingRadius = geoRadius
                                } else
                                    bHasGeoData = false
                            } else
                                bHasGeoData = false

                            // Only 1, 2 and 3 are kept; any other number, for example 5, falls
                            // back to 1.
                            when (geoMethod) {
                                1 -> GlobalInfo.sGeofencingMethod = 1
                                2 -> GlobalInfo.sGeofencingMethod = 2
                                3 -> GlobalInfo.sGeofencingMethod = 3
                                else -> GlobalInfo.sGeofencingMethod = 1
                            }

                            GlobalInfo.sGeofencingDataReady = bHasGeoData

                            if (GlobalInfo.sGeofencingDataReady == true) {

                                // A local record is created from server values only when none
                                // exists for this user; an existing record keeps its own enabled
                                // flag.
                                val db = GeoFencingDatabaseHandler(fragment.context!!)
                                var data = db.getGeoDatasByUserId(GlobalInfo.sUserID)

                                if (data == null) {
                                    data = GeoFencingData(GlobalInfo.sUserID, GlobalInfo.sMacID,
                                            GlobalInfo.sUserID, geoLat, geoLong, geoRadius, 0, GlobalInfo.sGeofencingMethod, 0)
                                    db.addGeofencing(data)
                                }

                                // Server coordinates and method overwrite the stored record only
                                // while it is enabled, and addGeofencing writes it back.
                                GlobalInfo.sEnableGeoFencing = (data!!.isEnable == 1)

                                if (GlobalInfo.sEnableGeoFencing == true) {
                                    data!!.method = GlobalInfo.sGeofencingMethod
                                    data!!.lat = geoLat
                                    data!!.long = geoLong
                                    data!!.radius = geoRadius
                                    db.addGeofencing(data)
                                }
                            }
                        }

                        // Navigation comes last, after credentials, MAC and geofencing are stored.
                        // fw_version was read before the optional fields, so a missing version
                        // aborts the whole login.
                        fragment.startNewActivity(true, MainActivity.newIntentForLogin(fragment.context!!, version))
                    } catch (e: JSONException) {
                        Helper.logExecptionStackTrace(e)
                    }

                }
            } else {

                // Failure codes get the same handling as a 406 body in the error listener: 011 and
                // 010 mark wrong credentials, 010 also drops the fingerprint binding, and 018
                // opens the captcha screen. Other codes do nothing here.
                if ( responseJsonObject.has("code")) {
                    // code stays empty if getString fails, and an empty code matches no branch.
                    var code = ""
                    try {
                         code = responseJsonObject.getString("code")
                    } catch (e: JSONException) {
                        Helper.logExecptionStackTrace(e)
                    }

                    if ( code == "011" || code == "010" ) {
                        fragment.loginWrongCredentials()
                        if( code == "010") {
                            fragment.removeFingerPrintBindingUserID()
                        }
                    } else {
                        if (code == "018") {
                            fragment.startNewActivity(true, LoginCaptchaActivity.newIntent(fragment.context!!))
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles failed requests. outerclass is kept as a field because showBillingDialog needs its
     * context and startActivity.
     */
    private class AUTH_LOGINErrorListener(private val outerclass: CommandFragment, mShowProgressDialog: Boolean, mCommandName: String) : VolleyErrorListener(outerclass, mShowProgressDialog, mCommandName) {

        /**
         * Not cancelable, so the only way out is OK, which dismisses the dialog and opens
         * URL_BILLING_PAGE. Unlike the other dialogs here, it is not added to mDialogs.
         */
        private fun showBillingDialog() {
            val builder = AlertDialog.Builder(outerclass.context!!)
            builder.setTitle("Go to the billing page")
            builder.setMessage(R.string.v2_mg_login_service_suspend)
            builder.setPositiveButton(R.string.v2_ok, DialogInterface.OnClickListener { dialog, which ->
                dialog.dismiss()

                    val url = Constants.URL_BILLING_PAGE

                    outerclass.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            })
            val dialog = builder.create()
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)
            dialog.show()
        }

        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            val fragment = referencedFragment as LoginFragment

            // With no connection and LAN scan available, the user is told to switch to LAN. This
            // check comes first, so such errors skip body parsing.
            if (volleyError is NoConnectionError && FlavorFactory.getFlavorInstance().shouldShowLanScanFragment()) {
                val builder = AlertDialog.Builder(fragment.context!!)
                builder.setTitle("")
                builder.setMessage(R.string.v2_mg_switch_to_lan_before_login)
                builder.setPositiveButton(R.string.v2_ok, DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
                val dialog = builder.create()
                dialog.setCancelable(false)
                fragment.mDialogs.add(dialog)
                dialog.show()
            } else if (UIHelper.getResString(R.string.base_url).contains("v2")){

                if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
                    try {
                        val body = String(volleyError.networkResponse.data, Charsets.UTF_8)
                        // Gson reads the body into a Map whose values are strings, numbers, lists
                        // or maps. code is then cast to String, so the server must send it as a
                        // quoted value.
                        val bodyJson = Gson().fromJson(body, Map::class.java)

                        if (bodyJson != null) {
                            LogUtils.d("climax.4secure", "[LoginFragment][doLogin] body json = " + bodyJson)

                            if (bodyJson.containsKey("code")) {

                                val code =bodyJson["code"] as String

                                // Codes are checked per HTTP status. 406 covers wrong credentials,
                                // captcha and the unsupported-account dialog, 409 handles only
                                // code 040, and other statuses are ignored.
                                when (volleyError.networkResponse.statusCode) {
                                    406 -> {
                                        if (code == "011" || code == "010") {
                                            fragment.loginWrongCredentials()
                                            if (code == "010") {
                                                fragment.removeFingerPrintBindingUserID()
                                            }
                                        } else if (code == "018") {
                                            fragment.startNewActivity(true, LoginCaptchaActivity.newIntent(fragment.context!!))

                                        } else if (code == "009") {
                                            fragment.showNotSupportedAccontDialog()
                                        }
                                    }
                                    409 -> {
                                        if (code == "040") {
                                            // With service plan levels enabled, the billing dialog
                                            // is shown; otherwise the body's message field is
                                            // shown as a toast.
                                            val enableServicePlanLevel = FlavorFactory.getFlavorInstance().isEnableServicePlanLevel()
                                            if (enableServicePlanLevel) {
                                                showBillingDialog()
                                            } else {
                                                UIHelper.showToast(bodyJson["message"] as String)
                                            }
                                        }
                                    }
                                    else -> {}
                                }
                            }
                        }
                    }  catch (e: IllegalStateException) {
                        // Gson throws IllegalStateException or JsonSyntaxException for bodies it
                        // cannot read as a JSON object; both are only printed, and no dialog
                        // appears.
                        e.printStackTrace()
                    } catch (e: JsonSyntaxException) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }
}
