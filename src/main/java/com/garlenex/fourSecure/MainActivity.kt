/*
 * Hosts the main screen and chooses its fragment from the app type and XML version. At startup it
 * sets up the model singletons, the toolbar, push registration and native networking, and it
 * registers geofences stored in a local database when the flavor supports geofencing. onCreate
 * stores this activity in a static field and creates the pending intent and geofencing client that
 * the companion's geofence handlers read. Those handlers must therefore run only after onCreate.
 * If location permission is missing, askPermission starts a request, and
 * onRequestPermissionsResult calls addGeofencesHandler again once the user grants it.
 */
package com.garlenex.fourSecure

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView

import com.garlenex.fourSecure.drawerMenu.brpd.BackgroundService
import com.garlenex.fourSecure.drawerMenu.smartalert.GeoFencingDB.GeoFencingData
import com.garlenex.fourSecure.drawerMenu.smartalert.GeoFencingDB.GeoFencingDatabaseHandler
import com.garlenex.fourSecure.drawerMenu.smartalert.GeoFencingReceiver
import com.garlenex.fourSecure.fcm.CloudMessageManager
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.gcm.GcmMain
import com.garlenex.fourSecure.helpers.AppType
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.mainfragment.MainFragment
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.FavoritesCenter
import com.garlenex.fourSecure.models.MedicalsCenter
import com.garlenex.fourSecure.models.RoomsCenter
import com.garlenex.fourSecure.models.ScenesCenter
import com.crashlytics.android.Crashlytics
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices

import tw.com.climax.icemedia2.network

class MainActivity : SingleFragmentActivity() {
    companion object {

        /**
         * Set only in onCreate, and only for geofencing flavors; the companion handlers
         * dereference it with !!, so calling them earlier throws.
         */
        private var mMainActivity: MainActivity? = null

        /**
         * Request code passed to requestPermissions and matched again in
         * onRequestPermissionsResult.
         */
        var REQ_PERMISSION = 100
            private set

        /**
         * Assigned in onCreate; any use before that throws UninitializedPropertyAccessException.
         */
        private lateinit var geofencingClient: GeofencingClient
        private var geofencingRequest: GeofencingRequest? = null

        /**
         * Marks the launch as a login and carries the firmware version, which onCreate copies into
         * GlobalInfo.sFMVersion.
         */
        fun newIntentForLogin(packageContext: Context, firmwareVersion: String): Intent {
            val intent = Intent(packageContext, MainActivity::class.java)
            intent.putExtra(GlobalInfo.BUNDLE_BOOLEAN_LOGIN_INDICATOR, true)
            intent.putExtra(GlobalInfo.BUNDLE_STRING_FW_VERSION, firmwareVersion)
            return intent
        }

        fun newIntentForNotificationReceived(packageContext: Context): Intent {
            return Intent(packageContext, MainActivity::class.java)
        }

        /**
         * Runs once, when the class is first used, and only on API 21 or higher; gnustl_shared is
         * loaded before network_jni. If either load fails, the whole process exits with status 1.
         */
        init {
            if (Build.VERSION.SDK_INT >= 21) {
                try {
                    System.loadLibrary("gnustl_shared")
                    System.loadLibrary("network_jni")
                } catch (e: UnsatisfiedLinkError) {
                    System.err.println("Native code library [libnetwork_jni.so] failed to load.\n$e")
                    System.exit(1)
                }

            }
        }

        /**
         * Registers each stored geofence row that belongs to the current user, is enabled and is
         * not yet flagged as registered. Without fine location permission it only starts the
         * permission request and returns; the grant callback then repeats this call.
         */
        fun addGeofencesHandler() {
            if (FlavorFactory.getFlavorInstance().isSupportGeofencing()) {
                if (!mMainActivity!!.checkPermission()) {
                    mMainActivity!!.askPermission()
                    return
                }

                val db: GeoFencingDatabaseHandler = GeoFencingDatabaseHandler(mMainActivity!!)
                val list = db.geoDatas
                val mGeofenceList: MutableList<Geofence> = mutableListOf()

                //fill list
                for (i in 0..(list.size - 1)) {
                    val data: GeoFencingData = list.get(i)
                    //確認資訊與Panel Name，以及確認使用者帳號和被設定允許幾何圖形範圍的帳號是相同的
                    if (data.getUserId() == GlobalInfo.sUserID && data.isEnable() == 1 && data.isInGeofencingClient() != 1) {
                        // The panel name is the request ID, so rows with the same panel name map
                        // to the same geofence ID, and the later one replaces the earlier.
                        mGeofenceList.add(Geofence.Builder()
                                // Set the request ID of the geofence. This is a string to identify this
                                // geofence.
                                .setRequestId(data.getPanelName())

                                // Set the circular region of this geofence.
                                .setCircularRegion(
                                        data.getLat().toDouble(),
                                        data.getLong().toDouble(),
                                        data.getRadius()
                                )

                                // The geofence never expires.
                                .setExpirationDuration(Geofence.NEVER_EXPIRE)

                                // Set the transition types of interest. Alerts are only generated for these
                                // transitions.
                                .setTransitionTypes(data.getMethod())
                                .build())
                    }
                }

                // If no row qualified, no request is built or sent.
                if (mGeofenceList.size > 0) {
                    val builder: GeofencingRequest.Builder = GeofencingRequest.Builder()
                    // Both initial triggers are set, so an alert fires at once for the device's
                    // current side of each fence: entering if it is inside, exiting if it is
                    // outside.
                    builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER.or(GeofencingRequest.INITIAL_TRIGGER_EXIT))

                    builder.addGeofences(mGeofenceList)

                    geofencingRequest = builder.build()

                    // Drops any fences already registered under these IDs before they are added
                    // again.
                    geofencingClient.removeGeofences(mGeofenceList.map { it.requestId })

                    val task = geofencingClient.addGeofences(geofencingRequest, mMainActivity!!.geofencePendingIntent)
                    // On success, every enabled row of the current user is flagged as registered
                    // and written back. Later calls then skip those rows.
                    task.addOnSuccessListener {
                        if (list.size > 0) {
                            for (geoFenceData in list) {
                                if (geoFenceData.getUserId() != GlobalInfo.sUserID || geoFenceData.isEnable() != 1) continue
                                geoFenceData.setInGeofencingClient(1)
                                db.addGeofencing(geoFenceData)
                            }
                        }
                    }

                    // A failure is only logged and leaves the flags at their old values, so a
                    // later call tries those rows again.
                    task.addOnFailureListener { exception ->
                        LogUtils.e("climax.4secure", exception.toString())
                    }
                }
            }
        }

        /**
         * Removes every fence registered with this activity's pending intent.
         */
        fun stopGeofencesHandler() {
            geofencingClient.removeGeofences(mMainActivity!!.geofencePendingIntent)
        }
    }

    /**
     * A first back press (repeat count 0) goes to the fragment and is always consumed, so the
     * activity does not finish here. Repeated key events fall through to the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.repeatCount == 0) {
            if (mMainFragment != null) {
                mMainFragment.onBackKeyPressed()
            }
            return true
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Assigned in createFragment.
     */
    private lateinit var mMainFragment: MainFragment;
    /**
     * Created in onCreate, and only for geofencing flavors.
     */
    lateinit  var geofencePendingIntent: PendingIntent

    /**
     * Example: the _4Both type with XML version 6 gets the vdp fragment, and _GX with version 10
     * gets the brpd fragment. Every other combination gets the default main fragment.
     */
    override fun createFragment(): Fragment {
        if (AppType.current == AppType._4Both) {
            when (GlobalInfo.sXML_Version) {
                6 -> {
                    mMainFragment = FlavorFactory.getFlavorInstance().getMainFragment_vdp()
                }
                else -> {
                    mMainFragment = FlavorFactory.getFlavorInstance().getMainFragment()
                }
            }
        } else if (AppType.current == AppType._GX) {
            when (GlobalInfo.sXML_Version) {
                10 -> {
                    mMainFragment = FlavorFactory.getFlavorInstance().getMainFragment_brpd()
                }
                else -> {
                    mMainFragment = FlavorFactory.getFlavorInstance().getMainFragment()
                }
            }
        } else {
            mMainFragment = FlavorFactory.getFlavorInstance().getMainFragment()
        }

        return mMainFragment
    }

    /**
     * The model singletons are created before super.onCreate, so they exist before the base
     * class's setup runs. _4Both with XML version 6 creates none of the optional ones, and
     * MedicalsCenter is created only for _4Secure and _GX.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        DevicesCenter.getInstace()

        Crashlytics.setUserName(GlobalInfo.sUserID)

        if (AppType.current == AppType._4Secure || AppType.current == AppType._GX) {
            ScenesCenter.getInstace()
            FavoritesCenter.getInstace(applicationContext)
            RoomsCenter.getInstace()
            MedicalsCenter.getInstace()
        } else if (AppType.current == AppType._4Both) {
            if (6 != GlobalInfo.sXML_Version) {
                ScenesCenter.getInstace()
                FavoritesCenter.getInstace(applicationContext)
                RoomsCenter.getInstace()
            }
        }
        super.onCreate(savedInstanceState)

        //setup toolbar
        mToolbar = findViewById(R.id.toolbar)
        setSupportActionBar(mToolbar)
        // The !! relies on setSupportActionBar having just installed the toolbar.
        supportActionBar!!.setIcon(R.drawable.titlebar_logo)
        if (FlavorFactory.getFlavorInstance().isShowToolbarSubLogo()) {
            var subLogoImageView: ImageView = findViewById(R.id.sub_logo_image_view)
            subLogoImageView.visibility = View.VISIBLE
        }
        // Cancels every notification this app has posted, each time the activity is created.
        clearAllNotifications()

        // Only the login intent carries this extra; a notification launch leaves the current
        // sFMVersion unchanged.
        var fmVersionValue = getIntent().getStringExtra(GlobalInfo.BUNDLE_STRING_FW_VERSION)
        if (null != fmVersionValue) {
            GlobalInfo.sFMVersion = fmVersionValue
        }

        // The flavor decides whether the token is registered through FCM or through GCM.
        if (FlavorFactory.getFlavorInstance().isSupportFCM()) {
            CloudMessageManager.getInstance().sendRegistrationToServer()
        } else {
            GcmMain.regMobileToken()
        }

        if (AppType.current == AppType._GX) {
            // BRPD: start the background service
            val intent = Intent(this, BackgroundService::class.java)
            startService(intent)
        }

        // Calls into the native library that the companion initializer loads on API 21 or higher.
        network.p2p_init_globals()

        // The static field, the pending intent and the client must all be set before
        // addGeofencesHandler runs, because it reads all three.
        if (FlavorFactory.getFlavorInstance().isSupportGeofencing()) {
            mMainActivity = this
            val intent = Intent(this, GeoFencingReceiver::class.java)
            // Request code 0 with FLAG_UPDATE_CURRENT returns the same PendingIntent on each call.
            // This lets removeGeofences by intent match fences registered in an earlier onCreate.
            geofencePendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)

            geofencingClient = LocationServices.getGeofencingClient(this)

            //ASK permission
            if (checkPermission()) {
                addGeofencesHandler()
            } else {
                askPermission()
            }
        }
    }

    private fun clearAllNotifications() {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancelAll()
        LogUtils.w("climax.4secure", "[GCM] clear all notifications")
    }

    // Geofencing needs the fine location permission
    fun checkPermission(): Boolean {
        val permissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        return permissionState == PackageManager.PERMISSION_GRANTED
    }

    fun askPermission() {
        LogUtils.w("climax.4secure", "===============> askPermission()")
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), REQ_PERMISSION)
    }

    /**
     * Only the first result is checked, because askPermission requests a single permission; on
     * denial, no geofences are registered.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        LogUtils.w("climax.4secure", "===============> onRequestPermissionsResult()")

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == REQ_PERMISSION) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                addGeofencesHandler()
            }
        }
    }
}
