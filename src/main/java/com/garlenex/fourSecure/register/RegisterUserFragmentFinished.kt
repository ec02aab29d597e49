/*
 * Last screen of the registration wizard. Next finishes the activity unless the flavor enables
 * service plan levels and a billing URL is set. In that case a dialog that can't be dismissed is
 * shown; its OK button finishes the activity and opens the billing URL with an ACTION_VIEW intent.
 */
package com.garlenex.fourSecure.register

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.Constants

class RegisterUserFragmentFinished : CommandFragment() {

    override fun onCreateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val v = inflater!!.inflate(R.layout.fragment_new_user_finished, container, false)

        val nextButton = v.findViewById<Button>(R.id.next_button)

        nextButton.setOnClickListener {
            if (FlavorFactory.getFlavorInstance().isEnableServicePlanLevel()) {
                // A URL that is empty or only whitespace skips the billing dialog.
                if (!Constants.URL_BILLING_PAGE.isBlank()) {
                    showBillingDialog()
                } else {
                    finishCurrentActivity()
                }
            } else {
                finishCurrentActivity()
            }
        }

        return v
    }

    private fun showBillingDialog() {
        val builder = AlertDialog.Builder(context)
        builder.setMessage("Go to the billing page")

        builder.setPositiveButton(R.string.v2_ok) { dialog, _ ->
            dialog.dismiss()

            // The activity is finished first; the view intent is still started from this fragment
            // right after.
            finishCurrentActivity()
            val url = Constants.URL_BILLING_PAGE
            val i = Intent(Intent.ACTION_VIEW)
            i.data = Uri.parse(url)
            startActivity(i)
        }

        val dialog = builder.create()
        // With both of these off, back presses and outside taps do not close the dialog, so OK is
        // the only way out.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }

    companion object {
        fun newInstance(): RegisterUserFragmentFinished {
            return RegisterUserFragmentFinished()
        }
    }
}
