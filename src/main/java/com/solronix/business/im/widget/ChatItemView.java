/*
 * Builds and fills one row of a chat list for a message that is sent, received or revoked, and a
 * list adapter is expected to drive it. createItemView inflates the row layout for a row type and
 * stores a ViewHolder in the row's tag. bindView then reads that holder into a shared field and
 * sets the time label, avatar, send status and content. The content is chosen by message subject
 * and handed to helpers that reuse the content container's existing child when it has the right
 * kind, or replace it otherwise. Image, audio and file helpers also post EventBus events and
 * record messages whose upload or download still has to start.
 */
package com.solronix.business.im.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.solronix.business.R;
import com.solronix.business.common.AmountFormats.Formats;
import com.solronix.business.config.AppConfigManager;
import com.solronix.business.config.ContactCache;
import com.solronix.business.domain.http.contacts.StaffContact;
import com.solronix.business.domain.msg.MultimediaDomain;
import com.solronix.business.im.cache.GroupMessageCache;
import com.solronix.business.im.cache.MessageCache;
import com.solronix.business.im.domain.MessageBean;
import com.solronix.business.im.domain.event.MessageEvent;
import com.solronix.business.im.media.MediaPlayerHelper;
import com.solronix.business.im.widget.keyboard.utils.EmojiRexgexUtils;
import com.solronix.business.api.image.ImageLoaderHelper;
import com.solronix.business.tools.DisplayUtils;
import com.solronix.business.tools.JidUtils;
import com.solronix.business.ui.activity.MeActivity;
import com.solronix.business.ui.activity.WorkContactParticularsActivity;
import com.makeramen.roundedimageview.RoundedImageView;

import de.greenrobot.event.EventBus;

import java.util.Date;
import java.util.List;

/**
 * Rows come from createItemView and are filled by bindView, not from this layout itself. Per-bind
 * state such as holder, listener and the current content views lives in fields, so one instance
 * fills one row at a time, and the helpers below are only valid while bindView is running.
 */
public class ChatItemView extends RelativeLayout {

    /**
     * Each of these content fields holds whatever view its bind helper last created or reused.
     * They are overwritten on every bind and are not tied to any particular row.
     */
    private LinearLayout contactCardContent;
    private TextView textBubble;
    private LinearLayout sharedContent;
    private FileMsgContentView fileContent;
    private ImageView imageContent;
    private TextView textContent;
    private AudioMsgContentView audioContent;
    private SecretMsgContentView secretContent;
    /**
     * Creates and fills the content views for each message kind. It is built with the chat type
     * given to the constructor, so its rendering can differ per chat.
     */
    private MessageViewFactory viewFactory;
    private LayoutInflater inflater;
    /**
     * This is set at the start of every bindView from the row's tag, and every bind helper reads
     * it, so calling a helper outside bindView would act on the previous row.
     */
    private ViewHolder holder;
    /**
     * This is the shared player singleton. bindAudioBubble checks it to move a playing message's
     * UI onto a recycled row.
     */
    private MediaPlayerHelper audioPlayer;

    /**
     * This is reread from AppConfigManager on every bind of a sent row. It is used as the avatar
     * image URL, and an empty value falls back to the default portrait.
     */
    private String selfAvatarUrl;

    private Context context;

    /**
     * Grabs the shared player and the two pending-message caches once. The factory is created per
     * instance with the given chat type.
     */
    public ChatItemView(Activity context, String sessionId, int chatType) {
        super(context);
        this.context = context;
        inflater = LayoutInflater.from(context);
        viewFactory = new MessageViewFactory(context, chatType);
        audioPlayer = MediaPlayerHelper.getInstance();
        pendingMessages = MessageCache.getInstance();
        pendingGroupMessages = GroupMessageCache.getInstance();
    }

    /**
     * Callbacks for user actions in a row. Inside this class only resendMessage is called
     * directly; the listener is otherwise passed to the factory's bind methods, which wire the
     * other callbacks.
     */
    public interface ChatActionListener {
        void onRefresh();
        void onAvatarClick(String account);
        void onNameClick(String account);
        void onOpenRequest(long requestKey, String path);
        void onDownloadRequest(long requestKey, String path);
        void resendMessage(MessageBean messageBean);
    }

    /**
     * Inflates the layout for a row type and tags the root with a ViewHolder built for that same
     * type. bindView later relies on that tag, so it must be given the type the row was created
     * with.
     */
    public View createItemView(int type) {
        View view = null;
        // Type 0 is the sent layout, 1 the received layout and 2 the revoked-message layout.
        // Inflating with a null parent means the layout root's own layout params are not applied
        // at this point.
        if (type == 0) {
            view = inflater.inflate(R.layout.view_chat_send, null);
        } else if (type == 1) {
            view = inflater.inflate(R.layout.view_chat_receive, null);
        } else if (type == 2) {
            view = inflater.inflate(R.layout.view_chat_revoke, null);
        }
        // The holder stays in the row's tag so that recycled rows skip the findViewById lookups on
        // later binds.
        view.setTag(new ViewHolder(view, type));
        return view;
    }

    /**
     * These are process-wide caches keyed by message id. Messages whose upload or download has
     * been started are put here, split by group or one-to-one chat.
     */
    private MessageCache pendingMessages;
    private GroupMessageCache pendingGroupMessages;

    /**
     * This is replaced on every bindView. The resend click handler reads this field when the click
     * happens, so it uses whichever listener was bound most recently.
     */
    public ChatActionListener listener;

    /** 绑定数据到View */
    public void bindView(View view,
                         int type,
                         int pos,
                         final List<MessageBean> list,
                         ChatActionListener listener) {
        // Fills a row created by createItemView for the message at pos. The time label is set
        // first because all three layouts have one. Type 0 then fills the content, send status and
        // own avatar; type 1 fills the content, sender name and contact avatar; type 2 shows only
        // the revoked text. The full list is passed in because the time label compares with the
        // previous message.
        this.listener = listener;
        holder = (ViewHolder) view.getTag();
        final MessageBean message = list.get(pos);
        bindTimeLabel(pos, list);
        switch (type) {
            case 0:
                bindSendBubble(pos, list);
                // A recycled row may still have an image request pending from its earlier message.
                // Cancelling it and clearing the tag stops the old avatar from landing on this row
                // after the new one is set.
                if (holder.headView.getTag() != null && holder.headView.getTag() instanceof ImageLoader.ImageContainer) {
                    ((ImageLoader.ImageContainer)holder.headView.getTag()).cancelRequest();
                    holder.headView.setTag(null);
                }

                // A new click handler is set on every bind and captures this row's message, so a
                // recycled resend icon always resends the message it currently shows.
                holder.alterView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ChatItemView.this.listener.resendMessage(message);
                    }
                });

                // Send flag -1 shows the resend icon and hides the status label. Flags 0 and -2
                // show the sending text, 1 shows the sent text, 2 the delivered text and 3 the
                // read text. Any other value leaves both views as the recycled row last had them.
                if (list.get(pos).getSendFlag() == -1) {//发送失败
                    holder.alterView.setVisibility(View.VISIBLE);
                    holder.statusView.setVisibility(View.GONE);
                } else if (list.get(pos).getSendFlag() == 0 || list.get(pos).getSendFlag() == -2) {//正在发送
                    holder.alterView.setVisibility(View.GONE);
                    holder.statusView.setVisibility(View.VISIBLE);
                    holder.statusView.setText("正在发送");
                } else if (list.get(pos).getSendFlag() == 1) {//已发送
                    holder.alterView.setVisibility(View.GONE);
                    holder.statusView.setVisibility(View.VISIBLE);
                    holder.statusView.setText("已发送");
                } else if (list.get(pos).getSendFlag() == 2) {//已送达
                    holder.alterView.setVisibility(View.GONE);
                    holder.statusView.setVisibility(View.VISIBLE);
                    holder.statusView.setText("已送达");
                } else if (list.get(pos).getSendFlag() == 3) {//已阅读
                    holder.alterView.setVisibility(View.GONE);
                    holder.statusView.setVisibility(View.VISIBLE);
                    holder.statusView.setText("已阅读");
                }


                // Tapping your own avatar always opens MeActivity, whatever the message is.
                holder.headView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        context.startActivity(new Intent(context, MeActivity.class));
                    }
                });

                // The container returned by the loader is kept in the head view's tag, so the next
                // bind of this row can cancel it at the check above.
                selfAvatarUrl = AppConfigManager.getInstance(context).getUserKey();

                if (TextUtils.isEmpty(selfAvatarUrl)) {
                    holder.headView.setImageResource(R.drawable.centre_ic_unknown_portrait);
                } else {
                    ImageLoader.ImageContainer imageContainer = ImageLoaderHelper.getInstance(context).load(selfAvatarUrl, holder.headView, R.drawable.centre_ic_unknown_portrait);
                    holder.headView.setTag(imageContainer);
                }
                break;
            case 1:

                bindReceiveBubble(pos, list);
                // This cancels the recycled row's pending avatar request before the sender's
                // avatar is loaded, just as in the sent case.
                if (holder.headView.getTag() != null && holder.headView.getTag() instanceof ImageLoader.ImageContainer) {
                    ((ImageLoader.ImageContainer)holder.headView.getTag()).cancelRequest();
                    holder.headView.setTag(null);
                }
                String avatarUrl = "";
                String staffNo = message.getUserId();
                // The sender name appears only in group chats; one-to-one rows hide it.
                if (message.isGroupMsg()) {
                    holder.nameView.setVisibility(View.VISIBLE);
                } else {
                    holder.nameView.setVisibility(View.GONE);
                }

                // For group messages the group identifier takes the place of the user id. It
                // becomes the key for both the contact lookup and the profile screen that opens on
                // an avatar tap.
                if (message.isGroupMsg()) {
                    staffNo = message.getGroupIdent();
                }
                // A final copy is needed so the anonymous click handler can capture the chosen
                // key.
                final String finalStaffNo2 = staffNo;
                holder.headView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, WorkContactParticularsActivity.class);
                        StaffContact staffContact = new StaffContact();
                        staffContact.setStaffNo(finalStaffNo2);
                        intent.putExtra("info", staffContact);
                        context.startActivity(intent);
                    }
                });

                // The contact map is looked up by that key. When no contact is found, the avatar
                // URL stays empty and the default portrait is shown, and the name view keeps
                // whatever text it already had.
                StaffContact contact = ContactCache.getInstance().getContacts(context).get(staffNo);
                if (null != contact) {
                    avatarUrl = contact.getPhotoUrl();
                    if (message.isGroupMsg()) {
                        holder.nameView.setText(contact.getStaffName());
                    }
                }

                if (TextUtils.isEmpty(avatarUrl)) {
                    holder.headView.setImageResource(R.drawable.centre_ic_unknown_portrait);
                } else {
                    ImageLoader.ImageContainer imageContainer = ImageLoaderHelper.getInstance(context)
                                            .load(avatarUrl, holder.headView, R.drawable.centre_ic_unknown_portrait);
                    holder.headView.setTag(imageContainer);
                }
                break;
            case 2:
                // Revoked rows show only the message body text. They have no avatar, content
                // container or status.
                holder.revokeContentView.setText(list.get(pos).getBody().getContent());
                break;
        }
    }

    /**
     * Caches the child views for a row. Only the fields that belong to the row's type are set, and
     * the others stay null: alterView, statusView and lockView exist only for sent rows, nameView
     * only for received rows, and revokeContentView only for revoked rows.
     */
    class ViewHolder {
        TextView timeView;
        RoundedImageView headView;
        LinearLayout contentView;
        ImageView alterView;
        TextView statusView;
        ImageView lockView;
        TextView nameView;
        TextView revokeContentView;

        /**
         * The ids for each type come from its own layout, so a holder built for one type cannot be
         * used with another layout.
         */
        public ViewHolder(View itemView, int type) {
            if (type == 0) {
                timeView = (TextView) itemView.findViewById(R.id.item_chat_send_time);
                headView = (RoundedImageView) itemView.findViewById(R.id.item_chat_send_head);
                contentView = (LinearLayout) itemView.findViewById(R.id.item_chat_send_content);
                alterView = (ImageView) itemView.findViewById(R.id.item_chat_send_alter);
                statusView = (TextView) itemView.findViewById(R.id.item_chat_send_stute);
                lockView = (ImageView) itemView.findViewById(R.id.item_chat_send_lock);
            } else if (type == 1) {
                timeView = (TextView) itemView.findViewById(R.id.item_chat_receive_time);
                headView = (RoundedImageView) itemView.findViewById(R.id.item_chat_receive_head);
                contentView = (LinearLayout) itemView.findViewById(R.id.item_chat_receive_content);
                nameView = (TextView) itemView.findViewById(R.id.item_chat_user_name);
            } else if (type == 2) {
                timeView = (TextView) itemView.findViewById(R.id.item_chat_revoke_time);
                revokeContentView = (TextView) itemView.findViewById(R.id.item_chat_revoke_content);
            }
        }
    }

    /**
     * Picks the content view and decorations for a sent message by subject. The tens digit groups
     * the codes: 10s show no lock icon, 20s show the lock drawable, 30s the bomb drawable and 40s
     * the all drawable. The units digit picks the kind: 0 text, 1 image, 2 audio, 4 text card, 7
     * contact card, 8 shared. A subject with no case leaves the container untouched.
     */
    private void bindSendBubble(int pos, List<MessageBean> list) {
        switch (list.get(pos).getSubject()) {
            // Images and text cards get a transparent background because their content view draws
            // its own look. Text, audio and file messages sit in the send bubble shape.
            case 10://普通文本
                holder.contentView.setBackgroundResource(R.drawable.shape_chat_send_bg);
                setTextView(list.get(pos));
                holder.lockView.setVisibility(View.GONE);
                break;
            case 11://图片
                holder.contentView.setBackgroundResource(R.color.transparent);
                bindImageBubble(pos, list);
                holder.lockView.setVisibility(View.GONE);
                break;
            case 12://音频
                holder.contentView.setBackgroundResource(R.drawable.shape_chat_send_bg);
                bindAudioBubble(pos, list);
                holder.lockView.setVisibility(View.GONE);
                break;
            case 14://文本卡片
                holder.contentView.setBackgroundResource(R.color.transparent);
                bindTextCardBubble(pos, list);
                holder.lockView.setVisibility(View.GONE);
                break;
            case 16://文件
                holder.contentView.setBackgroundResource(R.drawable.shape_chat_send_bg);
                bindFileBubble(pos, list);
                holder.lockView.setVisibility(View.GONE);
                break;
            case 17://名片
                holder.contentView.setBackgroundResource(R.color.transparent);
                bindContactCardBubble(pos, list);
                holder.lockView.setVisibility(View.GONE);
                break;
            case 18://分享
                holder.contentView.setBackgroundResource(R.color.transparent);
                bindSharedBubble(pos, list);
                holder.lockView.setVisibility(View.GONE);
                break;
            // From here on the lockView is made visible and given its icon on every bind, because
            // 10s subjects hide it on the same recycled row.
            case 20://普通文本
                holder.contentView.setBackgroundResource(R.drawable.shape_chat_send_bg);
                setTextView(list.get(pos));
                holder.lockView.setVisibility(View.VISIBLE);
                holder.lockView.setImageResource(R.drawable.message_ic_me_lock);
                break;
            case 21://图片
                holder.contentView.setBackgroundResource(R.color.transparent);
                bindImageBubble(pos, list);
                holder.lockView.setVisibility(View.VISIBLE);
                holder.lockView.setImageResource(R.drawable.message_ic_me_lock);
                break;
            case 22://音频
                holder.contentView.setBackgroundResource(R.drawable.shape_chat_send_bg);
                bindAudioBubble(pos, list);
                holder.lockView.setVisibility(View.VISIBLE);
                holder.lockView.setImageResource(R.drawable.message_ic_me_lock);
                break;
            case 24://文本卡片
                holder.contentView.setBackgroundResource(R.color.transparent);
                bindTextCardBubble(pos, list);
                holder.lockView.setVisibility(View.VISIBLE);
                holder.lockView.setImageResource(R.drawable.message_ic_me_lock);
                break;
            case 27://名片
                // Unlike subjects 17 and 18, contact cards and shared items in the 20s to 40s get
                // the send bubble background instead of a transparent one.
                holder.contentView.setBackgroundResource(R.drawable.shape_chat_send_bg);
                bindContactCardBubble(pos, list);
                holder.lockView.setVisibility(View.VISIBLE);
                holder.lockView.setImageResource(R.drawable.message_ic_me_lock);
                break;
            case 28://分享
                holder.contentView.setBackgroundResource(R.drawable.shape_chat_send_bg);
                bindSharedBubble(pos, list);
                holder.lockView.setVisibility(View.VISIBLE);
                holder.lockView.setImageResource(R.drawable.message_ic_me_lock);
                break;
            case 30://普通文本
                holder.contentView.setBackgroundResource(R.drawable.shape_chat_send_bg);
                setTextView(list.get(pos));
                holder.lockView.setVisibility(View.VISIBLE);
                holder.lockView.setImageResource(R.drawable.message_ic_me_bomb);
                break;
            case 31://图片
                holder.contentView.setBackgroundResource(R.color.transparent);
                bindImageBubble(pos, list);
                holder.lockView.setVisibility(View.VISIBLE);
                holder.lockView.setImageResource(R.drawable.message_ic_me_bomb);
                break;
            case 32://音频
                holder.contentView.setBackgroundResource(R.drawable.shape_chat_send_bg);
                bindAudioBubble(pos, list);
                holder.lockView.setVisibility(View.VISIBLE);
                holder.lockView.setImageResource(R.drawable.message_ic_me_bomb);
                break;
            case 34://文本卡片
                holder.contentView.setBackgroundResource(R.color.transparent);
                bindTextCardBubble(pos, list);
                holder.lockView.setVisibility(View.VISIBLE);
                holder.lockView.setImageResource(R.drawable.message_ic_me_bomb);
                break;
            case 37://名片
                holder.contentView.setBackgroundResource(R.drawable.shape_chat_send_bg);
                bindContactCardBubble(pos, list);
                holder.lockView.setVisibility(View.VISIBLE);
                holder.lockView.setImageResource(R.drawable.message_ic_me_bomb);
                break;
            case 38://分享
                holder.contentView.setBackgroundResource(R.drawable.shape_chat_send_bg);
                bindSharedBubble(pos, list);
                holder.lockView.setVisibility(View.VISIBLE);
                holder.lockView.setImageResource(R.drawable.message_ic_me_bomb);
                break;
            case 40://普通文本
                holder.contentView.setBackgroundResource(R.drawable.shape_chat_send_bg);
                setTextView(list.get(pos));
                holder.lockView.setVisibility(View.VISIBLE);
                holder.lockView.setImageResource(R.drawable.message_ic_me_all);
                break;
            case 41://图片
                holder.contentView.setBackgroundResource(R.color.transparent);
                bindImageBubble(pos, list);
                holder.lockView.setVisibility(View.VISIBLE);
                holder.lockView.setImageResource(R.drawable.message_ic_me_all);
                break;
            case 42://音频
                holder.contentView.setBackgroundResource(R.drawable.shape_chat_send_bg);
                bindAudioBubble(pos, list);
                holder.lockView.setVisibility(View.VISIBLE);
                holder.lockView.setImageResource(R.drawable.message_ic_me_all);
                break;
            case 44://文本卡片
                holder.contentView.setBackgroundResource(R.color.transparent);
                bindTextCardBubble(pos, list);
                holder.lockView.setVisibility(View.VISIBLE);
                holder.lockView.setImageResource(R.drawable.message_ic_me_all);
                break;
            case 47://名片
                holder.contentView.setBackgroundResource(R.drawable.shape_chat_send_bg);
                bindContactCardBubble(pos, list);
                holder.lockView.setVisibility(View.VISIBLE);
                holder.lockView.setImageResource(R.drawable.message_ic_me_all);
                break;
            case 48://分享
                holder.contentView.setBackgroundResource(R.drawable.shape_chat_send_bg);
                bindSharedBubble(pos, list);
                holder.lockView.setVisibility(View.VISIBLE);
                holder.lockView.setImageResource(R.drawable.message_ic_me_all);
                break;
        }
    }

    /**
     * Maps a received message's subject to a content view. Plain kinds match one code each. Every
     * subject from 20 to 48 goes to the secret view whatever its units digit. Subjects that match
     * nothing leave the container as the recycled row had it.
     */
    private void bindReceiveBubble(int pos, final List<MessageBean> list) {
        if (list.get(pos).getSubject() == 10) {//文本
            holder.contentView.setBackgroundResource(R.drawable.shape_chat_receive_bg);
            setTextView(list.get(pos));
        } else if (list.get(pos).getSubject() == 12) {//音频
            holder.contentView.setBackgroundResource(R.drawable.shape_chat_receive_bg);
            bindAudioBubble(pos, list);
        } else if (list.get(pos).getSubject() == 11) {//图片
            holder.contentView.setBackgroundResource(R.color.transparent);
            bindImageBubble(pos, list);
        } else if (list.get(pos).getSubject() == 14) {//文本卡片
            holder.contentView.setBackgroundResource(R.color.transparent);
            bindTextCardBubble(pos, list);
        } else if (list.get(pos).getSubject() == 18) {//分享
            holder.contentView.setBackgroundResource(R.color.transparent);
            bindSharedBubble(pos, list);
        } else if (list.get(pos).getSubject() == 17) {//名片
            holder.contentView.setBackgroundResource(R.color.transparent);
            bindContactCardBubble(pos, list);
        } else if (list.get(pos).getSubject() >= 20 &&
                list.get(pos).getSubject() <= 48) {//私密消息
            // This range check runs after the single codes, but those are all below 20, so the
            // order makes no difference. For example, subject 32 reaches bindSecretBubble rather
            // than bindAudioBubble.
            holder.contentView.setBackgroundResource(R.color.transparent);
            bindSecretBubble(pos, list);
        } else if (list.get(pos).getSubject() == 16) {//文件
            holder.contentView.setBackgroundResource(R.drawable.shape_chat_receive_bg);
            bindFileBubble(pos, list);
        }
    }

    /**
     * Shows plain text with emoji rendering. A TextView child with no background is treated as a
     * plain-text bubble that can be reused, because text cards are TextViews with a background.
     * Any other child is swapped out for a new text view.
     */
    private void setTextView(MessageBean message) {
        if (holder.contentView.getChildCount() == 0) {
            textBubble = viewFactory.createTextView();
            textBubble = viewFactory.bindTextMessage(textBubble, message, listener);
            holder.contentView.addView(textBubble);
        } else if (holder.contentView.getChildAt(0) instanceof TextView && holder.contentView.getChildAt(0).getBackground() == null) {
            // Only when reusing is the return value of bindTextMessage not kept; the existing view
            // is rebound in place.
            textBubble = (TextView) holder.contentView.getChildAt(0);
            viewFactory.bindTextMessage(textBubble, message, listener);
        } else {
            textBubble = viewFactory.createTextView();
            textBubble = viewFactory.bindTextMessage(textBubble, message, listener);
            holder.contentView.removeAllViews();
            holder.contentView.addView(textBubble);
        }

        // The tag caches the last rendered content string. Emoji rendering runs again only when
        // the text differs, so rebinding the same message while scrolling skips the regex work.
        if (textBubble.getTag() == null) {
            textBubble.setTag(message.getBody().getContent());
            EmojiRexgexUtils.setText(context, textBubble, message.getBody().getContent());

        } else {
            if (!textBubble.getTag().equals(message.getBody().getContent())) {
                textBubble.setTag(message.getBody().getContent());
                EmojiRexgexUtils.setText(context, textBubble, message.getBody().getContent());
            }
        }

    }

    /**
     * Reuses any ImageView child, or else creates an image view sized 105 dp square. After that it
     * loads the first attachment, and for your own messages without a remote URL it starts the
     * upload once.
     */
    private void bindImageBubble(int pos, final List<MessageBean> list) {
        //bind content of view
        final MessageBean item = list.get(pos);

        if (holder.contentView.getChildCount() == 0) {
            imageContent = viewFactory.createImageView();
            imageContent = viewFactory.bindImageMessage(imageContent, item, listener);
            // The fixed 105 dp square applies only when the view is newly created; a reused
            // ImageView keeps the size it already had.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(DisplayUtils.dpToPx(getContext(),105),DisplayUtils.dpToPx(getContext(),105));
            imageContent.setLayoutParams(layoutParams);
            holder.contentView.addView(imageContent);
        } else if (holder.contentView.getChildAt(0) instanceof ImageView) {
            imageContent = (ImageView) holder.contentView.getChildAt(0);
            imageContent = viewFactory.bindImageMessage(imageContent, item, listener);
        } else {
            holder.contentView.removeAllViews();
            imageContent = viewFactory.createImageView();
            imageContent = viewFactory.bindImageMessage(imageContent, item, listener);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(DisplayUtils.dpToPx(getContext(),105),DisplayUtils.dpToPx(getContext(),105));
            imageContent.setLayoutParams(layoutParams);
            holder.contentView.addView(imageContent);
        }

        imageContent.setAdjustViewBounds(true);

        // If the message has no attachment, the view stays bound but nothing is loaded and no
        // upload starts.
        if (item.getBody().getAnnex() == null || item.getBody().getAnnex().isEmpty()) {
            return;
        }

        // The first attachment is treated as a MultimediaDomain. The isFromMe flag lets the
        // factory choose how to load it for sent or received images.
        viewFactory.loadImage(imageContent, item.isFromMe(), (MultimediaDomain) item.getBody().getAnnex().get(0));

        /**
         * 处理文件的上传
         */
        if (item.isFromMe()) {
            //上传文件
            if (TextUtils.isEmpty(((MultimediaDomain) item.getBody().getAnnex().get(0)).getFileUrl())) {
                // The uploading flag is set before the event is posted, so later rebinds of the
                // same message while scrolling do not post it again. The flag is stored on the
                // MessageBean, so it lasts only as long as that object.
                if (!item.isUploading()) {
                    item.setUploading(true);
                    // Posts event code 274 on the default EventBus with the row position and
                    // message id, for any subscriber to act on.
                    MessageEvent event = new MessageEvent(274, pos, 0, item.getId(), 0);
                    EventBus.getDefault().post(event);
                    // The message is recorded in the pending cache for its chat kind only if its
                    // id is not there yet, so an entry already present is never replaced.
                    if (item.isGroupMsg()) {
                        if (pendingGroupMessages.getMessageMap().get(item.getId()) == null) {
                            pendingGroupMessages.getMessageMap().put(item.getId(), item);
                        }
                    } else {
                        if (pendingMessages.getMessageMap().get(item.getId()) == null) {
                            pendingMessages.getMessageMap().put(item.getId(), item);
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows a text card. A TextView child that has a background is treated as an existing card and
     * reused; plain-text TextViews, which have no background, are replaced.
     */
    private void bindTextCardBubble(int pos, final List<MessageBean> list) {
        if (holder.contentView.getChildCount() == 0) {
            textContent = viewFactory.createLocationView();
            textContent = viewFactory.bindLocationMessage(textContent, list.get(pos), listener);
            holder.contentView.addView(textContent);
        } else if (holder.contentView.getChildAt(0) instanceof TextView && holder.contentView.getChildAt(0).getBackground() != null) {
            // The card is rebound in place, but the textContent field is not updated on this path.
            viewFactory.bindLocationMessage((TextView) holder.contentView.getChildAt(0), list.get(pos), listener);
        } else {
            textContent = viewFactory.createLocationView();
            textContent = viewFactory.bindLocationMessage(textContent, list.get(pos), listener);
            holder.contentView.removeAllViews();
            holder.contentView.addView(textContent);
        }
    }

    /**
     * Sizes an audio bubble from its duration, reuses or creates the audio view, and rebinds
     * playback state. It then starts an upload for your own message that has no URL, or a download
     * for a received one with no local path.
     */
    private void bindAudioBubble(final int pos, final List<MessageBean> list) {
        final MessageBean item = list.get(pos);
        int duration = 0;
        int width = 80;
        int max = 230;
        // The first attachment is read before any check, so audio messages are expected to carry
        // at least one MultimediaDomain attachment. A missing or non-numeric duration leaves
        // duration at 0.
        String durationStr = ((MultimediaDomain) item.getBody().getAnnex().get(0)).getFileDuration();
        if (!TextUtils.isEmpty(durationStr)) {
            try {
                duration = Integer.parseInt(durationStr);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        // The width grows by 5 dp per unit of duration from 80 dp and is capped at 230 dp. For
        // example, duration 10 gives 80 + 50 = 130 dp, duration 30 gives exactly 230, and duration
        // 40 gives 280, which is capped to 230.
        if (width + duration * 5 <= max) {
            width += duration * 5;
        } else {
            width = max;
        }
        // New layout params are set on every path, so a reused audio view still takes this
        // message's width.
        if (holder.contentView.getChildCount() == 0) {
            audioContent = viewFactory.createAudioView(duration);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(DisplayUtils.dpToPx(getContext(),width),LinearLayout.LayoutParams.WRAP_CONTENT);
            audioContent.setLayoutParams(layoutParams);
            holder.contentView.addView(audioContent);
        } else if (holder.contentView.getChildAt(0) instanceof AudioMsgContentView) {
            audioContent = (AudioMsgContentView) holder.contentView.getChildAt(0);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(DisplayUtils.dpToPx(getContext(),width),LinearLayout.LayoutParams.WRAP_CONTENT);
            audioContent.setLayoutParams(layoutParams);
        } else {
            audioContent = viewFactory.createAudioView(duration);
            holder.contentView.removeAllViews();
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(DisplayUtils.dpToPx(getContext(),width),LinearLayout.LayoutParams.WRAP_CONTENT);
            audioContent.setLayoutParams(layoutParams);
            holder.contentView.addView(audioContent);
        }
        // The duration is passed as text for display. After a failed parse this is the string 0.
        viewFactory.bindAudioMessage(audioContent, item, String.valueOf(duration), listener);

        //若正在播放此消息，则重新连接到新的view
        if ((audioPlayer.isPlaying() && audioPlayer.getCurrentId() == item.getId())) {
            // When the player is playing this message's id and the freshly bound view is not
            // attached, the player is moved onto this view. Playback progress then follows the row
            // after it is recycled.
            if (!audioContent.isAttached()) {
                audioPlayer.attachView(audioContent);
            }
        }
        //处理文件的下载和上传
        if (item.isFromMe()) {
            //上传文件
            if (TextUtils.isEmpty(((MultimediaDomain) item.getBody().getAnnex().get(0)).getFileUrl())) {
                // This follows the same once-only upload rule as images: the flag, then event 274,
                // then the pending cache.
                if (!item.isUploading()) {
                    item.setUploading(true);
                    MessageEvent event = new MessageEvent(274, pos, 0, item.getId(), 0);
                    EventBus.getDefault().post(event);

                    if (item.isGroupMsg()) {
                        if (pendingGroupMessages.getMessageMap().get(item.getId()) == null) {
                            pendingGroupMessages.getMessageMap().put(item.getId(), item);
                        }
                    } else {
                        if (pendingMessages.getMessageMap().get(item.getId()) == null) {
                            pendingMessages.getMessageMap().put(item.getId(), item);
                        }
                    }
                }
            }

        } else {
            //下载文件
            if (TextUtils.isEmpty(((MultimediaDomain) item.getBody().getAnnex().get(0)).getFilePath())) {
                // For received audio without a local file path, a download is started once. The
                // downloading flag is set first, then event code 275 is posted with the position
                // and id, and the message is recorded in the pending cache for its chat kind.
                if (!item.isDownloading()) {
                    item.setDownloading(true);
                    MessageEvent event = new MessageEvent(275, pos, 0, item.getId(), 0);
                    EventBus.getDefault().post(event);

                    if (item.isGroupMsg()) {
                        if (pendingGroupMessages.getMessageMap().get(item.getId()) == null) {
                            pendingGroupMessages.getMessageMap().put(item.getId(), item);
                        }
                    } else {
                        if (pendingMessages.getMessageMap().get(item.getId()) == null) {
                            pendingMessages.getMessageMap().put(item.getId(), item);
                        }
                    }

                }
            }

        }
    }

    /**
     * Shows a file bubble 220 dp wide. A FileMsgContentView child with a background is reused;
     * anything else is replaced.
     */
    private void bindFileBubble(int pos, List<MessageBean> list) {
        //bind content of view
        final MessageBean message = list.get(pos);
        if (holder.contentView.getChildCount() == 0) {
            fileContent = viewFactory.createFileView();
            // The width is set through addView's params, so it applies only to newly added views.
            // A reused file view keeps its existing params.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(DisplayUtils.dpToPx(getContext(),220),LinearLayout.LayoutParams.WRAP_CONTENT);
            holder.contentView.addView(fileContent, layoutParams);
        } else if (holder.contentView.getChildAt(0) instanceof FileMsgContentView && holder.contentView.getChildAt(0).getBackground() != null) {
            fileContent = (FileMsgContentView) holder.contentView.getChildAt(0);
        } else {
            fileContent = viewFactory.createFileView();
            holder.contentView.removeAllViews();
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(DisplayUtils.dpToPx(getContext(),220),LinearLayout.LayoutParams.WRAP_CONTENT);
            holder.contentView.addView(fileContent, layoutParams);
        }

        //bind data of view
        if (message.getBody().getAnnex() == null || message.getBody().getAnnex().isEmpty()) {
            // With no attachment the view is placed but not bound with this message's data, and no
            // upload is triggered.
            return;
        }
        // For your own file with an empty remote URL, the same once-only upload step as images and
        // audio runs after binding.
        fileContent = viewFactory.bindFileMessage(fileContent, message, listener);

        //处理文件的上传
        if (message.isFromMe()) {
            //上传文件
            if (TextUtils.isEmpty(((MultimediaDomain) message.getBody().getAnnex().get(0)).getFileUrl())) {
                if (!message.isUploading()) {
                    message.setUploading(true);
                    MessageEvent event = new MessageEvent(274, pos, 0, message.getId(), 0);
                    EventBus.getDefault().post(event);

                    if (message.isGroupMsg()) {
                        if (pendingGroupMessages.getMessageMap().get(message.getId()) == null) {
                            pendingGroupMessages.getMessageMap().put(message.getId(), message);
                        }
                    } else {
                        if (pendingMessages.getMessageMap().get(message.getId()) == null) {
                            pendingMessages.getMessageMap().put(message.getId(), message);
                        }
                    }
                }
            }

        }
    }

    /**
     * Contact cards and shared items are both LinearLayouts with a background; the holder in the
     * view's tag tells them apart.
     */
    private void bindContactCardBubble(int pos, List<MessageBean> list) {
        // The view is created and bound through the factory's business-message methods, and it is
        // added without explicit layout params.
        if (holder.contentView.getChildCount() == 0) {
            contactCardContent = viewFactory.createBusinessMsgView();
            contactCardContent = viewFactory.bindBusinessMsg(contactCardContent, list.get(pos), listener);
            holder.contentView.addView(contactCardContent);
        } else if (holder.contentView.getChildAt(0) instanceof LinearLayout && holder.contentView.getChildAt(0).getTag() instanceof MessageViewFactory.BusinessMsgHolder) {
            contactCardContent = (LinearLayout) holder.contentView.getChildAt(0);
            viewFactory.bindBusinessMsg(contactCardContent, list.get(pos), listener);
        } else {
            contactCardContent = viewFactory.createBusinessMsgView();
            contactCardContent = viewFactory.bindBusinessMsg(contactCardContent, list.get(pos), listener);
            holder.contentView.removeAllViews();
            holder.contentView.addView(contactCardContent);
        }
    }

    /**
     * Shows a shared item. It mirrors the contact card logic, but here a LinearLayout child is
     * reused only when its tag holds a SystemMsgHolder, built by the factory's system-message
     * methods.
     */
    private void bindSharedBubble(int pos, List<MessageBean> list) {
        if (holder.contentView.getChildCount() == 0) {
            sharedContent = viewFactory.createSystemMsgView();
            sharedContent = viewFactory.bindSystemMsg(sharedContent, list.get(pos), listener);
            holder.contentView.addView(sharedContent);
        } else if (holder.contentView.getChildAt(0) instanceof LinearLayout && holder.contentView.getChildAt(0).getTag() instanceof MessageViewFactory.SystemMsgHolder) {
            sharedContent = (LinearLayout) holder.contentView.getChildAt(0);
            viewFactory.bindSystemMsg(sharedContent, list.get(pos), listener);
        } else {
            sharedContent = viewFactory.createSystemMsgView();
            sharedContent = viewFactory.bindSystemMsg(sharedContent, list.get(pos), listener);
            holder.contentView.removeAllViews();
            holder.contentView.addView(sharedContent);
        }
    }

    /**
     * Shows any secret-range subject. It reuses a SecretMsgContentView child or replaces whatever
     * else is there.
     */
    private void bindSecretBubble(int pos, List<MessageBean> list) {
        if (holder.contentView.getChildCount() == 0) {
            secretContent = viewFactory.createSecretView();
            holder.contentView.addView(secretContent);
        } else if (holder.contentView.getChildAt(0) instanceof SecretMsgContentView) {
            secretContent = (SecretMsgContentView) holder.contentView.getChildAt(0);
        } else {
            secretContent = viewFactory.createSecretView();
            holder.contentView.removeAllViews();
            holder.contentView.addView(secretContent);
        }
        // Binding happens after the view is placed, and the container is passed in as well as the
        // content view, so the factory can act on both.
        viewFactory.bindSecretMessage(holder.contentView,secretContent, list.get(pos), listener);
    }

    /**
     * Shows a time label above the first message, and above any message sent more than 12 minutes
     * after the one before it. Otherwise the label is hidden.
     */
    private void bindTimeLabel(int pos, List<MessageBean> list) {
        Long time = list.get(pos).getSendTime();
        Date date = new Date(time);
        // The two dates are compared as day strings from the same formatter. Today's messages show
        // only the time, and older ones show the dateFormat pattern.
        String timeDay = Formats.DateFormats.format(date);
        String dayNow = Formats.DateFormats.format(new Date());

        // Position 0 has no previous message, so its label is always shown.
        if (pos < 1) {
            if (dayNow.equals(timeDay)) {
                holder.timeView.setText(Formats.timeFormat.format(date));
            } else {
                holder.timeView.setText(Formats.dateFormat.format(date));
            }
            holder.timeView.setVisibility(View.VISIBLE);

        } else {
            Long lastTime = list.get(pos - 1).getSendTime();
            // 12 * 60 * 1000 is 720000 ms. For example, a previous message at 10:00:00 and this
            // one at 10:12:01 gives 721000 ms, so the label shows; a gap of exactly 12 minutes
            // does not.
            if (time - lastTime > (12 * 60 * 1000)) {
                if (dayNow.equals(timeDay)) {
                    holder.timeView.setText(Formats.timeFormat.format(date));
                } else {
                    holder.timeView.setText(Formats.dateFormat.format(date));
                }
                holder.timeView.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the label's space in the layout.
                holder.timeView.setVisibility(View.INVISIBLE);
            }
        }
    }
}
