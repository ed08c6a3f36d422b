/*
 * Keeps one RegistrationInfo in a static cache and persists it to a single file inside a hidden
 * token folder under the app's files directory. getInfo loads the file lazily on first use.
 * saveCurrent writes the cached value back and clearInfo deletes the folder, and both of these
 * broadcast a change intent while holding the lock. The file stores eight tab-separated fields
 * passed through TokenCodec, so loadInfo and saveInfo must agree on their order. An MD5 hex helper
 * is also provided.
 */
package com.solronix.business.tools.registration;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.security.MessageDigest;

/**
 * Caches and persists the current registration info
 */

public class RegistrationStore {
    /**
     * volatile so that the unlocked null check in getInfo sees writes from other threads;
     * setCachedInfo and clearCache assign it without taking the lock.
     */
    private static volatile RegistrationInfo cachedInfo;
    private static final Object lock = new Object();

    public static void saveCurrent(Context context) {
        // With nothing cached, nothing is written and no broadcast is sent.
        if (cachedInfo != null) {
            synchronized (lock) {
                saveInfo(context, cachedInfo);
                context.sendBroadcast(new Intent("com.solronix.business.broadcast.changed"));
            }
        }
    }

    public static RegistrationInfo getInfo(Context ctx) {
        if (cachedInfo == null) {
            synchronized (lock) {
                // The second check inside the lock stops two threads from both reading the file.
                // If loading returns null, the cache stays null and the next call tries the file
                // again.
                if (cachedInfo == null)
                    cachedInfo = loadInfo(ctx);
            }
        }
        return cachedInfo;
    }

    public static void setCachedInfo(RegistrationInfo registrationInfo)
    {
        cachedInfo = registrationInfo;
    }

    public static void clearCache()
    {
        cachedInfo = null;

    }
    /**
     * Delete the stored registration info and clear the cache
     *
     * @param ctx Context
     */
    public static void clearInfo(Context ctx) {
        synchronized (lock) {
            clearStore(ctx);
            cachedInfo = null;
            ctx.sendBroadcast(new Intent("com.solronix.business.broadcast.changed"));
        }
    }

    /**
     * Hashes the platform-charset bytes of s and returns 32 uppercase hex digits; a null s throws
     * inside the try, and the method then returns null.
     */
    public static String md5(String s)
    {
        try
        {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte[] hash = digest.digest();
            return toHex(hash);
        }
        catch (Exception e)
        {
            Log.e("LoginUtils", "catch Exception.", e);
        }
        return null;
    }
    private static String toHex(byte[] bytes)
    {
        char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
        char[] hexChars = new char[2 * bytes.length];
        for (int i = 0; i < bytes.length; i++)
        {
            int j = bytes[i];
            int pos = i * 2;
            // j is the sign-extended byte, so the unsigned shift leaves high bits set and the mask
            // with 15 keeps only the top nibble. For byte 0xAB (j = -85), (j >>> 4) & 15 = 10
            // gives 'A' and j & 0xF = 11 gives 'B'.
            hexChars[pos] = hexDigits[15 & j >>> 4];
            hexChars[(pos + 1)] = hexDigits[(j & 0xF)];
        }
        return new String(hexChars);
    }
    /**
     * The file-name prefix is the decimal hash code of a fixed string, identical on every call, so
     * load and save resolve the same file.
     */
    static String getAppHash() {
        return String.valueOf("CCTalk".hashCode());
    }

    public static void clearStore(Context context)
    {
        String tokenDir = getTokenDir(context);
        deleteRecursively(tokenDir);
    }
    // deletes a file, or the plain files of a directory and then the directory
    private  static  void deleteRecursively(String pathOrFileName){
        try{
            File f = new File(pathOrFileName);
            if(!f.isDirectory())
                f.delete();
            else if(f.isDirectory()){
                String[] fl = f.list();
                for(int i=0;i<fl.length;i++){
                    File fd = new File(pathOrFileName+File.separator+fl[i]);
                    if(!fd.isDirectory())
                        fd.delete();
                }
                f.delete();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    private static String getTokenDir(Context context)
    {
        return getFilesPath(context) +File.separator+ ".synctoken" + File.separator;
    }
    /**
     * Creates any missing parent folders and an empty file. saveInfo ignores the boolean result,
     * so a failure here surfaces later when FileOutputStream is opened.
     */
    private static boolean createFileIfMissing(Context context, String filepath) {
        String realPath = getTokenDir(context) + filepath;
        File file = new File(realPath);
        if (!file.exists()) {
            try {
                File parent = file.getParentFile();
                if (!parent.exists())
                    parent.mkdirs();
                file.createNewFile();
            } catch (IOException e) {
                return false;
            }
        }
        return true;
    }

    private static String resolveTokenPath(Context context, String fileName) {

        return getTokenDir(context) + fileName;
    }
    public static RegistrationInfo loadInfo(Context ctx) {
        BufferedReader reader = null;
        File file = new File(resolveTokenPath(ctx, getAppHash() + "token.txt"));
        try {
            reader = new BufferedReader(new FileReader(file));
            StringBuilder stringBuilder = new StringBuilder();
            // Collects the whole file in 512-char chunks so that TokenCodec decodes the complete
            // text.
            char[] value = new char[512];
            int len = 0;
            while ((len = reader.read(value)) != -1) {
                stringBuilder.append(value, 0, len);

            }
            String data = TokenCodec.decode(stringBuilder.toString());
            String intent[] = data.split("\t");
            // Exactly eight fields are required; a different count, a missing file or a number
            // that fails to parse all end in null. On disk index 1 is tmsi and index 6 is
            // password. String.split drops trailing empty strings, so an empty companyId leaves
            // seven fields and the load returns null.
            if (intent != null && intent.length == 8) {

                return new RegistrationInfo(intent[0], intent[6], Long.parseLong(intent[1]), Integer.valueOf(intent[2]), intent[3], intent[4], intent[5],intent[7]);

            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (reader != null){
                try{
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    private static void saveInfo(Context ctx, RegistrationInfo info) {
        long begin = System.currentTimeMillis();
        FileOutputStream fos = null;
        try {
            String path = resolveTokenPath(ctx, getAppHash() + "token.txt");
            createFileIfMissing(ctx, getAppHash() + "token.txt");
            fos = new FileOutputStream(path);
            StringBuilder builder = new StringBuilder();
            // Null fields are written as the text "null" and read back as that string, and a tab
            // inside any value would shift the fields on load.
            builder.append(info.getUserId()).append("\t").append(info.getTmsi()).append("\t").append(info.getOsType()).append("\t").append(info.getAppVersion()).append("\t").append(info.getOsVersion()).append("\t").append(info.getPhoneType()).append("\t").append(info.getPassword()).append("\t").append(info.getCompanyId());
            String dataStr = TokenCodec.encode(builder.toString());
            // FileOutputStream replaces any earlier contents, and getBytes uses the platform
            // charset.
            fos.write(dataStr.getBytes());
            fos.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        long end = System.currentTimeMillis();
        Log.d("LoginUtils", "save to sdcard time : " + (end - begin));
    }
    public static String getFilesPath(Context context)
    {
        String path = context.getFilesDir().getAbsolutePath();
        if (path.endsWith(File.separator))
        {
            return path.substring(0, path.length() - 2);
        }
        return path;
    }
}
