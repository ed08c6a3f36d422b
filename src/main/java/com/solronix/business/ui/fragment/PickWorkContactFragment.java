/*
 * Shows the staff of the current department for picking. A header holds toggles that select or
 * clear whole sets, the current department or all subordinate staff, plus rows that open the
 * group, superior and subordinate pickers. All pick state lives in the host
 * PickWorkContactActivity: this fragment asks it for state bytes, picked counts and the maximum.
 * It changes the picked set through put/remove calls and the picked views through add/remove
 * calls, then redraws its own icons and adapter. Every path that adds staff first checks the
 * resulting picked count against getMaxPickCount and shows a limit dialog instead of going over
 * it. The public refresh and setter methods resync this view with the activity's current state.
 */
package com.solronix.business.ui.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.solronix.business.R;
import com.solronix.business.domain.http.contacts.StaffContact;
import com.solronix.business.domain.http.contacts.SubordinateDepList;
import com.solronix.business.api.image.ImageLoaderHelper;
import com.solronix.business.tools.DialogUtils;
import com.solronix.business.tools.DisplayUtils;
import com.solronix.business.ui.activity.PickWorkContactActivity;
import com.solronix.business.widget.pulltorefresh.PullToRefreshBase;
import com.solronix.business.widget.pulltorefresh.PullToRefreshListView;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

public class PickWorkContactFragment extends Fragment {

    private PickWorkContactActivity activity;

    private ContactAdapter contactAdapter;

    private PullToRefreshListView contactListView;
    private LinearLayout currentDepContainer;
    private ImageView currentDepStatus;
    /**
     * Staff of the current department, taken from the activity in onCreate and replaced on each
     * adapter reload. Row clicks index into this list, so it has to match what the adapter shows.
     * It stays null when the activity has no such list.
     */
    private List<StaffContact> staffList;
    private LinearLayout pickGroupContent;
    private LinearLayout superiorContent;
    private ImageView superiorStatus;
    private LinearLayout subordinateContent;
    private ImageView subordinateStatus;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (PickWorkContactActivity) getActivity();
        // Set only when both the department list and its staff list exist; otherwise staffList
        // stays null and the adapter starts empty.
        if(activity.getCurrentDepList2()!=null&&activity.getCurrentDepList2().getStaffList()!=null){
            staffList = activity.getCurrentDepList2().getStaffList();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pick_current_contact, null, false);
        // The header is inflated on its own and added to the inner ListView further down, which
        // shifts item click positions.
        View headView = inflater.inflate(R.layout.view_select_contact_list_header, null, false);
        currentDepContainer = (LinearLayout) headView.findViewById(R.id.ll_current_dep_container);
        currentDepStatus = (ImageView) headView.findViewById(R.id.iv_current_dep_status);
        pickGroupContent = (LinearLayout) headView.findViewById(R.id.ll_pick_group_content);
        superiorContent = (LinearLayout) headView.findViewById(R.id.ll_work_content_superior);
        superiorStatus = (ImageView) headView.findViewById(R.id.iv_superior_status);
        subordinateContent = (LinearLayout) headView.findViewById(R.id.ll_work_content_subordinate);
        subordinateStatus = (ImageView) headView.findViewById(R.id.iv_subordinate_status);

        contactListView = (PullToRefreshListView) view.findViewById(R.id.lv_work_content_current);
        contactListView.setMode(PullToRefreshBase.Mode.DISABLED);

        // Draws the department icon from the activity's state before any toggling can happen.
        refreshCurrentStatus();

        currentDepStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state byte uses the same icon mapping as refreshCurrentStatus: 0 shows
                // choose_f, 1 shows choose_s and 2 shows choose_t. Each value takes a different
                // branch below.
                byte status = activity.getCurrentDepState();
                if (status == 0) {
                    if(staffList!=null){
                        // State 0 counts the whole department as new picks. For example, 5 staff
                        // with 3 already picked and a maximum of 7 gives 8 > 7, so the dialog
                        // shows and nothing changes.
                        if(staffList.size()+activity.getPickedCount()>activity.getMaxPickCount()){
                            showLimitDialog();
                        }else{
                            activity.putPickedStaffs(staffList);
                            currentDepStatus.setImageResource(R.drawable.ym_ic_choose_t);
                            refreshAdapter();
                            activity.addPickedViews(staffList);
                        }
                    }
                } else if (status == 1) {
                    // State 1 subtracts the department's already-picked staff so that only newly
                    // added ones count. With 5 staff, 2 of them picked, 4 picked overall and a
                    // maximum of 7, the sum is 5 - 2 + 4 = 7, which is allowed.
                    if(staffList.size()-activity .countPickedInDep(activity.getCurrentDepId())+activity.getPickedCount()>activity.getMaxPickCount()){
                        showLimitDialog();
                    }else{
                        // Views are added only for staff not yet picked. This loop must run before
                        // putPickedStaffs; afterwards isPicked would be true for everyone and no
                        // view would be added.
                        for(StaffContact contact : staffList){
                            if (!activity.isPicked(contact.getStaffNo())) {
                                activity.addPickedView(contact);
                            }
                        }
                        activity.putPickedStaffs(staffList);
                        currentDepStatus.setImageResource(R.drawable.ym_ic_choose_t);
                        refreshAdapter();
                    }
                } else if (status == 2) {
                    // State 2 clears the department: the icon is reset, its staff are removed from
                    // the picked set, the rows are redrawn and their picked views are removed.
                    currentDepStatus.setImageResource(R.drawable.ym_ic_choose_f);
                    activity.removePickedStaffs(staffList);
                    refreshAdapter();
                    activity.removePickedViews(staffList);
                }
            }
        });

        contactAdapter = new ContactAdapter();
        contactListView.setAdapter(contactAdapter);
        ((ListView) contactListView.getRefreshableView()).addHeaderView(headView);
        contactListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                activity.loadContacts();
            }
        });
        ((ListView) contactListView.getRefreshableView()).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The first two positions come before the staff rows, so position 2 maps to
                // staffList index 0 and smaller positions are ignored.
                if (position >= 2) {
                    StaffContact staffContact = staffList.get(position - 2);
                    // Clicking a preselected contact changes nothing; getView shows such rows with
                    // the grey icon.
                    if (activity.isPreselected(staffContact.getStaffNo())) {
                    } else if (!activity.isPicked(staffContact.getStaffNo())) {
                        // A single pick adds one to the count, so it is refused once the count
                        // already equals the maximum.
                        if(activity.getPickedCount()+1>activity.getMaxPickCount()){
                            showLimitDialog();
                        }else{
                            activity.putPickedStaff(staffContact);
                            ((ContactAdapter.ContactViewHolder)view.getTag()).statusView.setBackgroundResource(R.drawable.ym_ic_choose_t);
                            refreshCurrentStatus();
                            activity.addPickedView(staffContact);
                        }
                    } else {
                        activity.removePickedStaff(staffContact);
                        ((ContactAdapter.ContactViewHolder)view.getTag()).statusView.setBackgroundResource(R.drawable.ym_ic_choose_f);
                        refreshCurrentStatus();
                        activity.removePickedView(staffContact);
                    }
                }
            }
        });

        // The pick type sets which header rows are visible. Type 0 hides the superior row, types 1
        // and 4 show the group row, and types 2 and 3 hide it. Any other value leaves the layout's
        // defaults.
        if (activity.getPickType() == 0) {
            superiorContent.setVisibility(View.GONE);
        } else if (activity.getPickType() == 1) {
            pickGroupContent.setVisibility(View.VISIBLE);
        } else if ((activity.getPickType() == 3)) {
            pickGroupContent.setVisibility(View.GONE);
        } else if (activity.getPickType() == 4) {
            pickGroupContent.setVisibility(View.VISIBLE);
        } else if (activity.getPickType() == 2) {
            pickGroupContent.setVisibility(View.GONE);
        }
        pickGroupContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showGroupFragment();
            }
        });

        // The superior and subordinate icons are drawn once here from the activity's state; the
        // public setters redraw them later.
        setSuperiorStatus(activity.getSuperDepState());
        superiorContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showSuperFragment();
            }
        });

        setSubordinateStatus(activity.getSubordinateState());
        subordinateContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showSubFragment();
            }
        });
        subordinateStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no subordinate departments there is nothing to select, so only a toast is
                // shown and the pick state is left unchanged.
                List<SubordinateDepList> subordinateDepLists = activity.getSubordinateDepLists();
                if(subordinateDepLists==null||subordinateDepLists.size()==0){
                    Toast.makeText(getActivity(),"下级联系人为空",Toast.LENGTH_LONG).show();
                }else {
                    List<StaffContact> allSubordinateStaffList = activity.getAllSubordinateStaff();
                    byte status = activity.getSubordinateState();
                    if (status == 0) {
                        // Same limit arithmetic as the department toggle, applied to every
                        // subordinate staff member.
                        if(allSubordinateStaffList.size()+activity.getPickedCount()>activity.getMaxPickCount()){
                            showLimitDialog();
                        }else{
                            activity.putPickedStaffs(allSubordinateStaffList);
                            subordinateStatus.setImageResource(R.drawable.ym_ic_choose_t);
                            activity.addPickedViews(allSubordinateStaffList);
                        }
                    } else if (status == 1) {
                        // Here the subtraction for already-picked staff uses the activity's
                        // countPickedOutsideDeps() rather than a per-department count.
                        if(allSubordinateStaffList.size()-activity.countPickedOutsideDeps()+activity.getPickedCount()>activity.getMaxPickCount()){
                            showLimitDialog();
                        }else{
                            // As with the department toggle, views must be added before
                            // putPickedStaffs marks everyone as picked.
                            for(StaffContact contact : allSubordinateStaffList){
                                if (!activity.isPicked(contact.getStaffNo())) {
                                    activity.addPickedView(contact);
                                }
                            }
                            activity.putPickedStaffs(allSubordinateStaffList);
                            subordinateStatus.setImageResource(R.drawable.ym_ic_choose_t);
                        }
                    } else if (status == 2) {
                        subordinateStatus.setImageResource(R.drawable.ym_ic_choose_f);
                        activity.removePickedStaffs(allSubordinateStaffList);
                        activity.removePickedViews(allSubordinateStaffList);
                        // Clearing also asks the activity to refresh the subordinate fragment,
                        // which neither select branch does.
                        activity.refreshSubFragment();
                    }
                }
            }
        });

        return view;
    }

    /**
     * Shows the limit dialog at four fifths of the screen width. Integer division runs first: a
     * 1080 px screen gives 216 * 4 = 864, and 1082 also gives 864. The width is applied after
     * show(), and any exception from showing or resizing is printed and ignored.
     */
    private void showLimitDialog(){
        Dialog dialog = DialogUtils.createIosDialog(activity, "已超过最大可选人数", null, "确定");
        try {
            dialog.show();
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.width = DisplayUtils.screenWidth /5*4;
            dialog.getWindow().setAttributes(params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Maps the state byte to an icon: 0 shows choose_f, 1 shows choose_s and 2 shows choose_t.
     * Other values leave the icon as it is. The parameter shadows the field, hence this.
     */
    public void setSuperiorStatus(byte superiorStatus) {
        if (superiorStatus == 0) {
            this.superiorStatus.setImageResource(R.drawable.ym_ic_choose_f);
        } else if (superiorStatus == 1) {
            this.superiorStatus.setImageResource(R.drawable.ym_ic_choose_s);
        } else if (superiorStatus == 2) {
            this.superiorStatus.setImageResource(R.drawable.ym_ic_choose_t);
        }
    }

    public void setSubordinateStatus(byte subordinateStatus) {
        if (subordinateStatus == 0) {
            this.subordinateStatus.setImageResource(R.drawable.ym_ic_choose_f);
        } else if (subordinateStatus == 1) {
            this.subordinateStatus.setImageResource(R.drawable.ym_ic_choose_s);
        } else if (subordinateStatus == 2) {
            this.subordinateStatus.setImageResource(R.drawable.ym_ic_choose_t);
        }
    }

    /**
     * Only ends the list's refresh indicator and does not reload any data.
     */
    public void refreshList() {
        contactListView.onRefreshComplete();
    }

    public void refreshCurrentStatus() {
        byte status = activity.getCurrentDepState();
        if (status == 0) {
            currentDepStatus.setImageResource(R.drawable.ym_ic_choose_f);
        } else if (status == 1) {
            currentDepStatus.setImageResource(R.drawable.ym_ic_choose_s);
        } else if (status == 2) {
            currentDepStatus.setImageResource(R.drawable.ym_ic_choose_t);
        }
    }

    /**
     * Re-reads the staff list from the activity and redraws every row.
     */
    public void refreshAdapter() {
        contactAdapter.reload();
    }

    /**
     * Shows a copy of staffList, filled in the constructor and refilled by reload.
     */
    class ContactAdapter extends BaseAdapter {

        private ContactViewHolder holder;
        private List<StaffContact> contacts;

        {
            contacts = new ArrayList<>();
        }

        public ContactAdapter() {
            if (staffList != null)
                contacts.addAll(staffList);
        }

        /**
         * The copy is cleared first, so the adapter becomes empty when the activity has no list.
         * In that case staffList keeps its previous value.
         */
        public void reload() {
            contacts.clear();
            if(activity.getCurrentDepList2()!=null&&activity.getCurrentDepList2().getStaffList()!=null){
                staffList = activity.getCurrentDepList2().getStaffList();
                contacts.addAll(staffList);
            }
            this.notifyDataSetChanged();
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
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.item_pick_contact_child, null, false);
                holder = new ContactViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ContactViewHolder) convertView.getTag();
            }

            // Before this row is rebound, any image request still attached to its head view is
            // cancelled and the tag cleared. This keeps a late response for an earlier contact
            // from landing on the recycled row.
            StaffContact staffContact = contacts.get(position);

            /* 取消异步任务 */
            if (holder.headView.getTag() != null && holder.headView.getTag() instanceof ImageLoader.ImageContainer) {
                ((ImageLoader.ImageContainer) holder.headView.getTag()).cancelRequest();
                holder.headView.setTag(null);
            }

            /* 设置ChooseButton的状态 */
            if (!activity.isPicked(staffContact.getStaffNo())) {
                holder.statusView.setBackgroundResource(R.drawable.ym_ic_choose_f);
            } else {
                holder.statusView.setBackgroundResource(R.drawable.ym_ic_choose_t);
            }
            // A preselected contact shows the grey icon whatever its picked state is.
            if (activity.isPreselected(staffContact.getStaffNo())) {
                holder.statusView.setBackgroundResource(R.drawable.ym_ic_choose_t_grey);
            }

            holder.nameView.setText(staffContact.getStaffName());
            holder.numberView.setText(staffContact.getPhoneNumber());
            if (TextUtils.isEmpty(staffContact.getPhotoUrl())) {
                holder.headView.setImageResource(R.drawable.centre_ic_unknown_portrait);
            } else {
                // The returned container is stored on the head view's tag so the next bind of this
                // row can cancel it.
                ImageLoader.ImageContainer container = ImageLoaderHelper.getInstance(getActivity()).load(staffContact.getPhotoUrl(), holder.headView, R.drawable.centre_ic_unknown_portrait);
                holder.headView.setTag(container);
            }
            return convertView;
        }

        class ContactViewHolder {

            public ImageView statusView;
            public RoundedImageView headView;
            public TextView nameView;
            public TextView numberView;

            public ContactViewHolder(View view) {
                statusView = (ImageView) view.findViewById(R.id.iv_child_status);
                headView = (RoundedImageView) view.findViewById(R.id.iv_item_work_content_head);
                nameView = (TextView) view.findViewById(R.id.tv_item_work_content_name);
                numberView = (TextView) view.findViewById(R.id.tv_item_work_content_number);
            }

        }

    }
}
