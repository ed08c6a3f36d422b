/*
 * Lets the user tick colleagues from their current department and returns the ticked set to the
 * caller. The rows start from the locally stored structure, with the user's own entry first, and a
 * pull-to-refresh request rebuilds them. Ticks come from the intent extra, row taps, the
 * select-all row and the search screen. allContacts holds the rows and selectedContacts holds the
 * ticks, matched by staff number. After each change the adapter is notified and updateCheckIcon
 * runs, so the rows and the header tick agree.
 */
package com.solronix.business.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.solronix.business.R;
import com.solronix.business.api.HttpApi;
import com.solronix.business.api.ReLoginTask;
import com.solronix.business.api.image.ImageLoaderHelper;
import com.solronix.business.config.UserInfoStore;
import com.solronix.business.domain.http.contacts.HttpContactsDomain;
import com.solronix.business.domain.http.contacts.StaffContact;
import com.solronix.business.domain.http.contacts.Structure;
import com.solronix.business.tools.ContactsJsonParser;
import com.solronix.business.tools.TitleBarHelper;
import com.solronix.business.tools.registration.RegistrationInfo;
import com.solronix.business.tools.registration.RegistrationStore;
import com.solronix.business.ui.base.BaseActivity;
import com.solronix.business.widget.pulltorefresh.PullToRefreshBase;
import com.solronix.business.widget.pulltorefresh.PullToRefreshListView;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ChooseCurrentContactsActivity extends BaseActivity {

    private ContactsAdapter adapter;
    /**
     * Rows in display order, with selfContact at index 0 and then the department staff. The
     * adapter keeps its own copy, so this list and that copy must stay in the same order.
     */
    private ArrayList<StaffContact> allContacts = new ArrayList<>();
    /**
     * Ticked contacts, where membership is decided by staff number through isSelected. Adds from
     * taps and from search check isSelected first, so they do not tick a staff number twice.
     */
    private ArrayList<StaffContact> selectedContacts = new ArrayList<>();
    private PullToRefreshListView listView;
    private ImageView checkIcon;
    /**
     * Kept so that a reload can put the same own entry back at the head of the rows.
     */
    private StaffContact selfContact;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setChildContentView(R.layout.activity_choose_current_contacts);
        setDefaultHeadContentView();
        // initData must run before initViews, because initViews hands the adapter to the list and
        // reads the selection state to draw the header tick.
        initData();
        initViews();
        initTitleBar();
    }

    private void initData() {
        RegistrationInfo registrationInfo = RegistrationStore.getInfo(appContext);
        selfContact = new StaffContact();
        // Without registration info the own entry keeps a null staff number. TextUtils.equals
        // treats two nulls as equal, so that entry would match any other contact that also has no
        // staff number.
        if (registrationInfo != null) {
            selfContact.setStaffNo(registrationInfo.getUserId());
            selfContact.setPhotoUrl(UserInfoStore.getInstance(appContext,registrationInfo.getUserId()).getPhotoUrl());
            selfContact.setPhoneNumber(UserInfoStore.getInstance(appContext,registrationInfo.getUserId()).getPhoneNumber());

        }
        selfContact.setStaffName("我自己");
        allContacts.add(selfContact);
        if (registrationInfo != null) {
            // The cached structure is read under the user's id, so rows can appear before any
            // network refresh.
            Structure structure = commDBDAO
                    .getStructure(registrationInfo.getUserId(), "currentDepList");
            if (structure != null) {
                allContacts.addAll(structure.getCurrentDepList().getStaffList());
            }
        }


        // Ticks passed in by the caller replace the current selection rather than merge with it.
        ArrayList<StaffContact> temp = (ArrayList<StaffContact>) getIntent().getSerializableExtra("data");
        if (temp != null) {
            selectedContacts.clear();
            selectedContacts.addAll(temp);
        }
        // The adapter copies the list now, so later changes to allContacts reach it only through
        // setContacts.
        adapter = new ContactsAdapter(allContacts);
    }

    private void initViews() {
        checkIcon = (ImageView) findViewById(R.id.choose_current_contacts_cb);
        listView = (PullToRefreshListView) findViewById(R.id.choose_current_contacts_lv);
        listView.setAdapter(adapter);
        updateCheckIcon();
        findViewById(R.id.choose_current_contacts_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the select-all row toggles it. From the all state it clears every tick;
                // from none or partial it ticks every row. Because allContacts always holds at
                // least the own entry, the all state needs at least one tick.
                if (getSelectionState() == 0) {
                    selectedContacts.clear();
                    checkIcon.setBackgroundResource(R.drawable.ym_ic_choose_f);
                } else {
                    selectedContacts.clear();
                    selectedContacts.addAll(allContacts);
                    checkIcon.setBackgroundResource(R.drawable.ym_ic_choose_t);
                }
                adapter.notifyDataSetChanged();
            }
        });
        findViewById(R.id.ll_go_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The search screen gets the whole row list, and its single pick comes back
                // through onActivityResult.
                Intent intent = new Intent(appContext,SearchCurrentContactsActivity.class);
                intent.putExtra("contacts",allContacts);
                startActivityForResult(intent,0);
            }
        });
        ((ListView)listView.getRefreshableView()).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position runs one ahead of the index in allContacts. For example, a tap on the
                // own entry arrives as 1 and reads index 0.
                if (isSelected(allContacts.get(position - 1))) {
                    removeContact(allContacts.get(position-1));
                } else {
                    selectedContacts.add(allContacts.get(position-1));
                }
                adapter.notifyDataSetChanged();
                updateCheckIcon();
            }
        });
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // A refresh sends the stored structure sign. Without registration info no task is
                // started.
                RegistrationInfo registrationInfo = RegistrationStore.getInfo(appContext);
                if (registrationInfo != null) {
                    ContactsLoadTask task = new ContactsLoadTask();
                    task.execute(UserInfoStore.getInstance(appContext, registrationInfo.getUserId())
                            .getStructureSign());
                }
            }
        });
    }

    private void initTitleBar() {
        new TitleBarHelper(this).setBackButton(
                R.drawable.cceim_ic_return_title,
                null,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();

                    }
                })
                .setContactNameClick(0, null)
                .setTitleInfo(0, "确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        List<StaffContact> temp = allContacts;
                        Intent intent = new Intent();
                        intent.putExtra("contacts", selectedContacts);
                        // allCheck is decided by count only. With 6 rows, 6 ticks gives true and 5
                        // ticks gives false.
                        if (temp.size() == selectedContacts.size()) {
                            intent.putExtra("allCheck", true);
                        } else {
                            intent.putExtra("allCheck", false);
                        }
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                }).setTitle("选择本公司员工");

    }

    private void removeContact(StaffContact contact) {
        // Removes the first ticked entry with the same staff number. Stopping there is enough
        // because adds are guarded against duplicates.
        for (Iterator<StaffContact> iterator = selectedContacts.iterator(); iterator.hasNext(); ) {
            StaffContact temp = iterator.next();
            if (TextUtils.equals(contact.getStaffNo(), temp.getStaffNo())) {
                iterator.remove();
                break;
            }
        }
    }

    /**
     * The colleague picked in the search is ticked, as a tap on its row would.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled search or missing data leaves the selection as it is. Matching by staff
        // number stops an already ticked contact from being added twice.
        if (resultCode == RESULT_OK && data != null) {
            StaffContact contact = (StaffContact) data.getSerializableExtra("contact");
            if (contact != null && !isSelected(contact)) {
                selectedContacts.add(contact);
            }
            adapter.notifyDataSetChanged();
            updateCheckIcon();
        }
    }

    private boolean isSelected(StaffContact item) {
        // Linear scan by staff number. getView calls it once for every row it draws, so the cost
        // grows with the number of ticks.
        for (StaffContact temp : selectedContacts) {
            if (TextUtils.equals(item.getStaffNo(), temp.getStaffNo())) {
                return true;
            }
        }
        return false;
    }

    private void updateCheckIcon() {
        // Icons: t for all, f for none, s for a partial selection.
        switch (getSelectionState()) {
            case 0:
                checkIcon.setBackgroundResource(R.drawable.ym_ic_choose_t);
                break;
            case 1:
                checkIcon.setBackgroundResource(R.drawable.ym_ic_choose_f);
                break;
            case 2:
                checkIcon.setBackgroundResource(R.drawable.ym_ic_choose_s);
                break;
        }
    }

    // 0: all selected, 1: none selected, 2: partly selected
    private int getSelectionState() {
        // Sizes are compared, not members. With 5 rows, 2 ticks gives 2, 0 ticks gives 1 and 5
        // ticks gives 0. The all test comes first, so two empty lists would give 0.
        return allContacts.size() == selectedContacts.size() ? 0 :
                (selectedContacts.size() == 0 ? 1 : 2);
    }

    /**
     * Draws the name, phone number and avatar of each contact, and takes the tick from
     * selectedContacts through isSelected.
     */
    private class ContactsAdapter extends BaseAdapter {
        private List<StaffContact> contacts = new ArrayList<>();
        private String photoUrl;
        /**
         * Scratch holder for the row currently being drawn, overwritten on every getView call.
         */
        private ContactViewHolder holder;

        public ContactsAdapter(List<StaffContact> contacts) {
            this.contacts.addAll(contacts);
        }

        public void setContacts(List<StaffContact> contacts) {
            this.contacts.clear();
            this.contacts.addAll(contacts);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return contacts.size();
        }

        @Override
        public Object getItem(int position) {
            return contacts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // New rows are inflated and tagged with a holder, and recycled rows reuse that holder.
            if (convertView == null) {
                convertView = LayoutInflater.from(appContext)
                        .inflate(R.layout.item_pick_contact_child, null, false);
                holder = new ContactViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ContactViewHolder) convertView.getTag();
            }
            holder.name.setText(contacts.get(position).getStaffName());
            holder.number.setText(contacts.get(position).getPhoneNumber());

            // The tick is looked up in allContacts at the same index as the text taken from
            // contacts, which holds only while the two lists are in step.
            if (isSelected(allContacts.get(position))) {
                holder.status.setBackgroundResource(R.drawable.ym_ic_choose_t);
            } else {
                holder.status.setBackgroundResource(R.drawable.ym_ic_choose_f);
            }
            // A recycled row may still own an image request for the contact it showed before.
            // Cancelling it keeps that old picture from landing on this row.
            if (holder.avatar.getTag() != null && holder.avatar.getTag() instanceof ImageLoader.ImageContainer) {
                ((ImageLoader.ImageContainer) holder.avatar.getTag()).cancelRequest();
                holder.avatar.setTag(null);
            }
            photoUrl = contacts.get(position).getPhotoUrl();
            // With no URL the placeholder is set directly, and no request or tag is kept.
            if(TextUtils.isEmpty(photoUrl)){
                holder.avatar.setBackgroundResource(R.drawable.centre_ic_unknown_portrait);
            }else {
                ImageLoader.ImageContainer container = ImageLoaderHelper.getInstance(appContext).load(
                        photoUrl,holder.avatar, R.drawable.centre_ic_unknown_portrait);
                holder.avatar.setTag(container);
            }
            return convertView;
        }

        class ContactViewHolder {
            public ImageView status;
            public TextView name;
            public TextView number;
            public RoundedImageView avatar;

            public ContactViewHolder(View root) {
                status = (ImageView) root.findViewById(R.id.iv_child_status);
                avatar = (RoundedImageView) root.findViewById(R.id.iv_item_work_content_head);
                name = (TextView) root.findViewById(R.id.tv_item_work_content_name);
                number = (TextView) root.findViewById(R.id.tv_item_work_content_number);
            }
        }
    }

    /**
     * Runs the relation request off the main thread and applies the answer on it. The result
     * string is the raw response, or null when there is no registration info.
     */
    private class ContactsLoadTask extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {
            return buildRequest(params);
        }

        @Override
        protected void onPostExecute(String s) {
            handleResponse(s);
        }

        protected String buildRequest(String... params) {
            RegistrationInfo registrationInfo = RegistrationStore.getInfo(appContext);
            if (registrationInfo == null) {
                return null;
            }
            long timeStamp = System.currentTimeMillis();
            // The token is derived from the same millisecond timestamp that is sent with the
            // request.
            String token = registrationInfo.generateToken(timeStamp);
            return HttpApi.getRelation(token, params[0], timeStamp + "");
        }

        protected void handleResponse(String response) {
            super.onPostExecute(response);
            // The spinner is stopped before any check, so a null response or a failed parse still
            // ends the refresh.
            listView.onRefreshComplete();
            if (response != null) {
                RegistrationInfo registrationInfo = RegistrationStore.getInfo(appContext);
                if (registrationInfo == null) {
                    return;
                }
                HttpContactsDomain domain =
                        ContactsJsonParser.parseContacts(response, commDBDAO, registrationInfo.getUserId());
                // On 200 the new sign and flag are stored for the next refresh. The rows are then
                // rebuilt with the own entry first, ticks whose staff number vanished are dropped,
                // and the header and the adapter copy are updated. 401 starts a relogin, and other
                // codes change nothing.
                if (domain != null && 200 == domain.getCode()) {
                    UserInfoStore.getInstance(appContext, registrationInfo.getUserId())
                            .saveStructureSign(domain.getData().getSign(), domain.getData().getFlag());
                    Structure structure = domain.getData().getStructure();
                    allContacts.clear();
                    allContacts.add(selfContact);
                    if (structure != null) {
                        allContacts.addAll(structure.getCurrentDepList().getStaffList());
                    }
                    // Pruning must come before updateCheckIcon, since the state is read from the
                    // sizes of the two lists.
                    removeUnselected();
                    updateCheckIcon();
                    adapter.setContacts(allContacts);
                } else if (domain != null && 401 == domain.getCode()) {
                    ReLoginTask reLoginTask = new ReLoginTask(appContext);
                    reLoginTask.execute("");
                }
            }
        }
    }

    // Drops selections that are no longer in the contact list
    private void removeUnselected() {
        // Example: with ticks A and B and new rows A and C, B is removed and the header shows a
        // partial tick.
        for (Iterator<StaffContact> iterator = selectedContacts.iterator(); iterator.hasNext(); ) {
            StaffContact select = iterator.next();
            boolean found = false;
            for (StaffContact contact : allContacts) {
                if (TextUtils.equals(select.getStaffNo(), contact.getStaffNo())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                iterator.remove();
            }
        }
    }
}
