/*
 * Edits the panel's street address, city, state and zip code. onCreateView first binds the fields
 * and state spinner, then fills them from the PanelLocationInfo passed as the "panel_location"
 * intent extra, then wires the buttons; that order matters because filling reads the fields and
 * adapter set up in the first step. Save checks the required fields and, if all pass,
 * doPostUserInfo sends them with USER_INFO_POST and closes the activity on success. States are
 * listed by full name but shown collapsed, read and sent in short form via StateHelper.
 */
package com.garlenex.fourSecure.drawerMenu.userinfo

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.flavor.FlavorNTactFlavor
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.StateHelper
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.HintBaseAdapter

import org.json.JSONObject

class PanelLocationFragment : CommandFragment() {
    private lateinit var mAddressEditText: EditText
    private lateinit var mCityEditText: EditText
    private lateinit var mZipCodeEditText: EditText
    private lateinit var mStateSpinner: Spinner
    /**
     * Holds the full state names from StateHelper.getStates; setupPanelLocationInfo uses it to
     * turn a state name into a spinner position.
     */
    private lateinit var mStateAdapter: HintBaseAdapter<String>

    companion object {
        fun newInstance(): PanelLocationFragment {
            return PanelLocationFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater!!.inflate(R.layout.fragment_panel_location, container, false)

        initPanelLocationBlock(v, inflater)

        // The non-nullable cast throws if the extra is missing or of another type, so callers must
        // always supply it.
        val panelLocationInfo= activity.intent.getSerializableExtra("panel_location") as PanelLocationInfo
        setupPanelLocationInfo(panelLocationInfo)

        initButtons(v)

        return v
    }

    private fun initPanelLocationBlock(v: View, inflater: LayoutInflater) {
        mAddressEditText = v.findViewById(R.id.address_text_field)
        mCityEditText = v.findViewById(R.id.city_text_field)
        mZipCodeEditText = v.findViewById(R.id.zip_code_text_field)
        mStateSpinner = v.findViewById(R.id.state_spinner)

        val defaultView = inflater.inflate(R.layout.spinner_custom_view, null, false)
        val objects = StateHelper.getStates()
        mStateAdapter = object : HintBaseAdapter<String>(context, defaultView, objects) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                val view = super.getView(position, convertView, parent)
                // The hint row shows its own full text without the icon; every other row shows
                // only the short form of its state name in the collapsed spinner.
                if (position == hiddenPosition) {
                    // Hide icon since this is just a hint
                    view.findViewById<ImageView>(R.id.icon_image_view).visibility = View.GONE
                    // Set hint view
                    val titleTextView = view.findViewById<TextView>(R.id.title_text_view)
                    titleTextView.text = objects[hiddenPosition]
                } else {
                    // Set text to just the abbreviation
                    view.findViewById<TextView>(android.R.id.text1).text = StateHelper.mapStateToShortForm(objects[position])
                }
                return view
            }
        }

        mStateAdapter.setDropDownViewResource(R.layout.wifi_setup_spinner_text_dropdown)
        mStateSpinner.adapter = mStateAdapter
    }

    private fun setupPanelLocationInfo(locationInfo: PanelLocationInfo) {
        mAddressEditText.setText(locationInfo.address)
        mCityEditText.setText(locationInfo.city)
        mZipCodeEditText.setText(locationInfo.zipCode)
        // The stored state is in short form, so it is mapped back to the full name before looking
        // up its position in the adapter's list.
        val position = mStateAdapter.getPosition(StateHelper.mapShortFormToState(locationInfo.state))
        mStateSpinner.setSelection(position)
    }

    private fun initButtons(v: View) {
        val cancelButton = v.findViewById<Button>(R.id.btn_cancel)
        // Cancel closes the screen without sending anything.
        cancelButton.setOnClickListener { finishCurrentActivity() }

        val saveButton = v.findViewById<Button>(R.id.btn_save)
        saveButton.setOnClickListener {
            val msg = getString(R.string.v2_mg_required_cannot_be_blank)
            // Each field is checked only when Helper.isRequiredChecking accepts its view id;
            // because of the else-if chain, checks run in the order address, city, state, zip, and
            // only the first blank field triggers the toast.
            if (Helper.isRequiredChecking(mAddressEditText.id) && mAddressEditText.text.toString().isEmpty()) {
                UIHelper.showToast(msg)
            } else if (Helper.isRequiredChecking(mCityEditText.id) && mCityEditText.text.toString().isEmpty()) {
                UIHelper.showToast(msg)
            } else if (Helper.isRequiredChecking(mStateSpinner.id) && mStateSpinner.selectedItemPosition == 0) {
                UIHelper.showToast(msg)
            } else if (Helper.isRequiredChecking(mZipCodeEditText.id) && mZipCodeEditText.text.toString().isEmpty()) {
                UIHelper.showToast(msg)
            } else {
                doPostUserInfo()
            }
        }
    }

    private fun doPostUserInfo() {
        val restCommand = HomePortalCommands.USER_INFO_POST
        val params = JSONObject()
        params.put("address", mAddressEditText.text.toString())
        params.put("city", mCityEditText.text.toString())
        params.put("zipcode", mZipCodeEditText.text.toString())
        // selectedItem is the full name, so it is converted to short form, the same form
        // setupPanelLocationInfo reads.
        params.put("state", StateHelper.mapStateToShortForm(mStateSpinner.selectedItem.toString()))

        // Only FlavorNTactFlavor adds syncPanelAddrTZ set to "1"; all other flavors send just the
        // four address fields.
        when (FlavorFactory.getFlavorInstance()) {
            is FlavorNTactFlavor ->
                // If it is FlavorNTact flavor, modify timezone of the panel, too
                params.put("syncPanelAddrTZ", "1")
            else -> {}
        }

        // Sent with the session token and a progress dialog; on success the listener closes the
        // activity through the referenced fragment, while the error listener overrides nothing and
        // keeps VolleyErrorListener's base behaviour.
        sendRESTCommand(restCommand, GlobalInfo.sToken, params,
                postResponseListener = object: VolleyResponseListener(this, true) {
                   override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                       referencedFragment.finishCurrentActivity()
                   }
                },
                postErrorListener = object : VolleyErrorListener(this, true, restCommand) {
                },
                requireProgressDialog = true, fragmentTag = null)
    }
}
