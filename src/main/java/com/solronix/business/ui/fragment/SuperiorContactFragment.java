/*
 * Shows the superior department's staff as a flat list under one department check icon, so the
 * user can pick or unpick single people or the whole department for the host
 * PickWorkContactActivity. The staff list is taken from the activity's getSuperDepList2() in
 * onCreate, and the adapter keeps its own copy, which reload() refreshes. Pick state (picked and
 * preselected sets, maximum count, department state) lives in the activity. Each change updates
 * that state and the picked views, then reports getSuperDepState() as the current pick mode.
 * Department clicks reload the adapter, while item clicks recolor just the clicked row through its
 * holder and recompute the header icon with updateStatusIcon().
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.solronix.business.R;
import com.solronix.business.api.image.ImageLoaderHelper;
import com.solronix.business.domain.http.contacts.StaffContact;
import com.solronix.business.tools.DialogUtils;
import com.solronix.business.tools.DisplayUtils;
import com.solronix.business.ui.activity.PickWorkContactActivity;
import com.solronix.business.widget.pulltorefresh.PullToRefreshBase;
import com.solronix.business.widget.pulltorefresh.PullToRefreshListView;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

public class SuperiorContactFragment extends Fragment {
    private PickWorkContactActivity activity;
    private LinearLayout container;
    private ImageView statusIcon;
    private PullToRefreshListView superiorList;
    private SuperiorContactAdapter adapter;
    private List<StaffContact> staffList;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast throws ClassCastException unless the host is a PickWorkContactActivity.
        activity = (PickWorkContactActivity) getActivity();
        // staffList stays null when there is no superior department or it has no staff list.
        if(activity.getSuperDepList2() != null && activity.getSuperDepList2().getStaffList() != null){
            staffList = activity.getSuperDepList2().getStaffList();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pick_superior_contact, null, false);
        this.container = (LinearLayout) view.findViewById(R.id.ll_superior_dep_container);
        statusIcon = (ImageView) view.findViewById(R.id.iv_superior_dep_status);
        superiorList = (PullToRefreshListView) view.findViewById(R.id.lv_work_content_superior);
        superiorList.setMode(PullToRefreshBase.Mode.DISABLED);
        // Draws the header icon from the activity's current state before any click.
        updateStatusIcon();
        statusIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // State 0 adds the whole department, 1 adds the members not yet picked, and 2
                // clears the department's picks.
                byte superDepState = activity.getSuperDepState();
                if(superDepState == 0){
                    // With no staff list, a click in state 0 does nothing.
                    if(staffList != null){
                        // For example, 4 staff, 3 picked and a maximum of 6 gives 7 > 6, so the
                        // limit dialog is shown instead.
                        if(staffList.size() + activity.getPickedCount() > activity.getMaxPickCount()){
                            Dialog dialog = DialogUtils.createIosDialog(activity, "\u5df2\u8d85\u8fc7\u6700\u5927\u53ef\u9009\u4eba\u6570", null, "\u786e\u5b9a");
                            try {
                                dialog.show();
                                WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
                                // The dialog is four fifths of the screen wide, with integer
                                // division first (1080 / 5 * 4 = 864), and any failure is printed
                                // rather than thrown.
                                layoutParams.width = DisplayUtils.screenWidth / 5 * 4;
                                dialog.getWindow().setAttributes(layoutParams);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }else {
                            // The picked set is updated before the adapter reload so every row
                            // redraws as picked.
                            activity.putPickedStaffs(staffList);
                            statusIcon.setBackgroundResource(R.drawable.ym_ic_choose_t);
                            refreshAdapter();
                            activity.addPickedViews(staffList);
                            activity.setCurrentPickMode(activity.getSuperDepState());
                        }
                    }
                }else if(superDepState == 1){
                    // Members already picked in this department do not count twice: 6 staff with 2
                    // picked, 5 picked overall and a maximum of 9 gives 6 - 2 + 5 = 9, which is
                    // allowed.
                    if(staffList.size() - activity.countPickedInDep(activity.getSuperDepId()) + activity.getPickedCount() > activity.getMaxPickCount()){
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
                        // Views are added before putPickedStaffs because afterwards isPicked would
                        // report true for every member and no new views would be added.
                        for(StaffContact staff : staffList){
                            if(!activity.isPicked(staff.getStaffNo())){
                                activity.addPickedView(staff);
                            }
                        }
                        activity.putPickedStaffs(staffList);
                        statusIcon.setBackgroundResource(R.drawable.ym_ic_choose_t);
                        refreshAdapter();
                        activity.setCurrentPickMode(activity.getSuperDepState());
                    }
                }else if(superDepState == 2){
                    // After the removal, the header shows the partly picked icon if any member is
                    // preselected, and the unpicked icon otherwise.
                    boolean canRemoveContainer = true;
                    for (StaffContact staff : staffList) {
                        if (activity.isPreselected(staff.getStaffNo())) {
                            canRemoveContainer = false;
                            break;
                        }
                    }
                    if (canRemoveContainer) {
                        statusIcon.setBackgroundResource(R.drawable.ym_ic_choose_f);
                    }else {
                        statusIcon.setBackgroundResource(R.drawable.ym_ic_choose_s);
                    }
                    // Removes the department's staff from the activity, redraws the rows, then
                    // drops their picked views.
                    activity.removePickedStaffs(staffList);
                    refreshAdapter();
                    activity.removePickedViews(staffList);
                    activity.setCurrentPickMode(activity.getSuperDepState());
                }
            }
        });

        adapter = new SuperiorContactAdapter();
        superiorList.setAdapter(adapter);
        //设置下拉刷新点击事件
        superiorList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                activity.loadContacts();
            }
        });
        ((ListView)superiorList.getRefreshableView()).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Item positions run one ahead of staffList, so position 1 maps to the first staff
                // member.
                StaffContact staffContact = staffList.get(position - 1);
                //不可以选择预选
                if (!activity.isPreselected(staffContact.getStaffNo())) {
                    //如果没有选择, 执行选择操作
                    if (!activity.isPicked(staffContact.getStaffNo())) {
                        //已选择数量超出最大可选数量,提示并返回
                        if (activity.getPickedCount() + 1 > activity.getMaxPickCount()) {
                            Dialog dialog = DialogUtils.createIosDialog(activity, "\u5df2\u8d85\u8fc7\u6700\u5927\u53ef\u9009\u4eba\u6570", null, "\u786e\u5b9a");
                            try {
                                dialog.show();
                                WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
                                layoutParams.width = DisplayUtils.screenWidth / 5 * 4;
                                dialog.getWindow().setAttributes(layoutParams);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            //选择
                            activity.putPickedStaff(staffContact);
                            // The row's tag holds the holder set in getView, so only this row's
                            // icon changes and no adapter reload is needed.
                            SuperiorContactAdapter.SuperiorChildHolder holder = (SuperiorContactAdapter.SuperiorChildHolder) view.getTag();
                            holder.statusIcon.setBackgroundResource(R.drawable.ym_ic_choose_t);
                            // The header icon is recomputed because picking one person can move
                            // the department to partly or fully picked.
                            updateStatusIcon();
                            activity.addPickedView(staffContact);
                            activity.setCurrentPickMode(activity.getSuperDepState());
                        }
                    } else {
                        //移除选择
                        activity.removePickedStaff(staffContact);
                        SuperiorContactAdapter.SuperiorChildHolder holder = (SuperiorContactAdapter.SuperiorChildHolder) view.getTag();
                        holder.statusIcon.setBackgroundResource(R.drawable.ym_ic_choose_f);
                        updateStatusIcon();
                        activity.removePickedView(staffContact);
                        activity.setCurrentPickMode(activity.getSuperDepState());
                    }
                }
            }
        });
        return view;
    }

    /**
     * Valid only after onCreateView has assigned superiorList.
     */
    public void stopRefresh(){
        superiorList.onRefreshComplete();
    }

    /**
     * Maps the department state to the header icon: 0 unpicked, 1 partly picked, 2 picked. Any
     * other value leaves the icon unchanged.
     */
    public void updateStatusIcon(){
        byte superDepState = activity.getSuperDepState();
        if(superDepState == 0){
            statusIcon.setBackgroundResource(R.drawable.ym_ic_choose_f);
        }else if(superDepState == 1){
            statusIcon.setBackgroundResource(R.drawable.ym_ic_choose_s);
        }else if(superDepState == 2){
            statusIcon.setBackgroundResource(R.drawable.ym_ic_choose_t);
        }
    }

    /**
     * Needs onCreateView to have created the adapter first.
     */
    public void refreshAdapter(){
        adapter.reload();
    }

    /**
     * Binds the copied staff list to rows, reading pick state from the activity each time a row is
     * drawn.
     */
    class SuperiorContactAdapter extends BaseAdapter{
        private SuperiorChildHolder childHolder;
        private List<StaffContact> staffList = new ArrayList<>();

        public SuperiorContactAdapter(){
            if(SuperiorContactFragment.this.staffList != null){
                this.staffList.addAll(SuperiorContactFragment.this.staffList);
            }
        }

        /**
         * Clearing first means the list shows empty if the activity no longer has a staff list,
         * while the fragment's staffList keeps its old reference.
         */
        public void reload(){
            staffList.clear();
            if(activity.getSuperDepList2() != null && activity.getSuperDepList2().getStaffList() != null){
                SuperiorContactFragment.this.staffList = activity.getSuperDepList2().getStaffList();
                staffList.addAll(SuperiorContactFragment.this.staffList);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return staffList.size();
        }

        @Override
        public Object getItem(int position) {
            return staffList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain positions.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.item_pick_contact_child, null, false);
                childHolder = new SuperiorChildHolder(convertView);
                convertView.setTag(childHolder);
            } else {
                childHolder = (SuperiorChildHolder) convertView.getTag();
            }
            StaffContact staff = staffList.get(position);
            // Cancels the image request a recycled row may still hold for its earlier contact, so
            // a late image does not replace this one.
            if(childHolder.headImage.getTag() != null && childHolder.headImage.getTag() instanceof ImageLoader.ImageContainer){
                ((ImageLoader.ImageContainer) childHolder.headImage.getTag()).cancelRequest();
                childHolder.headImage.setTag(null);
            }
            // The grey preselected icon is applied last so it overrides the picked or unpicked
            // icon.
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
            // An empty or null photo URL shows the placeholder. Otherwise the load's container
            // goes into the tag for cancelling on the next recycle.
            if(TextUtils.isEmpty(staff.getPhotoUrl())){
                childHolder.headImage.setImageResource(R.drawable.centre_ic_unknown_portrait);
            }else {
                ImageLoader.ImageContainer imageContainer = ImageLoaderHelper.getInstance(SuperiorContactFragment.this.getActivity())
                        .load(staff.getPhotoUrl(),childHolder.headImage, R.drawable.centre_ic_unknown_portrait);
                childHolder.headImage.setTag(imageContainer);
            }
            return convertView;
        }

        /**
         * Caches the row's views; item clicks read it back from the row's tag to recolor the icon
         * in place.
         */
        class SuperiorChildHolder{
            public ImageView statusIcon;
            public RoundedImageView headImage;
            public TextView nameText;
            public TextView numberText;

            public SuperiorChildHolder(View view){
                statusIcon = (ImageView) view.findViewById(R.id.iv_child_status);
                headImage = (RoundedImageView) view.findViewById(R.id.iv_item_work_content_head);
                nameText = (TextView) view.findViewById(R.id.tv_item_work_content_name);
                numberText = (TextView) view.findViewById(R.id.tv_item_work_content_number);
            }
        }
    }
}
