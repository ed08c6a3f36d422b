/*
 * Saves the last login's username, password and remember flag in the "userLogin" preferences file
 * and reads them back. One instance serves the whole process, and each getInstance call swaps in
 * the Context it is given, so every read and write uses the most recently passed context.
 */
package com.solronix.business.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class LoginStore
{
    private static volatile LoginStore instance;

    private Context context;

    private LoginStore(Context paramContext)
    {
        updateContext(paramContext);
    }

    private void updateContext(Context paramContext)
    {
        context = paramContext;
    }

    public static LoginStore getInstance(Context paramContext)
    {
        if (instance == null)
        {
            synchronized (LoginStore.class)
            {
                if (instance == null)
                {
                    instance = new LoginStore(paramContext);
                }
            }
        }
        // Runs on every call, not only on creation. Passing null here makes all later reads return
        // defaults and all writes do nothing, until a non-null context is passed.
        instance.updateContext(paramContext);
        return instance;
    }

    /**
     * An empty username or password keeps the value saved before, while the remember flag is
     * always overwritten; apply() commits in the background.
     */
    public void saveLogin(String username, String password, boolean isRemember)
    {
        if (context != null)
        {
            SharedPreferences.Editor editor = context.getSharedPreferences("userLogin", Context.MODE_PRIVATE).edit();
            if (!TextUtils.isEmpty(username))
            {
                editor.putString("username", username);
            }
            if (!TextUtils.isEmpty(password))
            {
                editor.putString("password", password);
            }
            editor.putBoolean("isRemember", isRemember);
            editor.apply();
        }
    }

    public String getUsername()
    {
        // Without a context the result is the same as for an absent key: an empty string.
        if (context == null)
        {
            return "";
        }
        return context.getSharedPreferences("userLogin", Context.MODE_PRIVATE).getString("username", "");
    }

    public String getPassword()
    {
        if (context == null)
        {
            return "";
        }
        return context.getSharedPreferences("userLogin", Context.MODE_PRIVATE).getString("password", "");
    }

    public boolean isRemember()
    {
        if (context != null)
        {
            return context.getSharedPreferences("userLogin", Context.MODE_PRIVATE).getBoolean("isRemember", false);
        }
        return false;
    }
}
