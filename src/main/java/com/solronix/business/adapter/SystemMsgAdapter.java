/*
 * Shows the stored system messages of one message type as list rows, and offers a long-press menu
 * of actions on each message. The constructor loads the list from AppVersionStore; getView reuses
 * row views through ViewHolder, whose bind fills each row from one HttpGetMsgRespParamDomain.
 * Long-pressing the content area, or the picture or file attachment inside it, opens
 * showActionDialog. The menu's sticky and delete actions write to the store and then call refresh,
 * which reloads the same list object and redraws the rows. The attachment, redirect, title and
 * sender fields are shared by all rows and are overwritten on each bind call.
 */
package com.solronix.business.adapter;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.solronix.business.R;
import com.solronix.business.cache.db.AppVersionStore;
import com.solronix.business.domain.http.HttpGetMsgRespParamDomain;
import com.solronix.business.domain.msg.MsgBodyDomain;
import com.solronix.business.domain.msg.MultimediaDomain;
import com.solronix.business.tools.DialogUtils;
import com.solronix.business.tools.DisplayUtils;
import com.solronix.business.tools.RichTextHelper;
import com.solronix.business.tools.log.LogHelper;
import com.solronix.business.ui.activity.AnnexDownloadActivity;
import com.solronix.business.web.CommonWebActivity;
import com.solronix.business.widget.TextViewFixTouchConsume;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Holds one message list for the single msgType given at construction; every reload queries that
 * same type.
 */
public class SystemMsgAdapter extends BaseAdapter{

	private LayoutInflater inflater;
	private List<HttpGetMsgRespParamDomain> msgList;
	private Context context;
	private AppVersionStore msgRepository;
	private String msgType;
	/**
	 * Pattern puts two spaces between the date and the time; formatTime uses it for every row.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm", Locale.getDefault());
	/**
	 * These three fields are written inside bind for the row being drawn, so they only describe
	 * the most recently bound row.
	 */
	private String attachmentName="";
	private String attachmentSize="";
	private String attachmentUrl="";
	private List<MultimediaDomain>annexes;
	private OnMsgActionListener listener;
	/**
	 * At most one action dialog is tracked; showActionDialog dismisses any open one before
	 * building a new one.
	 */
	private  Dialog dialog;
	private String redirectUrl;
	private String title;
	private String sender;

	/**
	 * The list is read once here; later changes reach the screen only through refresh.
	 */
	public SystemMsgAdapter(Context context, String msgType, OnMsgActionListener listener) {
		this.context = context;
		msgRepository = AppVersionStore.getInstance(context);
		msgList = msgRepository.getMsgList(msgType);
		this.msgType = msgType;
		inflater = LayoutInflater.from(context);
		this.listener = listener;
	}

	@Override
	public boolean areAllItemsEnabled(){
		return false;
	}

	/**
	 * Rows are never enabled as list items, so list-level item clicks do not fire; all interaction
	 * goes through the listeners that bind sets on child views.
	 */
	@Override
	public boolean isEnabled(int position){
		return false;
	}

	@Override
	public int getCount(){
		return msgList.size();
	}

	@Override
	public Object getItem(int position){
		return msgList.get(position);
	}

	@Override
	public long getItemId(int position){
		return position;
	}

	/**
	 * Standard holder reuse: a recycled row keeps its ViewHolder in its tag, and bind overwrites
	 * every view it touches for the new position.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		ViewHolder holder;
		if (convertView == null) {
			// Inflated without a parent, so the root's layout params from the XML are not applied
			// against the list.
			convertView = inflater.inflate(R.layout.activity_system_msg_list_item, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.bind(msgList.get(position));
		return convertView;
	}

	/**
	 * Refills the existing list object in place rather than swapping references, so getCount and
	 * getItem see the new data. With save true, the store's last-message record is set to the
	 * first item and the count, or to null and 0 when the list is empty. Delete passes true; the
	 * sticky toggles pass false.
	 */
	public void refresh(boolean save){
		msgList.clear();
		msgList.addAll(msgRepository.getMsgList(msgType));
		if (save) {
			if (msgList.isEmpty()) {
				msgRepository.updateLastMsg(msgType, null, 0);
			} else {
				msgRepository.updateLastMsg(msgType, msgList.get(0), msgList.size());
			}
		}
		notifyDataSetChanged();
	}

	protected void showActionDialog(final HttpGetMsgRespParamDomain msg){
		// Dismiss can throw IllegalArgumentException when the dialog's window is no longer
		// attached, so it is caught and ignored before the reference is dropped.
		if(dialog != null && dialog.isShowing()){
			try{
				dialog.dismiss();
			}catch(IllegalArgumentException ignore) {}
			dialog = null;
		}

		dialog = new Dialog(context, R.style.DisableDialogBorder);
		View view = inflater.inflate(R.layout.dialog_msg_list_item_long_press_do_something, null);
		LinearLayout up = view.findViewById(R.id.tv_dialog_msg_up);
		LinearLayout del = view.findViewById(R.id.tv_dialog_msg_del);
		LinearLayout send = view.findViewById(R.id.tv_dialog_msg_send);
		LinearLayout copy = view.findViewById(R.id.tv_dialog_msg_copy);
		LinearLayout sms = view.findViewById(R.id.tv_dialog_msg_sms);
		LinearLayout cacelUp = view.findViewById(R.id.tv_dialog_msg_cacel_up);
		LinearLayout forward = view.findViewById(R.id.tv_dialog_msg_forward);
		// Only one of the two sticky entries is visible: a sticky message offers un-sticking, any
		// other offers sticking.
		if(msg.isSticky()){
			// 已置顶
			cacelUp.setVisibility(View.VISIBLE);
			up.setVisibility(View.GONE);
		} else {
			cacelUp.setVisibility(View.GONE);
			up.setVisibility(View.VISIBLE);
		}
		dialog.setContentView(view);

		// 点击不同的tv，做不同的事儿
		forward.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
				// Forwarding is handed to the listener with the message id; the adapter does not
				// change its data here.
				listener.onMsgAction(msg.getMsgId());
				try{
					dialog.dismiss();
				}catch(IllegalArgumentException ignore) {}
			}
		});

		cacelUp.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
				msgRepository.setSticky(msg.getMsgId(), false);
				refresh(false);
				try{
					dialog.dismiss();
				}catch(IllegalArgumentException ignore) {}
			}
		});

		del.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
				// The message is deleted in the store first, so the following refresh no longer
				// loads it and updates the last-message record.
				msgRepository.deleteMsg(msg.getMsgId());
				refresh(true);
				try{
					dialog.dismiss();
				}catch(IllegalArgumentException ignore) {}
			}
		});

		up.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
				msgRepository.setSticky(msg.getMsgId(), true);
				refresh(false);
				try{
					dialog.dismiss();
				}catch(IllegalArgumentException ignore) {}
			}
		});

		send.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
				dialog.dismiss();
			}
		});

		// The copied text is the title plus a newline when a title exists, then the content; with
		// an empty title only the content is copied.
		copy.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
				MsgBodyDomain body = msg.getBody();
				String title = "";
				if (!TextUtils.isEmpty(body.getTitle()) && body.getTitle() != null){
					title = body.getTitle() + "\n";
				}
				String content = body.getContent();
				try{
					dialog.dismiss();
				}catch(IllegalArgumentException ignore) {}
				ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
				cmb.setPrimaryClip(ClipData.newPlainText(null, title + content));
				Toast.makeText(context, "复制成功", Toast.LENGTH_LONG).show();
			}
		});

		sms.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
				MsgBodyDomain body = msg.getBody();
				String title = "";
				if (!TextUtils.isEmpty(body.getTitle()) && body.getTitle() != null){
					title = body.getTitle() + "\n";
				}
				String content = body.getContent();
				try{
					dialog.dismiss();
				}catch(IllegalArgumentException ignore) {}
				// The smsto URI names no recipient, so the user picks one; the body goes in the
				// sms_body extra.
				Uri smsToUri = Uri.parse("smsto:");
				Intent smsIntent = new Intent(Intent.ACTION_SENDTO, smsToUri);
				smsIntent.putExtra("sms_body",title + content);
				// Needed because the context is not guaranteed to be an Activity, and starting an
				// activity from a non-Activity context requires a new task.
				smsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(smsIntent);
			}
		});
		try{
			dialog.show();
			// Width is set after show and is four fifths of the screen width, divided first: 1080
			// gives 1080 / 5 * 4 = 864. If show or the window access throws, the dialog reference
			// is cleared.
			WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
			p.width = DisplayUtils.screenWidth / 5 * 4;
			dialog.getWindow().setAttributes(p);
		} catch (Exception e) {
			e.printStackTrace();
			dialog = null;
		}
	}

	private String formatTime(long time){
		return dateFormat.format(new Date(time));
	}

	/**
	 * Caches the row's child views so bind avoids repeated findViewById calls on recycled rows.
	 */
	class ViewHolder{
		private TextView timeView;
		private TextViewFixTouchConsume contentView;
		private FrameLayout checkContainer;
		private TextView titleView, fromView;
		private ImageView picView;
		private LinearLayout contentLayout, fromLayout;
		private ImageView newIcon;
		private RelativeLayout attachmentLayout;
		private ImageView typeIcon;
		private TextView fileNameView, fileSizeView;
		public ViewHolder(View root){
			timeView = root.findViewById(R.id.tv_item_sys_msg_time);
			contentView = root.findViewById(R.id.tv_item_sys_msg_content);
			checkContainer = root.findViewById(R.id.fl_msg_check_container);
			titleView = root.findViewById(R.id.tv_item_sys_msg_title);
			fromView = root.findViewById(R.id.tv_item_sys_msg_from);
			picView = root.findViewById(R.id.iv_item_sys_msg_pic);
			contentLayout = root.findViewById(R.id.ll_item_sys_msg_content);
			fromLayout = root.findViewById(R.id.ll_item_sys_msg_from);
			newIcon = root.findViewById(R.id.iv_item_sys_msg_new);
			attachmentLayout = (RelativeLayout) root.findViewById(R.id.rl_notice_attachment);
			typeIcon = (ImageView) root.findViewById(R.id.iv_notice_type);
			fileNameView = (TextView) root.findViewById(R.id.tv_notice_filename);
			fileSizeView = (TextView) root.findViewById(R.id.tv_notice_filesize);
		}

		private void bind(final HttpGetMsgRespParamDomain msg){

			// Sticky takes priority over unread: a sticky unread message shows the lock icon, not
			// the new label. Unread is marked by the string "0".
			if (msg.isSticky()){
				newIcon.setVisibility(View.VISIBLE);
				newIcon.setImageResource(R.drawable.centre_ic_user_lock);
			} else if ("0".equals(msg.getUnread())){
				newIcon.setVisibility(View.VISIBLE);
				newIcon.setImageResource(R.drawable.message_ic_new_lable);
			} else {
				newIcon.setVisibility(View.GONE);
			}
			// Only the first annex is used, even when there are more.
			annexes = msg.getBody().getAnnex();
			if(annexes != null && annexes.size() > 0){
				String s = annexes.get(0).getFileName();
				// The file name is read as an encoded part before its last underscore plus a
				// suffix. For a name shaped X_Y.pdf, X is Base64-decoded, URL-decoded as UTF-8,
				// and the text from the last dot is appended, giving the decoded X plus .pdf.
				// Without a dot, everything from the underscore onward is appended instead.
				int firstRelativePosition =  s.lastIndexOf("_");
				int theGlareLocation = s.lastIndexOf(".");
				if(firstRelativePosition > 0){
					String name = "";
					try {
						// A malformed Base64 part throws IllegalArgumentException, which is
						// logged; the name then stays empty and only the suffix remains.
						name = URLDecoder.decode(new String(Base64.decode(s.substring(0, firstRelativePosition), Base64.NO_WRAP)), "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
						LogHelper.log("------filename-----"+s.substring(0,firstRelativePosition) );
					}
					if(theGlareLocation != -1){
						attachmentName = name + s.substring(theGlareLocation);
					} else {
						attachmentName = name + s.substring(firstRelativePosition);
					}		}
				attachmentSize = ""+annexes.get(0).getFileSize();
				attachmentUrl = annexes.get(0).getFileUrl();
				// Annex type "1" is shown as a picture thumbnail, type "4" as a file row; any
				// other type hides both.
				if(TextUtils.equals(annexes.get(0).getType(), "1")){
					picView.setVisibility(View.VISIBLE);
					attachmentLayout.setVisibility(View.GONE);
					picView.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View view){
							// The URL is read again from the message bound to this listener rather
							// than from the shared field, which a later row may have overwritten.
							String url = msg.getBody().getAnnex().get(0).getFileUrl();
							if(!TextUtils.isEmpty(url)){
								DialogUtils.createFullscreenImageDialog(context, url).show();
							}
						}
					});

					// Mirrors focus and pressed state onto the content layout so the whole bubble
					// looks pressed; returning false lets the click and long-click listeners still
					// run.
					picView.setOnTouchListener(new View.OnTouchListener(){
						@Override
						public boolean onTouch(View v, MotionEvent event){
							switch(event.getAction()) {
								case MotionEvent.ACTION_DOWN:
									contentLayout.requestFocus();
									contentLayout.requestFocusFromTouch();
									contentLayout.setPressed(true);
									break;
								case MotionEvent.ACTION_UP:
								case MotionEvent.ACTION_CANCEL:
									contentLayout.clearFocus();
									contentLayout.setPressed(false);
									break;
							}
							return false;
						}
					});

					picView.setOnLongClickListener(new View.OnLongClickListener(){
										@Override
										public boolean onLongClick(View view){
											// Forwards the long press to the content layout so it
											// opens the same action dialog.
											contentLayout.performLongClick();
											return true;
										}
									});
					if(!TextUtils.isEmpty(attachmentUrl)){
						// The thumbnail is scaled to 50 dp square and cached on disk; with an
						// empty URL nothing is loaded, so a recycled row may still show an earlier
						// image.
						Glide.with(context).load(attachmentUrl).diskCacheStrategy(DiskCacheStrategy.ALL)
								.fitCenter().crossFade()
								.override(DisplayUtils.dpToPx(context,50f), DisplayUtils.dpToPx(context,50f))
								.into(picView);
					}
				} else if(TextUtils.equals(annexes.get(0).getType(), "4")){
					picView.setVisibility(View.GONE);
					attachmentLayout.setVisibility(View.VISIBLE);
					if(attachmentName != null){
						fileNameView.setText(attachmentName);
						// The icon is chosen from the text after the last dot. The contains checks
						// match any substring of the listed word, so "ppt" and "pptx" both get the
						// presentation icon, and likewise "doc" and "xls".
						String[] parts = attachmentName.split("\\.");
						String type = parts[parts.length-1];
						//判断图标
						if("pptx".contains(type)){
							typeIcon.setImageResource(R.drawable.notice_ic_ppt_file);
						} else if(type.equals("txt")){
							typeIcon.setImageResource(R.drawable.notice_ic_txt_file);
						} else if("xlsx".contains(type)){
							typeIcon.setImageResource(R.drawable.notice_ic_dxf_file);
						} else if("docx".contains(type)){
							typeIcon.setImageResource(R.drawable.notice_ic_doc_file);
						} else if(type.equals("pdf")){
							typeIcon.setImageResource(R.drawable.notice_ic_pdf_file);
						} else {
							typeIcon.setImageResource(R.drawable.notice_ic_pic_file);
						}
					}
					//判断大小显示
					if(attachmentSize != null){
						// Sizes are bytes shown with two decimals: 1572864 gives 1.5 MB, so
						// "1.5MB"; 2048 gives under 1 MB, so 2048 / 1024 = 2 and "2.0KB".
						float size = Float.parseFloat(attachmentSize);
						if(size/1024/1024 >= 1){
							float mb = Math.round((size/1024/1024)*100)/100f;
							fileSizeView.setText(mb+"MB");
						} else {
							float b = Math.round((size/1024)*100)/100f;
							fileSizeView.setText(b+"KB");
						}
					}
					attachmentLayout.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View view){
							// Re-parses the name from the bound message the same way as above, so
							// the download screen gets this row's data, not the shared fields.
							List<MultimediaDomain> anneses = msg.getBody().getAnnex();
							String name = "";
							String s = anneses.get(0).getFileName();
							int firstRelativePosition =  s.lastIndexOf("_");
							int theGlareLocation = s.lastIndexOf(".");
							if(firstRelativePosition > 0){
								try {
									name = URLDecoder.decode(new String(Base64.decode(s.substring(0,firstRelativePosition),Base64.NO_WRAP)), "UTF-8");
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								} catch (IllegalArgumentException e) {
									e.printStackTrace();
									LogHelper.log("------filename-----"+s.substring(0,firstRelativePosition) );
								}
								if(theGlareLocation !=-1){
									name = name + s.substring(theGlareLocation);
								} else {
									name = name + s.substring(firstRelativePosition);
								}
							}
							String size = ""+anneses.get(0).getFileSize();
							String url = anneses.get(0).getFileUrl();
							// The download screen is opened only when name, size and URL are all
							// non-empty; a failed name decode with no suffix stops here.
							if(TextUtils.isEmpty(name) || TextUtils.isEmpty(size) || TextUtils.isEmpty(url)){
								return;
							}
							Intent intent = AnnexDownloadActivity.createIntent(context,name,size,url);
							context.startActivity(intent);
						}
					});

					attachmentLayout.setOnTouchListener(new View.OnTouchListener(){
						@Override
						public boolean onTouch(View v, MotionEvent event){
							switch(event.getAction()) {
								case MotionEvent.ACTION_DOWN:
									contentLayout.requestFocus();
									contentLayout.requestFocusFromTouch();
									contentLayout.setPressed(true);
									break;
								case MotionEvent.ACTION_UP:
								case MotionEvent.ACTION_CANCEL:
									contentLayout.clearFocus();
									contentLayout.setPressed(false);
									break;
							}
							return false;
						}
					});

					attachmentLayout.setOnLongClickListener(new View.OnLongClickListener(){
										@Override
										public boolean onLongClick(View view){
											contentLayout.performLongClick();
											return true;
										}
									});
				} else {
					picView.setVisibility(View.GONE);
					attachmentLayout.setVisibility(View.GONE);
				}
			} else {
				picView.setVisibility(View.GONE);
				attachmentLayout.setVisibility(View.GONE);
			}
			redirectUrl = msg.getBody().getRedirectUrl();
			// The detail link container shows only when the body has a redirect URL.
			if(TextUtils.isEmpty(redirectUrl)){
				checkContainer.setVisibility(View.GONE);
			} else {
				checkContainer.setVisibility(View.VISIBLE);
			}
			title = msg.getBody().getTitle();
			if(TextUtils.isEmpty(title)){
				titleView.setVisibility(View.GONE);
			} else {
				titleView.setText(title);
				titleView.setVisibility(View.VISIBLE);
			}
			sender = msg.getSender();
			if(TextUtils.isEmpty(sender)){
				fromLayout.setVisibility(View.GONE);
			} else {
				// The sender is shown only when it splits on "@" into exactly three parts; "a@b@c"
				// is displayed as "c    b" and other shapes hide the sender row.
				String[] seperate = sender.split("@");
				if(seperate.length == 3){
					fromLayout.setVisibility(View.VISIBLE);
					fromView.setText(seperate[2] + "    " + seperate[1]);
				} else {
					fromLayout.setVisibility(View.GONE);
				}
			}

			String contentStr = msg.getBody().getContent();
			// Full-width characters are converted before the rich text, including any image spans,
			// is rendered.
			contentStr = toHalfWidth(contentStr);
			RichTextHelper.setTextWithImageSpans(context, contentView, contentStr, true);
			timeView.setText(formatTime(msg.getCreateTime()));

			checkContainer.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view){
					String redirect = msg.getBody().getRedirectUrl();
					if(!TextUtils.isEmpty(redirect) && redirect != null){
						String title = msg.getBody().getTitle();
						// A missing or empty title falls back to a fixed heading for the web page.
						if(title == null || title.isEmpty()){
							title = "详细信息";
						}
						Intent intent = new Intent(context,CommonWebActivity.class);
						intent.putExtra("url",redirect);
						intent.putExtra("titleContent",title);
						context.startActivity(intent);
					}
				}
			});

			// Long press on the content area is the entry point for the action menu; returning
			// true stops further long-click handling.
			contentLayout.setOnLongClickListener(new View.OnLongClickListener(){
						@Override
						public boolean onLongClick(View view){
							showActionDialog(msg);
							return true;
						}
					});

		}
	}
	/**
	 * Converts full-width characters to their ASCII forms by fixed offset, for example full-width
	 * A (65313) minus 65248 gives 65, the letter A. Characters outside the range, such as other
	 * CJK text, are left as they are. A null input throws.
	 */
	public static String toHalfWidth(String str) {
		char[] c = str.toCharArray();
		for (int i = 0; i < c.length; i++) {
			if (c[i] == 12288) {// 全角空格
				c[i] = 32;
				continue;
			}
			if (c[i] > 65280 && c[i] < 65375) {// 其他全角字符
				c[i] = (char) (c[i] - 65248);
			}
		}
		return new String(c);
	}
	public interface OnMsgActionListener{
		void onMsgAction(String msgId);
	}
}
