/*
 * Plain holder for the user's profile. The constructor sets every field once, but the fields stay
 * public and writable; UserPhoneActivity, for example, reads mMobilePhone from the instance kept
 * in GlobalInfo.
 */
package com.garlenex.fourSecure.drawerMenu.userinfo;

/** Profile of the logged-in user (USER_INFO `data`). */
public class UserInfo {
    public String mUserID;
    public String mDealerID;
    public String mMailAddress;
    public String mMobilePhone;
    public String mName;
    /** 0 yyyy/MM/dd, 1 dd/MM/yyyy, 2 MM/dd/yyyy */
    public int mDateFormat;

    public UserInfo(String userId, String dealerId, String mailAddress, String mobilePhone, String name, int dateFormat) {
        mUserID = userId;
        mDealerID = dealerId;
        mMailAddress = mailAddress;
        mMobilePhone = mobilePhone;
        mName = name;
        mDateFormat = dateFormat;
    }
}
