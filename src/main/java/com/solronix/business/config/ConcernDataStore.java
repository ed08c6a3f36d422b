/*
 * Persists five kinds of screen data, stock, state, consume, commission and personal, as plain
 * Gson JSON in a SharedPreferences file named userKey plus concernData. Nothing is held in memory:
 * each getter reads and parses preferences on every call, and each save writes with apply.
 * getInstance rebinds the context and key on every call without checks, so the latest caller
 * decides which user's file later calls use.
 */
package com.solronix.business.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.solronix.business.domain.CardStateDomain;
import com.solronix.business.domain.CardStockDomain;
import com.solronix.business.domain.ConcernConsumeData;
import com.solronix.business.domain.PersonalDataDomain;
import com.solronix.business.domain.http.CommissionData;
import com.solronix.business.tools.GsonProvider;

//缓存所关心的界面的获取到的数据
public class ConcernDataStore {

    private static volatile ConcernDataStore instance;

    /**
     * Stored as given, null included; each method checks them before touching preferences.
     */
    private Context context;
    private String userKey;

    private ConcernDataStore(Context context,String userKey){
        bind(context,userKey);
    }

    /**
     * Plain assignment: there is no cache to clear when the key changes.
     */
    private void bind(Context context, String userKey) {
        this.context = context;
        this.userKey = userKey;
    }

    /**
     * The context and key from every call replace the stored ones, even null or empty values.
     */
    public static ConcernDataStore getInstance(Context context,String userKey){
        if (instance == null){
            synchronized (ConcernDataStore.class){
                if (instance == null){
                    instance = new ConcernDataStore(context,userKey);
                }
            }
        }
        // Because this runs on every call, a caller passing another key switches the store for
        // every holder of the instance.
        instance.bind(context,userKey);
        return instance;
    }

    public void saveStock(CardStockDomain data){
        // A null model is ignored, so saving null never removes an entry already stored.
        if (context != null && !TextUtils.isEmpty(userKey) && data != null){
            try {
                // One file per user holds the five entries, e.g. key u1 gives u1concernData.
                SharedPreferences sp = context.getSharedPreferences(userKey + "concernData", Context.MODE_PRIVATE);
                SharedPreferences.Editor e = sp.edit();
                // Written as raw JSON, not through TokenCodec as in CardDataStore.
                e.putString("stockData",GsonProvider.getInstance().getGson().toJson(data));
                // apply returns at once; the disk write happens in the background.
                e.apply();
            } catch (Exception e) {
                // Failures are only printed.
                e.printStackTrace();
            }
        }
    }

    /**
     * Same as saveStock, under the entry stateData.
     */
    public void saveState(CardStateDomain data){
        if (context != null && !TextUtils.isEmpty(userKey) && data != null){
            try {
                SharedPreferences sp = context.getSharedPreferences(userKey + "concernData", Context.MODE_PRIVATE);
                SharedPreferences.Editor e = sp.edit();
                e.putString("stateData",GsonProvider.getInstance().getGson().toJson(data));
                e.apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same as saveStock, under the entry consumeData.
     */
    public void saveConsume(ConcernConsumeData data){
        if (context != null && !TextUtils.isEmpty(userKey) && data != null){
            try {
                SharedPreferences sp = context.getSharedPreferences(userKey + "concernData", Context.MODE_PRIVATE);
                SharedPreferences.Editor e = sp.edit();
                e.putString("consumeData",GsonProvider.getInstance().getGson().toJson(data));
                e.apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same as saveStock, under the entry commissionData.
     */
    public void saveCommission(CommissionData data){
        if (context != null && !TextUtils.isEmpty(userKey) && data != null){
            try {
                SharedPreferences sp = context.getSharedPreferences(userKey + "concernData", Context.MODE_PRIVATE);
                SharedPreferences.Editor e = sp.edit();
                e.putString("commissionData",GsonProvider.getInstance().getGson().toJson(data));
                e.apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same as saveStock, under the entry personalData.
     */
    public void savePersonal(PersonalDataDomain data){
        if (context != null && !TextUtils.isEmpty(userKey) && data != null){
            try {
                SharedPreferences sp = context.getSharedPreferences(userKey + "concernData", Context.MODE_PRIVATE);
                SharedPreferences.Editor e = sp.edit();
                e.putString("personalData",GsonProvider.getInstance().getGson().toJson(data));
                e.apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A missing entry reads as the empty string, for which Gson returns null; malformed JSON
     * throws inside the try and also yields null. Null is also returned when unbound.
     */
    public CardStockDomain getStock(){
        CardStockDomain domain = null;
        // Unlike the save methods, the preference lookup sits outside the try, so only parsing
        // failures are caught.
        if (context != null && !TextUtils.isEmpty(userKey)){
            SharedPreferences sp = context.getSharedPreferences(userKey + "concernData", Context.MODE_PRIVATE);
            String stockStr = sp.getString("stockData","");
            try {
                // Each call parses anew, so callers get a fresh object each time.
                domain = GsonProvider.getInstance().getGson().fromJson(stockStr,CardStockDomain.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return domain;
    }

    /**
     * Same as getStock for the stateData entry.
     */
    public CardStateDomain getState(){
        CardStateDomain domain = null;
        if (context != null && !TextUtils.isEmpty(userKey)){
            SharedPreferences sp = context.getSharedPreferences(userKey + "concernData", Context.MODE_PRIVATE);
            String stockStr = sp.getString("stateData","");
            try {
                domain = GsonProvider.getInstance().getGson().fromJson(stockStr,CardStateDomain.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return domain;
    }

    /**
     * Same as getStock for the consumeData entry.
     */
    public ConcernConsumeData getConsume(){
        ConcernConsumeData domain = null;
        if (context != null && !TextUtils.isEmpty(userKey)){
            SharedPreferences sp = context.getSharedPreferences(userKey + "concernData", Context.MODE_PRIVATE);
            String stockStr = sp.getString("consumeData","");
            try {
                domain = GsonProvider.getInstance().getGson().fromJson(stockStr,ConcernConsumeData.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return domain;
    }

    /**
     * Same as getStock for the commissionData entry.
     */
    public CommissionData getCommission(){
        CommissionData domain = null;
        if (context != null && !TextUtils.isEmpty(userKey)){
            SharedPreferences sp = context.getSharedPreferences(userKey + "concernData", Context.MODE_PRIVATE);
            String stockStr = sp.getString("commissionData","");
            try {
                domain = GsonProvider.getInstance().getGson().fromJson(stockStr,CommissionData.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return domain;
    }

    /**
     * Same as getStock for the personalData entry.
     */
    public PersonalDataDomain getPersonal(){
        PersonalDataDomain domain = null;
        if (context != null && !TextUtils.isEmpty(userKey)){
            SharedPreferences sp = context.getSharedPreferences(userKey + "concernData", Context.MODE_PRIVATE);
            String stockStr = sp.getString("personalData","");
            try {
                domain = GsonProvider.getInstance().getGson().fromJson(stockStr,PersonalDataDomain.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return domain;
    }

}
