/*
 * Lists the panel's IP cameras and lets the user add one by MAC. Each onResume fetches the list
 * with IPCAM_DEVICE into mCams, which the adapter shows as name and MAC rows; a row tap opens the
 * camera's detail activity with its area, zone and MAC. The add dialog sends REGISTER_IPCAM and,
 * on success, fetches the list again.
 */
package com.garlenex.fourSecure.camTab.vdpList

import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.camTab.IPCamDeviceDetailActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener

import org.json.JSONObject

// The cameras tab: the IP cameras of the panel (IPCAM_DEVICE); a tap opens the live view, the toolbar add button adds a camera.
class IPCamDeviceFragment : CommandFragment() {

    /**
     * Rows of the last successful reply, in server order; they are replaced only when a reply
     * carries a data array.
     */
    private val mCams = ArrayList<JSONObject>()
    private val mAdapter = CamListAdapter()

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true)
        val v = inflater!!.inflate(R.layout.fragment_tab_list, container, false)
        val recyclerView = v.findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = mAdapter
        return v
    }

    override fun onResume() {
        super.onResume()
        // The list is fetched on every resume, so returning from the detail page or the add dialog
        // shows current data.
        doGetIPCams()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Nothing is inflated here: the add button is only made visible if the menu already has
        // it, and a menu without it is left unchanged.
        menu.findItem(R.id.add_button)?.isVisible = true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.add_button) {
            showAddCameraDialog()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun doGetIPCams() {
        val command = HomePortalCommands.IPCAM_DEVICE
        sendRESTCommand(command, GlobalInfo.sToken, JSONObject(), object : VolleyResponseListener(this, false) {
            override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                    // A successful reply without a data array keeps the old rows, and a failed one
                    // shows the server message and keeps them too.
                    val data = responseJsonObject.optJSONArray("data") ?: return
                    mCams.clear()
                    for (i in 0 until data.length()) {
                        mCams.add(data.getJSONObject(i))
                    }
                    mAdapter.notifyDataSetChanged()
                }
            }
        }, VolleyErrorListener(this, false, command), false, null)
    }

    // Registers a camera by its MAC address.
    private fun showAddCameraDialog() {
        val macEditText = EditText(context)
        macEditText.hint = "MAC address"
        val builder = AlertDialog.Builder(context!!)
        builder.setView(macEditText)
        builder.setPositiveButton(R.string.v2_ok) { _, _ ->
            val params = JSONObject()
            // The MAC is sent trimmed but otherwise as typed, for example " AA:BB " becomes
            // "AA:BB", with no local check.
            params.put("mac", macEditText.text.toString().trim())
            val command = HomePortalCommands.REGISTER_IPCAM
            sendRESTCommand(command, GlobalInfo.sToken, params, object : VolleyResponseListener(this, true) {
                override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                    if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                        // Reloading after success makes the new camera appear without leaving the
                        // tab.
                        doGetIPCams()
                    }
                }
            }, VolleyErrorListener(this, true, command), true, null)
        }
        builder.setNegativeButton(R.string.v2_cancel) { dialog, _ -> dialog.dismiss() }
        val dialog = builder.create()
        // Tracked so that CommandFragment.onDestroy dismisses it if the fragment goes away while
        // it is open.
        mDialogs.add(dialog)
        dialog.show()
    }

    private inner class CamListAdapter : RecyclerView.Adapter<RowViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowViewHolder {
            return RowViewHolder(LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_2, parent, false))
        }

        override fun onBindViewHolder(holder: RowViewHolder, position: Int) {
            val cam = mCams[position]
            // optString yields an empty string for a missing key, so rows never show null.
            holder.mNameTextView.text = cam.optString("name")
            holder.mMacTextView.text = cam.optString("mac")
            holder.mRoot.setOnClickListener {
                // Passing false keeps this list under the detail activity, so back returns here.
                startNewActivity(false, IPCamDeviceDetailActivity.newIntent(context!!, cam.optString("area"), cam.optString("zone"), cam.optString("mac")))
            }
        }

        override fun getItemCount(): Int = mCams.size
    }

    private class RowViewHolder(val mRoot: View) : RecyclerView.ViewHolder(mRoot) {
        /**
         * Both text views are looked up once per holder, not on each bind.
         */
        val mNameTextView: TextView = mRoot.findViewById(android.R.id.text1)
        val mMacTextView: TextView = mRoot.findViewById(android.R.id.text2)
    }

    companion object {
        fun newInstance(): IPCamDeviceFragment {
            return IPCamDeviceFragment()
        }
    }
}
