/*
 * Keeps one process-wide map of staff contacts. getInstance hands out a single shared ContactCache
 * through double-checked locking on the class. getContacts fills the map from the signed-in user's
 * LocalDataStore the first time it is asked, and setContactMap replaces or clears the map. Both
 * map methods synchronize on the instance, so a load and a replacement never interleave.
 */
package com.solronix.business.config;

import android.content.Context;

import com.solronix.business.cache.db.LocalDataStore;
import com.solronix.business.domain.http.contacts.StaffContact;
import com.solronix.business.tools.registration.RegistrationInfo;
import com.solronix.business.tools.registration.RegistrationStore;

import java.util.HashMap;
import java.util.Map;

/**
 * 同事通讯录缓存, keyed by staff number.
 */
public class ContactCache {
    /**
     * volatile, so the unlocked first check in getInstance sees a fully built object.
     */
    private static volatile ContactCache instance;
    private Map<String, StaffContact> contactMap;

    public static ContactCache getInstance() {
        if (instance == null) {
            synchronized (ContactCache.class) {
                if (instance == null) {
                    instance = new ContactCache();
                }
            }
        }
        return instance;
    }

    /**
     * Loads the signed-in user's work contacts from their database on first use; empty while no
     * user is signed in.
     */
    public synchronized Map<String, StaffContact> getContacts(Context context) {
        // Once any map is cached, even an empty one made while no user was signed in, it is
        // returned until setContactMap(null) clears it.
        if (contactMap == null) {
            RegistrationInfo info = RegistrationStore.getInfo(context);
            LocalDataStore store = info == null ? null : LocalDataStore.getInstance(context, info.getUserId());
            contactMap = store == null ? new HashMap<String, StaffContact>() : store.getWorkContactsMap();
        }
        // Returns the cached map object itself, so changes a caller makes to it show up in later
        // calls.
        return contactMap;
    }

    /**
     * null drops the cache, so that the next getContacts reads the database again.
     */
    public synchronized void setContactMap(Map<String, StaffContact> contactMap) {
        this.contactMap = contactMap;
    }
}
