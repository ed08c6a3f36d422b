/*
 * Stores the signed-in user's profile, permission signs, sync time, login way and app id in a
 * preferences file named userPrefix + "userInfo". A single lazily created instance is shared, and
 * each getInstance call replaces both the Context and the prefix. All later calls on any held
 * reference therefore act on the file for the most recent prefix. Every method does nothing, or
 * returns a fixed default, when the context is null or the prefix is empty. Save methods skip
 * empty arguments, so they add or update values but never clear them.
 */
package com.solronix.business.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * 用户信息相关读取
 */

public class UserInfoStore
{
    private static volatile UserInfoStore instance;

    private Context context;

    /**
     * Comes from the paramSuffix argument and is put before "userInfo" to name the file, e.g. "42"
     * gives "42userInfo"; an empty value makes every method do nothing or return its default.
     */
    private String userPrefix;

    private UserInfoStore(Context paramContext, String paramSuffix)
    {
        updateContext(paramContext, paramSuffix);
    }

    /**
     * Sets both fields together; called by the constructor and by every getInstance call.
     */
    private void updateContext(Context paramContext, String paramSuffix)
    {
        context = paramContext;
        userPrefix = paramSuffix;
    }

    public static UserInfoStore getInstance(Context paramContext, String paramSuffix)
    {
        if (instance == null)
        {
            synchronized (UserInfoStore.class)
            {
                if (instance == null)
                {
                    instance = new UserInfoStore(paramContext, paramSuffix);
                }
            }
        }
        // Replaces context and prefix on every call, so a reference obtained earlier for one user
        // now reads and writes the file of the latest prefix.
        instance.updateContext(paramContext, paramSuffix);
        return instance;
    }

    public void saveLoginWay(int value)
    {
        if (context != null && !TextUtils.isEmpty(userPrefix))
        {
            // Each save opens an editor on the per-prefix file and ends with apply(), which
            // commits in the background while the new value is already visible to reads in this
            // process.
            SharedPreferences.Editor editor = context.getSharedPreferences(userPrefix + "userInfo", Context.MODE_PRIVATE).edit();
            // Only 1 and 2 are stored; any other value leaves the saved one in place, and
            // getLoginWay falls back to 1.
            if (value == 1 || value == 2)
            {
                editor.putInt("loginWay", value);
            }
            editor.apply();
        }
    }

    public void saveCityCode(String value)
    {
        if (context != null && !TextUtils.isEmpty(userPrefix))
        {
            SharedPreferences.Editor editor = context.getSharedPreferences(userPrefix + "userInfo", Context.MODE_PRIVATE).edit();
            if (!TextUtils.isEmpty(value))
            {
                editor.putString("cityCode", value);
            }
            editor.apply();
        }
    }

    /**
     * Each empty argument leaves its key untouched, so passing only a phone number updates that
     * field and keeps the rest.
     */
    public void saveStaffInfo(String staffNo, String departmentId, String departmentName, String staffName, String gender, String phoneNumber, String photoUrl, String credit)
    {
        if (context != null && !TextUtils.isEmpty(userPrefix))
        {
            SharedPreferences.Editor editor = context.getSharedPreferences(userPrefix + "userInfo", Context.MODE_PRIVATE).edit();

            if (!TextUtils.isEmpty(staffNo))
            {
                editor.putString("staffNo", staffNo);
            }

            if (!TextUtils.isEmpty(departmentId))
            {
                editor.putString("departmentId", departmentId);
            }

            if (!TextUtils.isEmpty(departmentName))
            {
                editor.putString("departmentName", departmentName);
            }

            if (!TextUtils.isEmpty(staffName))
            {
                editor.putString("staffName", staffName);
            }

            if (!TextUtils.isEmpty(gender))
            {
                editor.putString("gender", gender);
            }

            if (!TextUtils.isEmpty(phoneNumber))
            {
                editor.putString("phoneNumber", phoneNumber);
            }

            if (!TextUtils.isEmpty(photoUrl))
            {
                editor.putString("photoUrl", photoUrl);
            }

            if (!TextUtils.isEmpty(credit))
            {
                editor.putString("credit", credit);
            }

            editor.apply();
        }
    }

    /**
     * Shares the permissionFlag key with saveContactsSign, so whichever of the two last passes a
     * non-empty flag sets it.
     */
    public void saveStructureSign(String structureSign, String permissionFlag)
    {
        if (context != null && !TextUtils.isEmpty(userPrefix))
        {
            SharedPreferences.Editor editor = context.getSharedPreferences(userPrefix + "userInfo", Context.MODE_PRIVATE).edit();
            if (!TextUtils.isEmpty(structureSign))
            {
                editor.putString("structureSign", structureSign);
            }
            if (!TextUtils.isEmpty(permissionFlag))
            {
                editor.putString("permissionFlag", permissionFlag);
            }
            editor.apply();
        }
    }

    public void saveContactsSign(String contactsSign, String permissionFlag)
    {
        if (context != null && !TextUtils.isEmpty(userPrefix))
        {
            SharedPreferences.Editor editor = context.getSharedPreferences(userPrefix + "userInfo", Context.MODE_PRIVATE).edit();
            if (!TextUtils.isEmpty(contactsSign))
            {
                editor.putString("contactsSign", contactsSign);
            }
            if (!TextUtils.isEmpty(permissionFlag))
            {
                editor.putString("permissionFlag", permissionFlag);
            }
            editor.apply();
        }
    }

    /**
     * Returns "0" both when nothing is saved and when the store has no context or prefix.
     */
    public String getContactsSign()
    {
        if (context != null && !TextUtils.isEmpty(userPrefix))
        {
            return context.getSharedPreferences(userPrefix + "userInfo", Context.MODE_PRIVATE).getString("contactsSign", "0");
        }
        return "0";
    }

    /**
     * Stores the time string as given; an empty one keeps the previous value.
     */
    public void saveLastHttpTime(String time)
    {
        if (context != null && !TextUtils.isEmpty(userPrefix))
        {
            SharedPreferences.Editor editor = context.getSharedPreferences(userPrefix + "userInfo", Context.MODE_PRIVATE).edit();
            if (!TextUtils.isEmpty(time))
            {
                editor.putString("lastHttpTime", time);
            }
            editor.apply();
        }
    }

    /**
     * The version is always written, even when appId is empty and skipped.
     */
    public void saveAppId(String appId, int version)
    {
        if (context != null && !TextUtils.isEmpty(userPrefix))
        {
            SharedPreferences.Editor editor = context.getSharedPreferences(userPrefix + "userInfo", Context.MODE_PRIVATE).edit();
            if (!TextUtils.isEmpty(appId))
            {
                editor.putString("appId", appId);
            }
            editor.putInt("lastVersion", version);
            editor.apply();
        }
    }

    public int getLoginWay()
    {
        if (context != null && !TextUtils.isEmpty(userPrefix))
        {
            // Returns 1 both when nothing was saved and when the store has no context or prefix.
            return context.getSharedPreferences(userPrefix + "userInfo", Context.MODE_PRIVATE).getInt("loginWay", 1);
        }
        return 1;
    }

    public String getDepartmentId()
    {
        if (context != null && !TextUtils.isEmpty(userPrefix))
        {
            // Each getter reads the per-prefix file afresh; nothing is cached in this class.
            return context.getSharedPreferences(userPrefix + "userInfo", Context.MODE_PRIVATE).getString("departmentId", "");
        }
        return "";
    }

    public String getDepartmentName()
    {
        if (context != null && !TextUtils.isEmpty(userPrefix))
        {
            return context.getSharedPreferences(userPrefix + "userInfo", Context.MODE_PRIVATE).getString("departmentName", "");
        }
        return "";
    }

    public String getStaffName()
    {
        if (context != null && !TextUtils.isEmpty(userPrefix))
        {
            return context.getSharedPreferences(userPrefix + "userInfo", Context.MODE_PRIVATE).getString("staffName", "");
        }
        return "";
    }

    public String getGender()
    {
        if (context != null && !TextUtils.isEmpty(userPrefix))
        {
            return context.getSharedPreferences(userPrefix + "userInfo", Context.MODE_PRIVATE).getString("gender", "");
        }
        return "";
    }

    public String getPhoneNumber()
    {
        if (context != null && !TextUtils.isEmpty(userPrefix))
        {
            return context.getSharedPreferences(userPrefix + "userInfo", Context.MODE_PRIVATE).getString("phoneNumber", "");
        }
        return "";
    }

    public String getPhotoUrl()
    {
        if (context != null && !TextUtils.isEmpty(userPrefix))
        {
            return context.getSharedPreferences(userPrefix + "userInfo", Context.MODE_PRIVATE).getString("photoUrl", "");
        }
        return "";
    }

    /**
     * Returns "0" when the key is absent, but an empty string when there is no context or prefix.
     */
    public String getCredit()
    {
        if (context != null && !TextUtils.isEmpty(userPrefix))
        {
            return context.getSharedPreferences(userPrefix + "userInfo", Context.MODE_PRIVATE).getString("credit", "0");
        }
        return "";
    }

    public String getStructureSign()
    {
        if (context != null && !TextUtils.isEmpty(userPrefix))
        {
            return context.getSharedPreferences(userPrefix + "userInfo", Context.MODE_PRIVATE).getString("structureSign", "0");
        }
        return "0";
    }

    public String getPermissionFlag()
    {
        if (context != null && !TextUtils.isEmpty(userPrefix))
        {
            // Returns "-1" when the key is absent, but an empty string when there is no context or
            // prefix.
            return context.getSharedPreferences(userPrefix + "userInfo", Context.MODE_PRIVATE).getString("permissionFlag", "-1");
        }
        return "";
    }

    public String getLastHttpTime()
    {
        if (context != null && !TextUtils.isEmpty(userPrefix))
        {
            return context.getSharedPreferences(userPrefix + "userInfo", Context.MODE_PRIVATE).getString("lastHttpTime", "");
        }
        return "";
    }

    public String getAppId()
    {
        if (context != null && !TextUtils.isEmpty(userPrefix))
        {
            return context.getSharedPreferences(userPrefix + "userInfo", Context.MODE_PRIVATE).getString("appId", "");
        }
        return "";
    }

    /**
     * Returns 0 when no version was ever saved or the store has no context or prefix.
     */
    public int getLastVersion()
    {
        if (context != null && !TextUtils.isEmpty(userPrefix))
        {
            return context.getSharedPreferences(userPrefix + "userInfo", Context.MODE_PRIVATE).getInt("lastVersion", 0);
        }
        return 0;
    }
}
