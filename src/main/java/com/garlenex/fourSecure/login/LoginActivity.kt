/*
 * Hosts the login fragment and prepares the app when it is launched. On create it starts
 * Crashlytics, calls setMCheckIdle(false) and hides the toolbar. A duplicate launcher start only
 * finishes itself. Any other start opens GCM for flavors without FCM support and copies the
 * bundled config.json asset into the app's private files directory. Each onStart asks for fine
 * location permission when the flavor supports geofencing. The companion's intent clears the
 * existing task, so login becomes the only screen.
 */
package com.garlenex.fourSecure.login

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat

import com.garlenex.fourSecure.MainActivity
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.gcm.GcmMain
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.crashlytics.android.Crashlytics

import io.fabric.sdk.android.Fabric

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

@Suppress("DEPRECATION")
class LoginActivity : SingleFragmentActivity() {

    override fun createFragment(): Fragment {
        return LoginFragment.newInstance()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Fabric.with(this, Crashlytics())
        setMCheckIdle(false)


        hideToolbar(true)

        /*
         * When launched from the launcher with ACTION_MAIN while this activity is not the task root,
         * an existing task is already running, so this instance is finished instead of starting over.
         */
        if (!isTaskRoot && intent.hasCategory(Intent.CATEGORY_LAUNCHER) &&
                intent.action != null && intent.action == Intent.ACTION_MAIN) {
            // This duplicate instance skips both the GCM setup and the config copy, so the task
            // that is already running is left as it is.
            finish()
        } else {
            // GCM is opened only for flavors that report no FCM support.
            if (!FlavorFactory.getFlavorInstance().isSupportFCM()) {
                val gcm = GcmMain.getInstance()
                val gcmSt = gcm.openGCM(this)
                LogUtils.d("climax.4secure", "[LoginActivity] GCM onCreate, state=" + gcmSt.toString())
            }

            // This runs on every fresh create, and FileOutputStream truncates the existing file,
            // so the asset overwrites any earlier copy.
            copyConfigToFileDir()
        }
    }

    override fun onStart() {
        super.onStart()
        
        if(FlavorFactory.getFlavorInstance().isSupportGeofencing()) {
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // The request uses MainActivity's REQ_PERMISSION code, and it is made again on
                // every start until the permission is granted.
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), MainActivity.REQ_PERMISSION)
            }
        }

    }

    private fun copyConfigToFileDir() {
        val assetManager = assets
        // An IOException from opening, copying or closing is logged and swallowed, so login goes
        // on without a fresh copy.
        try {
            val inputStream = assetManager.open("config.json")
            val outFile = File(applicationContext.filesDir.absolutePath, "config.json")
            val out = FileOutputStream(outFile) // will be on file dir: /data/user/0/<package_name>/files

            copyFile(inputStream, out)

            inputStream.close()
            out.flush()
            out.close()

        } catch (e: IOException) {
            Helper.logExecptionStackTrace(e)
        }

    }

    @Throws(IOException::class)
    private fun copyFile(input: InputStream, out: OutputStream) {
        // The loop reads into a 1 KB buffer until read returns -1 and writes only the bytes
        // actually read. For example, a 2500-byte asset is written as 1024, 1024 and 452 bytes.
        val buffer = ByteArray(1024)
        var read: Int = input.read(buffer)
        while (read != -1) {
            out.write(buffer, 0, read)
            read = input.read(buffer)
        }
    }

    companion object {

        fun newIntent(packageContext: Context): Intent {
            val intent = Intent(packageContext, LoginActivity::class.java)
            // NEW_TASK together with CLEAR_TASK removes every activity in the task before login
            // starts.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            return intent
        }
    }

}
