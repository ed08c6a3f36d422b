/*
 * Holds one login's credentials and device identity, carries them through a Parcel in a fixed
 * field order, and builds tokens from them. The two token methods combine these fields with device
 * values from YMengApp and per-user values from UserInfoStore into a 17-entry array. They add up a
 * length over that array and hand both to EncryptionTools, which returns Base64 text. Any failure
 * along the way comes back as the string "error", never as null or a thrown exception.
 */
package com.solronix.business.tools.registration;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.solronix.business.YMengApp;
import com.solronix.business.config.UserInfoStore;

/**
 *
 * Login user credentials and device identity (user id, tmsi, os type, etc.).
 * Parcelable is implemented to pass the info to other components of the application.
 * 
 */
public final class RegistrationInfo implements Parcelable {
    private String userId;
    private long tmsi;
    private int osType;
    private String appVersion;
    private String osVersion;
    private String phoneType;

    private String password;
    private String companyId;

    /**
     * Parameter order matches the order in which writeToParcel writes and CREATOR reads, so a
     * parcel round trip puts each value back into its own field.
     */
    public RegistrationInfo(String userId, String password, long tmsi, int osType, String appversion, String osVersion, String phoneType, String companyId) {
        this.userId = userId;
        this.tmsi = tmsi;
        this.osType = osType;
        this.appVersion = appversion;
        this.osVersion = osVersion;
        this.phoneType = phoneType;
        this.password = password;
        this.companyId = companyId;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getCompanyId() {
        return companyId;
    }

    public int getOsType() {
        return osType;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getPhoneType() {
        return phoneType;
    }

    public String getPassword()
    {
        return password;
    }

    public long getTmsi() {
        return tmsi;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * User id encoded with Base64 on one line (no line break), fit for an HTTP header
     *
     * @return base64 format of the user id
     */
    public String getUserIdBase64() {
        // getBytes uses the platform charset, and a null userId throws NullPointerException.
        return Base64.encodeToString(userId.getBytes(), Base64.NO_WRAP);
    }

    @Override
    public String toString() {
        return "RegistrationInfo{" +
                "appVersion='" + appVersion + '\'' +
                ", userId='" + userId + '\'' +
                ", tmsi=" + tmsi +
                ", osType=" + osType +
                ", osversion='" + osVersion + '\'' +
                ", phoneType='" + phoneType + '\'' +
                ", pwd='" + password + '\'' +
                ", companyId='" + companyId + '\'' +
                '}';
    }

    /**
     * Generate the identity token for the given timestamp
     *
     * @return Token, or "error" on failure
     */
    public String generateToken(long ts) {
        // Starts as "error" so that an exception anywhere below, such as a null entry hit by the
        // length loop, leaves that value as the result.
        String result = "error";
        try {
            String loginWay = UserInfoStore.getInstance(YMengApp.getAppContext(), userId).getLoginWay() + "";
            String netWork = YMengApp.getDeviceInfo().net;
            String s = UserInfoStore.getInstance(YMengApp.getAppContext(), userId).getLastHttpTime();

            // Entry order is part of the token input, since native code receives the array as
            // built; reordering, adding or dropping an entry changes the token. A null entry makes
            // getBytes throw NullPointerException, which ends in "error".
            String[] array = new String[]{userId, YMengApp.getDeviceCode(), password, YMengApp.getImei(), tmsi + "", YMengApp.getChannelId(), osVersion, companyId, YMengApp.getDeviceInfo().appVersionCode, phoneType, YMengApp.getDeviceInfo().appVersionName, osType + "", loginWay, netWork, s, ts + "", YMengApp.getTokenKey()};
            int length = 0;
            // Sums the UTF-8 byte counts of every entry, the token key included; for example,
            // entries "ab" and "é" give 2 + 2 = 4.
            for (int i = 0; i < array.length; i++) {
                length += array[i].getBytes("UTF-8").length;
            }
            result = EncryptionTools.getInstance(YMengApp.getAppContext()).getToken(array, length, ts);
            // A null from EncryptionTools (rejected input or native failure) is mapped to "error"
            // as well.
            if (TextUtils.isEmpty(result))
                result = "error";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Generate the XMPP token; an empty key falls back to the default key
     *
     * @return Token, or "error" on failure
     */
    public String generateXmppToken(long ts, String key) {
        String result = "error";
        try {
            // A null or empty key is replaced by the built-in default before use; the inner catch
            // only guards the charset conversion.
            if (TextUtils.isEmpty(key)) {
                // placeholder default key
                byte[] bytes = new byte[]{'K', 'E', 'Y', '_', 'H', 'E', 'R', 'E'};
                try {
                    key = new String(bytes, 0, bytes.length, "UTF-8");
                } catch (Exception e) {
                    return "error";
                }
                if (TextUtils.isEmpty(key))
                    return "error";
            }
            String loginWay = UserInfoStore.getInstance(YMengApp.getAppContext(), userId).getLoginWay() + "";
            String netWork = YMengApp.getDeviceInfo().net;
            String s = UserInfoStore.getInstance(YMengApp.getAppContext(), userId).getLastHttpTime();

            // Same entries and order as generateToken, except that the last slot holds the given
            // or default key instead of the app token key.
            String[] array = new String[]{userId, YMengApp.getDeviceCode(), password, YMengApp.getImei(), tmsi + "", YMengApp.getChannelId(), osVersion, companyId, YMengApp.getDeviceInfo().appVersionCode, phoneType, YMengApp.getDeviceInfo().appVersionName, osType + "", loginWay, netWork, s, ts + "", key};
            int length = 0;
            // the key (last entry) is not counted
            for (int i = 0; i < array.length - 1; i++) {
                // Counts UTF-16 chars with length(), not UTF-8 bytes as generateToken does, so "é"
                // adds 1 here but 2 there.
                length += array[i].length();
            }
            result = EncryptionTools.getInstance(YMengApp.getAppContext()).getXmppToken(array, length, ts);
            if (TextUtils.isEmpty(result))
                result = "error";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is the read order used by CREATOR, so both must change together.
        dest.writeString(userId);
        dest.writeString(password);
        dest.writeLong(tmsi);
        dest.writeInt(osType);
        dest.writeString(appVersion);
        dest.writeString(osVersion);
        dest.writeString(phoneType);
        dest.writeString(companyId);
    }

    public static final Creator<RegistrationInfo> CREATOR =
            new Creator() {

                @Override
                public Object createFromParcel(Parcel source) {
                    Log.d("MessageInfo", "createFromParcel");
                    // Java evaluates arguments left to right, so each read takes the next value in
                    // the order writeToParcel wrote them.
                    return new RegistrationInfo(source.readString(), source.readString(), source.readLong(), source.readInt(), source.readString(), source.readString(), source.readString(), source.readString());
                }

                @Override
                public Object[] newArray(int size) {
                    return new RegistrationInfo[size];
                }
            };
}
