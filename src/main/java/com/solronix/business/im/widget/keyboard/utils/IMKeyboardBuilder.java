/*
 * Builds the IM input panel holder: Builder.build starts the emoji import when needed, warms the
 * emoji-set cache and wraps the builder in a new IMKeyboardBuilder.
 */
package com.solronix.business.im.widget.keyboard.utils;

import android.content.Context;

import com.solronix.business.im.widget.keyboard.cache.EmojisCache;

/**
 * IM输入面板构建器
 */
public class IMKeyboardBuilder {

    public IMKeyboardBuilder.Builder builder;

    public IMKeyboardBuilder(IMKeyboardBuilder.Builder builder) {
        this.builder = builder;
    }

    public static class Builder {

        public IMKeyboardBuilder build(Context context) {
            // The keyboard's first use imports the emoji set into the emoji database.
            ImportEmojisUtils.initEmoticonsDB(context);
            // initEmoticonsDB returns once it has started its import thread, so this cache read
            // does not wait for the import.
            EmojisCache.getInstance(context).getAllEmojiSetEntities(context);
            IMKeyboardBuilder keyboardBuilder = new IMKeyboardBuilder(this);
            return keyboardBuilder;
        }

    }

}
