/*
 * Lets the user search a list of staff contacts handed in by the launching intent and send one
 * back as the activity result. The single button beside the search field switches between a search
 * label and a cancel label as text is typed. Pressing it with the cancel label hides the keyboard
 * and closes the screen; with the search label it filters the contacts and loads the matches into
 * the list adapter. Tapping a result returns it with RESULT_OK. The input method manager is
 * fetched in onResume, and the click and touch listeners rely on it having been set there first.
 */
package com.solronix.business.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solronix.business.R;
import com.solronix.business.domain.http.contacts.StaffContact;
import com.solronix.business.widget.ClearEditText;

import java.util.ArrayList;
import java.util.List;

public class SearchCurrentContactsActivity extends Activity {

    /**
     * Application context, set in initContext and used by the adapter to inflate row layouts.
     */
    Context context;
    private ContactsAdapter adapter;
    private ListView contactListView;
    private ClearEditText filterEdit;
    /**
     * Assigned only in onResume, so it is available to the listeners once the activity is showing.
     */
    InputMethodManager inputMethodManager;
    private TextView cancelSearchView;
    private FrameLayout listBackground;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.contacts_search_activity);
        // initContext has to run first because initViews hands the adapter to the list view;
        // swapped, the list would get a null adapter.
        initContext();
        initViews();
    }

    private void initContext() {
        context = getApplicationContext();
        adapter = new ContactsAdapter();
    }

    private void initViews() {
        filterEdit = (ClearEditText) findViewById(R.id.filter_edit);
        cancelSearchView = (TextView) findViewById(R.id.tv_cancle_search);
        listBackground = (FrameLayout) findViewById(R.id.search_lv_background);

        contactListView = (ListView) findViewById(R.id.search_lv_local_group);
        contactListView.setAdapter(adapter);

        contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The picked colleague goes back to the picker under "contact".
                Intent intent = new Intent();
                intent.putExtra("contact", (StaffContact) adapter.getItem(position));
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
        bindListeners();

    }

    private void bindListeners() {
        filterEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The button label also serves as state: any text gives the search label, and
                // empty text gives the cancel label. onClick reads the label back to choose its
                // action.
                if (filterEdit.getText().toString().length() > 0) {
                    cancelSearchView.setText("搜索");
                } else {
                    cancelSearchView.setText("取消");
                }
            }
        });

        cancelSearchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Compared against the same literal set in afterTextChanged, so the two strings
                // must stay identical.
                if ("取消".equals(cancelSearchView.getText().toString())) {
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    finish();
                } else {
                    List<StaffContact> contacts = new ArrayList<>();
                    String keyword = filterEdit.getText().toString();
                    // With the search label the field is normally non-empty, but an empty keyword
                    // still ends up as an empty result that hides the list.
                    if (!TextUtils.isEmpty(keyword)) {
                        contacts.addAll(filterContacts(keyword));
                    }
                    // INVISIBLE rather than GONE, so the list and its background keep their place
                    // in the layout while empty.
                    if (contacts.size() > 0) {
                        contactListView.setVisibility(View.VISIBLE);
                        listBackground.setVisibility(View.VISIBLE);
                    } else {
                        contactListView.setVisibility(View.INVISIBLE);
                        listBackground.setVisibility(View.INVISIBLE);
                    }

                    // setContacts copies the results into the adapter's own list, and the notify
                    // call is what makes the list redraw.
                    adapter.setContacts(contacts);
                    adapter.notifyDataSetChanged();
                }
            }
        });

        contactListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Hides the keyboard on the first touch of a gesture; returning false leaves the
                // event to the list, so scrolling and item clicks still work.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                return false;
            }
        });
    }

    private List<StaffContact> filterContacts(String keyword) {

        // The full source list is read again from the launching intent's "contacts" extra on every
        // search.
        List<StaffContact> sourceData = (List<StaffContact>) getIntent().getSerializableExtra("contacts");
        List<StaffContact> searchResult = new ArrayList<>();
        for (StaffContact contact : sourceData) {
            // Case-sensitive substring match on name, department or phone. For example, keyword
            // "138" matches a phone "13812345678" even when name and department do not; a contact
            // matching several fields is still added once.
            if ((contact.getStaffName() != null && contact.getStaffName().contains(keyword)) || (contact.getDepartmentName() != null && contact.getDepartmentName().contains(keyword)) || contact.getPhoneNumber().contains(keyword)) {
                searchResult.add(contact);
            }
        }
        return searchResult;

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The keyboard for the filter field is requested each time the activity returns to the
        // foreground.
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(filterEdit, InputMethodManager.SHOW_FORCED);
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    class ContactsAdapter extends BaseAdapter {

        class ContactViewHolder {
            public ImageView headImage;
            public TextView nameText;
            public TextView numberText;
        }

        /**
         * The adapter keeps its own list, and setContacts replaces its contents rather than
         * keeping a reference to the caller's list.
         */
        List<StaffContact> contacts = new ArrayList<>();

        public ContactsAdapter() {
            contacts.clear();
        }

        public void setContacts(List<StaffContact> searchResult) {
            contacts.clear();
            contacts.addAll(searchResult);
        }

        @Override
        public int getCount() {
            return contacts.size();
        }

        @Override
        public Object getItem(int i) {
            return contacts.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The id is just the position, so it is only valid until the next setContacts.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ContactViewHolder holder;
            // First use inflates the row and caches its views in a holder tag, and recycled rows
            // reuse those views without further lookups.
            if (view == null) {
                holder = new ContactViewHolder();
                view = LayoutInflater.from(context).inflate(R.layout.item_work_content, null);
                holder.headImage = (ImageView) view.findViewById(R.id.iv_item_work_content_head);
                holder.nameText = (TextView) view.findViewById(R.id.tv_item_work_content_name);
                holder.numberText = (TextView) view.findViewById(R.id.tv_item_work_content_number);
                view.setTag(holder);
            } else {
                holder = (ContactViewHolder) view.getTag();
            }
            // Each row shows only the name and phone number.
            holder.nameText.setText(contacts.get(i).getStaffName());
            holder.numberText.setText(contacts.get(i).getPhoneNumber());
            return view;
        }
    }
}
