/*
 * Keeps one user's permission settings in memory and in a SharedPreferences file named userKey
 * plus mode_info: code sets for three document kinds, a photo tip flag of 0 or 1, and a three-part
 * list of 1 and 2 values. Binding a new key clears every field and loads all of them at once, so
 * getters only return fields and never read preferences. Each save checks its input, updates
 * memory and writes with apply, dropping invalid input without notice. normalizePerms splits the
 * combined codes 5 to 8 and 10 into a plain code plus 0, and adaptPerm maps plain codes the other
 * way.
 */
package com.solronix.business.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 *  存储受限制改变的集合
 */
public class ModePermissionStore {

    private static volatile ModePermissionStore instance;

    private Context context;
    private String userKey;

    /**
     * Null when the bound user has nothing stored; otherwise a HashSet owned by this store and
     * refilled in place by the save methods.
     */
    private Set<String> idCardPerms;
    private Set<String> passportPerms;
    private Set<String> militaryIdPerms;
    private String photoPerm;
    /**
     * Saved only as exactly three items, each 1 or 2; loading checks the count only.
     */
    private String[] picsNeededPerms;

    private ModePermissionStore(Context context, String userKey){
        bind(context,userKey);
    }

    /**
     * Unlike CardDataStore, a key change reloads eagerly. The same key keeps the fields and only
     * replaces the context.
     */
    private void bind(Context context, String userKey) {
        if (context != null && !TextUtils.isEmpty(userKey)){
            // TextUtils.equals treats two nulls as equal; on the first bind the old key is null,
            // so any valid key counts as a change and triggers the load.
            boolean userChanged = !TextUtils.equals(this.userKey,userKey);
            this.context = context;
            this.userKey = userKey;
            if (userChanged){
                // userKey变化时按新的userKey重新读取本地数据
                clearCache();
                // clearCache must come first because most loaders assign only when an entry
                // exists, so the previous user's values would otherwise stay for entries the new
                // user lacks; loadPhotoPerm always sets a value, defaulting to 1.
                loadAll();
            }
        }else{
            // A null context or empty key unbinds the store: getters return null and saves return
            // early.
            clearCache();
            this.context = null;
            this.userKey = null;
        }
    }

    private void clearCache() {
        idCardPerms = null;
        passportPerms = null;
        militaryIdPerms = null;
        photoPerm = null;
        picsNeededPerms = null;
    }

    private void loadAll(){
        loadIdCardPerms();
        loadPassportPerms();
        loadMilitaryIdPerms();
        loadPhotoPerm();
        loadPicsNeeded();
    }


    public static ModePermissionStore getInstance(Context context, String userKey){
        if (instance == null){
            synchronized (ModePermissionStore.class){
                if (instance == null){
                    instance = new ModePermissionStore(context,userKey);
                }
            }
        }
        // Runs on every call; the same key costs nothing, while a new key causes a full reload.
        instance.bind(context,userKey);
        return instance;
    }

    /**
     * Returns the stored set itself, so changes made by the caller alter the memory copy but are
     * not written to preferences.
     */
    public Set<String> getIdCardPerms() {
        return idCardPerms;
    }

    public Set<String> getPassportPerms() {
        return passportPerms;
    }

    public Set<String> getMilitaryIdPerms() {
        return militaryIdPerms;
    }

    /**
     * Defaults to 1 when the bound user has no stored flag.
     */
    public String getPhotoPerm() {
        return photoPerm;
    }

    public String[] getPicsNeededPerms() {
        return picsNeededPerms;
    }

    /**
     * 转码为镜像码
     * @param isAdapt 是否转码
     * @param perm 权限码
     * @return 镜像码
     */
    public String adaptPerm(boolean isAdapt, String perm) {
        // With isAdapt true, 1 to 4 become 5 to 8 and 9 becomes 10; any other value, including 0,
        // an already combined code or null, becomes 0. With isAdapt false the value is returned
        // unchanged.
        if (isAdapt){
            if (TextUtils.equals(perm,"1")){
                perm = "5";
            }else if (TextUtils.equals(perm,"2")){
                perm = "6";
            }else if (TextUtils.equals(perm,"3")){
                perm = "7";
            }else if (TextUtils.equals(perm,"4")){
                perm = "8";
            }else if (TextUtils.equals(perm,"9")){
                perm = "10";
            }else{
                perm = "0";
            }
        }
        return perm;
    }

    public void saveIdCardPerms(List<String> perms) {
        if (context == null || TextUtils.isEmpty(userKey)){
            return;
        }
        // Null only for a null list, which leaves memory and file untouched; an empty list gives
        // an empty set, which replaces the stored one.
        Set<String> needSaveSet = normalizePerms(perms);
        if (needSaveSet != null){
            if (idCardPerms == null){
                // The set is created once and then refilled, so a set handed out by an earlier
                // getter call sees the new contents.
                idCardPerms = new HashSet<>();
            }
            // Clearing first makes the save a replacement, not a merge: stored {1, 2} followed by
            // saving [6] gives {2, 0}.
            idCardPerms.clear();
            idCardPerms.addAll(needSaveSet);

            SharedPreferences sp = context.getSharedPreferences(userKey + "mode_info", Context.MODE_PRIVATE);
            SharedPreferences.Editor e = sp.edit();
            e.putStringSet("id_card_perms",idCardPerms);
            e.apply();
        }
    }

    public void savePassportPerms(List<String> perms) {
        if (context == null || TextUtils.isEmpty(userKey)){
            return;
        }
        Set<String> needSaveSet = normalizePerms(perms);
        if (needSaveSet != null){
            if (passportPerms == null){
                passportPerms = new HashSet<>();
            }
            passportPerms.clear();
            passportPerms.addAll(needSaveSet);
            SharedPreferences sp = context.getSharedPreferences(userKey + "mode_info", Context.MODE_PRIVATE);
            SharedPreferences.Editor e = sp.edit();
            e.putStringSet("passport_perms",passportPerms);
            e.apply();
        }
    }

    public void saveMilitaryIdPerms(List<String> perms) {
        if (context == null || TextUtils.isEmpty(userKey)){
            return;
        }
        Set<String> needSaveSet = normalizePerms(perms);
        if (needSaveSet != null){
            if (militaryIdPerms == null){
                militaryIdPerms = new HashSet<>();
            }
            militaryIdPerms.clear();
            militaryIdPerms.addAll(needSaveSet);
            SharedPreferences sp = context.getSharedPreferences(userKey + "mode_info", Context.MODE_PRIVATE);
            SharedPreferences.Editor e = sp.edit();
            e.putStringSet("military_id_perms",militaryIdPerms);
            e.apply();
        }
    }

    public void savePhotoPerm(String isNeedTip) {
        if (context == null || TextUtils.isEmpty(userKey) || TextUtils.isEmpty(isNeedTip)){
            return;
        }
        // Only 0 or 1 after trimming are accepted: a value of " 1 " is stored as "1", while 2 is
        // dropped.
        if (!(TextUtils.equals(isNeedTip.trim(),"0") || TextUtils.equals(isNeedTip.trim(),"1"))){
            return;
        }
        this.photoPerm = isNeedTip.trim();
        SharedPreferences sp = context.getSharedPreferences(userKey + "mode_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        e.putString("photo_perm",photoPerm);
        e.apply();
    }

    /**
     * The string must split into exactly three items, each 1 or 2, with no trimming: 1,2,1 is
     * kept, while 1, 2,1 fails on the space and 1,2 fails on the count.
     */
    public void savePicsNeededPerms(String perms) {
        if (context == null || TextUtils.isEmpty(userKey) || TextUtils.isEmpty(perms)){
            return;
        }
        // split drops trailing empty items, so 1,2, gives two items and is rejected by the count
        // check.
        String[] picPerms = perms.split(",");
        if (picPerms.length != 3){
            return;
        }
        for (String item : picPerms){
            if (!(TextUtils.equals(item,"2") || TextUtils.equals(item,"1"))){
                return;
            }
        }
        this.picsNeededPerms = picPerms;
        SharedPreferences sp = context.getSharedPreferences(userKey + "mode_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        // The original string is stored, and loadPicsNeeded splits it again.
        e.putString("pics_is_needed_perms",perms);
        e.apply();
    }

    /**
     * 加载身份证镜像权限
     */
    private void loadIdCardPerms() {
        if (context != null && !TextUtils.isEmpty(userKey)){
            SharedPreferences sp = context.getSharedPreferences(userKey + "mode_info", Context.MODE_PRIVATE);
            // Copied because the set returned by getStringSet must not be modified, and the save
            // methods change these fields in place.
            Set<String> set = sp.getStringSet("id_card_perms",null);
            if (set != null){
                this.idCardPerms = new HashSet<>();
                this.idCardPerms.addAll(set);
            }
        }
    }

    /**
     * 加载护照镜像
     */
    private void loadPassportPerms(){
        if (context != null && !TextUtils.isEmpty(userKey)){
            SharedPreferences sp = context.getSharedPreferences(userKey + "mode_info", Context.MODE_PRIVATE);
            Set<String> set = sp.getStringSet("passport_perms",null);
            if (set != null){
                this.passportPerms = new HashSet<>();
                this.passportPerms.addAll(set);
            }
        }
    }

    /**
     * 加载军官证镜像
     */
    private void loadMilitaryIdPerms(){
        if (context != null && !TextUtils.isEmpty(userKey)){
            SharedPreferences sp = context.getSharedPreferences(userKey + "mode_info", Context.MODE_PRIVATE);
            Set<String> set = sp.getStringSet("military_id_perms",null);
            if (set != null){
                this.militaryIdPerms = new HashSet<>();
                this.militaryIdPerms.addAll(set);
            }
        }
    }

    /**
     * 加载是否需要提示照片权限
     */
    private void loadPhotoPerm(){
        if (context != null && !TextUtils.isEmpty(userKey)){
            SharedPreferences sp = context.getSharedPreferences(userKey + "mode_info", Context.MODE_PRIVATE);
            this.photoPerm = sp.getString("photo_perm","1");
        }
    }

    /**
     * 加载需要的镜像集合
     */
    private void loadPicsNeeded(){
        if (context != null && !TextUtils.isEmpty(userKey)){
            SharedPreferences sp = context.getSharedPreferences(userKey + "mode_info", Context.MODE_PRIVATE);
            String str = sp.getString("pics_is_needed_perms",null);
            // Values are not checked again here; an entry with a count other than three leaves the
            // field null.
            if (!TextUtils.isEmpty(str)){
                this.picsNeededPerms =  str.split(",");
                if (this.picsNeededPerms.length != 3){
                    this.picsNeededPerms = null;
                }
            }
        }
    }

    /**
     * 把组合权限码拆分为单个权限码, 5~8和10拆为对应的码加0
     * @param perms 权限码列表
     * @return 去重后的权限码, perms为null时返回null
     */
    private Set<String> normalizePerms(List<String> perms) {
        Set<String> normalizeResult = null;
        if (perms != null){
            normalizeResult = new HashSet<>();
            // Unknown codes are dropped and duplicates merge: [5, 3, 5, x] gives {1, 0, 3}.
            for (String key : perms){
                if (TextUtils.equals(key,"0")){
                    normalizeResult.add("0");
                }else if(TextUtils.equals(key,"1")){
                    normalizeResult.add("1");
                }else if(TextUtils.equals(key,"2")){
                    normalizeResult.add("2");
                }else if(TextUtils.equals(key,"3")){
                    normalizeResult.add("3");
                }else if(TextUtils.equals(key,"4")){
                    normalizeResult.add("4");
                }else if(TextUtils.equals(key,"9")){
                    normalizeResult.add("9");
                }else if(TextUtils.equals(key,"5")){
                    normalizeResult.add("1");
                    normalizeResult.add("0");
                }else if(TextUtils.equals(key,"6")){
                    normalizeResult.add("2");
                    normalizeResult.add("0");
                }else if(TextUtils.equals(key,"7")){
                    normalizeResult.add("3");
                    normalizeResult.add("0");
                }else if(TextUtils.equals(key,"8")){
                    normalizeResult.add("4");
                    normalizeResult.add("0");
                }else if(TextUtils.equals(key,"10")){
                    normalizeResult.add("9");
                    normalizeResult.add("0");
                }
            }
        }
        return normalizeResult;
    }

}
