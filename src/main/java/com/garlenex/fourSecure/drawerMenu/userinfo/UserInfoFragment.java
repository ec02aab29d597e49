/*
 * Shows the signed-in user's account screen: the user's id, email and phone, a date-format choice
 * and, for a master user, panel time zone and location entries plus a list of sub-accounts that
 * can be added, edited or deleted. Every change goes out through sendRESTCommand with the session
 * token. doGetPanelAccount runs on each onResume, and the success listeners for the add, update,
 * delete and user-info requests call it again, so the screen is rebuilt from the server's account
 * list rather than edited in place. Time zone and location edits first query the panel mode, and
 * each dialog shown is added to the list from getMDialogs().
 */
package com.garlenex.fourSecure.drawerMenu.userinfo;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.command.CommandFragment;
import com.garlenex.fourSecure.command.HomePortalCommands;
import com.garlenex.fourSecure.command.VolleyErrorListener;
import com.garlenex.fourSecure.command.VolleyResponseListener;
import com.garlenex.fourSecure.drawerMenu.ChangePasswordActivity;
import com.garlenex.fourSecure.drawerMenu.CodeDialogManager;
import com.garlenex.fourSecure.flavor.FlavorFactory;
import com.garlenex.fourSecure.helpers.Constants;
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.helpers.LogUtils;
import com.garlenex.fourSecure.helpers.StateHelper;
import com.garlenex.fourSecure.helpers.TimeZoneHelper;
import com.garlenex.fourSecure.helpers.UIHelper;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoFragment extends CommandFragment {

    /**
     * Values passed as `from` to doGetPanelMode and carried by PanelModeResponseListener to pick
     * which screen opens once the panel-mode check allows it.
     */
    private static final int SETTING_TIME_ZONE_BLOCK = 1;
    private static final int SETTING_PANEL_LOCATION_BLOCK = 2;
    /**
     * Text put into the edit-user dialog's password field in place of the real password; a save
     * that still holds exactly this text sends no new password.
     */
    private static final String PASSWORD_PLACEHOLDER = "1234567890";

    /**
     * Header fields for the current user, filled from the account response. The time zone and
     * panel location views are assigned only by initPanelInfoBlock, so they stay null for a
     * non-master user or a flavor that hides them, and the response listener checks for null
     * before writing.
     */
    private TextView mUseridTextView, mTimeZoneTextView, mPanelLocationTextView;

    /**
     * mUpdateCurrentUserEmailEditText is replaced each time the email dialog is built and read
     * later by doUpdateCurrentUserEmail, so the request uses the field of the dialog that was last
     * built.
     */
    private EditText mPasswordEditText, mEmailEditText, mPhoneEditText, mUpdateCurrentUserEmailEditText;

    /**
     * Fields of the add-user dialog, replaced on each showAddNewUserDialog call and read by
     * doAddSlaveAccount after the dialog has validated them and been dismissed.
     */
    private EditText mNewUserPasswordEditText, mNewUserEmailEditText, mNewUseridEditText;
    /**
     * Assigned only for a master user; checkMaxSlaveAccountNumber null-checks it before changing
     * its state.
     */
    private ImageView mAddUserButton;

    private RelativeLayout mPhoneBlock;

    /**
     * Container for one row per sub-account; it is cleared and refilled on each account-list
     * response.
     */
    private LinearLayout mSlaveAccountsBlock;

    private Spinner mDateFormatSpinner;

    private final int NEW_USER_DIGITS = 0;

    /**
     * Written only when the flavor enables account limits, as the server's accountListMaxLimit
     * plus one; otherwise it stays 0.
     */
    private int mAccountLimit = 0;

    /**
     * Address, city, state and zip of the current user's record from the latest account response;
     * passed to PanelLocationActivity and formatted into the location text. It stays null until a
     * response has been parsed.
     */
    private PanelLocationInfo mPanelLocationInfo = null;

    public static UserInfoFragment newInstance() {
        return new UserInfoFragment();
    }

    /**
     * Inflates the layout and wires the taps: the password and phone fields open separate screens
     * and the email field opens a dialog, so none of them is edited in place. The account list and
     * add button are shown only for a master user, and the date-format spinner is filled. The
     * account data itself is loaded later, by onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_user_info, container, false);
        mUseridTextView = (TextView) v.findViewById(R.id.userid_text_view);
        mEmailEditText = (EditText) v.findViewById(R.id.email_editText);
        mPasswordEditText = (EditText) v.findViewById(R.id.password_editText);

        mSlaveAccountsBlock = (LinearLayout) v.findViewById(R.id.slave_accounts);
        mPhoneBlock = (RelativeLayout) v.findViewById(R.id.phone_block);
        mPhoneEditText = (EditText) v.findViewById(R.id.phone_editText);

        // Only a master user gets the panel info block; for others the time zone and location
        // views are never looked up.
        if (GlobalInfo.INSTANCE.getSIsMasterUser()) {

            initPanelInfoBlock(v);
        }

        mPasswordEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startNewActivity(false, ChangePasswordActivity.newIntent(getContext()));
            }
        });

        mEmailEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUpdateCurrentUserEmailDialog();
            }
        });

        mPhoneEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startNewActivity(false, UserPhoneActivity.Companion.newIntent(getContext()));
            }
        });

        // The same master-user flag decides whether the sub-account list and its add button appear
        // at all.
        View accountlistblock = v.findViewById(R.id.account_list_block);
        View dateFormatBlock = v.findViewById(R.id.date_format_block);

        if (GlobalInfo.INSTANCE.getSIsMasterUser()) {
            accountlistblock.setVisibility(View.VISIBLE);
            mAddUserButton = (ImageView)v.findViewById(R.id.add_slave_user_button);
            mAddUserButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAddNewUserDialog();
                }
            });
        } else {
            accountlistblock.setVisibility(View.GONE);
        }

        // Hiding the date-format block per flavor does not stop the spinner below from being
        // built, wired and set.
        if (!FlavorFactory.getFlavorInstance().isShowDateFormat()) {
            dateFormatBlock.setVisibility(View.GONE);
        }

        mDateFormatSpinner = (Spinner) v.findViewById(R.id.date_format_spinner);

        // Entry order matters: the spinner position (0, 1 or 2) is what gets stored as mDateFormat
        // and sent as "date_format", so 0 is year-month-day, 1 is day-month-year and 2 is
        // month-day-year.
        ArrayList<String> array = new ArrayList<>();
        array.add(getString(R.string.yyyy_mm_dd));
        array.add(getString(R.string.dd_mm_yyyy));
        array.add(getString(R.string.mm_dd_yyyy));

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.spinner_text, array);

        adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned);
        mDateFormatSpinner.setAdapter(adapter);
        // The listener is attached before the stored format is selected. Any resulting
        // onItemSelected call carries a position equal to mDateFormat, so
        // CustomOnItemSelectedListener sends no request for it.
        mDateFormatSpinner.setOnItemSelectedListener(new CustomOnItemSelectedListener());
        mDateFormatSpinner.setSelection(GlobalInfo.INSTANCE.getSUserInfo().mDateFormat);

        return v;
    }

    @Override
    public void onResume() {
        // Reloads the account data each time the fragment becomes visible, so changes made in the
        // password, phone, time zone or location screens show when the user comes back.
        super.onResume();
        doGetPanelAccount();
    }

    /**
     * Shows the panel info block only if the flavor shows at least one of time zone and panel
     * location, then shows and wires each enabled entry on its own. A tap on an entry does not
     * open its screen directly; it first runs doGetPanelMode with that entry's block constant.
     */
    private void initPanelInfoBlock(View v) {
        if (!FlavorFactory.getFlavorInstance().isShowTimeZone() && !FlavorFactory.getFlavorInstance().isShowPanelLocation()) {
            return;
        }

        v.findViewById(R.id.panel_info_block).setVisibility(View.VISIBLE);

        if (FlavorFactory.getFlavorInstance().isShowTimeZone()) {
            View timeZoneBlock = v.findViewById(R.id.time_zone_block);
            timeZoneBlock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doGetPanelMode(SETTING_TIME_ZONE_BLOCK);
                }
            });
            timeZoneBlock.setVisibility(View.VISIBLE);

            mTimeZoneTextView = (TextView) v.findViewById(R.id.time_zone_text_view);
        }

        if (FlavorFactory.getFlavorInstance().isShowPanelLocation()) {
            View panelLocationBlock = v.findViewById(R.id.panel_location_block);
            panelLocationBlock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doGetPanelMode(SETTING_PANEL_LOCATION_BLOCK);
                }
            });
            panelLocationBlock.setVisibility(View.VISIBLE);
            mPanelLocationTextView = (TextView) v.findViewById(R.id.panel_location_text_view);
        }
    }

    /**
     * The positive button is given a null listener at build time and its real handler is installed
     * in onShow. AlertDialog would otherwise dismiss on any button click, and this way a failed
     * check shows a toast and leaves the dialog open. The checks run in this order: id present,
     * password present, email present, email format, then minimum id and password length when the
     * flavor's newUserDigits is above zero. Example: with newUserDigits 4, id "ab12" passes and
     * password "123" gets the too-short toast.
     */
    private void showAddNewUserDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_add_slave_user, null);
        builder.setView(dialogView);

        mNewUserPasswordEditText = (EditText) dialogView.findViewById(R.id.password_editText);
        mNewUseridEditText = (EditText) dialogView.findViewById(R.id.userid_editText);
        mNewUserEmailEditText = (EditText) dialogView.findViewById(R.id.email_editText);

        builder.setPositiveButton(R.string.v2_save, null);
        builder.setNegativeButton(R.string.v2_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {}
        });

        final AlertDialog dialog = builder.create();
        // The back key can still cancel the dialog, but a touch outside cannot, so a stray tap
        // does not throw away typed input.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                Button b = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mNewUseridEditText.getText().toString().isEmpty()) {
                            UIHelper.INSTANCE.showToast(getString(R.string.v2_mg_required_userid));
                        } else if (mNewUserPasswordEditText.getText().toString().isEmpty()) {
                            UIHelper.INSTANCE.showToast(getString(R.string.v2_mg_required_pw));
                        } else if (mNewUserEmailEditText.getText().toString().isEmpty()) {
                            UIHelper.INSTANCE.showToast(getString(R.string.v2_mg_required_email));
                        } else if (!Helper.isEmailValid(mNewUserEmailEditText.getText().toString())) {
                            UIHelper.INSTANCE.showToast(getString(R.string.v2_mg_invalid_format_email));
                        } else if (FlavorFactory.getFlavorInstance().newUserDigits() > 0) {
                            int idCount = mNewUseridEditText.getText().toString().length();
                            int pwCount = mNewUserPasswordEditText.getText().toString().length();
                            int minDigits = FlavorFactory.getFlavorInstance().newUserDigits();
                            if (idCount < minDigits) {
                                UIHelper.INSTANCE.showToast(getString(R.string.v2_mg_account_username_too_short));
                            } else if (pwCount < minDigits) {
                                UIHelper.INSTANCE.showToast(getString(R.string.v2_mg_account_pw_too_short));
                            } else {
                                // The dialog is dismissed before sending; doAddSlaveAccount reads
                                // the member fields, which still point at this dialog's views.
                                dialog.dismiss();
                                doAddSlaveAccount();
                            }
                        } else {
                            dialog.dismiss();
                            doAddSlaveAccount();
                        }
                    }
                });
            }
        });
        dialog.show();

        getMDialogs().add(dialog);
    }

    /**
     * A two-item choice for a sub-account row: index 0 opens the edit dialog and any other index
     * opens the delete confirmation.
     */
    private void showEditOrDeleteDialog(final SimpleUserInfo userInfo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        String options[] = new String[2];
        options[0] = UIHelper.INSTANCE.getResString(R.string.v2_hd_edit_user_information);
        options[1] = UIHelper.INSTANCE.getResString(R.string.v2_delete);

        builder.setItems(options, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    showEditUserDialog(userInfo);
                } else {
                    showDeleteUserDialog(userInfo);
                }
            }
        });

        Dialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        getMDialogs().add(dialog);
        dialog.show();
    }

    /**
     * Only a positive button is set, so closing the dialog by back key or outside touch sends
     * nothing.
     */
    private void showDeleteUserDialog(final SimpleUserInfo userInfo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.v2_mg_confirm_delete);
        builder.setPositiveButton(R.string.v2_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                doDeleteSlaveAccount(userInfo);
            }
        });

        Dialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        getMDialogs().add(dialog);
        dialog.show();
    }

    /**
     * The dialog starts with the email currently shown and uses the same onShow handler technique,
     * so an empty entry keeps it open. Only emptiness is checked before sending.
     */
    private void showUpdateCurrentUserEmailDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_edit_current_user_email, null);
        builder.setView(dialogView);

        mUpdateCurrentUserEmailEditText = (EditText) dialogView.findViewById(R.id.email_editText);
        mUpdateCurrentUserEmailEditText.setText(mEmailEditText.getText().toString());

        builder.setPositiveButton(R.string.v2_save, null);
        builder.setNegativeButton(R.string.v2_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {}
        });

        final Dialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                Button b = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mUpdateCurrentUserEmailEditText.getText().toString().isEmpty()) {
                            UIHelper.INSTANCE.showToast(getString(R.string.v2_mg_required_email));
                        } else {
                            dialog.dismiss();
                            doUpdateCurrentUserEmail();
                        }
                    }
                });
            }
        });
        getMDialogs().add(dialog);

        dialog.show();
    }

    /**
     * The user id is shown read-only, the password field starts with PASSWORD_PLACEHOLDER and the
     * email field starts with the stored address. Clearing the password field fails the empty
     * check, so the user keeps the current password by leaving the placeholder untouched. On save,
     * a fresh SimpleUserInfo keeps the id and index from the row and takes the edited email.
     */
    private void showEditUserDialog(final SimpleUserInfo userInfo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_edit_slave_user, null);
        builder.setView(dialogView);

        TextView idTv = (TextView) dialogView.findViewById(R.id.userid_text_view);
        idTv.setText(userInfo.mUserID);

        final EditText pwEdittext = (EditText) dialogView.findViewById(R.id.password_editText);
        pwEdittext.setText(PASSWORD_PLACEHOLDER);

        final EditText emailEdittext = (EditText) dialogView.findViewById(R.id.email_editText);
        emailEdittext.setText(userInfo.mMailAddress);

        builder.setPositiveButton(R.string.v2_save, null);
        builder.setNegativeButton(R.string.v2_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {}
        });

        final Dialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                Button b = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (pwEdittext.getText().toString().isEmpty()) {
                            UIHelper.INSTANCE.showToast(getString(R.string.v2_mg_required_pw));
                        } else if (emailEdittext.getText().toString().isEmpty()) {
                            UIHelper.INSTANCE.showToast(getString(R.string.v2_mg_required_email));
                        } else {
                            dialog.dismiss();
                            SimpleUserInfo info = new SimpleUserInfo();
                            info.mUserID = userInfo.mUserID;
                            info.mMailAddress = emailEdittext.getText().toString();
                            info.mIndex = userInfo.mIndex;
                            // the placeholder shown in the field is not a new password: leave the password as it is
                            info.mPassword = pwEdittext.getText().toString().equals(PASSWORD_PLACEHOLDER) ? null : pwEdittext.getText().toString();
                            doUpdateSlaveAccount(info);
                        }
                    }
                });
            }
        });
        getMDialogs().add(dialog);

        dialog.show();
    }

    /**
     * The single password field is sent under both "passwd" and "passwd_confirm", so the two
     * always match. On success the list reloads; on error AddSlaveErrorListener may show a
     * name-exists toast.
     */
    private void doAddSlaveAccount() {
        JSONObject params = new JSONObject();
        try {
            params.put("id", mNewUseridEditText.getText().toString());
            params.put("passwd", mNewUserPasswordEditText.getText().toString());
            params.put("mail", mNewUserEmailEditText.getText().toString());
            params.put("passwd_confirm", mNewUserPasswordEditText.getText().toString());
        } catch (JSONException e) {
            Helper.logExecptionStackTrace(e);
        }
        sendRESTCommand(HomePortalCommands.INSTANCE.getREGISTER_USER_POST(), GlobalInfo.INSTANCE.getSToken(), params,
                new AddSlaveResponseListener(this, true), new AddSlaveErrorListener(this, true), true, null);
    }

    /**
     * The account is deleted by its server "user_id" (mIndex), not by the login id shown in the
     * row.
     */
    private void doDeleteSlaveAccount(SimpleUserInfo userinfo) {
        JSONObject params = new JSONObject();
        try {
            params.put("user_id", userinfo.mIndex);
        } catch (JSONException e) {
            Helper.logExecptionStackTrace(e);
        }

        sendRESTCommand(HomePortalCommands.INSTANCE.getREGISTER_USER_DELETE(), GlobalInfo.INSTANCE.getSToken(), params,
                new DeleteSlaveResponseListener(this, true), new DeleteSlaveErrorListener(this, true), true, null);
    }

    /**
     * When mPassword is null, org.json's put removes the key, so the request carries no "passwd"
     * and only the email is changed.
     */
    private void doUpdateSlaveAccount(SimpleUserInfo userinfo) {
        JSONObject params = new JSONObject();
        try {
            params.put("user_id", userinfo.mIndex);
            params.put("mail", userinfo.mMailAddress);
            params.put("passwd", userinfo.mPassword);
        } catch (JSONException e) {
            Helper.logExecptionStackTrace(e);
        }

        sendRESTCommand(HomePortalCommands.INSTANCE.getREGISTER_USER_PUT(), GlobalInfo.INSTANCE.getSToken(), params,
                new UpdateSlaveResponseListener(this, true), new UpdateSlaveErrorListener(this, true), true, null);
    }

    /**
     * Posts only "mail" to the user-info endpoint and shares its listeners with
     * doUpdateDateFormat. Any success therefore reloads the account list and copies the spinner
     * position into mDateFormat.
     */
    private void doUpdateCurrentUserEmail() {
        JSONObject params = new JSONObject();
        try {
            params.put("mail", mUpdateCurrentUserEmailEditText.getText().toString());
        } catch (JSONException e) {
            Helper.logExecptionStackTrace(e);
        }

        sendRESTCommand(HomePortalCommands.INSTANCE.getUSER_INFO_POST(), GlobalInfo.INSTANCE.getSToken(), params,
                new UserInfoPostResponseListener(this, true), new UserInfoPostErrorListener(this, true), true, null);
    }

    /**
     * Sends the spinner index as "date_format". The stored mDateFormat is not changed here;
     * UserInfoPostResponseListener updates it only after a successful reply.
     */
    private void doUpdateDateFormat(int position) {
        JSONObject params = new JSONObject();
        try {
            params.put("date_format", position);
        } catch (JSONException e) {
            Helper.logExecptionStackTrace(e);
        }

        sendRESTCommand(HomePortalCommands.INSTANCE.getUSER_INFO_POST(), GlobalInfo.INSTANCE.getSToken(), params,
                new UserInfoPostResponseListener(this, true), new UserInfoPostErrorListener(this, true), true, null);
    }

    /**
     * Row height is 50 dp converted to pixels with the display density, so a density of 2.0 gives
     * 100 px. The row is added to mSlaveAccountsBlock before its text and listener are set, and a
     * long press on it opens the edit-or-delete choice for this user.
     */
    private void initSlaveBlock(final SimpleUserInfo userinfo) {
        float scale = getContext().getResources().getDisplayMetrics().density;

        View row = LayoutInflater.from(getContext()).inflate(R.layout.include_slave_account_info, null);

        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) (50 * scale));
        row.setLayoutParams(lparams);

        mSlaveAccountsBlock.addView(row);

        TextView idtv = (TextView) row.findViewById(R.id.id_text_view);
        idtv.setText(userinfo.mUserID);

        row.setClickable(true);
        row.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showEditOrDeleteDialog(userinfo);
                return true;
            }
        });
    }

    /**
     * The add button is enabled with a white tint while accountAmount is below mAccountLimit and
     * disabled with a gray tint otherwise; the return value says whether more can be added.
     * Example: accountListMaxLimit 3 gives mAccountLimit 4, so a users array of 4 records disables
     * the button and one of 3 records enables it.
     */
    private Boolean checkMaxSlaveAccountNumber(int accountAmount) {
        Boolean result;
        if (accountAmount >= mAccountLimit) {
            if (mAddUserButton != null) {
                mAddUserButton.setEnabled(false);
                mAddUserButton.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY );
            }
            result = false;
        } else {
            if (mAddUserButton != null) {
                mAddUserButton.setEnabled(true);
                mAddUserButton.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
            }
            result = true;
        }
        return result;
    }

    /**
     * With account limits enabled, the list command is sent and its "data" is an object holding
     * the limit and a users array; otherwise the plain account command is sent and its "data" is
     * an array. PanelAccountResponseListener branches on the same flavor flag, so the command and
     * its parser must stay paired.
     */
    private void doGetPanelAccount() {
        JSONObject params = new JSONObject();
        String command = HomePortalCommands.INSTANCE.getPANEL_ACCOUNT();
        if (FlavorFactory.getFlavorInstance().isEnableUserAccountLimit()) {
            command = HomePortalCommands.INSTANCE.getPANEL_ACCOUNT_LIST();
        }
        sendRESTCommand(command, GlobalInfo.INSTANCE.getSToken(), params,
                new PanelAccountResponseListener(this, true), new PanelAccountErrorListener(this, true), true, null);
    }

    /**
     * Adds no handling of its own; only the base VolleyErrorListener reacts to a failed account
     * load.
     */
    private class PanelAccountErrorListener extends VolleyErrorListener {

        public PanelAccountErrorListener(CommandFragment fragment, boolean showProgressDialog) {
            super(fragment, showProgressDialog, HomePortalCommands.INSTANCE.getPANEL_ACCOUNT_LIST());
        }

        @Override
        public void onErrorExecute(VolleyError volleyError, CommandFragment referencedFragment) {
        }
    }

    /**
     * Fills the header fields from the record whose id equals the stored user id and adds a row
     * for each other record when the user is a master user.
     */
    private class PanelAccountResponseListener extends VolleyResponseListener {

        public PanelAccountResponseListener(CommandFragment fragment, boolean showProgressDialog) {
            super(fragment, showProgressDialog);
        }

        @Override
        public void onResponseExecute(JSONObject responseJsonObject, CommandFragment referencedFragment) {
            UserInfoFragment fragment = (UserInfoFragment) referencedFragment;

            // The body is parsed only when the result check passes; otherwise the helper shows the
            // server error toast and the screen keeps its previous content.
            boolean result = CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(responseJsonObject);

            try {
                if (result) {
                    if (FlavorFactory.getFlavorInstance().isEnableUserAccountLimit()) {
                        JSONObject dataJsonObj = responseJsonObject.getJSONObject("data");

                        // The limit arrives as a string and is parsed to an int. One is added so
                        // that mAccountLimit counts the current user's own record along with the
                        // sub-accounts.
                        int slaveAccounts = Integer.parseInt(dataJsonObj.getString("accountListMaxLimit"));
                        fragment.mAccountLimit = slaveAccounts + 1;

                        JSONArray userArray = dataJsonObj.getJSONArray("users");
                        if (userArray != null) {
                            // Old rows are removed before refilling, because this runs on every
                            // resume and after every successful change and would otherwise add
                            // duplicate rows.
                            fragment.mSlaveAccountsBlock.removeAllViews();

                            int count = 0;
                            for (int i = 0; i < userArray.length(); i++) {
                                JSONObject record = userArray.getJSONObject(i);
                                if (record != null) {
                                    SimpleUserInfo user = getUserInfo(record);

                                    // The current user's record is matched by id against the
                                    // stored user info; it fills the header fields instead of
                                    // becoming a row.
                                    if (user.mUserID.equals(GlobalInfo.INSTANCE.getSUserInfo().mUserID)) {
                                        fragment.mUseridTextView.setText(user.mUserID);

                                        fragment.mEmailEditText.setText(user.mMailAddress);

                                        fragment.mPhoneEditText.setText(user.mPhone);
                                        if (FlavorFactory.getFlavorInstance().isShowPanelLocation()) {
                                            // In this branch the location is parsed only when the
                                            // flavor shows it; the branch without account limits
                                            // parses it for every matched record.
                                            mPanelLocationInfo = getPanelLocationInfo(record);
                                        }
                                        if (FlavorFactory.getFlavorInstance().isShowTimeZone() && fragment.mTimeZoneTextView != null) {
                                            fragment.mTimeZoneTextView.setText(TimeZoneHelper.INSTANCE.mapRawValueToTimeZone(record.getString("timezone")));
                                        }
                                        if (FlavorFactory.getFlavorInstance().isShowPanelLocation() && fragment.mPanelLocationTextView != null) {
                                            fragment.mPanelLocationTextView.setText(formatPanelLocation(mPanelLocationInfo));
                                        }
                                        // The spinner is moved only when the server value differs
                                        // from its current position. Example: the server sends 1
                                        // while the spinner and mDateFormat are both 0;
                                        // setSelection(1) leads to onItemSelected(1), which
                                        // differs from 0 and posts date_format 1, and a successful
                                        // reply sets mDateFormat to 1.
                                        if (record.has("date_format") && record.getInt("date_format") != fragment.mDateFormatSpinner.getSelectedItemPosition()) {
                                            fragment.mDateFormatSpinner.setSelection(record.getInt("date_format"));
                                        }
                                    } else {
                                        if (GlobalInfo.INSTANCE.getSIsMasterUser()) {
                                            // count caps the rows shown at mAccountLimit, while
                                            // the add button state below is judged from the length
                                            // of the whole array.
                                            if (count < fragment.mAccountLimit) {
                                                fragment.initSlaveBlock(user);
                                                count++;
                                            }
                                        }
                                    }
                                }
                            }

                            // Only a master user has the add button whose state is updated here.
                            if (GlobalInfo.INSTANCE.getSIsMasterUser()) {
                                fragment.checkMaxSlaveAccountNumber(userArray.length());
                            }
                        }
                    } else {
                        // Without account limits, "data" is a plain array of user records; they
                        // are handled the same way, with no row cap and no change to the button
                        // state.
                        JSONArray dataArray = responseJsonObject.getJSONArray("data");

                        if (dataArray != null) {
                            fragment.mSlaveAccountsBlock.removeAllViews();

                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject record = dataArray.getJSONObject(i);
                                if (record != null) {
                                    SimpleUserInfo user = getUserInfo(record);

                                    if (user.mUserID.equals(GlobalInfo.INSTANCE.getSUserInfo().mUserID)) {
                                        fragment.mUseridTextView.setText(user.mUserID);
                                        fragment.mEmailEditText.setText(user.mMailAddress);
                                        fragment.mPhoneEditText.setText(user.mPhone);

                                        mPanelLocationInfo = getPanelLocationInfo(record);

                                        if (FlavorFactory.getFlavorInstance().isShowTimeZone() && fragment.mTimeZoneTextView != null) {
                                            String timeZone = TimeZoneHelper.INSTANCE.mapRawValueToTimeZone(record.getString("timezone"));
                                            fragment.mTimeZoneTextView.setText(timeZone);
                                        }

                                        if (FlavorFactory.getFlavorInstance().isShowPanelLocation() && fragment.mPanelLocationTextView != null) {
                                            fragment.mPanelLocationTextView.setText(formatPanelLocation(mPanelLocationInfo));
                                        }

                                        if (record.has("date_format") && record.getInt("date_format") != fragment.mDateFormatSpinner.getSelectedItemPosition()) {
                                            fragment.mDateFormatSpinner.setSelection(record.getInt("date_format"));
                                        }
                                    } else {
                                        if (GlobalInfo.INSTANCE.getSIsMasterUser()) {
                                            fragment.initSlaveBlock(user);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                // A missing key in any record stops parsing at that record; the rows and fields
                // already set stay on screen.
                Helper.logExecptionStackTrace(e);
            }
        }

        /**
         * "id" is the login id compared with the stored user id, and "user_id" is the index sent
         * by the update and delete requests. getString throws JSONException when a key is missing,
         * and the caller catches it.
         */
        private SimpleUserInfo getUserInfo(JSONObject record) throws JSONException {
            SimpleUserInfo user = new SimpleUserInfo();
            user.mUserID = record.getString("id");
            user.mMailAddress = record.getString("mail_address");
            user.mIndex = record.getString("user_id");
            user.mPhone = record.getString("mobile_phone");
            return user;
        }

        private PanelLocationInfo getPanelLocationInfo(JSONObject record) throws JSONException {
            return new PanelLocationInfo(
                    record.getString("address"),
                    record.getString("city"),
                    record.getString("state"),
                    record.getString("zipcode")
            );
        }

        /**
         * Joins the non-empty parts: the address, then the city on a new line, then the state's
         * short form and the zip, each after ", ". Example: address A, city C, a state with short
         * form S and zip Z give "A\nC, S, Z"; with an empty address the text starts with the
         * newline.
         */
        private String formatPanelLocation(PanelLocationInfo info) {
            StringBuilder builder = new StringBuilder();
            if (!info.getAddress().isEmpty()) {
                builder.append(info.getAddress());
            }
            if (!info.getCity().isEmpty()) {
                builder.append("\n").append(info.getCity());
            }
            if (!StateHelper.INSTANCE.mapStateToShortForm(info.getState()).isEmpty()) {
                builder.append(", ").append(StateHelper.INSTANCE.mapStateToShortForm(info.getState()));
            }
            if (!info.getZipCode().isEmpty()) {
                builder.append(", ").append(info.getZipCode());
            }
            return builder.toString();
        }
    }

    /**
     * Asks for the current panel modes; `from` travels with the response listener to choose which
     * screen may open.
     */
    private void doGetPanelMode(int from) {
        String command = HomePortalCommands.INSTANCE.getPANEL_MODE();
        JSONObject params = new JSONObject();

        sendRESTCommand(command, GlobalInfo.INSTANCE.getSToken(), params,
                new PanelModeResponseListener(this, from), new PanelModeErrorListener(this, from, command), true, null);
    }

    // Asks for the code first and opens the given screen once it is confirmed.
    private void confirmPassword(String password, final Intent intent) {
        // The code type depends on the flavor's passcode-to-master-code setting, and the check
        // type comes from the flavor. On success the given intent is started; on failure only a
        // toast with the manager's message is shown and nothing opens.
        int codeType = FlavorFactory.getFlavorInstance().isReplacePasscodeToMasterCode() ? 0 : 2;
        CodeDialogManager manager = new CodeDialogManager(this, password, codeType,
                FlavorFactory.getFlavorInstance().pinCodeCheckType(),
                new CodeDialogManager.OnConfirmPasswordListener() {
                    @Override
                    public void onSuccess() {
                        startNewActivity(false, intent);
                    }

                    @Override
                    public void onFailure(@NotNull String message) {
                        UIHelper.INSTANCE.showToast(message);
                    }
                });

        Dialog dialog = manager.getDialog();
        getMDialogs().add(dialog);
        dialog.show();
    }

    /**
     * Nothing happens here beyond what the base VolleyErrorListener does, so a failed mode query
     * opens no screen.
     */
    private class PanelModeErrorListener extends VolleyErrorListener {

        public PanelModeErrorListener(UserInfoFragment fragment, int from, String commandName) {
            super(fragment, true, commandName);
        }

        @Override
        public void onErrorExecute(@NotNull VolleyError volleyError, @NotNull CommandFragment referencedFragment) {

        }
    }

    /**
     * Holds the fragment and the requesting block so the response can open the matching screen.
     */
    private class PanelModeResponseListener extends VolleyResponseListener {

        private UserInfoFragment mFragment = null;
        private int mFrom = -1;

        public PanelModeResponseListener(UserInfoFragment fragment, int from) {
            super(fragment, true);
            mFragment = fragment;
            mFrom = from;
        }

        @Override
        public void onResponseExecute(@NotNull JSONObject responseJsonObject, @NotNull CommandFragment referencedFragment) {
            Boolean result = CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(responseJsonObject);
            if (result) {
                try {
                    // The edit is allowed only if no mode entry is "arm" or "home"; any other mode
                    // string counts as disarmed, and an empty array allows it too. If "data" is
                    // absent, nothing happens.
                    if (responseJsonObject.has("data")) {
                        JSONArray modes = responseJsonObject.getJSONArray("data");
                        Boolean isAllDisarm = true;
                        for (int i = 0; i < modes.length(); i++) {
                            JSONObject panelMode = modes.getJSONObject(i);
                            if (panelMode.getString("mode").equals("arm") || panelMode.getString("mode").equals("home")) {
                                isAllDisarm = false;
                                break;
                            }
                        }
                        if (isAllDisarm) {
                            // The remembered-user flag and the saved password come from the
                            // shared-preferences file named by GlobalInfo's key, and the password
                            // defaults to "". When the user is remembered or the flavor replaces
                            // the passcode with the master code, the screen opens only after
                            // confirmPassword; otherwise it opens at once.
                            SharedPreferences sharedPref = mFragment.getActivity().getSharedPreferences(GlobalInfo.INSTANCE.getSHARED_PREF_KEY_LAST_GCM_ID(), Context.MODE_PRIVATE);
                            Boolean isUserRemembered = sharedPref.getBoolean(Constants.getSharedPrefKeyRememberUserCheckboxState(), false);
                            String password = sharedPref.getString(Constants.getSharedPrefKeyPassword(), "");
                            switch (mFrom) {
                                case SETTING_TIME_ZONE_BLOCK:
                                    if (isUserRemembered || FlavorFactory.getFlavorInstance().isReplacePasscodeToMasterCode()) {
                                        // The time zone screen is given the time zone text
                                        // currently on display.
                                        mFragment.confirmPassword(password, TimeZoneActivity.Companion.newIntent(mFragment.getContext(), mTimeZoneTextView.getText().toString()));
                                    } else {
                                        mFragment.startNewActivity(false, TimeZoneActivity.Companion.newIntent(mFragment.getContext(), mTimeZoneTextView.getText().toString()));
                                    }
                                    break;
                                case SETTING_PANEL_LOCATION_BLOCK:
                                    if (isUserRemembered || FlavorFactory.getFlavorInstance().isReplacePasscodeToMasterCode()) {
                                        // The location screen gets the location parsed from the
                                        // last account response.
                                        mFragment.confirmPassword(password, PanelLocationActivity.Companion.newIntent(mFragment.getContext(), mPanelLocationInfo));
                                    } else {
                                        mFragment.startNewActivity(false, PanelLocationActivity.Companion.newIntent(mFragment.getContext(), mPanelLocationInfo));
                                    }
                                    break;
                            }
                        } else {
                            // At least one entry is armed or home, so only a warning is shown and
                            // no screen opens.
                            showWarningDialog();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        private void showWarningDialog() {
            AlertDialog.Builder builder = new AlertDialog.Builder(mFragment.getContext());
            builder.setMessage(R.string.v2_mg_op_not_allowed_system_armed);
            builder.setPositiveButton(R.string.v2_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            AlertDialog dialog = builder.create();
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);

            mFragment.getMDialogs().add(dialog);
            dialog.show();
        }
    }

    /**
     * Adds no handling of its own for a failed delete; the list is not reloaded.
     */
    private static class DeleteSlaveErrorListener extends VolleyErrorListener {

        public DeleteSlaveErrorListener(CommandFragment fragment, boolean showProgressDialog) {
            super(fragment, showProgressDialog, HomePortalCommands.INSTANCE.getREGISTER_USER_DELETE());
        }

        @Override
        public void onErrorExecute(VolleyError volleyError, CommandFragment referencedFragment) {
        }
    }

    /**
     * Reloads the account list after a successful delete so the removed row disappears; the
     * fragment is reached through referencedFragment because the class is static.
     */
    private static class DeleteSlaveResponseListener extends VolleyResponseListener {

        public DeleteSlaveResponseListener(CommandFragment fragment, boolean showProgressDialog) {
            super(fragment, showProgressDialog);
        }

        @Override
        public void onResponseExecute(JSONObject responseJsonObject, CommandFragment referencedFragment) {
            boolean result = CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(responseJsonObject);
            if (result) {
                UserInfoFragment fragment = (UserInfoFragment) referencedFragment;
                fragment.doGetPanelAccount();
            }
        }
    }

    /**
     * Adds no handling of its own for a failed sub-account update.
     */
    private static class UpdateSlaveErrorListener extends VolleyErrorListener {

        public UpdateSlaveErrorListener(CommandFragment fragment, boolean showProgressDialog) {
            super(fragment, showProgressDialog, HomePortalCommands.INSTANCE.getREGISTER_USER_PUT());
        }

        @Override
        public void onErrorExecute(VolleyError volleyError, CommandFragment referencedFragment) {
        }
    }

    /**
     * Reloads the account list after a successful update so the row and fields show the server's
     * values.
     */
    private static class UpdateSlaveResponseListener extends VolleyResponseListener {

        public UpdateSlaveResponseListener(CommandFragment fragment, boolean showProgressDialog) {
            super(fragment, showProgressDialog);
        }

        @Override
        public void onResponseExecute(JSONObject responseJsonObject, CommandFragment referencedFragment) {
            boolean result = CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(responseJsonObject);
            if (result) {
                UserInfoFragment fragment = (UserInfoFragment) referencedFragment;
                fragment.doGetPanelAccount();
            }
        }
    }

    private static class UserInfoPostErrorListener extends VolleyErrorListener {

        public UserInfoPostErrorListener(CommandFragment fragment, boolean showProgressDialog) {
            super(fragment, showProgressDialog, HomePortalCommands.INSTANCE.getUSER_INFO_POST());
        }

        /**
         * Reloads even after a failed post, so the screen, including the spinner position, returns
         * to the server's values.
         */
        @Override
        public void onErrorExecute(VolleyError volleyError, CommandFragment referencedFragment) {
            UserInfoFragment fragment = (UserInfoFragment) referencedFragment;
            fragment.doGetPanelAccount();
        }
    }

    private static class UserInfoPostResponseListener extends VolleyResponseListener {

        public UserInfoPostResponseListener(CommandFragment fragment, boolean showProgressDialog) {
            super(fragment, showProgressDialog);
        }

        @Override
        public void onResponseExecute(JSONObject responseJsonObject, CommandFragment referencedFragment) {
            boolean result = CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(responseJsonObject);
            if (result) {
                UserInfoFragment fragment = (UserInfoFragment) referencedFragment;
                fragment.doGetPanelAccount();

                // Runs after email updates as well as date-format ones; for an email update the
                // spinner position is unchanged, so the stored value stays the same.
                GlobalInfo.INSTANCE.getSUserInfo().mDateFormat = fragment.mDateFormatSpinner.getSelectedItemPosition();
            }
        }
    }

    private static class AddSlaveErrorListener extends VolleyErrorListener {

        public AddSlaveErrorListener(CommandFragment fragment, boolean showProgressDialog) {
            super(fragment, showProgressDialog, HomePortalCommands.INSTANCE.getREGISTER_USER_POST());
        }

        /**
         * Looks further only at replies with a status below 500 that have a body, which is decoded
         * as UTF-8 and parsed with Gson into a map. Only status 409 with body code "023" gets a
         * toast, saying the name already exists; other errors get nothing extra here. A body that
         * is not valid JSON ends in the caught JsonSyntaxException.
         */
        @Override
        public void onErrorExecute(VolleyError volleyError, CommandFragment referencedFragment) {
            UserInfoFragment fragment = (UserInfoFragment) referencedFragment;
            NetworkResponse networkResponse = volleyError.networkResponse;
            if (networkResponse != null) {
                int code = networkResponse.statusCode;
                if (networkResponse.data != null) {
                    if (code < 500) {
                        String body = null;
                        try {
                            body = new String(volleyError.networkResponse.data, "UTF-8");
                            Map<String, Object> bodyMap = new Gson().fromJson( body, Map.class );
                            if (bodyMap != null) {
                                LogUtils.INSTANCE.d("climax.4secure", "[CommandFragment][sendCommand] body json = " + bodyMap);
                                if (bodyMap.containsKey("code")) {
                                    String bodycode = (String) bodyMap.get("code");

                                    if (code == 409 && bodycode.equals("023")) {
                                        UIHelper.INSTANCE.showToast(fragment.getString(R.string.v2_mg_name_exists_try_another));
                                    }
                                }
                            }
                        } catch (UnsupportedEncodingException | JsonSyntaxException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Reloads the account list after a successful add so the new row appears and the add button
     * state is checked again.
     */
    private static class AddSlaveResponseListener extends VolleyResponseListener {

        public AddSlaveResponseListener(CommandFragment fragment, boolean showProgressDialog) {
            super(fragment, showProgressDialog);
        }

        @Override
        public void onResponseExecute(JSONObject responseJsonObject, CommandFragment referencedFragment) {
            boolean result = CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(responseJsonObject);
            if (result) {
                UserInfoFragment fragment = (UserInfoFragment) referencedFragment;
                fragment.doGetPanelAccount();
            }
        }
    }

    /**
     * Sends a date-format update only when the chosen position differs from the stored
     * mDateFormat. This filters out the selection calls that happen when the spinner is first laid
     * out or set to the saved value.
     */
    public class CustomOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            if (pos != GlobalInfo.INSTANCE.getSUserInfo().mDateFormat) {
                doUpdateDateFormat(pos);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * Holds one account's fields. mIndex is the server "user_id", and mPassword is set only for
     * updates, where null means the password stays as it is.
     */
    static class SimpleUserInfo {
        public String mUserID, mMailAddress, mIndex, mPassword, mPhone;
    }
}
