/*
 * Shows the user's rooms as a list and lets them create, rename and delete rooms. onCreateView
 * builds a RecyclerView over the list from the RoomsCenter singleton, installs an update listener
 * that refreshes the list after each successful data update, and starts periodic polling. Each
 * onResume asks for one more update through the same listener. A new room's name is posted to the
 * server. On success a data update is requested and a pending room id is stored, so the listener's
 * next success callback opens the add-device screen. A long press on a row runs through the
 * adapter's dialogs to separate rename and delete listener classes. Every dialog shown is added to
 * mDialogs.
 */
package com.garlenex.fourSecure.haTab.room

import android.content.Context
import android.content.DialogInterface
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
import android.widget.ImageView
import android.widget.TextView

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.CircleTransform
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.Room
import com.garlenex.fourSecure.models.RoomsCenter
import com.squareup.picasso.Picasso

import org.json.JSONException
import org.json.JSONObject

class RoomFragment : PollingCommandFragment() {

    companion object {
        fun newInstance() = RoomFragment()
    }

    private lateinit var mMenuItemAddButton: MenuItem

    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mAdapter: ListAdapter

    private lateinit var mListEmptyView: View

    /**
     * Keyed by string. It is created empty in onCreateView and cleared in every onPause.
     */
    private lateinit var mIsFetchingImage : HashMap<String, Boolean>

    /**
     * Pending-navigation flag set after a room is created successfully. The success callback reads
     * it once and clears it whether or not the room with addRoomID is found.
     */
    var bAddRoom = false
    var addRoomID = ""

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater!!.inflate(R.layout.fragment_room, container, false)

        setHasOptionsMenu(true)

        // init list
        mListEmptyView = v.findViewById(R.id.list_empty)
        // The adapter keeps the list reference it got here. Later refreshes only call
        // notifyDataSetChanged on this adapter and never pass in a new list.
        mAdapter = ListAdapter(RoomsCenter.getInstace().rooms)
        mIsFetchingImage = HashMap()

        // recycler view
        mRecyclerView = v.findViewById(R.id.recycler_view)
        mRecyclerView.layoutManager = LinearLayoutManager(activity as Context)
        mRecyclerView.adapter = mAdapter

        // Assigns the inherited listener field before polling starts below. Only the full-success
        // callback acts; the control-update and failure callbacks do nothing.
        mRoomsCenterListener = object: DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessfulForControl() {

            }

            override fun onDataUpdatedSuccessful() {
                checkEmptyList()
                mAdapter.notifyDataSetChanged()
                // After a room has been created, its id is looked up in the refreshed data. If the
                // id is not there yet, no screen opens and the request is dropped, because the
                // flag is reset anyway.
                if(bAddRoom){
                    val room = RoomsCenter.getInstace().getRoomsByID(addRoomID)
                    if(room != null){
                        startNewActivity(false, RoomAddDeviceActivity.newIntent(context!!, room ))
                    }
                    bAddRoom = false
                }
            }

            override fun onDataUpdatedFailed() {

            }
        }

        // Runs after mRoomsCenterListener is set, so that onResume's null check finds it in place.
        startPollingRoomsCenterPeriodically(null)

        return v
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)

        // save menu items in order to change them later
        mMenuItemAddButton = menu!!.findItem(R.id.add_button)
        // The shared add button gets this screen's add-group icon and is made visible.
        mMenuItemAddButton.setIcon(R.drawable.icon_add_group)
        mMenuItemAddButton.isVisible = true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var ret = false

        // Only the add button is handled here; every other item goes to the superclass.
        if(item.itemId == R.id.add_button){
            ret = true
            showEnterRoomNameDialog()
        }
        else{
            ret = super.onOptionsItemSelected(item)
        }

        return ret
    }

    override fun onResume() {
        super.onResume()

        if(mRoomsCenterListener != null)
            // This refresh passes true as its last argument, while the post-create refresh below
            // passes false.
            RoomsCenter.getInstace().requestDataUpdate(null, this, mRoomsCenterListener!!, true)
    }

    override fun onPause(){
        super.onPause()

        // Forgets image-fetch state whenever the fragment leaves the foreground.
        mIsFetchingImage.clear()
    }

    /**
     * Shows the create-room dialog only while the room limit has not been reached; otherwise
     * checkMaxRoomNumber has already shown the limit message. Pressing OK with an empty name
     * closes the dialog and sends nothing.
     */
    fun showEnterRoomNameDialog(){
        if(checkMaxRoomNumber()){
            var builder = AlertDialog.Builder(context)
            val alertContentView = getLayoutInflater(null).inflate(R.layout.dialog_create_room, null)
            val roomNameEditText = alertContentView.findViewById<EditText>(R.id.room_name_edit_text)

            builder.setPositiveButton(R.string.v2_ok, DialogInterface.OnClickListener() {
                dialogInterface, i ->
                if(roomNameEditText.text.toString().length != 0){
                    // Despite its name, this holds the Room found with the same name, or null. A
                    // match shows the name-taken message, and no request is sent.
                    val roomName = RoomsCenter.getInstace().getRoomsByName(roomNameEditText.text.toString())
                    if(roomName != null){
                        val alertBuilder = AlertDialog.Builder(context)
                        alertBuilder.setTitle("")
                        alertBuilder.setMessage(R.string.v2_mg_name_exists_try_another)
                        val alertDialog = alertBuilder.create()
                        mDialogs.add(alertDialog)
                        alertDialog.show()
                        alertDialog.setCancelable(true)
                        alertDialog.setCanceledOnTouchOutside(true)
                    }
                    else{
                        val params = JSONObject()
                        // If putting the name fails, the exception is only logged and the request
                        // still goes out with whatever params holds.
                        try{
                            params.put("room_name", roomNameEditText.text.toString())
                        }catch(e: JSONException){
                            Helper.logExecptionStackTrace(e)
                        }
                        val showProgressDialog = true
                        // Posts the new room with the global token and shows a progress dialog
                        // while the request runs. Both listeners are given this fragment so the
                        // response is routed back to it.
                        sendRESTCommand(HomePortalCommands.ROOM_ROOM_DATA_POST, GlobalInfo.sToken, params, object: VolleyResponseListener(this, showProgressDialog){
                            override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                                // The cast holds because the listener was built with this
                                // RoomFragment.
                                val roomFragment = referencedFragment as RoomFragment
                                val result = checkCommandResponseAndShowServerErrorToast(responseJsonObject)
                                // Nothing happens unless the response check passes; that check
                                // shows a server-error toast on failure.
                                if(result) {
                                    if(roomFragment.mRoomsCenterListener != null){
                                        RoomsCenter.getInstace().requestDataUpdate(null, roomFragment, roomFragment.mRoomsCenterListener!!, false)
                                        val dataObject = responseJsonObject.getJSONObject("data")
                                        // addRoomID and bAddRoom resolve to the enclosing
                                        // fragment. Both are assigned after requestDataUpdate is
                                        // called, and the success callback reads them when it
                                        // runs.
                                        addRoomID = dataObject.getString("room_id")
                                        bAddRoom = true
                                    }
                                }
                            }
                        }, object: VolleyErrorListener(this, showProgressDialog, HomePortalCommands.ROOM_ROOM_DATA_POST){
                            override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {

                            }
                        }, true, null)
                    }
                }
            })
            builder.setView(alertContentView)
            val alertDialog = builder.create()
            alertDialog.setCancelable(true)
            alertDialog.setCanceledOnTouchOutside(true)
            mDialogs.add(alertDialog)
            alertDialog.show()
        }
    }

    /**
     * Returns false, after showing the max-limit message, when RoomsCenter reports its list as
     * full. Returns true otherwise.
     */
    private fun checkMaxRoomNumber() : Boolean{
        var ret = true
        if(RoomsCenter.getInstace().isListFull()){
            val alertBuilder = AlertDialog.Builder(context)
            alertBuilder.setTitle("")
            alertBuilder.setMessage(R.string.v2_mg_max_limit_reached)
            val alertDialog = alertBuilder.create()
            mDialogs.add(alertDialog)
            alertDialog.show()
            alertDialog.setCancelable(true)
            alertDialog.setCanceledOnTouchOutside(true)
            ret = false
        }
        return ret
    }

    /**
     * Reuses the create-room layout, fills in the current name and changes the title. The OK
     * button is handled by RoomRenameOkListener, which gets the fragment, the edit field and the
     * room.
     */
    internal fun showRenameRoomNameDialog(room : Room){
        var builder = AlertDialog.Builder(context)
        val alertContentView = getLayoutInflater(null).inflate(R.layout.dialog_create_room, null)
        val roomNameEditText = alertContentView.findViewById<EditText>(R.id.room_name_edit_text)
        roomNameEditText.setText(room.mName)
        val title = alertContentView.findViewById<TextView>(R.id.title)
        title.setText(R.string.v2_ha_room_rename)

        builder.setPositiveButton(R.string.v2_ok, RoomRenameOkListener(this,roomNameEditText,room))
        builder.setView(alertContentView)
        val alertDialog = builder.create()
        alertDialog.setCancelable(true)
        alertDialog.setCanceledOnTouchOutside(true)
        mDialogs.add(alertDialog)
        alertDialog.show()
    }

    /**
     * Exactly one of the list and the empty view is visible: the list when at least one room
     * exists, the empty view when there are none.
     */
    private fun checkEmptyList(){
        val rooms = RoomsCenter.getInstace().rooms

        if(rooms.size > 0){
            mRecyclerView.visibility = View.VISIBLE
            mListEmptyView.visibility = View.GONE
        }
        else{
            mRecyclerView.visibility = View.GONE
            mListEmptyView.visibility = View.VISIBLE
        }
    }

    /**
     * Inner class, so its dialogs use the fragment's context and mDialogs. The fragment property
     * exposes the outer fragment to the listener classes that receive this adapter.
     */
    inner class ListAdapter(private val mRooms: ArrayList<Room>) : RecyclerView.Adapter<ListRowViewHolder>() {
        val fragment: RoomFragment get() = this@RoomFragment

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListRowViewHolder {
            val v = LayoutInflater.from(activity as Context).inflate(R.layout.room_list_row, parent, false)
            return ListRowViewHolder(v)
        }

        /**
         * Each bind installs new click and long-click listeners that capture this position's Room,
         * so recycled rows never act on an earlier room.
         */
        override fun onBindViewHolder(holder: ListRowViewHolder, position: Int) {
            val room = mRooms.get(position)

            // text
            holder.mNameTextView.text = room.mName

            // on click
            holder.mRoot.setOnClickListener(object: View.OnClickListener{
                override fun onClick(p0: View?) {
                    // A tap opens the room's detail screen for the room bound to this row.
                    startNewActivity(false, RoomDetailActivity.newIntent(context!!, room))
                }
            })

            // image
            Picasso.with(context)
                    .load(room.mImg_url)
                    .placeholder(R.drawable.icon_room_no_pic)
                    .error(R.drawable.icon_room_no_pic)
                    .transform(CircleTransform())
                    .resize(70, 70)
                    .into(holder.mImageView)

            //long press
            holder.mRoot.setOnLongClickListener(RoomRowLongClickListener(this,room))

        }

        override fun getItemCount(): Int {
            return mRooms.size
        }

        /**
         * The array order sets the item indices the choice listener receives: 0 is rename and 1 is
         * delete.
         */
        internal fun showRenameOrDeleteDialog(room: Room){
            var builder = AlertDialog.Builder(context)
            val array = arrayOf(UIHelper.getResString(R.string.v2_ha_room_rename), UIHelper.getResString(R.string.v2_delete))
            builder.setItems(array, RoomRenameOrDeleteChoiceListener(this,room))
            val alertDialog = builder.create()
            alertDialog.setCancelable(true)
            alertDialog.setCanceledOnTouchOutside(true)
            mDialogs.add(alertDialog)
            alertDialog.show()
        }

        /**
         * A confirmation step before deleting. Only the OK button goes to RoomDeleteOkListener;
         * cancelling or touching outside just dismisses the dialog.
         */
        internal fun showDeleteRoomDialog(room: Room){
            var builder = AlertDialog.Builder(context)
            builder.setMessage(R.string.v2_mg_confirm_delete)
            builder.setPositiveButton(R.string.v2_ok, RoomDeleteOkListener(this,room))
            val alertDialog = builder.create()
            alertDialog.setCancelable(true)
            alertDialog.setCanceledOnTouchOutside(true)
            mDialogs.add(alertDialog)
            alertDialog.show()
        }
    }

    /**
     * Looks up the name and icon views once per row view, so binding does not repeat findViewById.
     */
    inner class ListRowViewHolder(var mRoot: View) : RecyclerView.ViewHolder(mRoot) {
        var mNameTextView : TextView = mRoot.findViewById(R.id.room_name_text_view)
        var mImageView : ImageView = mRoot.findViewById(R.id.room_icon_image_view)
    }
}
