/*
 * Shows a group chat's profile screen: its name, its creator, a notification switch, and a grid of
 * members followed by an add tile and a delete tile. On creation the group is read from the local
 * database through the inherited commDBDAO, the owner flag and creator label are worked out, and
 * the member list is copied into MemberAdapter, which hands each cell to bindMemberView. Joining,
 * kicking, leaving and dissolving each run as a background task. Each task signs its request with
 * the sessionToken taken from the bound messaging service, then on a 200 response updates the
 * database, the adapter and the title. The service is bound in onCreate and unbound in onDestroy,
 * and requests use whatever sessionToken holds when they are sent.
 */
package com.solronix.business.im.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.solronix.business.R;
import com.solronix.business.api.image.ImageLoaderHelper;
import com.solronix.business.config.ContactCache;
import com.solronix.business.config.ErrorMessages;
import com.solronix.business.domain.http.HttpBase;
import com.solronix.business.domain.http.HttpGroupDissolveReqDomain;
import com.solronix.business.domain.http.HttpGroupJoinReqDomain;
import com.solronix.business.domain.http.HttpGroupLeaveReqDomain;
import com.solronix.business.domain.http.HttpGroupRemoveReqDomain;
import com.solronix.business.domain.http.contacts.StaffContact;
import com.solronix.business.im.aidl.MessagerCallback;
import com.solronix.business.im.aidl.MessagerService2;
import com.solronix.business.im.domain.GroupItem;
import com.solronix.business.im.domain.GroupMember;
import com.solronix.business.im.domain.event.GroupChangedEvent;
import com.solronix.business.im.service.MessagerService;
import com.solronix.business.im.media.ChatErrorNotifier;
import com.solronix.business.im.widget.GroupMemberGridView;
import com.solronix.business.tools.BaseAsyncTask;
import com.solronix.business.tools.DialogUtils;
import com.solronix.business.tools.DisplayUtils;
import com.solronix.business.tools.TitleBarHelper;
import com.solronix.business.tools.log.LogHelper;
import com.solronix.business.tools.registration.RegistrationInfo;
import com.solronix.business.tools.registration.RegistrationStore;
import com.solronix.business.ui.activity.PickWorkContactActivity;
import com.solronix.business.ui.activity.WorkContactParticularsActivity;
import com.solronix.business.ui.base.BaseActivity;
import com.makeramen.roundedimageview.RoundedImageView;
import com.solronix.business.widget.supertoast.SuperToast;
import com.solronix.business.widget.supertoast.SuperToastFactory;
import com.solronix.business.widget.switchbutton.SwitchButton;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * commDBDAO, setDefaultHeadContentView and setChildContentView are not declared here, so they are
 * inherited through BaseActivity.
 */
public class GroupProfileActivity extends BaseActivity {
	GroupMemberGridView memberGridView;
	Button closeGroupButton;
	TextView groupNameView;
	TextView creatorView;
	RelativeLayout groupNameLayout;
	SwitchButton notifySwitch;
	ImageView arrowView;
	private TitleBarHelper titleBar;
	private Context context;
	private MemberAdapter memberAdapter;
	private LogHelper logHelper;
	private String sessionToken;
	private MessagerService2 messagerService;
	private Dialog confirmDialog;
	private ProgressDialog progressDialog;
	private GroupItem groupItem;
	private boolean isServiceBound;
	/**
	 * When true, member cells show their flag, the add and delete tiles are hidden, and tapping a
	 * member removes it. The back key and the add tile clear it.
	 */
	private boolean isEditMode = false;// 删除成员模式
	/**
	 * The activity's own member list; the adapter keeps a separate copy refreshed through
	 * setMembers. Indexes 0..n-1 here match adapter positions, which kick removal relies on.
	 */
	private List<GroupMember> members = new ArrayList<GroupMember>();
	/**
	 * Overwritten in loadMembers, so the initial true only matters before that call.
	 */
	private boolean isOwner = true;// 是否是创建者 标识
	private String groupName = "讨论组2";
	private String creatorName = "";
	/**
	 * Replaced by the "gid" extra in initData, then used as the database key, the request target
	 * and the "mJid" result extra.
	 */
	public String groupJid = "group@conference.im.example";
	/**
	 * On connect, turns the binder into the service interface, reads the session token and
	 * registers messagerCallback.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			messagerService = MessagerService2.MessagerServiceStub.asInterface(service);
			Log.d("GroupProfileAcitivy", "bindService success");
			try {
				// Stored for every request task, which passes it both to generateXmppToken and to
				// HttpClient.request.
				sessionToken = messagerService.getPrivateKey();
				messagerService.registerCallback(messagerCallback);
			} catch (RemoteException e) {
				Log.e("GroupProfileAcitivy", "RemoteException", e);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Unregisters the callback before the reference is dropped, while a call is still
			// possible.
			if (messagerService != null) {
				try {
					messagerService.unregisterCallback(messagerCallback);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			messagerService = null;
		}

	};
	/**
	 * Only the login status callback does anything; the other callbacks are left empty.
	 */
	private MessagerCallback messagerCallback = new MessagerCallback.CallbackStub() {

		/**
		 * 连接状态变化，1 为连接成功
		 */
		@Override
		public void onLoginStatusChanged(int connectionStatus) throws RemoteException {
			boolean flag = connectionStatus == 1;
			if (flag) {
				// Re-reads the token on each successful connection, so later requests pick up the
				// current value.
				sessionToken = messagerService.getPrivateKey();
			} else {
				Log.d("GroupProfileAcitivy", "Connection closed");
			}
		}

		@Override
		public void onMessageStateChanged(String gid, int statusCode, int sequence) {

		}

		@Override
		public void onMessageReceived(int type, int count, String from, String body, int chatType, int unread, int total) {

		}

		@Override
		public void onRefresh() {
		}

		@Override
		public void onDataChanged() {

		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Order matters: initData builds the adapter and sets groupName, creatorName and isOwner,
		// which initViews reads. initTitleBar then uses members.size() for the count.
		setDefaultHeadContentView();
		setChildContentView(R.layout.activity_group_profile);
		initData();
		initViews();
		initTitleBar();
		bindMessagerService();
		// The same notifyError call is made when any task gets a 401 response.
		ChatErrorNotifier
				.notifyError(
						context,
						(byte) 1,
						(byte) 1,
						"");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the callback and unbinds, so the service does not keep a callback into a
		// destroyed activity.
		unbindMessagerService();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads the group on every resume, so renames and membership changes saved elsewhere
		// show up. It also runs after onActivityResult.
		groupItem = commDBDAO.getGroup(groupJid);

		groupName = groupItem.getName();
		groupNameView.setText(groupName);

		List<GroupMember> items = groupItem.getGroupMembers();
		// A null or empty list from the database leaves the previous members in place rather than
		// clearing them.
		if (items != null && items.size() > 0) {
			members.clear();
			members.addAll(items);
		}
		// Copies the list into the adapter and triggers a redraw.
		memberAdapter.setMembers(members);
	}

	private void initTitleBar() {
		titleBar = new TitleBarHelper(this);
		// The title back button returns the same "mJid" result as the hardware back key in
		// onKeyDown.
		titleBar.setBackButton(R.drawable.cceim_ic_return_title, null,
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent data = new Intent();
						data.putExtra("mJid", groupJid);
						setResult(RESULT_OK, data);
						finish();
					}
				}).setContactNameClick(0, null).setTitleInfoEnabled(false);
		// The count excludes the two control tiles; with 3 members the title ends in "(3人)".
		titleBar.setTitle("聊天信息" + "(" + members.size() + "人)");
	}

	private void initData() {

		context = getApplicationContext();
		titleBar = new TitleBarHelper(this);
		logHelper = LogHelper.getInstance(context);

		Intent intent = getIntent();
		groupJid = intent.getStringExtra("gid");
		groupItem = commDBDAO.getGroup(groupJid);

		groupName = groupItem.getName();
		creatorName = groupItem.getCreator();
		if (TextUtils.isEmpty(groupJid))
			groupJid = "group@conference.im.example";
		// Needs groupItem and the raw creator id set just above.
		loadMembers();
	}

	private void loadMembers() {

		List<GroupMember> items = groupItem.getGroupMembers();
		if (items != null && items.size() > 0) {
			members.clear();
			members.addAll(items);
		}
		// Created before the views exist; initViews attaches it to the grid.
		memberAdapter = new MemberAdapter(members);

		RegistrationInfo regInfo = RegistrationStore.getInfo(context);
		// The user is the owner when the group's creator id equals the registered user id. After
		// this branch creatorName holds display text, either "我" or the name from
		// queryContactName, not an id.
		if (regInfo != null && TextUtils.equals(creatorName, regInfo.getUserId())) {
			isOwner = true;
			creatorName = "我";
		} else {
			isOwner = false;
			creatorName = commDBDAO
					.queryContactName(creatorName);
		}

	}

	private void initViews() {

		creatorView = (TextView) findViewById(R.id.tv_group_creator_value);
		memberGridView = (GroupMemberGridView) findViewById(R.id.gv_group_members);
		closeGroupButton = (Button) findViewById(R.id.btn_close_group);
		groupNameView = (TextView) findViewById(R.id.tv_group_name_value);
		notifySwitch = (SwitchButton) findViewById(R.id.cb_msg_notify);
		groupNameLayout = (RelativeLayout) findViewById(R.id.rl_group_name);
		memberGridView.setAdapter(memberAdapter);

		arrowView = (ImageView) findViewById(R.id.iv_arrow);

		groupNameView.setText(groupName);
		creatorView.setText(creatorName);

		// Owners get a dissolve button and everyone else a leave button; the click listener in
		// initListeners uses the same split.
		if (isOwner) {
			closeGroupButton.setText(R.string.group_dissolve);
		} else {
			closeGroupButton.setText(R.string.group_leave);
		}
		// Set before initListeners attaches the change listener, so this initial value is not
		// written back to the database.
		notifySwitch.setChecked(groupItem.isNoti_flag());
		initListeners();
	}

	private void initListeners() {

		// Only the owner can rename. The result comes back under request code 5 in
		// onActivityResult.
		if (isOwner) {
			arrowView.setVisibility(View.VISIBLE);
			groupNameLayout.setClickable(true);
			groupNameLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context,
							UpdateGroupNameActivity.class);
					intent.putExtra("mGjid", groupJid);
					intent.putExtra("groupName", groupName);
					startActivityForResult(intent, 5);
				}
			});
		} else {
			arrowView.setVisibility(View.INVISIBLE);
			groupNameLayout.setClickable(false);
		}

		notifySwitch.setOnCheckedChangeListener(
				new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Each toggle is saved at once, keyed by the group id.
						commDBDAO
								.updateNotifyFlag(
										groupItem
												.getGroupId(), isChecked);
					}
				});

		memberGridView.setOnItemClickListener( new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent,
							View view, int position, long id) {

						// With n members the adapter has n+2 cells: 0..n-1 are members, n is the
						// add tile and n+1 is the delete tile. With 3 members the count is 5, so
						// position 4 deletes and position 3 adds.
						if (position == memberAdapter.getCount() - 1) {
							// 删除成员
							if (!isOwner)
								return;
							isEditMode = true;
							memberAdapter.notifyDataSetChanged();
						} else if (position == memberAdapter.getCount() - 2) {
							// 增加成员
							ArrayList<StaffContact> contacts = new ArrayList<StaffContact>();
							// Preselects current members in the picker, looked up by uid in the
							// contact cache. Members missing from the cache are left out.
							for (GroupMember groupMember : groupItem
									.getGroupMembers()) {
								StaffContact item = (StaffContact) ContactCache.getInstance()
										.getContacts(context).get(groupMember.uid);
								if (item != null)
									contacts.add(item);
							}
							Intent contactIntent = PickWorkContactActivity
									.newIntent(context, 20,
											contacts, (byte) 2);
							// The picked contacts come back under request code 4.
							startActivityForResult(contactIntent, 4);
							isEditMode = false;
						} else {

							GroupMember item = memberAdapter.getMember(position);
							if (isEditMode) {
								showProgress(R.string.im_excluding_group);
								logHelper.info(
										"GroupProfileAcitivy",
										"" + position);
								// A count of 3 means the tapped member is the only one left (1 + 2
								// tiles), so removing them dissolves the whole group instead of
								// kicking.
								if (memberAdapter.getCount() == 3) {
									new DissolveGroupTask().executeTask("");
								} else {
									// The position is kept so that a successful kick can remove
									// the same index from members.
									new GroupRequestTask(position, item)
											.executeTask("kick");
								}
							} else {
								openMemberProfile(item);
							}
						}
					}
				});

		// Both paths ask for confirmation first; the owner's dissolves the group and the other
		// leaves it.
		closeGroupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isOwner)
					showDissolveDialog();
				else
					showLeaveDialog();
			}
		});
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed picks and renames are ignored, so data is never read when it may be
		// missing.
		if (resultCode != RESULT_OK)
			return;

		switch (requestCode) {
		case 4:

			// The picker returns a Serializable list under "json"; the cast is unchecked.
			List<StaffContact> contactList = (List<StaffContact>) data
					.getSerializableExtra("json");
			if (contactList != null && contactList.size() > 0) {
				// Only contacts not already in the group are sent, and nothing is sent if all were
				// present.
				List<StaffContact> newContacts = filterNewContacts(contactList);
				if (newContacts.size() > 0)
					addMembers(newContacts);
			}
			break;
		case 5:
			// This local shadows the field, so the field keeps the old name until onResume reloads
			// it from the database.
			String groupName = data.getStringExtra("newGroupName");
			if (!TextUtils.isEmpty(groupName)) {
				groupNameView.setText(groupName);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * A contact counts as present when a member's uid equals its staff number. New ones are copied
	 * with only staff number, name, department id, department name and phone number; for 2 picked
	 * and 3 members that is at most 6 comparisons.
	 */
	private List<StaffContact> filterNewContacts(List<StaffContact> contacts) {
		List<StaffContact> result = new ArrayList<StaffContact>();

		for (StaffContact item : contacts) {
			boolean isNew = true;
			for (GroupMember m : members) {
				if (TextUtils.equals(m.uid, item.getStaffNo())) {
					isNew = false;
					break;
				}
			}

			if (isNew) {
				StaffContact contact = new StaffContact();
				contact.setStaffNo(item.getStaffNo());
				contact.setStaffName(item.getStaffName());
				contact.setDepartmentId(item.getDepartmentId());
				contact.setDepartmentName(item.getDepartmentName());
				contact.setPhoneNumber(item.getPhoneNumber());
				result.add(contact);
			}

		}
		return result;
	}

	/**
	 * Called from MemberAdapter.getView for every cell. length is the adapter count including both
	 * tiles, and item is null for the two tile cells.
	 */
	public void bindMemberView(MemberAdapter.ViewHolder holder,
			int position, int length, GroupMember item,
			List<GroupMember> list) {

		// A recycled cell may still have an image load pending. Cancelling it stops a late
		// response from overwriting this cell's avatar.
		if (holder.avatarView.getTag() != null
				&& holder.avatarView.getTag() instanceof ImageLoader.ImageContainer) {

			ImageLoader.ImageContainer container = (ImageLoader.ImageContainer) holder.avatarView
					.getTag();
			container.cancelRequest();
			holder.avatarView.setTag(null);
		}

		// Every cell, tiles included, is forced to a 54dp square.
		ViewGroup.LayoutParams params = holder.avatarView.getLayoutParams();
		params.height = DisplayUtils.dpToPx(context, 54.0F);
		params.width = DisplayUtils.dpToPx(context, 54.0F);
		holder.avatarView.setLayoutParams(params);

		// Skipped for the tiles because item is null there. list.get(position) is the same member
		// as item.
		if (item != null && item.contactName != null) {
			holder.nameView.setText(item.contactName);
			String url = list.get(position).staffContact.getPhotoUrl();
			ImageLoader.ImageContainer contanier;
			if (TextUtils.isEmpty(url)) {
				holder.avatarView
						.setImageResource(R.drawable.centre_ic_unknown_portrait);
			} else {
				contanier = ImageLoaderHelper.getInstance(context)
						.load(url, holder.avatarView, R.drawable.centre_ic_unknown_portrait);
				holder.avatarView.setTag(contanier);
			}
		}

		// The platform visibility values used here are 0 VISIBLE, 4 INVISIBLE and 8 GONE. The name
		// stays INVISIBLE so the tile keeps its row height.
		if (position == length - 1) {
			// 删除按钮
			holder.avatarView.setImageResource(R.drawable.borya_ic_delete_member);
			holder.nameView.setVisibility(4);
			holder.flagView.setVisibility(8);
			// The delete tile is hidden for non-owners, while already in edit mode, and when the
			// group has no members.
			if (!isOwner) {
				holder.avatarView.setVisibility(8);
			} else if (!isEditMode) {
				if (list.size() == 0)
					holder.avatarView.setVisibility(8);
				else
					holder.avatarView.setVisibility(0);
			} else {
				holder.avatarView.setVisibility(8);
			}
		} else if (position == length - 2) {
			// 增加按钮
			holder.avatarView.setImageResource(R.drawable.borya_ic_add_member);
			holder.nameView.setVisibility(4);
			holder.flagView.setVisibility(8);
			// The add tile is shown to everyone outside edit mode.
			if (!isEditMode) {
				holder.avatarView.setVisibility(0);
			} else {
				holder.avatarView.setVisibility(8);
			}
		} else {
			holder.avatarView.setVisibility(0);
			holder.nameView.setVisibility(0);
			// In edit mode the flag marks each member as removable.
			if (!isEditMode) {
				holder.flagView.setVisibility(8);
			} else {
				holder.flagView.setVisibility(0);
			}
		}

	}

	/**
	 * confirmDialog is built once and reused. isOwner is fixed after loadMembers, so only one of
	 * the leave and dissolve builders ever runs in one activity.
	 */
	private void showLeaveDialog() {
		if (confirmDialog == null) {
			confirmDialog = DialogUtils
					.createFinishTwoDialog(
							this,
							getString(R.string.im_destory_group_tip),
							getString(R.string.im_leave_group_confirm),
							getString(R.string.im_btn_ok),
							getString(R.string.im_btn_cancel),
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									leaveGroup();
								}
							}, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (confirmDialog != null
											&& confirmDialog.isShowing()) {
										try {
											confirmDialog.dismiss();
										} catch (IllegalArgumentException e) {
										}
									}
								}
							});
		}

		try {
			confirmDialog.show();
			WindowManager.LayoutParams windowParams = confirmDialog.getWindow()
					.getAttributes();
			// Width is four fifths of the screen using integer steps, e.g. 1080 / 5 * 4 = 864. It
			// is applied after show.
			windowParams.width = DisplayUtils.screenWidth / 5
					* 4;
			confirmDialog.getWindow().setAttributes(windowParams);
		} catch (Exception ex) {
			ex.printStackTrace();
			// Dropping the cached dialog on any failure makes the next tap build a fresh one.
			confirmDialog = null;
		}

	}

	private void showDissolveDialog() {
		if (confirmDialog == null) {
			confirmDialog = DialogUtils
					.createFinishTwoDialog(
							this,
							getString(R.string.im_destory_group_tip),
							getString(R.string.im_destory_group_confirm),
							getString(R.string.im_btn_ok),
							getString(R.string.im_btn_cancel),
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dissolveGroup();
								}
							}, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (confirmDialog != null
											&& confirmDialog.isShowing()) {
										try {
											confirmDialog.dismiss();
										} catch (IllegalArgumentException e) {
										}
									}
								}
							});
		}

		try {
			confirmDialog.show();
			WindowManager.LayoutParams windowParams = confirmDialog.getWindow()
					.getAttributes();
			windowParams.width = DisplayUtils.screenWidth / 5
					* 4;
			confirmDialog.getWindow().setAttributes(windowParams);
		} catch (Exception ex) {
			ex.printStackTrace();
			confirmDialog = null;
		}
	}

	/**
	 * Dismisses the confirmation, shows a blocking progress dialog, then starts the leave request.
	 */
	private void leaveGroup() {
		if (confirmDialog != null && confirmDialog.isShowing()) {
			try {
				confirmDialog.dismiss();
			} catch (IllegalArgumentException e) {
			}
		}

		showProgress(R.string.im_leaving_group);
		new GroupRequestTask().executeTask("leave");
	}

	private void dissolveGroup() {
		if (confirmDialog != null && confirmDialog.isShowing()) {
			try {
				confirmDialog.dismiss();
			} catch (IllegalArgumentException e) {
			}
		}

		showProgress(R.string.im_deling_group);
		new DissolveGroupTask().executeTask("");
	}


	/**
	 * One progress dialog is reused with a new message each time. It cannot be cancelled, so the
	 * user waits until a task's result handler dismisses it.
	 */
	private void showProgress(int tip) {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
		}
		progressDialog.setMessage(getString(tip));
		try {
			progressDialog.show();
		} catch (Exception ex) {
		}
	}


	/**
	 * Passes the member's staffContact to the contact details screen.
	 */
	private void openMemberProfile(GroupMember item) {
		Intent intent = new Intent(context,
				WorkContactParticularsActivity.class);
		intent.putExtra("info", item.staffContact);
		startActivity(intent);
	}

	private void addMembers(List<StaffContact> newContacts) {

		showProgress(R.string.im_adding_contacts_group);
		new JoinGroupTask(newContacts).executeTask("");
	}

	/**
	 * Sends an invite for the picked contacts. The matching GroupMember entries are held in
	 * addedMembers and only saved when the server accepts.
	 */
	private class JoinGroupTask extends BaseAsyncTask {

		List<GroupMember> addedMembers = new ArrayList<GroupMember>();
		List<StaffContact> contacts;

		public JoinGroupTask(List<StaffContact> contacts) {
			this.contacts = contacts;
		}

		@Override
		protected Object doInBackground(Object... params) {
			// executeTask passes String arguments; this task does not read them.
			return joinGroupRequest((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onJoinResult((HttpBase) result);
		}

		protected HttpBase joinGroupRequest(String... params) {

			HttpBase response = null;

			RegistrationInfo info = RegistrationStore
					.getInfo(context);

			// Without registration info or contacts the response stays null, and onJoinResult then
			// only dismisses the progress dialog.
			if (info != null) {
				List<String> jids = new ArrayList<String>();
				if (contacts != null) {
					for (StaffContact item : contacts) {
						jids.add(item.getStaffNo());
						GroupMember member = new GroupMember();
						member.gid = groupJid;
						member.contactName = item.getStaffName();
						member.uid = item.getStaffNo();
						member.staffContact = item;
						addedMembers.add(member);
					}

					// The same timestamp goes into the token and into reqTimestamp, so both
					// describe one request time.
					long timestamp = System.currentTimeMillis();
					HttpGroupJoinReqDomain httpParam = new HttpGroupJoinReqDomain(
							info.generateXmppToken(
									timestamp, sessionToken
									), groupJid,
							jids);
					httpParam.reqTimestamp = ""
							+ timestamp;
					response = com.solronix.business.api.HttpClient
							.request(httpParam,
									sessionToken);
				}

			}

			return response;

		}

		protected void onJoinResult(HttpBase response) {
			super.onPostExecute(response);

			if (progressDialog != null && progressDialog.isShowing()) {
				try {
					progressDialog.dismiss();
				} catch (IllegalArgumentException e) {
				}
			}

			if (response != null) {
				// On 200 the members are saved, appended to the local list and pushed to the
				// adapter, and the title count is refreshed. For 3 members plus 2 added the title
				// shows "(5人)".
				if (response.code == 200) {
					// 群组邀请成功后
					commDBDAO
							.addGroupMembers(groupJid,
									addedMembers);
					members.addAll(addedMembers);
					memberAdapter.setMembers(members);
					titleBar.setTitle("聊天信息" + "("
							+ members.size() + "人)");
				} else if (response.getCode() == 401) {
					ChatErrorNotifier
							.notifyError(
									context,
									(byte) 1,
									(byte) 1,
									"");
					SuperToastFactory
							.create(context,
									ErrorMessages
											.getInstance().getMessage(
													response.code,
													response.msg),
									SuperToast.a_2.f, 5000).show();
				} else {
					SuperToastFactory
							.create(context,
									ErrorMessages
											.getInstance().getMessage(
													response.code,
													response.msg),
									SuperToast.a_2.f, 5000).show();
				}
			}
		}

	}

	/**
	 * Dissolves the group on the server. It is used both for the owner's dissolve button and for
	 * kicking the last member.
	 */
	private class DissolveGroupTask extends BaseAsyncTask {

		@Override
		protected Object doInBackground(Object... params) {
			return dissolveGroupRequest((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onDissolveResult((HttpBase) result);
		}

		protected HttpBase dissolveGroupRequest(String... params) {

			HttpBase response = null;

			RegistrationInfo info = RegistrationStore
					.getInfo(context);

			if (info != null) {
				// The request takes a list of group ids; only this group is sent.
				List<String> gids = new ArrayList<String>();
				gids.add(groupJid);
				long timestamp = System.currentTimeMillis();
				HttpGroupDissolveReqDomain httpParam = new HttpGroupDissolveReqDomain(
						info.generateXmppToken(
								timestamp, sessionToken
								), gids);
				httpParam.reqTimestamp = ""
						+ timestamp;
				response = com.solronix.business.api.HttpClient
						.request(httpParam,
								sessionToken);
			}

			return response;

		}

		protected void onDissolveResult(HttpBase response) {
			logHelper.info(
					"GroupProfileAcitivy",
					"Leave group completely");
			if (progressDialog != null && progressDialog.isShowing()) {
				try {
					progressDialog.dismiss();
				} catch (IllegalArgumentException e) {
				}
			}

			if (response != null) {
				// On success all local traces are removed: group, members, messages and
				// conversation. It then returns "mJid", posts GroupChangedEvent so subscribers can
				// refresh, and finishes.
				if (response.code == 200) {
					// 清空聊天列表
					commDBDAO
							.deleteGroup(groupItem);
					commDBDAO
							.deleteGroupMembers(groupJid);
					commDBDAO.deleteMessages(groupJid);
					commDBDAO
							.deleteConversation(groupJid);
					Intent data = new Intent();
					data.putExtra("mJid", groupJid);
					setResult(RESULT_OK, data);

					EventBus.getDefault().post(
							new GroupChangedEvent());
					finish();
				} else if (response.getCode() == 401) {
					ChatErrorNotifier
							.notifyError(
									context,
									(byte) 1,
									(byte) 1,
									"");
					SuperToastFactory
							.create(context,
									ErrorMessages
											.getInstance().getMessage(
													response.code,
													response.msg),
									SuperToast.a_2.f, 5000).show();
				} else {
					SuperToastFactory
							.create(context,
									ErrorMessages
											.getInstance().getMessage(
													response.code,
													response.msg),
									SuperToast.a_2.f, 5000).show();
				}
			}

		}

	}

	/**
	 * Handles both kick and leave, chosen by the string passed to executeTask. The two-argument
	 * constructor is for kick; the empty one is for leave, with a blank member filled in later.
	 */
	private class GroupRequestTask extends BaseAsyncTask {

		private int position;
		private GroupMember member;
		private String action;

		public GroupRequestTask(int position, GroupMember member) {
			this.member = member;
			this.position = position;
		}

		public GroupRequestTask() {
			member = new GroupMember();
		}

		@Override
		protected Object doInBackground(Object... params) {
			return groupRequest((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onGroupRequestResult((HttpBase) result);
		}

		protected HttpBase groupRequest(String... params) {

			HttpBase response = null;
			RegistrationInfo info = RegistrationStore
					.getInfo(context);
			if (info != null) {

				// 踢人时保留被踢成员的 uid
				if (!"kick".equals(params[0]))
					member.uid = info.getUserId();
				long timestamp = System.currentTimeMillis();
				// Kept for onGroupRequestResult, which branches on the same value.
				action = params[0];

				List<String> gids = new ArrayList<String>();
				// Holds the single user id being kicked or leaving.
				gids.add(member.uid);
				if (action.equals("kick")) {
					HttpGroupRemoveReqDomain httpParam = new HttpGroupRemoveReqDomain(
							info.generateXmppToken(
									timestamp, sessionToken
									), groupJid,
							gids);
					httpParam.reqTimestamp = ""
							+ timestamp;
					response = com.solronix.business.api.HttpClient
							.request(httpParam,
									sessionToken);
				} else if (action.equals("leave")) {
					HttpGroupLeaveReqDomain httpParam = new HttpGroupLeaveReqDomain(
							info.generateXmppToken(
									timestamp, sessionToken
									), groupJid,
							gids);
					httpParam.reqTimestamp = ""
							+ timestamp;
					response = com.solronix.business.api.HttpClient
							.request(httpParam,
									sessionToken);
				}

			}

			return response;
		}

		protected void onGroupRequestResult(HttpBase response) {
			Log.d("GroupProfileAcitivy",
					"Leave group completely");
			if (progressDialog != null && progressDialog.isShowing()) {
				try {
					progressDialog.dismiss();
				} catch (IllegalArgumentException e) {
				}
			}

			if (response != null) {
				if (response.code == 200) {
					// Removes the member from the database and from members at the saved position,
					// then refreshes the adapter. This works because member positions in the
					// adapter equal indexes in members.
					if (action.equals("kick")) {
						List<GroupMember> list = new ArrayList<GroupMember>();
						list.add(member);
						commDBDAO
								.removeGroupMembers(list);
						members.remove(position);
						// 群组移除后
						memberAdapter.setMembers(members);
					} else if (action.equals("leave")) {
						// 清空聊天列表
						commDBDAO
								.deleteGroup(groupItem);
						commDBDAO
								.deleteGroupMembers(groupJid);
						commDBDAO
								.deleteMessages(groupJid);
						commDBDAO
								.deleteConversation(groupJid);
						Intent data = new Intent();
						data.putExtra("mJid", groupJid);
						setResult(RESULT_OK, data);
						EventBus.getDefault().post(
								new GroupChangedEvent());
						finish();
						// Returning skips the title update since the activity is finishing.
						return;
					}

					titleBar.setTitle("聊天信息" + "("
							+ members.size() + "人)");
				} else if (response.getCode() == 401) {
					ChatErrorNotifier
							.notifyError(
									context,
									(byte) 1,
									(byte) 1,
									"");
					SuperToastFactory
							.create(context,
									ErrorMessages
											.getInstance().getMessage(
													response.code,
													response.msg),
									SuperToast.a_2.f, 5000).show();
				} else {
					SuperToastFactory
							.create(context,
									ErrorMessages
											.getInstance().getMessage(
													response.code,
													response.msg),
									SuperToast.a_2.f, 5000).show();
				}
			}

		}

	}

	/**
	 * Shows the members plus two trailing control tiles, and delegates binding to the activity's
	 * bindMemberView.
	 */
	class MemberAdapter extends BaseAdapter {

		/**
		 * Its own copy, separate from the activity's members list.
		 */
		private List<GroupMember> members = new ArrayList<GroupMember>();
		private LayoutInflater inflater;
		/* 缓存布局 */
		private ViewHolder holder;

		public MemberAdapter(List<GroupMember> items) {
			members.addAll(items);
			inflater = LayoutInflater.from(context);
		}

		public void setMembers(List<GroupMember> items) {
			members.clear();
			// Inserting at index 0 into the just-cleared list gives the same order as items.
			members.addAll(0, items);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// Two extra cells for the add and delete tiles; zero members still gives 2.
			return members.size() + 2;
		}

		@Override
		public Object getItem(int position) {
			return getMember(position);
		}

		/**
		 * Only valid below members.size(); positions of the two tiles would be out of range. The
		 * click handler only calls it for member cells.
		 */
		public GroupMember getMember(int position) {
			return members.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Views are inflated and their child lookups stored once, then reused through the tag
			// when the grid recycles a cell.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.group_members_item,
						null);
				holder = new ViewHolder();
				holder.avatarView = (RoundedImageView) convertView
						.findViewById(R.id.iv_head);
				holder.nameView = (TextView) convertView
						.findViewById(R.id.tv_member_name);
				holder.flagView = (ImageView) convertView
						.findViewById(R.id.iv_flag);
				holder.groupLayout = (RelativeLayout) convertView
						.findViewById(R.id.rl_group);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			GroupMember item = null;
			if (position < getCount() - 2)// 最后两格是增加/删除按钮，没有成员
				item = members.get(position);
			bindMemberView(holder, position, getCount(), item, members);
			return convertView;
		}

		public class ViewHolder {
			public RoundedImageView avatarView;
			public TextView nameView;
			public ImageView flagView;
			public RelativeLayout groupLayout;
		}

	}

	/**
	 * The first back press leaves edit mode. Otherwise it returns "mJid" and finishes, like the
	 * title back button. Repeated key events go to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (event.getRepeatCount() == 0) {
				if (isEditMode) {
					isEditMode = false;
					memberAdapter.notifyDataSetChanged();
				} else {
					Intent data = new Intent();
					data.putExtra("mJid", groupJid);
					setResult(RESULT_OK, data);
					finish();
				}
				result = true;
			} else {
				result = super.onKeyDown(keyCode, event);
			}
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}

	private void bindMessagerService() {
		// The flag keeps bind and unbind paired, so repeated calls neither bind twice nor unbind a
		// service that was never bound.
		if (!isServiceBound) {
			Intent intent = new Intent(this, MessagerService.class);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			isServiceBound = true;
		}
	}

	private void unbindMessagerService() {
		if (isServiceBound) {
			if (messagerService != null) {
				try {
					// The callback is unregistered before unbinding, while the service reference
					// is still usable.
					messagerService.unregisterCallback(messagerCallback);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			unbindService(serviceConnection);
			isServiceBound = false;
		}
	}

}
