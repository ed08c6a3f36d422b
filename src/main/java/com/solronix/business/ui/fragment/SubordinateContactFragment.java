/*
 * Shows subordinate departments as the groups of an expandable list, with their staff as the
 * children, so the user can pick or unpick single people or whole departments for the host
 * PickWorkContactActivity. The fragment takes the department list from the activity in onCreate,
 * and the adapter keeps its own copy, which reload() refreshes from the activity. All pick state
 * lives in the activity: the picked set, the preselected set, the maximum count and each
 * department's state. A click that changes the selection updates the activity's picked set,
 * reloads the adapter, updates the activity's picked views and then reports the subordinate state
 * as the current pick mode.
 */
package com.solronix.business.ui.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.solronix.business.R;
import com.solronix.business.api.image.ImageLoaderHelper;
import com.solronix.business.domain.http.contacts.StaffContact;
import com.solronix.business.domain.http.contacts.SubordinateDepList;
import com.solronix.business.tools.DialogUtils;
import com.solronix.business.tools.DisplayUtils;
import com.solronix.business.ui.activity.PickWorkContactActivity;
import com.solronix.business.widget.pulltorefresh.PullToRefreshBase;
import com.solronix.business.widget.pulltorefresh.PullToRefreshExpandableListView;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

public class SubordinateContactFragment extends Fragment {
    private PickWorkContactActivity activity;
    private PullToRefreshExpandableListView subordinateList;
    private SubordinateContactAdapter adapter;
    private List<SubordinateDepList> depList;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast throws ClassCastException if the host activity is not a
        // PickWorkContactActivity, and every later call relies on this reference.
        activity = (PickWorkContactActivity) getActivity();
        // If the activity has no departments yet, depList stays null and the adapter constructor
        // starts with an empty list.
        if (activity.getSubordinateDepLists() != null) {
            depList = activity.getSubordinateDepLists();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pick_subordinate_contact, null, false);
        subordinateList = (PullToRefreshExpandableListView) view.findViewById(R.id.elv_work_content_subordinate);
        // With the mode DISABLED the pull gesture is off, so the refresh listener below stays idle
        // unless the mode is changed.
        subordinateList.setMode(PullToRefreshBase.Mode.DISABLED);
        // The adapter is built after onCreate, so it copies whatever depList held at that point.
        adapter = new SubordinateContactAdapter();
        ((ExpandableListView)subordinateList.getRefreshableView()).setAdapter(adapter);
        //设置下拉刷新点击事件
        subordinateList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ExpandableListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
                activity.loadContacts();
            }
        });
        //给二级列表设置点击事件
        ((ExpandableListView) subordinateList.getRefreshableView()).setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Indexes the fragment's depList, not the adapter's copy; reload() updates both
                // together, which keeps group and child positions in step with the rows on screen.
                StaffContact staffContact = depList.get(groupPosition).getStaffList().get(childPosition);
                // Preselected contacts cannot be toggled here, so a click on one falls through
                // without any change.
                if(!activity.isPreselected(staffContact.getStaffNo())) {
                    if(!activity.isPicked(staffContact.getStaffNo())){
                        // For example, with a maximum of 5 and 5 already picked, 5 + 1 > 5 shows
                        // the limit dialog and nothing is added.
                        if(activity.getPickedCount() + 1 > activity.getMaxPickCount()){
                            Dialog dialog = DialogUtils.createIosDialog(activity, "\u5df2\u8d85\u8fc7\u6700\u5927\u53ef\u9009\u4eba\u6570", null, "\u786e\u5b9a");
                            try {
                                dialog.show();
                                // The width is set after show(), at four fifths of the screen
                                // width with integer division first: 1080 / 5 * 4 = 864. Any
                                // exception while showing or sizing is printed so the click does
                                // not crash.
                                WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
                                layoutParams.width = DisplayUtils.screenWidth / 5 * 4;
                                dialog.getWindow().setAttributes(layoutParams);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }else {
                            // The staff member goes into the activity's picked set before the
                            // reload, so the group and child views redraw with the new state.
                            activity.putPickedStaff(staffContact);
                            refreshAdapter();
                            activity.addPickedView(staffContact);
                            activity.setCurrentPickMode(activity.getSubordinateState());
                        }
                    }else {
                        activity.removePickedStaff(staffContact);
                        refreshAdapter();
                        activity.removePickedView(staffContact);
                        activity.setCurrentPickMode(activity.getSubordinateState());
                    }
                }
                // Returning false leaves the click unconsumed, so the ExpandableListView still
                // runs its default handling.
                return false;
            }
        });
        return view;
    }

    /**
     * Valid only after onCreateView, where subordinateList is assigned.
     */
    public void stopRefresh(){
        subordinateList.onRefreshComplete();
    }

    /**
     * Needs onCreateView to have created the adapter first; it redraws both the group and child
     * state icons from the activity.
     */
    public void refreshAdapter(){
        adapter.reload();
    }

    /**
     * Binds departments to group rows and their staff to child rows, reading pick state from the
     * activity each time a row is drawn.
     */
    class SubordinateContactAdapter extends BaseExpandableListAdapter{
        /**
         * Holder fields are reassigned on every getGroupView or getChildView call and only hold
         * meaning inside that call.
         */
        private SubordinateGroupHolder groupHolder;
        private SubordinateChildHolder childHolder;
        /**
         * A separate list, so clear() in reload() never empties the activity's list.
         */
        private List<SubordinateDepList> depList = new ArrayList<>();

        public SubordinateContactAdapter(){
            if(SubordinateContactFragment.this.depList != null){
                depList.addAll(SubordinateContactFragment.this.depList);
            }
        }

        /**
         * The list is cleared first, so if the activity now has no departments the list shows
         * empty while the fragment's depList keeps its old reference.
         */
        public void reload(){
            depList.clear();
            if(activity.getSubordinateDepLists() != null){
                SubordinateContactFragment.this.depList = activity.getSubordinateDepLists();
                depList.addAll(SubordinateContactFragment.this.depList);
            }
            notifyDataSetChanged();
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(final int position, boolean isExpanded, View convertView, ViewGroup parent) {
            // A recycled row already carries its holder in the tag; a new row is inflated and
            // tagged once.
            if(convertView == null){
                convertView = LayoutInflater.from(activity).inflate(R.layout.item_pick_contact_group, null, false);
                groupHolder = new SubordinateGroupHolder(convertView);
                convertView.setTag(groupHolder);
            }else {
                groupHolder = (SubordinateGroupHolder) convertView.getTag();
            }
            // An expanded group shows the down arrow and a collapsed one shows the up arrow.
            if(isExpanded){
                groupHolder.expandIcon.setBackgroundResource(R.drawable.contacts_ic_arrow_down);
            }else {
                groupHolder.expandIcon.setBackgroundResource(R.drawable.contacts_ic_arrow_up);
            }
            // When a group has no department object, its title falls back to the department name
            // of its first staff member.
            if(depList.get(position).getDep() != null){
                groupHolder.partnerNameText.setText(depList.get(position).getDep().getDepartmentName());
            }else {
                groupHolder.partnerNameText.setText(depList.get(position).getStaffList().get(0).getDepartmentName());
            }

            // The click handler below treats state 0 as a department with no picks, 1 as partly
            // picked and 2 as one whose picks are cleared. Any other value leaves the icon from
            // the recycled view.
            byte depState = activity.getSubordinateDepState(depList.get(position));
            if(depState == 0){
                groupHolder.statusIcon.setBackgroundResource(R.drawable.ym_ic_choose_f);
            }else if(depState == 1){
                groupHolder.statusIcon.setBackgroundResource(R.drawable.ym_ic_choose_s);
            }else if(depState == 2){
                groupHolder.statusIcon.setBackgroundResource(R.drawable.ym_ic_choose_t);
            }

            // A new listener is set on every bind so it captures this row's position; it looks the
            // department up in the fragment's depList when it runs.
            groupHolder.statusContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SubordinateDepList dep = SubordinateContactFragment.this.depList.get(position);
                    byte depState = activity.getSubordinateDepState(dep);
                    if(depState == 0){
                        // Picking a whole department needs room for all its staff: 3 staff, 4
                        // picked and a maximum of 6 gives 7 > 6, so the dialog is shown.
                        if(dep.getStaffList().size() + activity.getPickedCount() > activity.getMaxPickCount()){
                            Dialog dialog = DialogUtils.createIosDialog(activity, "\u5df2\u8d85\u8fc7\u6700\u5927\u53ef\u9009\u4eba\u6570", null, "\u786e\u5b9a");
                            try {
                                dialog.show();
                                WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
                                layoutParams.width = DisplayUtils.screenWidth / 5 * 4;
                                dialog.getWindow().setAttributes(layoutParams);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }else {
                            // The picked set is updated before the reload so the icons redraw
                            // correctly; the picked views are added afterwards.
                            activity.putPickedStaffs(dep.getStaffList());
                            reload();
                            activity.addPickedViews(dep.getStaffList());
                            activity.setCurrentPickMode(activity.getSubordinateState());
                        }
                    }else if(depState == 1){
                        // Only the members not yet picked count against the limit. For example, 5
                        // staff with 2 already picked in this department (found by the first
                        // member's department id), 4 picked in total and a maximum of 7 gives 5 -
                        // 2 + 4 = 7, which is allowed.
                        if(dep.getStaffList().size() - activity.countPickedInDep(dep.getStaffList().get(0).getDepartmentId()) + activity.getPickedCount() > activity.getMaxPickCount()){
                            Dialog dialog = DialogUtils.createIosDialog(activity, "\u5df2\u8d85\u8fc7\u6700\u5927\u53ef\u9009\u4eba\u6570", null, "\u786e\u5b9a");
                            try {
                                dialog.show();
                                WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
                                layoutParams.width = DisplayUtils.screenWidth / 5 * 4;
                                dialog.getWindow().setAttributes(layoutParams);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }else {
                            // Views are added before putPickedStaffs because isPicked must still
                            // report false for the newcomers; once the whole list is put, every
                            // member reads as picked and none would be added.
                            for(StaffContact staff : dep.getStaffList()){
                                if(!activity.isPicked(staff.getStaffNo())){
                                    activity.addPickedView(staff);
                                }
                            }
                            activity.putPickedStaffs(dep.getStaffList());
                            reload();
                            activity.setCurrentPickMode(activity.getSubordinateState());
                        }
                    }else if(depState == 2){
                        boolean canRemove = true;
                        for (StaffContact staff : dep.getStaffList()) {
                            if (activity.isPreselected(staff.getStaffNo())) {
                                canRemove = false;
                                break;
                            }
                        }
                        // Removes the department's staff from the activity, redraws the list, then
                        // drops their picked views.
                        activity.removePickedStaffs(dep.getStaffList());
                        reload();
                        activity.removePickedViews(dep.getStaffList());
                        activity.setCurrentPickMode(activity.getSubordinateState());
                    }
                }
            });
            return convertView;
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Ids are just positions, which matches hasStableIds() returning false.
            return groupPosition;
        }

        @Override
        public int getGroupCount() {
            return depList.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return depList.get(groupPosition);
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // A null group reports zero children instead of failing.
            return depList.get(groupPosition) != null ? depList.get(groupPosition).getStaffList().size() : 0;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            if(convertView == null){
                convertView = LayoutInflater.from(activity).inflate(R.layout.item_pick_contact_child, null, false);
                childHolder = new SubordinateChildHolder(convertView);
                convertView.setTag(childHolder);
            }else {
                childHolder = (SubordinateChildHolder) convertView.getTag();
            }
            StaffContact staff = depList.get(groupPosition).getStaffList().get(childPosition);
            // A recycled row may still have an image request from its earlier contact; cancelling
            // it keeps a late response from landing on this row.
            if(childHolder.headImage.getTag() != null && childHolder.headImage.getTag() instanceof ImageLoader.ImageContainer){
                ((ImageLoader.ImageContainer) childHolder.headImage.getTag()).cancelRequest();
                childHolder.headImage.setTag(null);
            }

            // The picked or unpicked icon is set first and the grey preselected icon overrides it,
            // so preselected contacts always look grey.
            if(!activity.isPicked(staff.getStaffNo())){
                childHolder.statusIcon.setBackgroundResource(R.drawable.ym_ic_choose_f);
            }else {
                childHolder.statusIcon.setBackgroundResource(R.drawable.ym_ic_choose_t);
            }
            if(activity.isPreselected(staff.getStaffNo())){
                childHolder.statusIcon.setBackgroundResource(R.drawable.ym_ic_choose_t_grey);
            }
            childHolder.nameText.setText(staff.getStaffName());
            childHolder.numberText.setText(staff.getPhoneNumber());
            // An empty or null photo URL shows the placeholder. Otherwise the load's container is
            // stored in the tag so the next recycle can cancel it.
            if(TextUtils.isEmpty(staff.getPhotoUrl())){
                childHolder.headImage.setImageResource(R.drawable.centre_ic_unknown_portrait);
            }else {
                ImageLoader.ImageContainer imageContainer = ImageLoaderHelper.getInstance(SubordinateContactFragment.this.getActivity())
                        .load(staff.getPhotoUrl(),childHolder.headImage, R.drawable.centre_ic_unknown_portrait);
                childHolder.headImage.setTag(imageContainer);
            }
            return convertView;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return depList.get(groupPosition).getStaffList().get(childPosition);
        }

        /**
         * Caches the group row's views so a recycled row needs no further lookups.
         */
        class SubordinateGroupHolder{
            public FrameLayout statusContainer;
            public ImageView statusIcon;
            public TextView partnerNameText;
            public ImageView expandIcon;

            public SubordinateGroupHolder(View view){
                statusContainer = (FrameLayout) view.findViewById(R.id.fl_group_status_container);
                statusIcon = (ImageView) view.findViewById(R.id.iv_group_status);
                partnerNameText = (TextView) view.findViewById(R.id.tv_item_contact_partner_father);
                expandIcon = (ImageView) view.findViewById(R.id.iv_expand);
            }
        }

        /**
         * Caches the child row's views, including the head image whose tag holds the pending image
         * request.
         */
        class SubordinateChildHolder{
            public ImageView statusIcon;
            public RoundedImageView headImage;
            public TextView nameText;
            public TextView numberText;

            public SubordinateChildHolder(View view){
                statusIcon = (ImageView) view.findViewById(R.id.iv_child_status);
                headImage = (RoundedImageView) view.findViewById(R.id.iv_item_work_content_head);
                nameText = (TextView) view.findViewById(R.id.tv_item_work_content_name);
                numberText = (TextView) view.findViewById(R.id.tv_item_work_content_number);
            }
        }
    }
}
