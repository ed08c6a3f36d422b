/*
 * Keeps one lazily created, process-wide cache of the emoji entity map and the emoji set list,
 * both read through EmojiDBDao. Creating the instance loads both collections with the Context from
 * the first getInstance call. While a field is non-null, later calls ignore their Context. The
 * setters replace either cached collection directly.
 */
package com.solronix.business.im.widget.keyboard.cache;

import android.content.Context;

import com.solronix.business.im.widget.keyboard.db.EmojiDBDao;
import com.solronix.business.im.widget.keyboard.entity.EmojiEntity;
import com.solronix.business.im.widget.keyboard.entity.EmojiSetEntity;

import java.util.ArrayList;
import java.util.HashMap;

public class EmojisCache {
	/**
	 * Volatile, so the double-checked locking in getInstance gives other threads a fully
	 * constructed instance.
	 */
	private volatile static EmojisCache instance;
	private HashMap<String, EmojiEntity> mAllEmojiEntities;
	private ArrayList<EmojiSetEntity> mAllEmojiSetEntities;

	private EmojisCache(Context context) {
		getAllEmojiEntities(context);
		getAllEmojiSetEntities(context);
	}

	public static EmojisCache getInstance(Context context) {
		if (instance == null) {
			synchronized (EmojisCache.class) {
				if (instance == null) {
					instance = new EmojisCache(context);
				}
			}
		}
		return instance;
	}

	public HashMap<String, EmojiEntity> getAllEmojiEntities(Context context) {
		if (mAllEmojiEntities == null) {
			EmojiDBDao EmojiDBDao = new EmojiDBDao(context);
			mAllEmojiEntities = EmojiDBDao.queryAllEmojiEntityInMap();
			EmojiDBDao.cleanup();
			// If the query yields null, the field stays null and an empty map is returned, so the
			// next call queries the database again.
			if (mAllEmojiEntities == null)
				return new HashMap<String, EmojiEntity>();
		}
		return mAllEmojiEntities;
	}

	public void setAllEmojiEntities(HashMap<String, EmojiEntity> allEmojiEntities) {
		this.mAllEmojiEntities = allEmojiEntities;
	}

	public ArrayList<EmojiSetEntity> getAllEmojiSetEntities(Context context) {
		if (mAllEmojiSetEntities == null) {
			EmojiDBDao EmojiDBDao = new EmojiDBDao(context);
			mAllEmojiSetEntities = EmojiDBDao.queryAllEmoticonSet();
			EmojiDBDao.cleanup();
			// Same as for the map: a null result is not cached, and each call retries the query.
			if (mAllEmojiSetEntities == null)
				return new ArrayList<EmojiSetEntity>();
		}
		return mAllEmojiSetEntities;
	}

	public void setAllEmojiSetEntities(ArrayList<EmojiSetEntity> allEmojiSetEntities) {
		this.mAllEmojiSetEntities = allEmojiSetEntities;
	}

}
