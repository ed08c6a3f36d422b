/*
 * Searches cached staff contacts as the user types and lists the matches, with the matched part of
 * the name and phone number highlighted. Each text change cancels the running SearchThread and
 * starts a new one. That thread runs searchContacts under a lock on the activity and posts its
 * list to the main-thread handler as MSG_WHAT_RESULT, where handleMessage hands it to the adapter.
 * Clearing the field stops the search, drops undelivered results and empties the list. Entry and
 * exit run through ActivityTransition, whose end listener handles the keyboard and LabelCount
 * events for one caller.
 */
package com.solronix.business.ui.activity;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.transition.anim.core.ActivityTransition;
import com.transition.anim.core.TransitionListenerAdapter;
import com.solronix.business.R;
import com.solronix.business.api.image.ImageLoaderHelper;
import com.solronix.business.config.AppConfigManager;
import com.solronix.business.domain.event.LabelCount;
import com.solronix.business.domain.http.contacts.StaffContact;
import com.solronix.business.domain.search.base.BaseSearchUnitEntity;
import com.solronix.business.tools.search.PinyinMatcher;
import com.solronix.business.tools.search.TextHighlighter;
import com.solronix.business.ui.base.BaseActivity;
import com.solronix.business.widget.ClearEditText;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class ContactsSearchActivity extends BaseActivity implements View.OnClickListener {
    /**
     * The what code of result messages from SearchThread; handleMessage reacts only to this value,
     * and the empty-text branch removes pending messages with it.
     */
    private static final int MSG_WHAT_RESULT = 4111;

    //control
    private TextView descView;
    private TextView cancelView;
    private ClearEditText searchEditText;
    private ListView resultListView;

    //fields
    private ContactsSearchActivity.SearchResultAdapter adapter;
    /**
     * Main-thread copy of the latest result list, written only by handleMessage and the empty-text
     * branch; the adapter copies it again in setData.
     */
    private List<BaseSearchUnitEntity> results;

    /**
     * The most recent search. Before every replacement or reset to null the old thread is
     * cancelled, so at most one thread started here is ever left uncancelled.
     */
    private SearchThread searchThread;
    /**
     * Created in initData on the main thread, so handleMessage runs there and can update the
     * adapter; each SearchThread posts its result through this handler.
     */
    private Handler handler;

    private Context context;

    /**
     * Caller tag read from the "FROM" extra; only the value "ChatFragment.class" enables the
     * transition-end behaviour below.
     */
    private String fromSource;

    private InputMethodManager inputMethodManager;
    /**
     * The fromSource string travels under the "FROM" key, which onCreate reads back.
     */
    public static Intent createIntent(Context context, String fromSource) {
        Intent intentSearch = new Intent(context, ContactsSearchActivity.class);
        intentSearch.putExtra("FROM", fromSource);
        return intentSearch;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setChildContentView(R.layout.activity_search);
        fromSource = getIntent().getStringExtra("FROM");
        setStatusBarTint(this, getResources().getColor(R.color.bussiness_common_title_bg_color));
        // The listener is registered before the enter transition starts, so its end callback
        // covers both the enter and the later exit animation; finish clears it again.
        ActivityTransition.setTransitionListener(new TransitionListenerAdapter() {
            @Override
            public void onTransitionEnd(Animator animation, Animation elegantAnimation, boolean enter) {
                super.onTransitionEnd(animation, elegantAnimation, enter);
                if (fromSource.equals("ChatFragment.class")) {
                    if (ActivityTransition.isEnter) {
                        EventBus.getDefault().post(new LabelCount(fromSource, 0));
                        // 100 ms after the enter animation ends, the placeholder text is swapped
                        // for the edit field, which takes focus while the soft keyboard is forced
                        // open.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                searchEditText.setVisibility(View.VISIBLE);
                                descView.setVisibility(View.GONE);
                                searchEditText.requestFocus();
                                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                            }
                        }, 100);
                    } else {
                        EventBus.getDefault().post(new LabelCount(fromSource, 2));
                    }
                }
            }
        });
        ActivityTransition.startEnterTransition(this, R.layout.activity_search);

        // initData must run first because it creates the handler and input manager that the
        // listeners set up in initView rely on.
        initData();
        initView();
    }

    private void initData() {
        context = getApplicationContext();
        results = new ArrayList<>();
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_WHAT_RESULT:
                        // The instanceof check only confirms a List; its elements are taken to be
                        // BaseSearchUnitEntity, as searchContacts produces them.
                        if (msg.obj instanceof List<?>) {
                            List<BaseSearchUnitEntity> res = (List<BaseSearchUnitEntity>) msg.obj;
                            results.clear();
                            results.addAll(res);
                            adapter.setData(results);
                        }
                        break;
                }
            }

        };

        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    }

    private void initView() {
        descView = (TextView) findViewById(R.id.tv_search_desc);
        cancelView = (TextView) findViewById(R.id.tv_search_cancel);
        searchEditText = (ClearEditText) findViewById(R.id.et_search_desc);
        resultListView = (ListView) findViewById(R.id.lv_common_search);
        adapter = new ContactsSearchActivity.SearchResultAdapter(context);
        resultListView.setAdapter(adapter);
        resultListView.setOnItemClickListener(adapter);

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text stops the running search and removes any result already posted but
                // not yet delivered, so a late result cannot refill the cleared list.
                if (TextUtils.isEmpty(s)) {
                    if (searchThread != null) {
                        searchThread.cancel();
                        searchThread = null;
                    }
                    handler.removeMessages(MSG_WHAT_RESULT);
                    results.clear();
                    adapter.setData(results);
                } else {
                    String cs = s.toString();
                    // A new thread starts on every keystroke; the previous one is only flagged as
                    // cancelled, so it may finish its scan, but it posts nothing once cancel has
                    // returned.
                    if (null == searchThread) {
                        searchThread = new SearchThread(handler, cs);
                        searchThread.start();
                    } else {
                        searchThread.cancel();
                        searchThread = new SearchThread(handler, cs);
                        searchThread.start();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        cancelView.setOnClickListener(this);

        /**
         * 设置listView触摸监听，隐藏软键盘
         */
        resultListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (inputMethodManager != null && inputMethodManager.isActive()) {
                    inputMethodManager.hideSoftInputFromWindow(searchEditText.getApplicationWindowToken(), 0);
                    searchEditText.clearFocus();
                }
                return false;
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Cancel hides the keyboard and stops searching, then goes through onBackPressed for
            // the exit transition and handler cleanup.
            case R.id.tv_search_cancel:
                if (inputMethodManager != null && inputMethodManager.isActive()) {
                    inputMethodManager.hideSoftInputFromWindow(searchEditText.getApplicationWindowToken(), 0);
                    searchEditText.clearFocus();
                }
                if (searchThread != null) {
                    searchThread.cancel();
                    searchThread = null;
                }
                onBackPressed();
                break;
            default:
                break;
        }
    }

    /**
     * 联系人查找算法(模糊查找)
     */
    private List<BaseSearchUnitEntity> searchContacts(String searchKey) {
        // Set for each contact: true when the name match succeeds, and also true when the phone
        // number contains the key.
        boolean hasAppend;
        List<BaseSearchUnitEntity> res = new ArrayList<>();
        // Units come from the app-wide config cache, and only StaffContact entries are checked; a
        // null list gives an empty result.
        List<BaseSearchUnitEntity> searchUnitList = AppConfigManager.getInstance(getApplicationContext()).getSearchUnits();
        if (null != searchUnitList) {
            for (int i = 0; i < searchUnitList.size(); i++) {
                BaseSearchUnitEntity unit = searchUnitList.get(i);
                if (unit instanceof StaffContact) {
                    StaffContact contact = (StaffContact) unit;
                    // The contact's keyword buffer is handed to the matcher, and getView
                    // highlights its contents when it is not empty. On no match the buffer is
                    // emptied so that text left by an earlier key is not highlighted.
                    boolean nameMatched = PinyinMatcher.match(contact.getPinyinUnits(), contact.getStaffName().trim(), searchKey, contact.getChineseKeyWord());
                    if (!nameMatched) {
                        hasAppend = false;
                        contact.getChineseKeyWord().delete(0, contact.getChineseKeyWord().length());
                    } else {
                        hasAppend = true;
                    }

                    // The phone test is a plain substring check; for example, the key "138" is
                    // found in "13800001111" at index 0.
                    int index2 = contact.getPhoneNumber().indexOf(searchKey);
                    if (index2 != -1) {
                        hasAppend = true;
                    }
                    // Contacts are the shared cached objects and are changed in place, so their
                    // search key and keyword buffer reflect the last search that ran; kept
                    // contacts carry the key, and the rest get null.
                    if (hasAppend) {
                        res.add(contact);
                        contact.setSearchKey(searchKey);
                    } else {
                        contact.setSearchKey(null);
                    }
                }
            }
        }
        return res;
    }

    /**
     * Does not call super. It starts the exit transition, with the edit field swapped back for the
     * description view, then drops all pending handler work, including the delayed keyboard
     * runnable and any undelivered results.
     */
    @Override
    public void onBackPressed() {
        searchEditText.setVisibility(View.GONE);
        descView.setVisibility(View.VISIBLE);
        ActivityTransition.startExitTransition(this);
        if (searchThread != null) {
            searchThread.cancel();
            searchThread = null;
        }
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void finish() {
        super.finish();
        // Clears the static transition listener once the activity finishes, so the callback that
        // refers to this activity is not kept.
        ActivityTransition.setTransitionListener((ActivityTransition.TransitionListener) null);
    }

    /**
     * Keeps its own copy of the rows; setData replaces them and refreshes the list, and item
     * clicks open the contact's details.
     */
    private class SearchResultAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        private List<BaseSearchUnitEntity> items;
        private LayoutInflater inflater;

        public SearchResultAdapter(Context context) {
            items = new ArrayList<>();
            items.clear();
            inflater = LayoutInflater.from(context);
        }

        public void setData(List<BaseSearchUnitEntity> data) {
            items.clear();
            items.addAll(data);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.item_work_content,null);
                holder.avatarView = (ImageView) convertView.findViewById(R.id.iv_item_work_content_head);
                holder.nameView = (TextView) convertView.findViewById(R.id.tv_item_work_content_name);
                holder.numberView = (TextView) convertView.findViewById(R.id.tv_item_work_content_number);
                holder.dividerView = convertView.findViewById(R.id.v_item_work_content_divider);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Rows are recycled, so an image request still bound to this avatar from an earlier
            // row is cancelled before a new one starts; the avatar's tag holds that request's
            // container.
            holder.dividerView.setVisibility(View.GONE);
            if (holder.avatarView.getTag() != null && holder.avatarView.getTag() instanceof ImageLoader.ImageContainer) {
                ((ImageLoader.ImageContainer) holder.avatarView.getTag()).cancelRequest();
                holder.avatarView.setTag(null);
            }

            BaseSearchUnitEntity unit = items.get(position);
            if (unit instanceof StaffContact) {
                StaffContact contact = (StaffContact) unit;
                // The name is highlighted with the text searchContacts left in the keyword buffer,
                // and the number with the search key stored on the contact.
                if (!TextUtils.isEmpty(contact.getChineseKeyWord())) {
                    TextHighlighter.highlight(holder.nameView, contact.getStaffName(), new String(contact.getChineseKeyWord()));
                } else {
                    holder.nameView.setText(contact.getStaffName());
                }

                if (!TextUtils.isEmpty(contact.getSearchKey())) {
                    TextHighlighter.highlight(holder.numberView, contact.getPhoneNumber(), contact.getSearchKey());
                } else {
                    holder.numberView.setText(contact.getPhoneNumber());
                }
                if (TextUtils.isEmpty(contact.getPhotoUrl())) {
                    holder.avatarView.setImageResource(R.drawable.centre_ic_unknown_portrait);
                } else {
                    ImageLoader.ImageContainer container = ImageLoaderHelper.getInstance(getApplicationContext()).load(contact.getPhotoUrl(), holder.avatarView, R.drawable.centre_ic_unknown_portrait);
                    holder.avatarView.setTag(container);
                }
            }
            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The contact goes to the details screen as the "info" extra, then this screen leaves
            // by the same path as the back key.
            if (items.get(position) instanceof StaffContact) {
                StaffContact contact = (StaffContact) items.get(position);
                Intent contactInfoIntent = new Intent(getApplicationContext(), WorkContactParticularsActivity.class);
                contactInfoIntent.putExtra("info", contact);
                startActivity(contactInfoIntent);
                onBackPressed();
            }
        }

        class ViewHolder {
            public ImageView avatarView;
            public TextView nameView;
            public TextView numberView;
            public View dividerView;
        }
    }

    /**
     * Runs one search off the main thread and checks the cancelled flag before, during and after
     * the search.
     */
    private class SearchThread extends Thread {
        private String keyword;
        private volatile boolean cancelled;
        private Handler handler;

        public SearchThread(Handler handler, String keyword) {
            this.handler = handler;
            this.keyword = keyword;
        }

        /**
         * Synchronized on the thread object, the same lock that guards sendMessage in run, so once
         * cancel returns this thread can no longer send a result.
         */
        public synchronized void cancel() {
            this.cancelled = true;
        }

        @Override
        public void run() {
            super.run();
            if (null != handler && !cancelled) {
                List<BaseSearchUnitEntity> res;
                // The lock on the activity makes searches run one at a time, since searchContacts
                // writes into shared contact objects; a thread that waited for the lock checks
                // again and exits without searching if it was cancelled meanwhile.
                synchronized (ContactsSearchActivity.this) {
                    if (cancelled) {
                        return;
                    }
                    res = searchContacts(keyword);
                }
                if (!cancelled) {
                    Message msg = handler.obtainMessage();
                    msg.what = MSG_WHAT_RESULT;
                    msg.obj = res;
                    synchronized (this) {
                        if (!cancelled) {
                            handler.sendMessage(msg);
                        }
                    }
                }
            }
        }
    }
}
