/*
 * Keeps four per-user models (formal card, white card, trans user, real name) in memory and in a
 * SharedPreferences file named userKey plus data_info. getInstance rebinds the single instance to
 * the caller's context and key on every call. Each getter returns the memory copy or decodes it
 * from preferences through TokenCodec and Gson, and each save updates memory and writes the
 * encoded JSON. With no context or an empty key, getters return null and saves do nothing.
 */
package com.solronix.business.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.solronix.business.domain.model.FormalCardDataModel;
import com.solronix.business.domain.model.RealNameDataModel;
import com.solronix.business.domain.model.TransUserDataModel;
import com.solronix.business.domain.model.WhiteCardDataModel;
import com.solronix.business.tools.GsonProvider;
import com.solronix.business.tools.registration.TokenCodec;

/**
 * 卡数据
 */
public class CardDataStore {

    private static volatile CardDataStore instance;

    /**
     * Both null while unbound; every load and save checks them first.
     */
    private Context context;
    private String userKey;

    /**
     * Null means not loaded, nothing stored, or cleared by a key change.
     */
    private FormalCardDataModel formalCard;
    private WhiteCardDataModel whiteCard;
    private TransUserDataModel transUser;
    private RealNameDataModel realName;

    private CardDataStore(Context context, String userKey){
        bind(context,userKey);
    }

    /**
     * The same key keeps the cached models; a different key clears them so the next getters read
     * the new user's file, e.g. binding u1 then u2 makes getFormalCard read from u2data_info. The
     * context is replaced in both cases.
     */
    private void bind(Context context, String userKey) {
        if (context != null && !TextUtils.isEmpty(userKey)){
            if (TextUtils.equals(this.userKey,userKey)){
                //userKey一样 不重新读取本地数据
            }else{
                clearCache();
            }
            this.context = context;
            this.userKey = userKey;
        }else{
            // A null context or empty key unbinds the store: reads return null and saves are
            // ignored until a valid bind.
            clearCache();
            this.context = null;
            this.userKey = null;
        }
    }

    private void clearCache() {
        formalCard = null;
        whiteCard = null;
        transUser = null;
        realName = null;
    }

    public static CardDataStore getInstance(Context context, String userKey){
        if (instance == null){
            synchronized (CardDataStore.class){
                if (instance == null){
                    instance = new CardDataStore(context,userKey);
                }
            }
        }
        // Runs on every call, even right after construction, so the arguments of each call take
        // effect; repeating the same key costs nothing.
        instance.bind(context,userKey);
        return instance;
    }

    public FormalCardDataModel getFormalCard() {
        // A null from the loader is not remembered, so each later call reads preferences again
        // until data exist.
        return formalCard != null ? formalCard : loadFormalCard();
    }

    public WhiteCardDataModel getWhiteCard() {
        return whiteCard != null ? whiteCard : loadWhiteCard();
    }

    public TransUserDataModel getTransUser() {
        return transUser != null ? transUser : loadTransUser();
    }

    public RealNameDataModel getRealName() {
        return realName != null ? realName : loadRealName();
    }

    public void saveFormalCard(FormalCardDataModel formalCard) {
        if (context != null && !TextUtils.isEmpty(userKey)){
            // The memory copy is set before serializing, so if encoding or writing throws, the
            // getter returns the new value while the file keeps the old one.
            this.formalCard = formalCard;
            try {
                String infoStr = GsonProvider.getInstance().getGson().toJson(formalCard);
                // All four models share one file per user, e.g. key u1 gives u1data_info, each
                // under its own entry name.
                SharedPreferences sp = context.getSharedPreferences(userKey + "data_info", Context.MODE_PRIVATE);
                SharedPreferences.Editor e = sp.edit();
                e.putString("formal_card_data", TokenCodec.encode(infoStr));
                // apply updates the in-memory preferences at once and writes to disk in the
                // background.
                e.apply();
            } catch (Exception e) {
                // Failures are only printed; the caller is not told.
                e.printStackTrace();
            }
        }
    }

    /**
     * Same steps as saveFormalCard, under the entry white_card_data.
     */
    public void saveWhiteCard(WhiteCardDataModel whiteCard) {
        if (context != null && !TextUtils.isEmpty(userKey)){
            this.whiteCard = whiteCard;
            try {
                String infoStr = GsonProvider.getInstance().getGson().toJson(whiteCard);
                SharedPreferences sp = context.getSharedPreferences(userKey + "data_info", Context.MODE_PRIVATE);
                SharedPreferences.Editor e = sp.edit();
                e.putString("white_card_data", TokenCodec.encode(infoStr));
                e.apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same steps as saveFormalCard, under the entry trans_user_data.
     */
    public void saveTransUser(TransUserDataModel transUser) {
        if (context != null && !TextUtils.isEmpty(userKey)){
            this.transUser = transUser;
            try {
                String infoStr = GsonProvider.getInstance().getGson().toJson(transUser);
                SharedPreferences sp = context.getSharedPreferences(userKey + "data_info", Context.MODE_PRIVATE);
                SharedPreferences.Editor e = sp.edit();
                e.putString("trans_user_data", TokenCodec.encode(infoStr));
                e.apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same steps as saveFormalCard, under the entry real_name_data.
     */
    public void saveRealName(RealNameDataModel realName) {
        if (context != null && !TextUtils.isEmpty(userKey)){
            this.realName = realName;
            try {
                String infoStr = GsonProvider.getInstance().getGson().toJson(realName);
                SharedPreferences sp = context.getSharedPreferences(userKey + "data_info", Context.MODE_PRIVATE);
                SharedPreferences.Editor e = sp.edit();
                e.putString("real_name_data", TokenCodec.encode(infoStr));
                e.apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the stored text, decodes it with TokenCodec and parses it with Gson, caching the model
     * on success.
     */
    private FormalCardDataModel loadFormalCard() {
        FormalCardDataModel local = null;
        if (context != null && !TextUtils.isEmpty(userKey)){
            try {
                SharedPreferences sp = context.getSharedPreferences(userKey + "data_info", Context.MODE_PRIVATE);
                String listInfo = sp.getString("formal_card_data",null);
                String dataJson = TokenCodec.decode(listInfo);
                // A null decode result or any exception leaves the field unchanged and the method
                // returns null.
                if (dataJson != null){
                    this.formalCard = GsonProvider.getInstance().getGson().fromJson(dataJson,FormalCardDataModel.class);
                    local = this.formalCard;
                }
            } catch (Exception ignored) {
            }
        }
        return local;
    }

    /**
     * Same steps as loadFormalCard for the white_card_data entry.
     */
    private WhiteCardDataModel loadWhiteCard() {
        WhiteCardDataModel local = null;
        if (context != null && !TextUtils.isEmpty(userKey)){
            try {
                SharedPreferences sp = context.getSharedPreferences(userKey + "data_info", Context.MODE_PRIVATE);
                String listInfo = sp.getString("white_card_data",null);
                String dataJson = TokenCodec.decode(listInfo);
                if (dataJson != null){
                    this.whiteCard = GsonProvider.getInstance().getGson().fromJson(dataJson,WhiteCardDataModel.class);
                    local = this.whiteCard;
                }
            } catch (Exception ignored) {
            }
        }
        return local;
    }

    /**
     * Same steps as loadFormalCard for the trans_user_data entry.
     */
    private TransUserDataModel loadTransUser() {
        TransUserDataModel local = null;
        if (context != null && !TextUtils.isEmpty(userKey)){
            try {
                SharedPreferences sp = context.getSharedPreferences(userKey + "data_info", Context.MODE_PRIVATE);
                String listInfo = sp.getString("trans_user_data",null);
                String dataJson = TokenCodec.decode(listInfo);
                if (dataJson != null){
                    this.transUser = GsonProvider.getInstance().getGson().fromJson(dataJson,TransUserDataModel.class);
                    local = this.transUser;
                }
            } catch (Exception ignored) {
            }
        }
        return local;
    }

    /**
     * Same steps as loadFormalCard for the real_name_data entry.
     */
    private RealNameDataModel loadRealName() {
        RealNameDataModel local = null;
        if (context != null && !TextUtils.isEmpty(userKey)){
            try {
                SharedPreferences sp = context.getSharedPreferences(userKey + "data_info", Context.MODE_PRIVATE);
                String listInfo = sp.getString("real_name_data",null);
                String dataJson = TokenCodec.decode(listInfo);
                if (dataJson != null){
                    this.realName = GsonProvider.getInstance().getGson().fromJson(dataJson,RealNameDataModel.class);
                    local = this.realName;
                }
            } catch (Exception ignored) {
            }
        }
        return local;
    }

}
