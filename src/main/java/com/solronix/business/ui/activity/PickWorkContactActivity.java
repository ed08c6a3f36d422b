/*
 * Lets the user pick work contacts for a release scope or a contact list, and returns them to the
 * caller as a serialized list, or returns a chat group instead. Department structure is first read
 * from the local database in initData and may be replaced later by a server fetch in
 * ContactsFetchTask. Four fragments share the activity's picked-staff map through public methods.
 * pickMode records which fragment is visible, and the title bar, back handling and refresh
 * callbacks all depend on it. Each change to the map must be mirrored in the chip row with the
 * matching add or remove view call.
 */
package com.solronix.business.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solronix.business.R;
import com.solronix.business.api.HttpApi;
import com.solronix.business.api.ReLoginTask;
import com.solronix.business.config.UserInfoStore;
import com.solronix.business.domain.http.contacts.CurrentDepList;
import com.solronix.business.domain.http.contacts.HttpContactsDomain;
import com.solronix.business.domain.http.contacts.StaffContact;
import com.solronix.business.domain.http.contacts.Structure;
import com.solronix.business.domain.http.contacts.SubordinateDepList;
import com.solronix.business.domain.http.contacts.SuperDepList;
import com.solronix.business.im.domain.GroupItem;
import com.solronix.business.im.ui.GroupItemSearchActivity;
import com.solronix.business.tools.ContactsJsonParser;
import com.solronix.business.tools.DialogUtils;
import com.solronix.business.tools.TitleBarHelper;
import com.solronix.business.tools.registration.RegistrationInfo;
import com.solronix.business.tools.registration.RegistrationStore;
import com.solronix.business.ui.base.BaseFragmentActivity;
import com.solronix.business.ui.fragment.PickGroupFragment;
import com.solronix.business.ui.fragment.PickWorkContactFragment;
import com.solronix.business.ui.fragment.SubordinateContactFragment;
import com.solronix.business.ui.fragment.SuperiorContactFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Also serves as the click listener for the picked-contact chips. Each chip is tagged with its
 * staff number so the handler can look the contact up again.
 */
public class PickWorkContactActivity extends BaseFragmentActivity implements View.OnClickListener {

    /**
     * These are the accepted values of the "type" extra. With TYPE_PRESELECTED, the contacts
     * passed in are locked and cannot be unpicked. Any other value only changes the title.
     */
    public static final byte TYPE_RELEASE = 0;
    public static final byte TYPE_PRESELECTED = 2;

    private RegistrationInfo registrationInfo;

    private TitleBarHelper titleBar;
    private PickGroupFragment groupFragment;
    private PickWorkContactFragment currentFragment;
    private SuperiorContactFragment superFragment;
    private SubordinateContactFragment subFragment;
    private FragmentManager fragmentManager;

    private LayoutInflater inflater;
    private LinearLayout searchLayout;
    private LinearLayout pickedContainer;
    private TextView okText;

    /**
     * Only the four values 0 to 3 are handled. The back handlers, updateTitle and the show methods
     * each branch on them.
     */
    private byte pickMode = 0;      //  0为本级  1为上级   2为下级   3为群组
    /**
     * Defaults to 100 when the caller gives no "max_pick" extra. This activity only stores and
     * exposes the value and does not compare it against the picked count itself.
     */
    private int maxPickCount;
    private byte pickType;
    /**
     * Keyed by staff number, so picking the same person twice keeps one entry, the latest object.
     * Because it is a HashMap, the chip order and the order of the returned list do not follow the
     * order of picking.
     */
    private Map<String, StaffContact> pickedStaffs = new HashMap<>();
    /**
     * Filled only in TYPE_PRESELECTED mode. Every remove path checks this map first, so these
     * entries can never leave pickedStaffs.
     */
    private Map<String, StaffContact> preselectedStaffs = new HashMap<>();
    /**
     * Taken from the first staff member of the department list, which assumes all staff in a list
     * share one department id. It stays empty when the list is empty, so no picked contact with a
     * real department id will match it.
     */
    private String currentDepId = "";
    private String superDepId = "";


    private CurrentDepList currentDepList;
    private SuperDepList superDepList;
    private List<SubordinateDepList> subordinateDepLists;
    /**
     * A flat copy of every subordinate department's staff. It is used as the denominator in
     * getSubordinateState and must be rebuilt whenever subordinateDepLists changes.
     */
    private List<StaffContact> allSubordinateStaff;

    /**
     * The list is sent as a Serializable extra. It holds the contacts that start out picked, and
     * they become locked if type is TYPE_PRESELECTED.
     */
    public static Intent newIntent(Context context, int maxPick, ArrayList<StaffContact> json, byte type){
        Intent intent = new Intent(context, PickWorkContactActivity.class);
        intent.putExtra("max_pick", maxPick);
        intent.putExtra("picked_staff_list", json);
        intent.putExtra("type", type);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order matters. initData must run before initViews, which builds chips from
        // pickedStaffs with the inflater, and before initTitleBar, which reads pickType for the
        // title.
        setContentLayout(R.layout.activity_pick_work_contact);
        initBaseViews();
        initData();
        initViews();
        initFragments();
        initTitleBar();
    }

    private void initData(){
        registrationInfo = RegistrationStore.getInfo(context);
        inflater = LayoutInflater.from(this);
        // getSerializableExtra returns null when the extra is absent, and the null check below
        // then leaves both maps empty.
        maxPickCount = getIntent().getIntExtra("max_pick", 100);
        ArrayList<StaffContact> list = (ArrayList<StaffContact>) getIntent().getSerializableExtra("picked_staff_list");
        pickType = getIntent().getByteExtra("type", TYPE_RELEASE);
        if(list != null){
            for(StaffContact item : list){
                pickedStaffs.put(item.getStaffNo(), item);
                if(pickType == TYPE_PRESELECTED){
                    preselectedStaffs.put(item.getStaffNo(), item);
                }
            }
        }
        // registrationInfo is dereferenced here without a null check, so a stored registration
        // must exist when the screen opens.
        currentDepList = commDBDAO.getStructure(registrationInfo.getUserId(), "currentDepList").getCurrentDepList();
        if(currentDepList != null && currentDepList.getStaffList() != null && currentDepList.getStaffList().size() != 0){
            currentDepId = currentDepList.getStaffList().get(0).getDepartmentId();
        }
        superDepList = commDBDAO.getStructure(registrationInfo.getUserId(), "superDepList").getSuperDepList();
        if(superDepList != null && superDepList.getStaffList() != null && superDepList.getStaffList().size() != 0){
            superDepId = superDepList.getStaffList().get(0).getDepartmentId();
        }
        subordinateDepLists = commDBDAO.getStructure(registrationInfo.getUserId(), "subordinateDepList").getSubordinateDepList();
        allSubordinateStaff = new ArrayList<>();
        // This is cleared and refilled after a server fetch, so the list object handed out by
        // getAllSubordinateStaff stays the same instance.
        flattenSubordinateStaff();
    }

    /**
     * Skips null department lists and null staff lists, so a missing subordinate section yields an
     * empty list rather than an exception.
     */
    private void flattenSubordinateStaff(){
        if(subordinateDepLists != null){
            for(SubordinateDepList item : subordinateDepLists){
                List<StaffContact> list1 = item.getStaffList();
                if(list1 != null){
                    allSubordinateStaff.addAll(list1);
                }
            }
        }
    }

    private void initViews(){
        searchLayout = (LinearLayout) findViewById(R.id.ll_go_search);
        pickedContainer = (LinearLayout) findViewById(R.id.ll_picked_contacts);
        okText = (TextView) findViewById(R.id.tv_ok);

        // In group mode (3), the search opens the group search under request code 1. Every other
        // mode opens the contact search under request code 0, flagged as a pick.
        searchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(pickMode != 3) {
                    Intent intent = new Intent(PickWorkContactActivity.this, ContactsSearchActivity.class);
                    intent.putExtra("userId", registrationInfo.getUserId());
                    intent.putExtra("isForPick", true);
                    startActivityForResult(intent, 0);
                }else{
                    Intent intent = new Intent(context, GroupItemSearchActivity.class);
                    startActivityForResult(intent, 1);
                }
            }
        });
        // Builds a chip for each contact passed in by the caller, including the locked preselected
        // ones.
        for(Map.Entry<String, StaffContact> item : pickedStaffs.entrySet()){
            addPickedView(item.getValue());
        }

        okText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result includes the preselected contacts, since they were never removed from
                // pickedStaffs.
                ArrayList<StaffContact> json = new ArrayList<StaffContact>();
                for(Map.Entry<String, StaffContact> item : pickedStaffs.entrySet()){
                    json.add(item.getValue());
                }
                Intent intent = new Intent();
                intent.putExtra("json", json);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    private void initFragments(){
        groupFragment = new PickGroupFragment();
        currentFragment = new PickWorkContactFragment();
        superFragment = new SuperiorContactFragment();
        subFragment = new SubordinateContactFragment();
        fragmentManager = getSupportFragmentManager();
        // All four fragments are added once and only hidden or shown afterwards. They keep their
        // state when switching modes, and the hide and show pairs elsewhere must leave exactly one
        // fragment visible.
        fragmentManager.beginTransaction()
                .add(R.id.fl_fragment_container, groupFragment, "PickGroupFragment")
                .add(R.id.fl_fragment_container, currentFragment, "PickCurrFragment")
                .add(R.id.fl_fragment_container, superFragment, "PickSuperFragment")
                .add(R.id.fl_fragment_container, subFragment, "PickSubFragment")
                .hide(superFragment)
                .hide(groupFragment)
                .hide(subFragment)
                .show(currentFragment)
                .commit();
    }

    private void initTitleBar(){
        titleBar = new TitleBarHelper(this);
        // Mirrors onBackPressed. From the current-department view it cancels the pick; from any
        // other mode it returns to the current-department fragment and resets pickMode to 0.
        titleBar.setBackButton(R.drawable.cceim_ic_return_title, null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(pickMode == 0){
                    cancelPick();
                }else if(pickMode == 1){
                    fragmentManager.beginTransaction().hide(superFragment).show(currentFragment).commit();
                    pickMode = 0;
                    updateTitle();
                }else if(pickMode == 2){
                    fragmentManager.beginTransaction().hide(subFragment).show(currentFragment).commit();
                    pickMode = 0;
                    updateTitle();
                }else if(pickMode == 3){
                    fragmentManager.beginTransaction().hide(groupFragment).show(currentFragment).commit();
                    pickMode = 0;
                    updateTitle();
                }
            }
        }).setContactNameClick(0, null).setTitleInfoEnabled(false);
        if(pickType == TYPE_RELEASE){
            titleBar.setTitle("选择发布范围");
        }else{
            titleBar.setTitle("选择联系人");
        }
    }

    public String getCurrentDepId(){
        return currentDepId;
    }

    /**
     * Gives the fragments the department structure that the activity holds. These references are
     * replaced, not changed in place, when a server fetch succeeds.
     */
    public CurrentDepList getCurrentDepList2(){
        return currentDepList;
    }

    public String getSuperDepId(){
        return superDepId;
    }

    public SuperDepList getSuperDepList2(){
        return superDepList;
    }

    public List<SubordinateDepList> getSubordinateDepLists(){
        return subordinateDepLists;
    }

    public List<StaffContact> getAllSubordinateStaff(){
        return allSubordinateStaff;
    }

    // 返回 0 未选  1 部分选中  2 全部选中
    public byte getCurrentDepState(){
        // The count is by department id, not by list membership. For example, with 4 staff and 2
        // picked the result is 1, and with all 4 picked it is 2. An empty or null list with any
        // picked contact in that department still gives 2.
        int pickedCount = countPickedInDep(currentDepId);
        int allCount;
        if(currentDepList == null || currentDepList.getStaffList() == null){
            allCount = 0;
        }else{
            allCount =  currentDepList.getStaffList().size();
        }
        if(pickedCount == 0){
            return (byte) 0;
        }else if(pickedCount < allCount){
            return (byte) 1;
        }else{
            return (byte) 2;
        }
    }

    /**
     * Works the same way as getCurrentDepState, but uses superDepId and the superior staff list.
     */
    public byte getSuperDepState(){
        int pickedCount = countPickedInDep(superDepId);
        int allCount;
        if(superDepList == null || superDepList.getStaffList() == null){
            allCount = 0;
        }else{
            allCount =  superDepList.getStaffList().size();
        }
        if(pickedCount == 0){
            return (byte) 0;
        }else if(pickedCount < allCount){
            return (byte) 1;
        }else{
            return (byte) 2;
        }
    }

    public byte getSubordinateDepState(SubordinateDepList depList){
        int allCount;
        int pickedCount;
        // An empty or null department gives 0 without counting. Otherwise the department id comes
        // from the first staff member of this list.
        if(depList == null || depList.getStaffList() == null || depList.getStaffList().isEmpty()){
            allCount = 0;
            pickedCount = 0;
        }else{
            allCount = depList.getStaffList().size();
            pickedCount = countPickedInDep(depList.getStaffList().get(0).getDepartmentId());
        }
        if(pickedCount == 0){
            return (byte) 0;
        }else if(pickedCount < allCount){
            return (byte) 1;
        }else{
            return (byte) 2;
        }
    }

    public byte getSubordinateState(){
        int allCount = allSubordinateStaff.size();
        // This counts every picked contact outside both the current and superior departments. For
        // example, with 6 subordinates and 2 such contacts picked, the result is 1 (partial).
        int pickedCount = countPickedOutsideDeps();
        if(pickedCount == 0){
            return (byte) 0;
        }else if(pickedCount < allCount){
            return (byte) 1;
        }else{
            return (byte) 2;
        }
    }

    public void addPickedView(StaffContact item){
        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // With attachToRoot set to true, inflate returns the root, so the tag and listener are set
        // on the wrapping FrameLayout that gets added to the row.
        FrameLayout child = (FrameLayout) inflater.inflate(R.layout.view_picked_contact, frameLayout, true);
        // The staff-number tag is what removePickedView and onClick use to find the chip. Adding
        // two chips for one contact would leave findViewWithTag matching only the first.
        child.setTag(item.getStaffNo());
        child.setOnClickListener(this);
        TextView textView = (TextView) child.findViewById(R.id.tv_picked_contact);
        textView.setText(item.getStaffName());
        pickedContainer.addView(child);
    }

    public void addPickedViews(List<StaffContact> list){
        for(StaffContact item : list){
            addPickedView(item);
        }
    }

    /**
     * Preselected contacts keep their chip. This matches removePickedStaff, which keeps them in
     * the map.
     */
    public void removePickedView(StaffContact item){
        if(!isPreselected(item.getStaffNo())){
            View child = pickedContainer.findViewWithTag(item.getStaffNo());
            pickedContainer.removeView(child);
        }
    }

    public void removePickedViews(List<StaffContact> list){
        for(StaffContact item : list){
            if(!isPreselected(item.getStaffNo())){
                removePickedView(item);
            }
        }
    }

    /**
     * Returns a group result: "type" is 1 with the group, and "json" is an empty list. The picked
     * staff are not included.
     */
    public void finishWithGroup(GroupItem group){
        Intent intent = new Intent();
        intent.putExtra("type", 1);
        intent.putExtra("group", group);
        intent.putExtra("json", new ArrayList<StaffContact>());
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Only updates the map. Callers must also call addPickedView for a newly picked contact, or
     * the chip row will not show it.
     */
    public void putPickedStaff(StaffContact item){
        pickedStaffs.put(item.getStaffNo(), item);
    }

    public void putPickedStaffs(List<StaffContact> list){
        for(StaffContact item : list){
            pickedStaffs.put(item.getStaffNo(), item);
        }
    }

    /**
     * Silently does nothing for preselected contacts, so the fragments can call it on every
     * contact without checking.
     */
    public void removePickedStaff(StaffContact item){
        if(!isPreselected(item.getStaffNo())){
            pickedStaffs.remove(item.getStaffNo());
        }
    }

    public void removePickedStaffs(List<StaffContact> list){
        for(StaffContact item : list){
            if(!isPreselected(item.getStaffNo())){
                pickedStaffs.remove(item.getStaffNo());
            }
        }
    }

    /**
     * A contact counts as picked if the map holds a non-null value under its staff number.
     */
    public boolean isPicked(String staffNo){
        return pickedStaffs.get(staffNo) != null;
    }

    public boolean isPreselected(String staffNo){
        return preselectedStaffs.get(staffNo) != null;
    }

    public int getPickedCount(){
        return pickedStaffs.size();
    }

    /**
     * A linear scan over all picked contacts, matched by department id with TextUtils.equals,
     * which treats two nulls as equal.
     */
    public int countPickedInDep(String depId){
        int count = 0;
        for(Map.Entry<String, StaffContact> item : pickedStaffs.entrySet()){
            if(TextUtils.equals(item.getValue().getDepartmentId(), depId)){
                count++;
            }
        }
        return count;
    }

    public int countPickedOutsideDeps(){
        int count = 0;
        for(Map.Entry<String, StaffContact> item : pickedStaffs.entrySet()){
            // Any contact whose department is neither the current nor the superior one is counted
            // as subordinate, whichever subordinate department it belongs to.
            if(!TextUtils.equals(item.getValue().getDepartmentId(), currentDepId) && !TextUtils.equals(item.getValue().getDepartmentId(), superDepId)){
                count++;
            }
        }
        return count;
    }

    public int getMaxPickCount(){
        return maxPickCount;
    }

    /**
     * Fetches the structure in the background, passing the stored structure sign. Nothing happens
     * when there is no registration.
     */
    public void loadContacts(){
        RegistrationInfo registrationInfo = RegistrationStore.getInfo(context);
        if(registrationInfo != null){
            UserInfoStore store = UserInfoStore.getInstance(context, registrationInfo.getUserId());
            new ContactsFetchTask().execute(store.getStructureSign());
        }
    }

    @Override
    public void onClick(View v) {
        // Taps on locked preselected chips are ignored. Other chips ask for confirmation before
        // being removed.
        if(!isPreselected((String)(v.getTag()))){
            final StaffContact item = pickedStaffs.get(v.getTag());
            DialogUtils.createFinishTwoDialog(this, "提示", "你确定要删除 " + item.getStaffName() + " 吗？", "确定", "取消", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pickedStaffs.remove(item.getStaffNo());
                    removePickedView(item);
                    // Only the fragment for the removed contact's department is refreshed. For a
                    // superior contact, the partial or full state is recomputed and pushed into
                    // the current fragment's superior indicator.
                    if(TextUtils.equals(item.getDepartmentId(), currentDepId)){
                        currentFragment.refreshCurrentStatus();
                        currentFragment.refreshAdapter();
                    }else if(TextUtils.equals(item.getDepartmentId(), superDepId)){
                        setCurrentPickMode(getSuperDepState());
                        superFragment.updateStatusIcon();
                        superFragment.refreshAdapter();
                    }else{
                        setCurrentSortMode(getSubordinateState());
                        subFragment.refreshAdapter();
                    }
                }
            }, null).show();
        }
    }

    /**
     * In mode 0, cancelling finishes the activity with RESULT_CANCELED. The other modes step back
     * to the current-department fragment instead of leaving.
     */
    @Override
    public void onBackPressed() {
        if(pickMode == 0){
            cancelPick();
        }else if(pickMode == 1){
            fragmentManager.beginTransaction().hide(superFragment).show(currentFragment).commit();
            pickMode = 0;
            updateTitle();
        }else if(pickMode == 2){
            fragmentManager.beginTransaction().hide(subFragment).show(currentFragment).commit();
            pickMode = 0;
            updateTitle();
        }else if(pickMode == 3){
            fragmentManager.beginTransaction().hide(groupFragment).show(currentFragment).commit();
            pickMode = 0;
            updateTitle();
        }
    }

    /**
     * Contact-search results arrive under request code 0 with a "pickedItem" extra. The request
     * code 1 used by the group search has no branch here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode == RESULT_OK){
            if(requestCode == 0) {
                StaffContact item = (StaffContact) data.getSerializableExtra("pickedItem");
                // Whether the contact was already picked is read before the put, so a contact
                // picked again replaces its map entry without adding a second chip.
                boolean alreadyPicked = isPicked(item.getStaffNo());
                pickedStaffs.put(item.getStaffNo(), item);
                if(!alreadyPicked){
                    addPickedView(item);
                }
                if(TextUtils.equals(item.getDepartmentId(), currentDepId)){
                    currentFragment.refreshCurrentStatus();
                    currentFragment.refreshAdapter();
                }else if(TextUtils.equals(item.getDepartmentId(), superDepId)){
                    setCurrentPickMode(getSuperDepState());
                    superFragment.updateStatusIcon();
                    superFragment.refreshAdapter();
                }else{
                    setCurrentSortMode(getSubordinateState());
                    subFragment.refreshAdapter();
                }
            }
        }
    }

    /**
     * Title for each pickMode. Mode 0 reuses the release or contact title chosen from pickType.
     */
    private void updateTitle(){
        if(pickMode == 0){
            if(pickType == TYPE_RELEASE){
                titleBar.setTitle("选择发布范围");
            }else{
                titleBar.setTitle("选择联系人");
            }
        }else if(pickMode == 1){
            titleBar.setTitle("选择上级合作伙伴");
        }else if(pickMode == 2){
            titleBar.setTitle("选择下级合作伙伴");
        }else if(pickMode == 3){
            titleBar.setTitle("选择我的群组");
        }
    }

    private void cancelPick(){
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Refuses to switch when the group fragment has no entries yet. This also covers a null list.
     */
    public void showGroupFragment(){
        if(groupFragment.getGroupEntries() != null && groupFragment.getGroupEntries().size() > 0) {
            fragmentManager.beginTransaction().hide(currentFragment).show(groupFragment).commit();
            pickMode = 3;
            updateTitle();
        }else{
            Toast.makeText(this, "我的群组为空", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The superior view only opens when at least one superior contact exists. Otherwise pickMode
     * stays as it was.
     */
    public void showSuperFragment(){
        if(superDepList == null || superDepList.getStaffList() == null || superDepList.getStaffList().size() == 0){
            Toast.makeText(this, "上级联系人为空", Toast.LENGTH_LONG).show();
        }else{
            fragmentManager.beginTransaction().hide(currentFragment).show(superFragment).commit();
            pickMode = 1;
            updateTitle();
        }
    }

    public void showSubFragment(){
        if(subordinateDepLists == null || subordinateDepLists.size() == 0){
            Toast.makeText(this, "下级联系人为空", Toast.LENGTH_LONG).show();
        }else{
            fragmentManager.beginTransaction().hide(currentFragment).show(subFragment).commit();
            pickMode = 2;
            updateTitle();
        }
    }

    public byte getPickType(){
        return pickType;
    }

    /**
     * Pushes a state from getSubordinateState (0, 1 or 2) into the current fragment's subordinate
     * indicator. setCurrentPickMode does the same for the superior indicator.
     */
    public void setCurrentSortMode(byte mode){
        currentFragment.setSubordinateStatus(mode);
    }

    public void setCurrentPickMode(byte mode){
        currentFragment.setSuperiorStatus(mode);
    }

    public void refreshSubFragment(){
        subFragment.refreshAdapter();
    }

    /**
     * The network request runs on a background thread. handleContactsResponse runs on the UI
     * thread, where it may replace the structure fields that the fragments read.
     */
    private class ContactsFetchTask extends AsyncTask<String, Void, String> {


        @Override
        protected String doInBackground(String... strings) {
            return requestContacts(strings);
        }

        @Override
        protected void onPostExecute(String s) {
            handleContactsResponse(s);
        }

        protected String requestContacts(String... strings) {
            long now = System.currentTimeMillis();
            // The token is generated from the same millisecond timestamp that is sent with the
            // request.
            String token = registrationInfo.generateToken(now);
            String responseString = HttpApi.getRelation(token, strings[0], String.valueOf(now));
            return responseString;
        }

        protected void handleContactsResponse(String result) {
            super.onPostExecute(result);
            // The refresh indicator is stopped before the result is checked, so it also stops on a
            // null or failed response. Mode 3 falls into the last branch, which stops the
            // subordinate fragment.
            if(pickMode == 0) {
                currentFragment.refreshList();
            } else if(pickMode == 1){
                superFragment.stopRefresh();
            } else {
                subFragment.stopRefresh();
            }
            if (result != null) {
                HttpContactsDomain domain = ContactsJsonParser.parseContacts(result, commDBDAO, registrationInfo.getUserId());
                // Only code 200 replaces the structure, and code 401 starts a re-login. Other
                // codes or an unparseable body leave the current data unchanged.
                if (domain != null && domain.getCode() == 200) {
                    RegistrationInfo registrationInfo = RegistrationStore.getInfo(context);
                    if(registrationInfo != null){
                        UserInfoStore store = UserInfoStore.getInstance(context, registrationInfo.getUserId());
                        // The new sign and flag are saved, and the next loadContacts call sends
                        // that sign.
                        store.saveStructureSign(domain.getData().getSign(), domain.getData().getFlag());
                    }
                    Structure structure = domain.getData().getStructure();
                    currentDepList = structure.getCurrentDepList();
                    superDepList = structure.getSuperDepList();
                    subordinateDepLists = structure.getSubordinateDepList();
                    // Cleared and rebuilt in place so the list reference held by the fragments
                    // stays valid.
                    allSubordinateStaff.clear();
                    flattenSubordinateStaff();
                    // The department ids are only overwritten when the new list has staff. An
                    // empty response keeps the previous id.
                    if(currentDepList != null && currentDepList.getStaffList() != null && currentDepList.getStaffList().size() != 0){
                        currentDepId = currentDepList.getStaffList().get(0).getDepartmentId();
                    }
                    if(superDepList != null && superDepList.getStaffList() != null && superDepList.getStaffList().size() != 0){
                        superDepId = superDepList.getStaffList().get(0).getDepartmentId();
                    }
                } else if(domain != null && domain.getCode() == 401){
                    new ReLoginTask(PickWorkContactActivity.this).execute("");
                }
            }
        }
    }
}
