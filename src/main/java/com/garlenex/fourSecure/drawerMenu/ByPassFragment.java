/*
 * Lists panel devices, each with a checkbox for bypassing it, and sends bypass changes to the
 * server. onCreateView sets up a vertical RecyclerView and requests the device list. That list is
 * stored as the raw JSON array mBypassList, which the adapter reads for every row. Ticking or
 * clearing a checkbox updates that row's "bypass" value locally and posts the change. A successful
 * post is followed by a put request, while a server-reported failure or a network error reloads
 * the list from the server. Each row shows a name or an area/zone label and, depending on flavor
 * and service plan, fault colours and text taken from the matching Device.
 */
package com.garlenex.fourSecure.drawerMenu;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.command.CommandFragment;
import com.garlenex.fourSecure.command.HomePortalCommands;
import com.garlenex.fourSecure.command.VolleyErrorListener;
import com.garlenex.fourSecure.command.VolleyResponseListener;
import com.garlenex.fourSecure.flavor.FlavorFactory;
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.models.Device;
import com.garlenex.fourSecure.models.DevicesCenter;
import com.garlenex.fourSecure.models.Panel;
import com.garlenex.fourSecure.models.PanelCenter;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ByPassFragment extends CommandFragment {
    public static ByPassFragment newInstance() {
        return new ByPassFragment();
    }
    /**
     * Raw device array from the server; each entry is read for "name", "area", "no", "device_id"
     * and "bypass". It stays null until the first response arrives, and until then the adapter
     * reports zero rows.
     */
    private JSONArray mBypassList;
    private RecyclerView mRecyclerView;
    private ByPassAdapter mAdapter;
    final ArrayList<Device> devices = DevicesCenter.getInstace().getDevices();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bypass, container, false);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        mAdapter = new ByPassAdapter();
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(mAdapter);
        // The adapter is attached before the request so that the response can refresh it with
        // notifyDataSetChanged.
        doGetByPassDevice();
        return view;
    }

    private void doGetByPassDevice() {
        String targetUrl = HomePortalCommands.INSTANCE.getPANEL_DEVICES();
        String sToken = GlobalInfo.INSTANCE.getSToken();
        JSONObject params = new JSONObject();
        boolean showProgressDialog = true;

        sendRESTCommand(targetUrl, sToken, params, new VolleyResponseListener(this, showProgressDialog) {
            @Override
            public void onResponseExecute(@NotNull JSONObject responseJsonObject, CommandFragment referencedFragment) {
                boolean result = CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(responseJsonObject);
                if (result) {
                    try {
                        ByPassFragment f = (ByPassFragment) referencedFragment;
                        // Replaces the whole list; notifyDataSetChanged then rebinds every row
                        // from the new array.
                        JSONArray dataJsonArray = responseJsonObject.getJSONArray("data");
                        mBypassList = dataJsonArray;
                        f.mAdapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        Helper.logExecptionStackTrace(e);
                    }

                }
            }
        }, new VolleyErrorListener(this, showProgressDialog, HomePortalCommands.INSTANCE.getPANEL_DEVICES()) {
            @Override
            public void onErrorExecute(@NotNull VolleyError volleyError, CommandFragment referencedFragment) {

            }
        }, showProgressDialog, null);
    }

    /**
     * Builds the post body from the row's tag, with ByPass being "1" to bypass or "0" to clear. In
     * the same step it writes the new "bypass" value into the cached entry at the tag's position,
     * so the checkbox keeps its new state when rebound. The response and error listeners reload
     * the list when the change does not go through. If a put throws, the remaining keys are left
     * out and the request is still sent.
     */
    private void doPostByPassDevice(BypassTagInfo tagInfo, String ByPass) {
        String targetUrl = HomePortalCommands.INSTANCE.getSET_DEVICES_POST();
        String sToken = GlobalInfo.INSTANCE.getSToken();
        JSONObject params = new JSONObject();
        try {
            params.put("area", tagInfo.mArea);
            params.put("zone", tagInfo.mZone);
            params.put("device_sid", tagInfo.mDeviceId);
            params.put("bypass", ByPass);

            //update local data
            JSONObject temp = (JSONObject) mBypassList.get(tagInfo.mPosition);
            temp.put("bypass", ByPass);

        } catch (JSONException e) {
            Helper.logExecptionStackTrace(e);
        }
        boolean showProgressDialog = true;
        // These listeners are static classes, so they hold no implicit reference to the fragment
        // and reach it only through the referencedFragment they are given.
        sendRESTCommand(targetUrl, sToken, params, new PostBypassResponseListener(this, true), new PostBypassErrorListener(this, true), showProgressDialog, null);
    }

    /**
     * Runs after a successful bypass post and sends an empty body to the device-put command. The
     * request itself is sent with the progress-dialog flag set to false.
     */
    private void doPutByPassDevice() {
        String targetUrl = HomePortalCommands.INSTANCE.getPANEL_DEVICE_PUT();
        String sToken = GlobalInfo.INSTANCE.getSToken();
        JSONObject params = new JSONObject();

        boolean showProgressDialog = true;

        sendRESTCommand(targetUrl, sToken, params, new VolleyResponseListener(this, showProgressDialog) {
            @Override
            public void onResponseExecute(@NotNull JSONObject responseJsonObject, CommandFragment referencedFragment) {
                // The result is used only for the server-error toast; nothing else depends on it.
                CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(responseJsonObject);

            }
        }, new VolleyErrorListener(this, showProgressDialog, HomePortalCommands.INSTANCE.getPANEL_DEVICE_PUT()) {
            @Override
            public void onErrorExecute(@NotNull VolleyError volleyError, CommandFragment referencedFragment) {

            }
        }, false, null);
    }

    private static class PostBypassResponseListener extends VolleyResponseListener {
        public PostBypassResponseListener(CommandFragment outerclass, boolean mShowProgressDialog) {
            super(outerclass, mShowProgressDialog);
        }

        @Override
        public void onResponseExecute(@NotNull JSONObject responseJsonObject, CommandFragment referencedFragment) {
            boolean result = CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(responseJsonObject);
            ByPassFragment f = (ByPassFragment) referencedFragment;
            // A change the server accepts is followed by the put command. A rejected change
            // reloads the list, replacing the locally changed "bypass" value with the server's
            // value.
            if (result) {
                f.doPutByPassDevice();


            } else {
                f.doGetByPassDevice();
            }
        }
    }

    private static class PostBypassErrorListener extends VolleyErrorListener {
        public PostBypassErrorListener(CommandFragment outerclass, boolean mShowProgressDialog) {
            super(outerclass, mShowProgressDialog, HomePortalCommands.INSTANCE.getSET_DEVICES_POST());
        }

        @Override
        public void onErrorExecute(@NotNull VolleyError volleyError, CommandFragment referencedFragment) {
            ((ByPassFragment) referencedFragment).doGetByPassDevice();
        }
    }


    /**
     * Returns the entry's "name" when it is present and non-empty, otherwise a label built from
     * the area and zone number. With any area count other than 1, area "2" and no "5" give the
     * area string, "2 ", the zone string and "5". With exactly one area the label is just the zone
     * string and "5". A missing "area" or "no" makes it return null.
     */
    private String getStrNameOrAreaZone(JSONObject temp) {
        String sDeviceInfo = null;
        try {
            // optString gives "" for a missing key, so that case falls through to the area/zone
            // label.
            String sName = temp.optString("name");
            if (sName != null && !sName.equals("")) {
                return sName;
            }
            Panel panel = PanelCenter.Companion.getInstace().getPanel();
            if (panel.getMNumberOfAreas() != 1) {//more than one area
                String sArea = temp.getString("area");
                String sNo = temp.getString("no");
                sDeviceInfo = getResources().getString(R.string.v2_area) + sArea + " " + getResources().getString(R.string.v2_zone) + sNo;
            } else {//if only area 1, show zone only
                String sNo = temp.getString("no");
                sDeviceInfo = getResources().getString(R.string.v2_zone) + sNo;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sDeviceInfo;
    }

    /**
     * Snapshot of a row's position, area, zone and device id. It is attached to the row's checkbox
     * so the click handler knows which entry to change and what to post.
     */
    private class BypassTagInfo {
        public BypassTagInfo(int position, String area, String zone, String deviceId) {
            mArea = area;
            mZone = zone;
            mDeviceId = deviceId;
            mPosition = position;
        }
        public String mArea;
        public String mZone;
        public String mDeviceId;
        public int mPosition;
    }
    public class ByPassAdapter extends RecyclerView.Adapter<ByPassAdapter.ViewHolder> {
        public class ViewHolder extends RecyclerView.ViewHolder {
            private TextView mDeviceName;
            private TextView mDeviceFault;
            private CheckBox mCheckBox;
            private LinearLayout mFaultColor;
            private TextView mDevice;
            public ViewHolder(View v) {
                super(v);
                mDeviceName = (TextView) v.findViewById(R.id.device_name);
                mDeviceFault = (TextView) v.findViewById(R.id.device_fault);
                mCheckBox = (CheckBox) v.findViewById(R.id.check_bypass);
                mFaultColor = (LinearLayout) v.findViewById(R.id.fault_color);
                mDevice = (TextView) v.findViewById(R.id.device_name_center);
            }
        }

        @Override
        public ByPassAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                          int viewType) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.bypass_list_row, parent, false);
            return new ByPassAdapter.ViewHolder(v);
        }


        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            // Rows are bound only after the list has loaded; with a null list the holder is left
            // as inflated.
            if (mBypassList != null) {
                String area = "", zone = "", deviceId = "", isBypass = "";
                try {
                        // Both name views get the same label; setDeviceStatusAppearance decides
                        // which of them is visible.
                        holder.mDeviceName.setText(getStrNameOrAreaZone((JSONObject) mBypassList.get(position)));
                        holder.mDevice.setText(getStrNameOrAreaZone((JSONObject) mBypassList.get(position)));
                        // The "" defaults remain for any value read after a JSONException, so a
                        // row with a missing "bypass" shows unchecked.
                        area = ((JSONObject) mBypassList.get(position)).getString("area");
                        zone = ((JSONObject) mBypassList.get(position)).getString("no");
                        deviceId = ((JSONObject) mBypassList.get(position)).getString("device_id");
                        isBypass = ((JSONObject) mBypassList.get(position)).getString("bypass");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Only the exact string "1" counts as bypassed; "0", "" or any other value leaves
                // the box clear.
                if (isBypass.equals("1")) {
                    holder.mCheckBox.setChecked(true);
                } else {
                    holder.mCheckBox.setChecked(false);
                }

                // The Device is looked up by the entry's "device_id"; a null result is treated as
                // having no faults.
                setDeviceStatusAppearance(holder, DevicesCenter.getInstace().getDeviceBySID(deviceId));





                // The tag and listener are replaced on every bind because the holder may have been
                // recycled from another position.
                holder.mCheckBox.setTag(new BypassTagInfo(position, area, zone, deviceId));
                holder.mCheckBox.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // isChecked already reflects the click, so a newly ticked box sends "1"
                        // and a cleared one sends "0".
                        boolean b = ((CheckBox)v).isChecked();
                        BypassTagInfo tagInfo = (BypassTagInfo) holder.mCheckBox.getTag();
                        if (b) {
                            String SET_BYPASS_ON = "1";
                            doPostByPassDevice(tagInfo, SET_BYPASS_ON);
                        } else {
                            String SET_BYPASS_OFF = "0";
                            doPostByPassDevice(tagInfo, SET_BYPASS_OFF);
                        }
                    }
                });
        }
        }

        @Override
        public int getItemViewType(int position) {
            return super.getItemViewType(position);
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            int count = 0;
            if (mBypassList != null) {
                count = mBypassList.length();
            }
            return count;
        }
    }

    /**
     * Maps each of four known fault codes to its resource text, skips unknown codes and joins the
     * results with " , ". For the codes tamper_open and low_battery it gives the tamper text, then
     * " , ", then the low-battery text. A null device gives "".
     */
    private String getFaultText(Device device) {
        String temp = "";
        ArrayList<String> fault = new ArrayList<>();
        if (device != null) {
            for (int i = 0; i < device.getStatusFault().size(); i++) {
                String sFault = device.getStatusFault().get(i);
                if (sFault.equals("device_status.tamper_open")) {
                    fault.add(getResources().getString(R.string.v2_de_fault_tamper_open));
                } else if (sFault.equals("device_status.supervision_error")) {
                    fault.add(getResources().getString(R.string.v2_de_fault_supervision_error));
                } else if (sFault.equals("device_status.low_battery")) {
                    fault.add(getResources().getString(R.string.v2_de_fault_low_battery));
                } else if (sFault.equals("device_status.control_error")) {
                    fault.add(getResources().getString(R.string.v2_de_fault_control_error));
                }
            }
            temp = TextUtils.join(" , ", fault);
        }

        return temp;
    }
    /**
     * Applies styling only when the flavor does not hide faults by service plan, or when the plan
     * level is not "0"; otherwise the row is left unchanged. A device with faults gets the
     * out-of-order colours and shows mDeviceName and the fault text. A device with no faults, or
     * no Device at all, shows only mDevice on the normal background.
     */
    private void setDeviceStatusAppearance(ByPassFragment.ByPassAdapter.ViewHolder holder, Device device) {
        ArrayList<String> statusFault = device != null ? device.getStatusFault() : new ArrayList<String>();
        if (!FlavorFactory.getFlavorInstance().hideFaultAccordingToServicePlan() || !GlobalInfo.INSTANCE.getSServicePlanLevel().equals("0") ) {
            if (statusFault.size() != 0) {
                holder.mFaultColor.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.outOfOrderListRowBackgoundColor));
                holder.mDeviceName.setTextColor(ContextCompat.getColor(getContext(), R.color.outOfOrderColorDeviceNameColor));
                holder.mDeviceFault.setTextColor(ContextCompat.getColor(getContext(), R.color.outOfOrderColorDeviceNameColor));
                holder.mDeviceName.setVisibility(View.VISIBLE);
                holder.mDeviceFault.setVisibility(View.VISIBLE);
                holder.mDevice.setVisibility(View.GONE);
                holder.mDeviceFault.setText(getFaultText(device));
            } else {
                holder.mFaultColor.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.listRowBackgoundColor));
                holder.mDevice.setVisibility(View.VISIBLE);
                holder.mDeviceName.setVisibility(View.GONE);
                holder.mDeviceFault.setVisibility(View.GONE);
            }
        }
    }
}
