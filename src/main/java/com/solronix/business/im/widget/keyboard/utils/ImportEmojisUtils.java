/*
 * Loads the emoji set description from the smiley_des.txt asset as JSON and stores it in the emoji
 * database. initEmoticonsDB checks the stored init flag, then on a new thread parses the asset
 * with getSmileyDesData, fills in fixed panel settings and inserts the set. The flag is set
 * whether or not parsing succeeded, so a missing or unreadable asset is not tried again.
 */
package com.solronix.business.im.widget.keyboard.utils;

import android.content.Context;

import com.google.gson.Gson;
import com.solronix.business.im.widget.keyboard.db.EmojiDBDao;
import com.solronix.business.im.widget.keyboard.entity.EmojiEntity;
import com.solronix.business.im.widget.keyboard.entity.EmojiSetEntity;
import com.solronix.business.tools.GsonProvider;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ImportEmojisUtils {

    public static void initEmoticonsDB(final Context context) {
        // Skips all work once an earlier run has marked the database initialised; otherwise the
        // import runs off the calling thread.
        if (!KeyboardUtils.isInitDb(context)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    EmojiDBDao emoticonsDB = new EmojiDBDao(context);
                    EmojiSetEntity setBean = getSmileyDesData(context);
                    if (setBean == null) {
                        emoticonsDB.cleanup();
                        KeyboardUtils.setIsInitDb(context, true);
                    } else {
                        setBean.setName("Fuubo");
                        // The first emoji's file name becomes the set icon, so the parsed list
                        // must hold at least one entry; the panel grid is then fixed at 3 lines by
                        // 7 rows.
                        setBean.setIconUri(((EmojiEntity) setBean.getEmojiList().get(0)).getFileName());
                        setBean.setIconName("Fuubo");
                        setBean.setLine(3);
                        setBean.setRow(7);
                        setBean.setItemPadding(2);
                        setBean.setVerticalSpacing(2);
                        setBean.setShowDelBtn(true); // 是否显示删除按钮
                        emoticonsDB.insertEmoticonSet(setBean);
                        emoticonsDB.cleanup();
                        KeyboardUtils.setIsInitDb(context, true);
                    }
                }
            }).start();
        }
    }

    public static EmojiSetEntity getSmileyDesData(Context context) {
        EmojiSetEntity bean = null;
        StringBuilder stringBuilder = new StringBuilder();
        try {
            InputStream inputStream = context.getAssets().open("smiley_des.txt");
            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader reader = new BufferedReader(inputStreamReader);
                String line;
                // Lines are concatenated without line breaks, and the whole text is then parsed as
                // one JSON object.
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                inputStream.close();
            }
        } catch (FileNotFoundException e) {
            // Any read failure returns null, which initEmoticonsDB treats as nothing to import.
            e.printStackTrace();
            return bean;
        } catch (IOException e) {
            e.printStackTrace();
            return bean;
        }
        Gson gson = GsonProvider.getInstance().getGson();
        // Gson maps the text to an EmojiSetEntity; an empty asset gives null.
        bean = gson.fromJson(stringBuilder.toString(), EmojiSetEntity.class);
        return bean;
    }

}
