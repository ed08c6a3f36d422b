/*
 * Adapter that shows the messages stored for one msgId as list rows and offers actions on a long
 * press. The constructor loads the rows from AppVersionStore, and getView fills each recycled row
 * from its message. The dialog actions change the store (sticky flag or delete) and then call
 * updateStore, which reloads the same list object in place and notifies the view. A click opens
 * the message's redirect URL in CommonWebActivity. Forwarding is handed to the OnForwardListener
 * passed in.
 */
package com.solronix.business.adapter;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.solronix.business.R;
import com.solronix.business.cache.db.AppVersionStore;
import com.solronix.business.domain.http.HttpGetMsgRespParamDomain;
import com.solronix.business.domain.msg.MsgBodyDomain;
import com.solronix.business.domain.msg.MultimediaDomain;
import com.solronix.business.tools.DisplayUtils;
import com.solronix.business.tools.RichTextHelper;
import com.solronix.business.web.CommonWebActivity;
import com.solronix.business.widget.TextViewFixTouchConsume;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * @描述: 消息列表的adapter
 */
public class MsgListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context context;
    private AppVersionStore msgStore;//消息记录
    private List<HttpGetMsgRespParamDomain> msgList;//消息列表
    /**
     * Pattern with two spaces between date and time. Only formatTime uses it, from getView on the
     * UI thread.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm", Locale.getDefault());
    /**
     * Holds at most one long-press dialog; a new long press dismisses the old one first.
     */
    private Dialog dialog;
    /**
     * title, annexList and redirectUrl are scratch fields overwritten by every getView call. The
     * click handlers read the message again instead of using them.
     */
    private String title;
    private List<MultimediaDomain> annexList;
    private String redirectUrl;
    private OnForwardListener listener;
    private String msgId;

    /**
     * 构造函数
     */
    public MsgListAdapter(Context context, String msgId, OnForwardListener listener) {
        this.context = context;
        msgStore = AppVersionStore.getInstance(context);
        inflater = LayoutInflater.from(context);
        this.msgId = msgId;
        // msgList里面填充的是与 msgId 相对应的 HttpGetMsgRespParamDomain 信息
        msgList = msgStore.getMsgList(msgId);
        this.listener = listener;
    }

    /**
     * 获得列表项数目
     */
    @Override
    public int getCount() {
        // The row count follows msgList. After the store changes, updateStore must run so the
        // count and rows match again.
        return msgList.size();
    }

    @Override
    public Object getItem(int position) {
        return msgList.get(position);
    }

    @Override
    public long getItemId(int id) {
        // Uses the position as the id, so ids do not stay with a message across updateStore
        // reloads.
        return id;
    }


    /**
     * Keeps a row's child views in the view tag so recycled rows skip the findViewById calls.
     */
    class ViewHolder {
        public ImageView brandIcon;
        public ImageView picImage;
        public LinearLayout layoutItem;//整个item的root view
        public TextViewFixTouchConsume contentView;//内容的textview
        public TextView timeText;//展示创建的时间
        public ImageView newTipIcon;//是否有新消息，或者是否需要展示帖子锁定图标
        public TextView titleText;//展示标题
        public TextView checkText;//标题右侧添加"点击查看"
        public View divider;
    }


    /**
     * 消息列表的itemView
     */
    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        ViewHolder holder;
        // A null view means a new row is inflated; otherwise the holder saved in the tag is
        // reused. Every field below must therefore be set on each call, or a recycled row keeps
        // values from an earlier message.
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.activity_business_msg_list_item, null);

            //整个item
            holder.layoutItem = (LinearLayout) view.findViewById(R.id.ll_item_bus_msg);
            //item之中的 guide的图标
            holder.brandIcon = (ImageView) view.findViewById(R.id.iv_msg_brand);
            //内容
            holder.contentView = (TextViewFixTouchConsume) view.findViewById(R.id.tv_content);
            //时间
            holder.timeText = (TextView) view.findViewById(R.id.tv_time);
            //是否是新消息的提醒
            holder.newTipIcon = (ImageView) view.findViewById(R.id.iv_new_tips);
            //标题
            holder.titleText = (TextView) view.findViewById(R.id.tv_item_bus_msg_title);
            //点击查看相关
            holder.checkText = (TextView) view.findViewById(R.id.tv_item_bus_msg_check);
            //图片
            holder.picImage = (ImageView) view.findViewById(R.id.iv_item_bus_msg_pic);
            //分割线
            holder.divider = view.findViewById(R.id.v_item_bus_msg_line);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        //标题
        title = msgList.get(position).getBody().getTitle();
        // A null or empty title hides the title view.
        if (TextUtils.isEmpty(title)) {
            holder.titleText.setVisibility(View.GONE);
        } else {
            holder.titleText.setText(title);
            holder.titleText.setVisibility(View.VISIBLE);
        }

        //标题
        holder.titleText.setText(msgList.get(position).getBody().getTitle());

        //判断是那种 消息guide 的类型
        if ("510".equals(msgList.get(position).getBody().getType())) {
            // Only messages of type "510" show a brand icon, picked by category string.
            // getCategory must not return null here, since equals is called on it.
            holder.brandIcon.setVisibility(View.VISIBLE);
            if (msgList.get(position).getBody().getCategory().equals("1")) {
                holder.brandIcon.setImageResource(R.drawable.icon_mobile_pay);
            } else if (msgList.get(position).getBody().getCategory().equals("2")) {
                holder.brandIcon.setImageResource(R.drawable.icon_unicom_pay);
            } else if (msgList.get(position).getBody().getCategory().equals("3")) {
                holder.brandIcon.setImageResource(R.drawable.icon_telecom_pay);
            } else if (msgList.get(position).getBody().getCategory().equals("4")) {
                holder.brandIcon.setImageResource(R.drawable.icon_unionpay);
            } else if (msgList.get(position).getBody().getCategory().equals("5")) {
                holder.brandIcon.setImageResource(R.drawable.icon_alipay_pay);
            } else if (msgList.get(position).getBody().getCategory().equals("6")) {
                holder.brandIcon.setImageResource(R.drawable.icon_solronix_pay);
            } else if (msgList.get(position).getBody().getCategory().equals("7")) {
                holder.brandIcon.setImageResource(R.drawable.icon_quick_pay);
            } else if (msgList.get(position).getBody().getCategory().equals("12")) {
                holder.brandIcon.setImageResource(R.drawable.icon_wechat_pay);
            }
        } else {
            holder.brandIcon.setVisibility(View.GONE);
        }

        //添加图片 load image
        annexList = msgList.get(position).getBody().getAnnex();
        // Only the first annex is shown, scaled to 50 dp square and center-cropped. An empty annex
        // list, or an empty URL on the first annex, hides the picture.
        if (annexList != null && annexList.size() > 0) {
            if (TextUtils.isEmpty(annexList.get(0).getFileUrl())) {
                holder.picImage.setVisibility(View.GONE);
            } else {
                Glide.with(this.context)
                        .load(annexList.get(0).getFileUrl())
                        .override(DisplayUtils.dpToPx(this.context, 50.0F), DisplayUtils.dpToPx(this.context, 50.0F))
                        .crossFade()
                        .centerCrop()
                        .into(holder.picImage);
                holder.picImage.setVisibility(View.VISIBLE);
            }
        } else {
            holder.picImage.setVisibility(View.GONE);
        }

        if (msgList.get(position).getBody().getRedirectUrl() == null) {
            holder.checkText.setVisibility(View.GONE);
            holder.divider.setVisibility(View.GONE);
        } else {
            holder.checkText.setVisibility(View.VISIBLE);
            holder.divider.setVisibility(View.VISIBLE);
        }
        redirectUrl = msgList.get(position).getBody().getRedirectUrl();
        // This second check decides the final state: an empty or null redirect URL hides the check
        // text and divider.
        if (TextUtils.isEmpty(redirectUrl)) {
            holder.checkText.setVisibility(View.GONE);
            holder.divider.setVisibility(View.GONE);
        } else {
            holder.checkText.setVisibility(View.VISIBLE);
            holder.checkText.setVisibility(View.VISIBLE);
        }

        /*
        把没条数据的content放入view里,这里需要dbc格式的转码
         */
        holder.contentView.setOnClickListener(null);
        // Content is converted to half-width characters before it is rendered with image spans. A
        // null content would fail in toHalfWidth.
        String content = toHalfWidth(msgList.get(position).getBody().getContent());
        RichTextHelper.setTextWithImageSpans(this.context, holder.contentView, content, true);
        holder.timeText.setText(formatTime(msgList.get(position).getCreateTime()));
        //判断是否为一条未读的数据
        if ("0".equals(msgList.get(position).getUnread())) {
            holder.newTipIcon.setVisibility(View.VISIBLE);
        } else {
            holder.newTipIcon.setVisibility(View.GONE);
        }
        //判断该条数据是否sticky
        if (msgList.get(position).isSticky()) {
            // Sticky takes priority over the unread check just above. A sticky message shows the
            // lock icon. Otherwise an unread value of "0" shows the new-message label, and any
            // other value hides the icon.
            holder.newTipIcon.setVisibility(View.VISIBLE);
            holder.newTipIcon.setImageResource(R.drawable.centre_ic_user_lock);
        } else {
            if ("0".equals(msgList.get(position).getUnread())) {
                holder.newTipIcon.setVisibility(View.VISIBLE);
                holder.newTipIcon.setImageResource(R.drawable.message_ic_new_lable);
            } else {
                holder.newTipIcon.setVisibility(View.GONE);
            }
        }

        //设置监听事件
        holder.layoutItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read again at click time from the message at this position, not from the scratch
                // fields, which hold whatever row was bound last.
                String redirectUrl = msgList.get(position).getBody().getRedirectUrl();
                // An empty URL does nothing. A missing title falls back to a default heading for
                // the web page.
                if (!TextUtils.isEmpty(redirectUrl) && redirectUrl != null) {
                    String title = msgList.get(position).getBody().getTitle();
                    if (title == null || title.isEmpty()) {
                        title = "详细信息";
                    }
                    Intent intent = new Intent(MsgListAdapter.this.context, CommonWebActivity.class);
                    intent.putExtra("url", redirectUrl);
                    intent.putExtra("titleContent", title);
                    MsgListAdapter.this.context.startActivity(intent);
                }
            }
        });

        holder.layoutItem.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, so the normal click does not fire as
                // well.
                showLongPressDialog(msgList, position);
                return true;
            }
        });
        return view;
    }


    /**
     * 展示长安的操作：转发，置顶，取消置顶，删除消息，分享信息，复制信息，短信分享信息
     *
     * @param msgs     列表项
     * @param position 位置
     */
    protected void showLongPressDialog(final List<HttpGetMsgRespParamDomain> msgs, final int position) {
        // Dismisses any dialog still showing so only one is open. IllegalArgumentException from
        // dismiss is ignored here and in every action below.
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException e) {

            }
            dialog = null;
        }
        dialog = new Dialog(context, R.style.DisableDialogBorder);
        View view = inflater.inflate(R.layout.dialog_msg_list_item_long_press_do_something, null);
        LinearLayout tvTop = (LinearLayout) view.findViewById(R.id.tv_dialog_msg_up);
        LinearLayout tvDel = (LinearLayout) view.findViewById(R.id.tv_dialog_msg_del);
        LinearLayout tvSend = (LinearLayout) view.findViewById(R.id.tv_dialog_msg_send);
        LinearLayout tvCopy = (LinearLayout) view.findViewById(R.id.tv_dialog_msg_copy);
        LinearLayout tvSms = (LinearLayout) view.findViewById(R.id.tv_dialog_msg_sms);
        LinearLayout tvCancel = (LinearLayout) view.findViewById(R.id.tv_dialog_msg_cacel_up);
        LinearLayout tvForward = (LinearLayout) view.findViewById(R.id.tv_dialog_msg_forward);
        // Sticky messages show the unpin action and hide the pin action; other messages get the
        // reverse.
        if (msgs.get(position).isSticky()) {
            tvCancel.setVisibility(View.VISIBLE);
            tvTop.setVisibility(View.GONE);
        } else {
            tvCancel.setVisibility(View.GONE);
            tvTop.setVisibility(View.VISIBLE);
        }

        tvForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the message id to the listener; the adapter does nothing else to forward.
                listener.onForward(msgs.get(position).getMsgId());
                try {
                    dialog.dismiss();
                } catch (IllegalArgumentException e) {

                }
            }
        });
        //取消置顶
        tvCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                msgStore.setSticky(msgs.get(position).getMsgId(), false);
                // Reloads the list without touching the conversation's last-message record, since
                // no message was removed.
                updateStore(false);
                try {
                    dialog.dismiss();
                } catch (IllegalArgumentException e) {

                }
            }
        });

        //删除当前消息
        tvDel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                msgStore.deleteMsg(msgs.get(position).getMsgId());
                // After a delete, the conversation's last message and count are recomputed from
                // the reloaded list; see updateStore.
                updateStore(true);
                try {
                    dialog.dismiss();
                } catch (IllegalArgumentException e) {

                }
            }
        });

        //置顶
        tvTop.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                msgStore.setSticky(msgs.get(position).getMsgId(), true);
                updateStore(false);
                try {
                    dialog.dismiss();
                } catch (IllegalArgumentException e) {

                }
            }
        });

        //分享信息
        tvSend.setOnClickListener(new View.OnClickListener() {
            // The share action only closes the dialog.
            @Override
            public void onClick(View v) {
                try {
                    dialog.dismiss();
                } catch (IllegalArgumentException e) {

                }
            }

        });

        //该准备直接复制字符串
        tvCopy.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MsgBodyDomain bodyDomain = msgs.get(position).getBody();
                String title = "";
                //非空时加上换行符
                if (!TextUtils.isEmpty(bodyDomain.getTitle()) && bodyDomain.getTitle() != null) {
                    // The title and a newline are prepended only when the title is non-empty. For
                    // example, title "Notice" and content "Paid" give "Notice\nPaid".
                    title = bodyDomain.getTitle() + "\n";
                }
                String content = bodyDomain.getContent();
                try {
                    dialog.dismiss();
                } catch (IllegalArgumentException e) {

                }
                ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                cmb.setPrimaryClip(ClipData.newPlainText(null, title + content));
                Toast.makeText(context, "复制成功", Toast.LENGTH_LONG).show();
            }
        });

        //短信分享
        tvSms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MsgBodyDomain bodyDomain = msgs.get(position).getBody();
                String title = "";
                //非空时加上换行符
                if (!TextUtils.isEmpty(bodyDomain.getTitle()) && bodyDomain.getTitle() != null) {
                    title = bodyDomain.getTitle() + "\n";
                }
                String content = bodyDomain.getContent();
                try {
                    dialog.dismiss();
                } catch (IllegalArgumentException e) {

                }
                // An smsto: URI with no number opens the SMS app with the text prefilled from
                // sms_body, leaving the recipient to the user.
                Uri smsToUri = Uri.parse("smsto:");
                Intent sendIntent = new Intent(android.content.Intent.ACTION_SENDTO, smsToUri);
                sendIntent.putExtra("sms_body", title + content);
                // NEW_TASK lets the activity start even when context is not an Activity.
                sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(sendIntent);
            }
        });

        dialog.setContentView(view);
        // Showing can throw if the host window is gone; in that case the dialog reference is
        // dropped.
        try {
            dialog.show();
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            // Dialog width is four fifths of the screen, dividing first. A width of 1080 gives
            // 1080 / 5 = 216, and 216 × 4 = 864.
            params.width = DisplayUtils.screenWidth / 5 * 4;
            dialog.getWindow().setAttributes(params);
        } catch (Exception ex) {
            ex.printStackTrace();
            dialog = null;
        }
    }

    /**
     * 更新信息列表
     *
     * @param clearCache 是否同步更新会话的最新消息和消息数量
     */
    public void updateStore(boolean clearCache) {
        // Refills the existing list object rather than replacing it, so getCount and getItem stay
        // bound to the same list.
        msgList.clear();
        msgList.addAll(msgStore.getMsgList(msgId));
        // With clearCache, the conversation summary is rebuilt from the reloaded list. Three
        // messages left gives updateLastMsg(msgId, first message, 3); none left gives (msgId,
        // null, 0).
        if (clearCache) {
            if (msgList.isEmpty()) {
                msgStore.updateLastMsg(msgId, null, 0);
            } else {
                msgStore.updateLastMsg(msgId, msgList.get(0), msgList.size());
            }
        }
        notifyDataSetChanged();
    }


    /**
     * Date takes time as epoch milliseconds.
     */
    private String formatTime(long time) {
        return dateFormat.format(new Date(time));
    }

    /**
     * 全角转半角
     */
    public static String toHalfWidth(String str) {
        // str must not be null. The ideographic space 12288 (U+3000) becomes an ordinary space.
        // Each full-width character from 65281 to 65374 (U+FF01–U+FF5E) becomes ASCII 33–126 by
        // subtracting 65248; full-width A, 65313, becomes 65, 'A'. All other characters are kept.
        char[] c = str.toCharArray();
        for (int i = 0; i < c.length; i++) {
            if (c[i] == 12288) {
                c[i] = (char) 32;
                continue;
            }

            if (c[i] > 65280 && c[i] < 65375)
                c[i] = (char) (c[i] - 65248);
        }
        return new String(c);
    }

    /**
     * 转发监听器
     */
    public interface OnForwardListener {
        /**
         * 转发信息
         */
        void onForward(String message);
    }
}
