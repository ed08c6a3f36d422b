/*
 * Lists the groups held by the AppVersionStore singleton so the user can pick one. Tapping a row
 * hands that group's GroupItem back to the host PickWorkContactActivity through finishWithGroup.
 * loadGroups reads the groups and their members once in onCreate and wraps each as a GroupEntry
 * pair. They are copied into a GroupAdapter, which onCreateView attaches to a pull-to-refresh list
 * with pulling turned off. Each row shows the group name, the comma-joined member names and the
 * member count.
 */
package com.solronix.business.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solronix.business.R;
import com.solronix.business.cache.db.AppVersionStore;
import com.solronix.business.im.domain.GroupItem;
import com.solronix.business.im.domain.GroupMember;
import com.solronix.business.ui.activity.PickWorkContactActivity;
import com.solronix.business.widget.pulltorefresh.PullToRefreshBase;
import com.solronix.business.widget.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class PickGroupFragment extends Fragment {

    /**
     * Host activity. The cast in onCreate means this fragment only works inside a
     * PickWorkContactActivity; any other host throws ClassCastException.
     */
    private PickWorkContactActivity activity;
    private Context context;
    private AppVersionStore imManager;

    private List<GroupEntry> groupEntries= new ArrayList<>();
    private PullToRefreshListView groupListView;
    private GroupAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = (PickWorkContactActivity) getActivity();
        // The application context is used both for the store lookup and for inflating rows in
        // getView.
        context = getActivity().getApplicationContext();
        imManager = AppVersionStore.getInstance(context);
        // Groups must be loaded before the adapter is built. The adapter copies the list, so later
        // changes to groupEntries only show after setEntries is called again.
        groupEntries = loadGroups();
        adapter = new GroupAdapter(groupEntries);
        adapter.setEntries(groupEntries);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pick_group,null,false);

        groupListView = (PullToRefreshListView) view.findViewById(R.id.lv_group);
        groupListView.setAdapter(adapter);
        ((ListView)groupListView.getRefreshableView()).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list's click positions run one ahead of the adapter indexes, so position 1
                // maps to entry 0. The chosen group's GroupItem then ends the pick through the
                // activity.
                activity.finishWithGroup(adapter.getGroupEntry(position-1).item);
            }
        });

        // Pulling is disabled, and no refresh listener is set here; the data is loaded only once,
        // in onCreate.
        groupListView.setMode(PullToRefreshBase.Mode.DISABLED);

        return view;
    }

    /**
     * Returns the fragment's own list, not the adapter's copy of it.
     */
    public List<GroupEntry> getGroupEntries() {
        return groupEntries;
    }

    /**
     * Builds one GroupEntry per stored group, reading each group's members by its id. For 2 groups
     * that means 1 group query plus 2 member queries. A null group list yields an empty list
     * rather than null, so the adapter's getCount works.
     */
    private List<GroupEntry> loadGroups(){
        List<GroupEntry> groupEntries = new ArrayList<>();
        List<GroupItem> groupItems = imManager.getGroupItems();
        if(groupItems!=null){
            for(GroupItem item : groupItems){
                GroupEntry entry = new GroupEntry();
                entry.item = item;
                entry.members = imManager.getGroupMembers(item.getGroupId());
                groupEntries.add(entry);
            }
        }
        return groupEntries;
    }

    /**
     * Joins contact names with commas and no trailing comma, because the counter i equals
     * members.size() only on the last member. [A, B, C] gives "A,B,C", a single member gives just
     * its name, and an empty list gives an empty string. The list itself must not be null.
     */
    private String joinMemberNames(List<GroupMember> members){
        String names = "";
        int i=0;
        for(GroupMember member : members){
            i++;
            names = i==members.size() ? names+member.contactName : names+member.contactName+",";
        }
        return names;
    }

    /**
     * Keeps its own copy of the entries. The holder field is reassigned on every getView call.
     */
    class GroupAdapter extends BaseAdapter{
        public GroupAdapter(List<GroupEntry> entries){
            this.entries.addAll(entries);
        }
        List<GroupEntry> entries = new ArrayList<>();
        GroupViewHolder holder;
        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public Object getItem(int position) {
            return getGroupEntry(position);
        }

        /**
         * Replaces the copy wholesale and notifies the list so that visible rows are redrawn.
         */
        public void setEntries(List<GroupEntry> entries){
            this.entries.clear();
            this.entries.addAll(entries);
            this.notifyDataSetChanged();
        }

        public GroupEntry getGroupEntry(int position){
            return entries.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Recycled rows reuse the GroupViewHolder stored in their tag, so findViewById runs only
         * once per inflated row.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView==null){
                convertView = LayoutInflater.from(context).inflate(R.layout.im_ui_group_item,null);
                holder = new GroupViewHolder(convertView);
                convertView.setTag(holder);
            }else{
                holder = (GroupViewHolder) convertView.getTag();
            }
            holder.nameView.setText(entries.get(position).item.getName());
            holder.memberView.setText(joinMemberNames(entries.get(position).members));
            // Concatenating with "" turns the count into text. Passing the int alone would select
            // the setText overload that treats it as a string resource id.
            holder.numView.setText(""+entries.get(position).members.size());
            return convertView;
        }

        class GroupViewHolder{
            public TextView nameView;
            public TextView memberView;
            public TextView numView;

            public GroupViewHolder(View view){
                nameView = (TextView) view.findViewById(R.id.tv_group_item_name);
                memberView = (TextView) view.findViewById(R.id.tv_group_item_member);
                numView = (TextView) view.findViewById(R.id.tv_group_item_num);
            }
        }

    }

    /**
     * Pairs a group with the member list loaded for it by loadGroups.
     */
    public static class GroupEntry{
        public GroupItem item;
        public List<GroupMember> members;
    }

}
