/*
 * Shows a titled dialog while the fingerprint sensor listens, and tells the caller's dismiss
 * listener only after a successful read. The fragment must be made with newInstance, because that
 * is the only place the title and listener are set. onResume starts authentication with a fresh
 * CancellationSignal and onPause cancels it, so listening runs only while the dialog is in the
 * foreground. A success sets mAuthenticated before dismissing the dialog, and onDismiss checks
 * that flag.
 */
package com.garlenex.fourSecure.login

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.content.DialogInterface
import android.hardware.fingerprint.FingerprintManager
import android.os.Bundle
import android.os.CancellationSignal

import com.garlenex.fourSecure.R

@Suppress("DEPRECATION")
class FingerprintDialogFragment : DialogFragment() {

    private var mTitle: String = ""
    private var mDismissListener: DialogInterface.OnDismissListener? = null
    private var mCancellationSignal: CancellationSignal? = null
    /**
     * This stays false when the dialog is dismissed in any other way, so in that case the listener
     * is not told.
     */
    private var mAuthenticated = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // brought back by the system without its title and listener: LoginFragment shows a new one when it resumes
        if (mDismissListener == null) dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(activity)
                .setTitle(mTitle)
                .setIcon(R.drawable.icon_fingerprint)
                .create()
    }

    override fun onResume() {
        super.onResume()
        // Without a fingerprint service, no authentication starts and the dialog simply stays
        // open.
        val manager = activity.getSystemService(FingerprintManager::class.java) ?: return
        val signal = CancellationSignal()
        mCancellationSignal = signal
        // Only success is handled here; failed reads and errors leave the dialog open.
        manager.authenticate(null, signal, 0, object : FingerprintManager.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: FingerprintManager.AuthenticationResult?) {
                mAuthenticated = true
                dismiss()
            }
        }, null)
    }

    override fun onPause() {
        super.onPause()
        mCancellationSignal?.cancel()
        mCancellationSignal = null
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        if (mAuthenticated) {
            mDismissListener?.onDismiss(dialog)
        }
    }

    companion object {
        const val FRAGMENT_TAG = "FingerprintDialogFragment"

        fun newInstance(title: String, listener: DialogInterface.OnDismissListener): FingerprintDialogFragment {
            val fragment = FingerprintDialogFragment()
            fragment.mTitle = title
            fragment.mDismissListener = listener
            return fragment
        }
    }
}
