/*
 * Shows the app name with its build version, plus panel details fetched from the server.
 * onCreateView inflates the layout chosen by the current flavor, looks up every text view, writes
 * the version line, and then starts the panel-info request. The success callback fills the report
 * account, MAC and dealer name views from the response's "data" object. The callback writes into
 * these fields, so the lookups must finish before the request is sent.
 */
package com.garlenex.fourSecure.drawerMenu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.garlenex.fourSecure.BuildConfig;
import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.command.CommandFragment;
import com.garlenex.fourSecure.command.HomePortalCommands;
import com.garlenex.fourSecure.command.VolleyErrorListener;
import com.garlenex.fourSecure.command.VolleyResponseListener;
import com.garlenex.fourSecure.flavor.FlavorFactory;
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.helpers.UIHelper;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public class AboutFragment extends CommandFragment {
    public static AboutFragment newInstance() {
        return new AboutFragment();
    }

    /**
     * Only the version, report, MAC and dealer views receive text in this class; the rest are just
     * looked up.
     */
    private TextView mVersionTextView;
    private TextView mCallTextView;
    private TextView mEmailTextView;
    private TextView mFeedbackTextView;
    private TextView mLearnMoreTextView;
    private TextView mMacTextView;
    private TextView mReport_text_view;
    private TextView mDealer_text_view;
    private TextView mUserid_text_view;
    private TextView mAccountemail_text_view;
    private TextView mSms_text_view;
    private TextView mMobilephone_text_view;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //1. Inflate the view
        View v =  inflater.inflate(FlavorFactory.getFlavorInstance().aboutFragmentLayoutResourceID(), container, false);

        //2. Define member references
        mVersionTextView = (TextView) v.findViewById(R.id.version_text_view);
        mCallTextView = (TextView) v.findViewById(R.id.call_text_view);
        mEmailTextView = (TextView) v.findViewById(R.id.email_text_view);
        mFeedbackTextView = (TextView) v.findViewById(R.id.feedback_text_view);
        mLearnMoreTextView = (TextView) v.findViewById(R.id.learn_more_text_view);
        mUserid_text_view = (TextView) v.findViewById(R.id.userid_text_view);
        mMobilephone_text_view = (TextView) v.findViewById(R.id.mobilephone_text_view);
        mAccountemail_text_view = (TextView) v.findViewById(R.id.accountemail_text_view);
        mSms_text_view = (TextView) v.findViewById(R.id.sms_text_view);
        mReport_text_view = (TextView) v.findViewById(R.id.report_text_view);
        mDealer_text_view = (TextView) v.findViewById(R.id.dealer_text_view);
        mMacTextView = (TextView) v.findViewById(R.id.mac_text_view);
        //3. Get version name
        String versionName = BuildConfig.VERSION_NAME;

        //4. Set to view
        mVersionTextView.setText(UIHelper.INSTANCE.getResString(R.string.app_name) + " " + versionName);
        doGetPanelInfo();
        //5. return
        return v;
    }

    /**
     * Sends an empty JSON body with the session token and asks for a progress dialog while the
     * request runs.
     */
    private void doGetPanelInfo() {
        String targetUrl = HomePortalCommands.INSTANCE.getPANEL_INFO();
        String sToken = GlobalInfo.INSTANCE.getSToken();
        JSONObject params = new JSONObject();//no params
        boolean showProgressDialog = true;

        // The same progress-dialog flag is given to the response listener, the error listener and
        // the request itself.
        sendRESTCommand(targetUrl, sToken, params, new VolleyResponseListener(this, showProgressDialog) {
            @Override
            public void onResponseExecute(@NotNull JSONObject responseJsonObject, CommandFragment referencedFragment) {
                // When the server reports a failure, the helper shows its toast and no view is
                // changed.
                boolean result = CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(responseJsonObject);
                if (result) {
                    try {
                        // Views are reached through the fragment handed to the callback rather
                        // than through the enclosing instance.
                        AboutFragment af = (AboutFragment) referencedFragment;
                        JSONObject dataJsonObject = responseJsonObject.getJSONObject("data");
                        // Each getString throws when its key is absent. Fields set before the
                        // missing key keep their new text, and the rest keep their old text.
                        af.mReport_text_view.setText(dataJsonObject.getString("report_account"));
                        af.mMacTextView.setText(dataJsonObject.getString("mac"));
                        af.mDealer_text_view.setText(dataJsonObject.getString("dealer_name"));
                    } catch (JSONException e) {
                        Helper.logExecptionStackTrace(e);
                    }
                }
            }
        }, new VolleyErrorListener(this, showProgressDialog, HomePortalCommands.INSTANCE.getPANEL_INFO()) {
            // Network errors get no handling here beyond what the base listener does.
            @Override
            public void onErrorExecute(@NotNull VolleyError volleyError, CommandFragment referencedFragment) {

            }
        }, showProgressDialog, null);
    }
}
