package com.garlenex.fourSecure.drawerMenu.reporting

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.PollingCommandFragment

/**
 * A simple [Fragment] subclass.
 * Use the [ContactFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class ContactFragment : PollingCommandFragment() {
    val SHARED_PREFERENCES = "brpdsharedpreferences"
    val EMERGENCY = "emergency"

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        var v = inflater!!.inflate(R.layout.fragment_contact, container, false)

        mSaveBtn = v.findViewById<Button>(R.id.btn_save)
        mSaveBtn.setOnClickListener() {
            // An empty field saves nothing and leaves the screen open; only a non-empty number is
            // stored and closes it.
            if (mPhoneEditText.text.length > 0) {
                // Mode 0 is MODE_PRIVATE. ReportingFragment uses the same file name, so both
                // screens share one preference store.
                val prefs = activity.getSharedPreferences(SHARED_PREFERENCES, 0)
                val editor = prefs?.edit()
                editor?.putString(EMERGENCY, mPhoneEditText.text.toString())
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background, so finishing right after it does not wait for the write.
                editor?.apply()

                finishCurrentActivity()
            }
        }

        mCancelBtn = v.findViewById<Button>(R.id.btn_cancel)
        mCancelBtn.setOnClickListener() {
            finishCurrentActivity()
        }

        // The save listener reads this field only on click, so assigning it after the listener is
        // set is fine.
        mPhoneEditText = v.findViewById<EditText>(R.id.account_no_editText)

        return v
    }

    override fun onResume() {
        super.onResume()

        // This runs on every resume, so unsaved typing is replaced by the stored value. With
        // nothing stored, the field is cleared.
        val prefs = activity.getSharedPreferences(SHARED_PREFERENCES, 0)
        val emergency = prefs.getString(EMERGENCY, "")
        mPhoneEditText.setText(emergency)
    }

    private lateinit var mSaveBtn : Button
    private lateinit var mCancelBtn : Button
    private lateinit var mPhoneEditText : EditText

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment.
         *
         * @return A new instance of fragment ContactFragment.
         */
        fun newInstance(): ContactFragment {
            return ContactFragment()
        }
    }
}
