package com.garlenex.fourSecure.drawerMenu

import android.app.Dialog
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.widget.EditText

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.UIHelper

import org.json.JSONObject

/**
 * Code prompt shown before a protected setting opens. codeType 0 asks for the panel's master code
 * (checked against the server), any other type for the account password (the remembered [password]).
 */
class CodeDialogManager(private val fragment: CommandFragment, private val password: String, private val codeType: Int,
                        pinCodeCheckType: Int, private val listener: OnConfirmPasswordListener) {

    interface OnConfirmPasswordListener {
        fun onSuccess()
        fun onFailure(message: String)
    }

    fun getDialog(): Dialog {
        val view = LayoutInflater.from(fragment.context).inflate(R.layout.dialog_confirm_password, null)
        val builder = AlertDialog.Builder(fragment.context!!)
        builder.setTitle(if (codeType == CODE_TYPE_MASTER_CODE) R.string.v2_panel_code else R.string.v2_pw)
        builder.setView(view)
        builder.setPositiveButton(R.string.v2_submit) { _, _ ->
            confirm(view.findViewById<EditText>(R.id.check_password).text.toString())
        }
        builder.setNegativeButton(R.string.v2_cancel) { dialog, _ -> dialog.dismiss() }
        return builder.create()
    }

    private fun confirm(code: String) {
        val wrongMessage = UIHelper.getResString(R.string.v2_mg_pw_wrong)
        if (codeType != CODE_TYPE_MASTER_CODE) {
            if (code == password) listener.onSuccess() else listener.onFailure(wrongMessage)
            return
        }
        val command = HomePortalCommands.MASTER_CODE_GET
        fragment.sendRESTCommand(command, GlobalInfo.sToken, JSONObject(), object : VolleyResponseListener(fragment, true) {
            override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                    val masterCode = responseJsonObject.optJSONObject("data")?.optString("master_code")
                    if (code == masterCode) listener.onSuccess() else listener.onFailure(wrongMessage)
                }
            }
        }, object : VolleyErrorListener(fragment, true, command) {
            override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
                listener.onFailure(wrongMessage)
            }
        }, true, null)
    }

    companion object {
        private const val CODE_TYPE_MASTER_CODE = 0
    }
}
