/*
 * Builds and fills the content view for each kind of chat message: text, file, location, secret,
 * image, audio, system notice and business notice. Each kind has a create method that makes a bare
 * view and a bind method that attaches one message and its click and long-click handlers. Every
 * bind method sends long presses to one shared action dialog, whose entries depend on the
 * message's subject and send flag and which calls back into the ChatActionListener. The
 * long-click, confirm, info and password dialogs are built on first use, kept in fields and
 * reused, so each show call must reset every text, visibility and listener it relies on. Secret
 * messages open through the password dialog, which reads the lockMessage field set just before the
 * dialog is shown.
 */
package com.solronix.business.im.widget;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.solronix.business.R;
import com.solronix.business.common.AmountFormats;
import com.solronix.business.domain.msg.MultimediaDomain;
import com.solronix.business.im.cache.GroupMessageCache;
import com.solronix.business.im.cache.MessageCache;
import com.solronix.business.im.domain.MessageBean;
import com.solronix.business.im.domain.event.MessageEvent;
import com.solronix.business.im.media.FileHelper;
import com.solronix.business.im.media.MediaPlayerHelper;
import com.solronix.business.im.ui.MessageInfoActivity;
import com.solronix.business.im.ui.OtherMessageInfoActivity;
import com.solronix.business.im.ui.PhotoViewer;
import com.solronix.business.im.ui.VoiceInfoActivity;
import com.solronix.business.im.widget.keyboard.utils.KeyboardUtils;
import com.solronix.business.tools.DialogUtils;
import com.solronix.business.tools.DisplayUtils;
import com.solronix.business.tools.RichTextHelper;
import com.solronix.business.tools.registration.RegistrationStore;
import com.solronix.business.ui.activity.AnnexDownloadActivity;
import com.solronix.business.web.CommonWebActivity;
import com.solronix.business.widget.TextViewFixTouchConsume;
import com.solronix.business.widget.supertoast.SuperToast;
import com.solronix.business.widget.supertoast.SuperToastFactory;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * <b>包路径：</b>com.solronix.business.im.widget<br/>
 * <b>类描述：</b>消息内容view工厂类<br/>
 */
public class MessageViewFactory {
    /**
     * Context used for every inflation, activity start, toast, Glide request and dialog made by
     * this factory.
     */
    private Context context;
    /**
     * Inflater from the same context. Layouts are inflated with a null parent, so the layout
     * params on their root tags are dropped, and create methods such as createSystemMsgView set
     * params themselves.
     */
    private LayoutInflater inflater;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm", Locale.getDefault());
    /**
     * Dialogs are created on first use and then reused. Each one is set back to null when showing
     * it throws, so the next call rebuilds it from scratch.
     */
    private Dialog longClickDialog, clickDialog, infoDialog, lockDialog;
    /**
     * Shared player from MediaPlayerHelper.getInstance(). playOrDownloadAudio stops whatever this
     * player is playing before it starts another clip, so two clips never overlap on it.
     */
    private MediaPlayerHelper audioPlayer;

    /**
     * Widgets of the password dialog, looked up once when lockDialog is first built.
     */
    private EditText lockEditText;
    /**
     * Buttons of the password dialog and of the confirm dialog opened from the delete entry.
     */
    private Button lockOkButton, lockCancelButton, closeButton, confirmButton;
    /**
     * Entries and labels of the long-click and info dialogs. They stay null until the matching
     * dialog is first shown, so only the show methods may touch them.
     */
    private TextView copyText, saveText, resendText, forwardText, deleteText, detailText, revokeText, typeText, addressText,
            timeText, sendTimeLabel, formLabel, statusText, sizeLabel, sizeText;

    /**
     * Dividers between the long-click entries. Each is shown or hidden together with its
     * neighbouring entry: one with copy, two with resend, three with save, four with revoke and
     * five with forward.
     */
    private View dividerOne, dividerTwo, dividerThree, dividerFour, dividerFive, dividerSix;

    /**
     * Chat kind given by the caller. When it is 300, the revoke and resend entries stay hidden
     * even for the user's own messages.
     */
    private int chatType;

    /**
     * Message of the secret view clicked last. bindSecretMessage sets it just before
     * showLockDialog, and the dialog's OK handler reads it at tap time to mark the message read
     * and notify the listener.
     */
    private MessageBean lockMessage;

    public MessageViewFactory(Context context, int chatType) {
        // Only stores collaborators. No view or dialog exists until a create or show method runs.
        this.context = context;
        this.chatType = chatType;
        this.inflater = LayoutInflater.from(context);
        audioPlayer = MediaPlayerHelper.getInstance();
    }


    /**************Text**************/
    /**
     * 为文本类的消息创建一个简单的TextView
     *
     * @return TextView
     */
    public TextView createTextView() {
        // Built in code rather than inflated. bindTextMessage attaches handlers only and does not
        // set the text.
        TextView textView = new TextView(context);
        textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Width is capped at 220 dp and height is at least 45 dp, so a one-word message still gets
        // a full-height bubble. dpToPx converts both values for the screen density.
        textView.setMaxWidth(DisplayUtils.dpToPx(context, 220));
        // 0xff333333 is an opaque dark grey in ARGB.
        textView.setTextColor(0xff333333);
        textView.setTextSize(15f);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setMinHeight(DisplayUtils.dpToPx(context, 45));
        // Same 8 dp padding on all four sides, also converted from dp.
        int padding = DisplayUtils.dpToPx(context, 8f);
        textView.setPadding(padding, padding, padding, padding);
        return textView;
    }

    /**
     * Bind a text message (send text) to a TextView.
     *
     * @param textView The reused TextView.
     * @param message Message.
     * @param listener ChatItemView.ChatActionListener
     * @return TextView
     */
    public TextView bindTextMessage(TextView textView, final MessageBean message,
                                    final ChatItemView.ChatActionListener listener) {
        // A tap opens MessageInfoActivity with the whole message as the EXTRA_MESSAGE extra.
        // putExtra only accepts it because MessageBean is serializable or parcelable.
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, MessageInfoActivity.class);
                intent.putExtra("EXTRA_MESSAGE", message);
                context.startActivity(intent);
            }
        });
        // Returning true consumes the long press, so the click handler does not also fire when the
        // finger lifts.
        textView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showLongClickDialog(message, listener);
                return true;
            }
        });
        return textView;
    }


    /**************File**************/
    /**
     * 为一条文件消息创建一个容器FileMsgContentView
     *
     * @return FileMsgContentView
     */
    public FileMsgContentView createFileView() {
        // Empty container. Its content arrives later through setData in bindFileMessage.
        FileMsgContentView fileMsgContentView = new FileMsgContentView(context);
        return fileMsgContentView;
    }

    /**
     * 绑定一个文件消息
     * @param fileMsgContentView FileMsgContentView
     * @param message 消息实体
     * @param listener ChatItemView.ChatActionListener
     * @return FileMsgContentView
     */
    public FileMsgContentView bindFileMessage(FileMsgContentView fileMsgContentView,
                                              final MessageBean message, final ChatItemView.ChatActionListener listener) {
        // With no body or no annex, the view is returned with no new data and no handlers, so a
        // reused view keeps what it showed and did before.
        if (message.getBody() == null || message.getBody().getAnnex() == null
                || message.getBody().getAnnex().isEmpty()) {
            return fileMsgContentView;
        }
        // Only the first annex is shown. Any further annexes are ignored.
        final MultimediaDomain domain = message.getBody().getAnnex().get(0);
        if (domain == null) {
            return fileMsgContentView;
        }
        // setData gets the direction and the annex, so the view can lay itself out for sent or
        // received files.
        fileMsgContentView.setData(message.isFromMe(), domain);
        fileMsgContentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Received files are downloaded. The listener is told through onAvatarClick with
                // the packet id, then AnnexDownloadActivity receives the file name, the size as
                // text and the URL.
                if (!message.isFromMe()) {
                    listener.onAvatarClick(message.getPacketID());
                    context.startActivity(AnnexDownloadActivity.createIntent(context, domain.getFileName(),
                            String.valueOf(domain.getFileSize()), domain.getFileUrl()));
                }else{
                    // The user's own files open from their local path. If that file no longer
                    // exists, the tap does nothing.
                    File file = new File(domain.getFilePath());
                    if(file.exists()){
                        Intent openIntent = new Intent();
                        // ACTION_VIEW with the MIME type from getMimeType and the new-task flag
                        // hands the file to whichever app accepts that type.
                        openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        openIntent.setAction(Intent.ACTION_VIEW);
                        String type = AnnexDownloadActivity.getMimeType(file);
                        openIntent.setDataAndType(Uri.fromFile(file), type);
                        // If no app can open the type, startActivity throws, and a 3.5-second
                        // toast reports it instead of a crash.
                        try {
                            context.startActivity(openIntent);
                        } catch (Exception e) {
                            SuperToastFactory.create(context, context.getString(R.string.openfile_error),
                                    SuperToast.a_2.h, 3500).show();
                        }
                    }
                }
            }
        });
        fileMsgContentView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showLongClickDialog(message, listener);
                return true;
            }
        });
        return fileMsgContentView;
    }

    /**************Location**************/
    /**
     * 为一条位置类消息创建一个TextView
     *
     * @return View
     */
    public TextView createLocationView() {
        // The root of this layout must be a TextView, otherwise the cast throws
        // ClassCastException.
        TextView view = (TextView) inflater.inflate(R.layout.view_location_msg_content, null);
        return view;
    }

    /**
     * @param view View
     * @param message MessageBean
     * @param listener ChatItemView.ChatActionListener
     *
     * @return TextView
     */
    public TextView bindLocationMessage(TextView view, final MessageBean message,
                                        final ChatItemView.ChatActionListener listener) {
        // The content must hold at least three comma-separated parts, or binding throws
        // ArrayIndexOutOfBoundsException. For "1.5,2.5,Home", the URI gets location=1.5,2.5 and
        // content=Home, and the view shows Home. The parts are inserted without URL encoding.
        String body = message.getBody().getContent();
        String args[] = body.split(",");
        // The URI is built once at bind time and captured by the tap handler, so later edits to
        // the content do not change where a tap leads.
        final Uri uri = Uri.parse("http://api.map.baidu.com/marker?location=" + args[0] + "," + args[1] + "&title=我的位置&content=" + args[2] + "&output=html&coord_type=bd09ll");
        view.setText(args[2]);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap sets the send flag to 5, which showInfoDialog labels as read. It then
                // notifies the listener and opens the marker page with ACTION_VIEW. The flag is
                // set whether or not the message was already read.
                message.setSendFlag(5);
                listener.onAvatarClick(message.getPacketID());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                context.startActivity(intent);
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Long presses share the action dialog with every other message kind.
                showLongClickDialog(message, listener);
                return true;
            }
        });
        return view;
    }

    /**************Secret**************/
    /**
     * 创建一条安全信息Secret View
     *
     * @return SecretMsgContentView
     */
    public SecretMsgContentView createSecretView() {
        SecretMsgContentView v = new SecretMsgContentView(context);
        return v;
    }

    /**
     * 绑定安全信息，设置点击与长按事件
     * @param parent LinearLayout
     * @param secretView SecretMsgContentView
     * @param message MessageBean
     * @param listener ChatItemView.ChatActionListener
     */
    public void bindSecretMessage(LinearLayout parent, final SecretMsgContentView secretView,
                                  final MessageBean message, final ChatItemView.ChatActionListener listener) {
        // setContent draws the locked message. The tap handler below picks the target screen and
        // whether a password is needed from the subject.
        secretView.setContent(message);
        secretView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stored before any dialog opens, because the OK handler reads this field rather
                // than the message it captured.
                lockMessage = message;
                // Subjects in the 20s and 40s go through the password dialog, while the 30s open
                // at once. The last digit picks the target, matching showInfoDialog's labels: 0
                // text, 1 picture, 2 voice, 4 location, 7 and 8 other. Unlisted subjects, such as
                // 23 or 26, ignore the tap.
                switch (message.getSubject()) {
                    case 20:
                        Intent textIntent = new Intent(context, MessageInfoActivity.class);
                        textIntent.putExtra("EXTRA_MESSAGE", message);
                        // false as SnapChat means a successful unlock notifies only onAvatarClick,
                        // not onNameClick.
                        showLockDialog(secretView, listener, textIntent, false, message.getSubject());
                        break;
                    case 21:
                        Intent imageIntent = new Intent(context, PhotoViewer.class);
                        imageIntent.putExtra("EXTRA_MESSAGE", message);
                        showLockDialog(secretView, listener, imageIntent, false, message.getSubject());
                        break;
                    case 22:
                        Intent audioIntent = new Intent(context, VoiceInfoActivity.class);
                        audioIntent.putExtra("EXTRA_MESSAGE", message);
                        showLockDialog(secretView, listener, audioIntent, false, message.getSubject());
                        break;
                    // Same three-part content rule as bindLocationMessage. Here the URI is built
                    // on tap, so short content fails only when the view is clicked.
                    case 24:
                        String body = message.getBody().getContent();
                        String args[] = body.split(",");
                        Uri uri = Uri.parse("http://api.map.baidu.com/marker?location=" + args[0] + "," + args[1] + "&title=我的位置&content=" + args[2] + "&output=html&coord_type=bd09ll");
                        Intent locationIntent = new Intent(Intent.ACTION_VIEW, uri);
                        showLockDialog(secretView, listener, locationIntent, false, message.getSubject());
                        break;
                    case 27:
                        // Subjects 27 and 28 both open OtherMessageInfoActivity after unlocking.
                        Intent fileIntent = new Intent(context, OtherMessageInfoActivity.class);
                        fileIntent.putExtra("EXTRA_MESSAGE", message);
                        showLockDialog(secretView, listener, fileIntent, false, message.getSubject());
                        break;
                    case 28:
                        Intent otherIntent = new Intent(context, OtherMessageInfoActivity.class);
                        otherIntent.putExtra("EXTRA_MESSAGE", message);
                        showLockDialog(secretView, listener, otherIntent, false, message.getSubject());
                        break;
                    // The 30s skip the password. The target opens immediately, and the listener
                    // receives both onAvatarClick and onNameClick with the packet id.
                    case 30:
                        Intent textGroupIntent = new Intent(context, MessageInfoActivity.class);
                        textGroupIntent.putExtra("EXTRA_MESSAGE", message);
                        context.startActivity(textGroupIntent);
                        listener.onAvatarClick(message.getPacketID());
                        listener.onNameClick(message.getPacketID());
                        break;
                    case 31:
                        Intent imageGroupIntent = new Intent(context, PhotoViewer.class);
                        imageGroupIntent.putExtra("EXTRA_MESSAGE", message);
                        context.startActivity(imageGroupIntent);
                        listener.onAvatarClick(message.getPacketID());
                        listener.onNameClick(message.getPacketID());
                        break;
                    case 32:
                        Intent audioGroupIntent = new Intent(context, VoiceInfoActivity.class);
                        audioGroupIntent.putExtra("EXTRA_MESSAGE", message);
                        context.startActivity(audioGroupIntent);
                        listener.onAvatarClick(message.getPacketID());
                        listener.onNameClick(message.getPacketID());
                        break;
                    case 34:
                        String groupBody = message.getBody().getContent();
                        String groupArgs[] = groupBody.split(",");
                        Uri groupUri = Uri.parse("http://api.map.baidu.com/marker?location=" + groupArgs[0] + "," + groupArgs[1] + "&title=我的位置&content=" + groupArgs[2] + "&output=html&coord_type=bd09ll");
                        Intent groupLocationIntent = new Intent(Intent.ACTION_VIEW, groupUri);
                        context.startActivity(groupLocationIntent);
                        listener.onAvatarClick(message.getPacketID());
                        listener.onNameClick(message.getPacketID());
                        break;
                    case 37:
                        // 37 and 38 behave alike: open OtherMessageInfoActivity without a
                        // password, then call both listener methods.
                        context.startActivity(new Intent(context, OtherMessageInfoActivity.class).putExtra("EXTRA_MESSAGE", message));
                        listener.onAvatarClick(message.getPacketID());
                        listener.onNameClick(message.getPacketID());
                        break;
                    case 38:
                        context.startActivity(new Intent(context, OtherMessageInfoActivity.class).putExtra("EXTRA_MESSAGE", message));
                        listener.onAvatarClick(message.getPacketID());
                        listener.onNameClick(message.getPacketID());
                        break;
                    case 40:
                        Intent textSnapIntent = new Intent(context, MessageInfoActivity.class);
                        textSnapIntent.putExtra("EXTRA_MESSAGE", message);
                        // The 40s pass true as SnapChat, so a successful unlock also calls
                        // onNameClick.
                        showLockDialog(secretView, listener, textSnapIntent, true, message.getSubject());
                        break;
                    case 41:
                        Intent imageSnapIntent = new Intent(context, PhotoViewer.class);
                        imageSnapIntent.putExtra("EXTRA_MESSAGE", message);
                        showLockDialog(secretView, listener, imageSnapIntent, true, message.getSubject());
                        break;
                    case 42:
                        Intent audioSnapIntent = new Intent(context, VoiceInfoActivity.class);
                        audioSnapIntent.putExtra("EXTRA_MESSAGE", message);
                        showLockDialog(secretView, listener, audioSnapIntent, true, message.getSubject());
                        break;
                    case 44:
                        String snapBody = message.getBody().getContent();
                        String snapArgs[] = snapBody.split(",");
                        Uri snapUri = Uri.parse("http://api.map.baidu.com/marker?location=" + snapArgs[0] + "," + snapArgs[1] + "&title=我的位置&content=" + snapArgs[2] + "&output=html&coord_type=bd09ll");
                        Intent snapLocationIntent = new Intent(Intent.ACTION_VIEW, snapUri);
                        // Unlike the other 40s subjects, SnapChat here is true only for received
                        // messages, so the sender unlocking their own location does not call
                        // onNameClick.
                        showLockDialog(secretView, listener, snapLocationIntent, !message.isFromMe(), message.getSubject());
                        break;
                    case 47:
                        Intent fileSnapIntent = new Intent(context, OtherMessageInfoActivity.class);
                        fileSnapIntent.putExtra("EXTRA_MESSAGE", message);
                        showLockDialog(secretView, listener, fileSnapIntent, true, message.getSubject());
                        break;
                    case 48:
                        Intent otherSnapIntent = new Intent(context, OtherMessageInfoActivity.class);
                        otherSnapIntent.putExtra("EXTRA_MESSAGE", message);
                        showLockDialog(secretView, listener, otherSnapIntent, true, message.getSubject());
                        break;
                    // lockMessage has already been overwritten even when the subject is not
                    // handled.
                    default:
                        break;
                }

            }
        });
        // Long presses reach the shared action dialog without a password.
        secretView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showLongClickDialog(message, listener);
                return true;
            }
        });
    }


    /**************Image**************/
    /**
     * 为一条图片信息创建View
     *
     * @return ImageView
     */
    public ImageView createImageView() {
        // Clickable so that taps and long presses are delivered. The picture is loaded separately
        // through loadImage, and bindImageMessage only attaches handlers.
        ImageView imageView = new ImageView(context);
        imageView.setClickable(true);
        return imageView;
    }

    /**
     * @param imageView ImageView
     * @param message MessageBean
     * @param listener ChatItemView.ChatActionListener
     *
     * @return ImageView
     */
    public ImageView bindImageMessage(ImageView imageView, final MessageBean message,
                                      final ChatItemView.ChatActionListener listener) {
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens PhotoViewer with the whole message before updating the read state.
                Intent intent = new Intent(context, PhotoViewer.class);
                intent.putExtra("EXTRA_MESSAGE", message);
                context.startActivity(intent);
                // Only received messages with a flag below 5 are moved to 5 and reported, so
                // repeated taps, or taps on one's own images, send no further notification.
                if (!message.isFromMe() && message.getSendFlag() < 5) {
                    message.setSendFlag(5);
                    listener.onAvatarClick(message.getPacketID());
                }
            }
        });
        imageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showLongClickDialog(message, listener);
                return true;
            }
        });
        return imageView;
    }

    /**
     * Load image into ImageView by Glide.
     * @param imageView ImageView
     * @param isFromMe boolean
     * @param domain MultimediaDomain
     */
    public void loadImage(ImageView imageView, boolean isFromMe, MultimediaDomain domain) {
        // Received images load from their remote URL and the user's own images from the hidden
        // image folder. An empty source shows the placeholder aot directly, without a Glide
        // request.
        if (!isFromMe) {
            String url = domain.getFileUrl();
            if (!TextUtils.isEmpty(url)) {
                // DiskCacheStrategy.ALL keeps both the source and the resized result on disk, so
                // binding a recycled row again does not download the image a second time.
                Glide.with(context)
                        .load(url)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .crossFade()
                        .centerCrop()
                        .placeholder(R.drawable.aot)
                        .into(imageView);
            } else {
                imageView.setImageResource(R.drawable.aot);
            }
        } else {
            // 图片在本地的路径
            String url = domain.getFilePath();
            if (!TextUtils.isEmpty(url)) {
                Glide.with(context)
                        .load("file://" + FileHelper.getHiddenImageDir() + url)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .crossFade()
                        .placeholder(R.drawable.aot)
                        .centerCrop()
                        .into(imageView);
            } else {
                imageView.setImageResource(R.drawable.aot);
            }
        }
    }


    /**************Audio**************/
    /**
     * 为语音创建View
     *
     * @return AudioMsgContentView
     */
    public AudioMsgContentView createAudioView(int position) {
        // Bare audio view. Its data and handlers come from bindAudioMessage.
        AudioMsgContentView view = new AudioMsgContentView(context);
        view.setClickable(true);
        return view;
    }

    /**
     *
     * @param view AudioMsgContentView
     * @param message MessageBean
     * @param audioUrl String
     * 为AudioMsgContentView设置事件：
     *  	1、点击时未在播放则调用playOrDownloadAudio方法，否则停止播放
     *  	2、长时间按住调用showLongClickDialog方法
     * @param listener ChatItemView.ChatActionListener
     *
     * @return AudioMsgContentView
     */
    public AudioMsgContentView bindAudioMessage(AudioMsgContentView view,
                                                final MessageBean message, String audioUrl, final ChatItemView.ChatActionListener listener) {
        // The last setData argument is true when the send flag is 4, which showInfoDialog labels
        // as unread.
        view.setData(message.getId(), message.isFromMe(), audioUrl, message.getSendFlag() == 4);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap toggles playback. A view that is not playing starts playback or reports a
                // missing clip, and a playing one stops the shared player.
                boolean isPlaying = ((AudioMsgContentView) v).isPlaying();
                if (!isPlaying) {
                    playOrDownloadAudio(((AudioMsgContentView) v), message);
                } else {
                    stopAudio(((AudioMsgContentView) v));
                }
                // The first tap on an unread message moves it from 4 to 5 and notifies the
                // listener, whether or not playback could start.
                if (message.getSendFlag() == 4) {
                    message.setSendFlag(5);
                    listener.onAvatarClick(message.getPacketID());
                }
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showLongClickDialog(message, listener);
                return true;
            }
        });
        return view;
    }

    /**
     * 播放或下载语音信息<br/>
     *
     * @param audioMsgContentView
     * @param message
     * @return boolean （true：开始播放，false：语音未下载）
     */
    private boolean playOrDownloadAudio(final AudioMsgContentView audioMsgContentView, final MessageBean message) {
        // Starts true and turns false only when a received clip has no local file.
        boolean isPlaying = true;
        if (audioMsgContentView != null) {
            // Clears the tapped view's previous state before anything plays. The null check lets
            // callers pass no view.
            audioMsgContentView.reset();
        }
        // Stopping first means a new clip never overlaps one already playing on the shared player.
        if (audioPlayer.isPlaying()) {
            audioPlayer.stop();
        }
        // Own messages always play; received ones play only once the first annex has a local file
        // path. Either way, the annex list needs one entry or get(0) throws. The full path is the
        // hidden voice folder plus that relative path.
        if (message.isFromMe() || ((MultimediaDomain) message.getBody().getAnnex().get(0)).getFilePath() != null) {
            audioPlayer.play(audioMsgContentView, message.getId(),
                    FileHelper.getHiddenVoiceDir() +
                            ((MultimediaDomain) message.getBody().getAnnex().get(0)).getFilePath());
        } else {
            // 提示语音未下载成功
            SuperToastFactory.create(context, "语音未下载成功！",
                    SuperToast.a_2.f, 3500).show();
            // Posts a MessageEvent carrying code 275 and the message id on the default EventBus.
            EventBus.getDefault().post(new MessageEvent(275, 0, 0, message.getId(), 0));


            // 缓存消息
            if (message.isGroupMsg()) {
                // The message goes into the group or the one-to-one cache under its id only when
                // no entry exists yet, so an existing cached copy is never replaced.
                MessageBean msg = (MessageBean) GroupMessageCache.getInstance().getMessageMap().get(message.getId());
                if (msg == null) {
                    GroupMessageCache.getInstance().getMessageMap().put(message.getId(), message);
                }
            } else {
                MessageBean msg = (MessageBean) MessageCache.getInstance().getMessageMap().get(message.getId());
                if (msg == null) {
                    MessageCache.getInstance().getMessageMap().put(message.getId(), message);
                }
            }
            isPlaying = false;
        }
        return isPlaying;
    }

    /**
     * 停止播放语音<br/>
     *
     * @param audioMsgContentView
     */
    private void stopAudio(AudioMsgContentView audioMsgContentView) {
        // Stops whatever the shared player is playing, not only this view's clip.
        audioPlayer.stop();
    }

    //显示长点击弹出框
    protected void showLongClickDialog(final MessageBean message, final ChatItemView.ChatActionListener listener) {
        // Built once. The entries and dividers are kept in fields, so later calls only change
        // their visibility and listeners.
        if (longClickDialog == null) {
            longClickDialog = new Dialog(this.context, R.style.DisableDialogBorder);
            View view = inflater.inflate(R.layout.im_longclick_dailog, null);
            longClickDialog.setContentView(view);
            copyText = (TextView) view.findViewById(R.id.tv_im_copy);
            saveText = (TextView) view.findViewById(R.id.tv_im_save);
            resendText = (TextView) view.findViewById(R.id.tv_im_resend);
            forwardText = (TextView) view.findViewById(R.id.tv_im_forward);
            deleteText = (TextView) view.findViewById(R.id.tv_im_delete);
            detailText = (TextView) view.findViewById(R.id.tv_im_detail);
            revokeText = (TextView) view.findViewById(R.id.tv_im_revoke);
            dividerOne = view.findViewById(R.id.v_im_operation_dialog_divider_one);
            dividerTwo = view.findViewById(R.id.v_im_operation_dialog_divider_two);
            dividerThree = view.findViewById(R.id.v_im_operation_dialog_divider_third);
            dividerFour = view.findViewById(R.id.v_im_operation_dialog_divider_four);
            dividerFive = view.findViewById(R.id.v_im_operation_dialog_divider_five);
            dividerSix = view.findViewById(R.id.v_im_operation_dialog_divider_six);
        }
        // Revoke and resend apply only to the user's own messages outside chatType 300. Revoke
        // shows from flag 1 upward and resend only at -1: flag -1 shows resend alone, flag 0 hides
        // both, flag 2 shows revoke alone.
        if (message.isFromMe() && chatType != 300) {
            if (message.getSendFlag() < 1) {
                revokeText.setVisibility(View.GONE);
                dividerFour.setVisibility(View.GONE);
            } else {
                revokeText.setVisibility(View.VISIBLE);
                dividerFour.setVisibility(View.VISIBLE);
            }
            if (message.getSendFlag() == -1) {
                resendText.setVisibility(View.VISIBLE);
                dividerTwo.setVisibility(View.VISIBLE);
            } else {
                resendText.setVisibility(View.GONE);
                dividerTwo.setVisibility(View.GONE);
            }
        } else {
            revokeText.setVisibility(View.GONE);
            resendText.setVisibility(View.GONE);
            dividerFour.setVisibility(View.GONE);
            dividerTwo.setVisibility(View.GONE);
        }

        // The subject decides the save, copy and forward entries. 11, 12, 13 and 16 can be saved
        // and forwarded but not copied. The next two groups can only be forwarded, and only by
        // their sender. Any other subject, such as 10, gets copy and forward without save.
        switch (message.getSubject()) {
            case 11:
            case 12:
            case 13:
            case 16:
                saveText.setVisibility(View.VISIBLE);
                dividerThree.setVisibility(View.VISIBLE);
                copyText.setVisibility(View.GONE);
                dividerOne.setVisibility(View.GONE);
                forwardText.setVisibility(View.VISIBLE);
                dividerFive.setVisibility(View.VISIBLE);
                break;
            case 14:
            case 24:
            case 34:
            case 44:
                saveText.setVisibility(View.GONE);
                dividerThree.setVisibility(View.GONE);
                copyText.setVisibility(View.GONE);
                dividerOne.setVisibility(View.GONE);
                // Location subjects offer forward only when the message is from the user.
                if (message.isFromMe()) {
                    forwardText.setVisibility(View.VISIBLE);
                    dividerFive.setVisibility(View.VISIBLE);
                } else {
                    forwardText.setVisibility(View.GONE);
                    dividerFive.setVisibility(View.GONE);
                }
                break;
            // Covers 17, 18 and every subject in the 20s, 30s and 40s listed here. The location
            // ones, 24, 34 and 44, were handled above.
            case 17:
            case 18:
            case 20:
            case 21:
            case 22:
            case 23:
            case 26:
            case 27:
            case 28:
            case 30:
            case 31:
            case 32:
            case 33:
            case 36:
            case 37:
            case 38:
            case 40:
            case 41:
            case 42:
            case 43:
            case 46:
            case 47:
            case 48:
                saveText.setVisibility(View.GONE);
                dividerThree.setVisibility(View.GONE);
                copyText.setVisibility(View.GONE);
                dividerOne.setVisibility(View.GONE);
                if (message.isFromMe()) {
                    forwardText.setVisibility(View.VISIBLE);
                    dividerFive.setVisibility(View.VISIBLE);
                } else {
                    forwardText.setVisibility(View.GONE);
                    dividerFive.setVisibility(View.GONE);
                }
                break;
            default:
                saveText.setVisibility(View.GONE);
                dividerThree.setVisibility(View.GONE);
                copyText.setVisibility(View.VISIBLE);
                dividerOne.setVisibility(View.VISIBLE);
                forwardText.setVisibility(View.VISIBLE);
                dividerFive.setVisibility(View.VISIBLE);
                break;
        }
        // Every listener is set again on each call because each closure captures the current
        // message and listener, while the dialog and its views are shared.
        detailText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss can throw IllegalArgumentException when the window is no longer
                // attached. It is swallowed so the chosen action still runs.
                try {
                    longClickDialog.dismiss();
                } catch (IllegalArgumentException ignored) {
                }
                // The info dialog opens only after this dialog is dismissed, so the two never show
                // together.
                showInfoDialog(message);
            }
        });
        resendText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    longClickDialog.dismiss();
                } catch (IllegalArgumentException ignored) {
                }
                // Resend is handed to the listener with the whole message.
                listener.resendMessage(message);
            }
        });
        copyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Dismisses first, then puts the content on the system clipboard as plain text
                // without a label and shows a 3-second toast.
                try {
                    longClickDialog.dismiss();
                } catch (IllegalArgumentException ignored) {
                }
                // 获取系统剪贴板
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                // 创建一个剪贴数据集，包含一个普通文本数据条目（需要复制的数据）
                ClipData clipData = ClipData.newPlainText(null, String.valueOf(message.getBody().getContent()));
                // 把数据集设置（复制）到剪贴板
                clipboard.setPrimaryClip(clipData);
                SuperToastFactory.create(context, "复制成功",
                        SuperToast.a_2.c, 3000).show();
            }
        });
        deleteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    longClickDialog.dismiss();
                } catch (IllegalArgumentException ignored) {
                }
                // The delete entry only opens a confirm dialog. The listener is called only from
                // that dialog's OK button.
                showClickDialog(listener);
            }
        });
        revokeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    longClickDialog.dismiss();
                } catch (IllegalArgumentException ignored) {
                }
                // Revoke is reported through onDownloadRequest with the message id and the packet
                // id.
                listener.onDownloadRequest(message.getId(), message.getPacketID());
            }
        });
        forwardText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    longClickDialog.dismiss();
                } catch (IllegalArgumentException ignored) {
                }
                // Forward is reported through onOpenRequest with the same two ids.
                listener.onOpenRequest(message.getId(), message.getPacketID());
            }
        });
        saveText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving runs before the dialog closes. For received images it only starts a
                // background download, so the result toast can appear after the dialog is gone.
                saveMedia(message);
                try {
                    longClickDialog.dismiss();
                } catch (IllegalArgumentException ignored) {
                }
            }
        });
        // Width becomes four fifths of the screen. Integer division runs first, so a 1080 px
        // screen gives 1080 / 5 * 4 = 864 px, and a 1082 px screen also gives 864.
        try {
            longClickDialog.show();
            WindowManager.LayoutParams params = longClickDialog.getWindow().getAttributes();
            params.width = DisplayUtils.screenWidth / 5 * 4;
            longClickDialog.getWindow().setAttributes(params);
        } catch (Exception e) {
            e.printStackTrace();
            longClickDialog = null;
        }

    }

    //显示点击弹出框
    private void showClickDialog(final ChatItemView.ChatActionListener listener) {
        // Confirm dialog, built once. Its two buttons are kept in fields for later calls.
        if (clickDialog == null) {
            clickDialog = new Dialog(this.context, R.style.DisableDialogBorder);
            View view = inflater.inflate(R.layout.im_click_dialog, null);
            closeButton = (Button) view.findViewById(R.id.btn_close);
            confirmButton = (Button) view.findViewById(R.id.btn_ok);
            clickDialog.setContentView(view);
        }

        // Close only dismisses and calls nothing on the listener.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    clickDialog.dismiss();
                } catch (IllegalArgumentException ignored) {
                }
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming calls listener.onRefresh, then dismisses. The listener is captured
                // again on each call, so it is always the one from the latest long press.
                listener.onRefresh();
                try {
                    clickDialog.dismiss();
                } catch (IllegalArgumentException ignored) {
                }
            }
        });
        // Same four-fifths width and failure reset as the long-click dialog.
        try {
            clickDialog.show();
            WindowManager.LayoutParams params = clickDialog.getWindow().getAttributes();
            params.width = DisplayUtils.screenWidth / 5 * 4;
            clickDialog.getWindow().setAttributes(params);
        } catch (Exception e) {
            e.printStackTrace();
            clickDialog = null;
        }

    }

    //显示信息弹出框
    private void showInfoDialog(MessageBean message) {
        // Built once. Its labels are kept in fields, so every call must overwrite each text and
        // visibility it relies on.
        if (infoDialog == null) {
            infoDialog = new Dialog(context, R.style.DisableDialogBorder);
            View view = inflater.inflate(R.layout.im_message_information, null);
            infoDialog.setContentView(view);
            typeText = (TextView) view.findViewById(R.id.type);
            formLabel = (TextView) view.findViewById(R.id.formorto);
            addressText = (TextView) view.findViewById(R.id.address);
            sendTimeLabel = (TextView) view.findViewById(R.id.sendorrecieve);
            timeText = (TextView) view.findViewById(R.id.time);
            sizeLabel = (TextView) view.findViewById(R.id.sizetag);
            sizeText = (TextView) view.findViewById(R.id.size);
            statusText = (TextView) view.findViewById(R.id.status);
        }
        // getSendTime supplies the time for both directions; only the label beside it changes.
        timeText.setText(AmountFormats.Formats.dateFormat.format(new Date(message.getSendTime())));

        // Own messages read "to" and "send time", received ones "from" and "receive time".
        if (message.isFromMe()) {
            formLabel.setText("给：");
            sendTimeLabel.setText("发送时间：");
        } else {
            formLabel.setText("来自：");
            sendTimeLabel.setText("接收时间：");
        }
        // The counterpart id is written but then hidden along with its label, so that row never
        // shows.
        addressText.setText(message.getUserId());
        formLabel.setVisibility(View.GONE);
        addressText.setVisibility(View.GONE);
        // The last digit of the subject picks the kind, the same across the 10s to 40s: 0 text, 1
        // picture, 2 voice, 3 video, 4 location, 6 file, 7 and 8 other. A subject matching none
        // leaves the type and size from the previous show.
        switch (message.getSubject()) {
            case 10:
            case 20:
            case 30:
            case 40:
                typeText.setText("文本");
                sizeText.setVisibility(View.GONE);
                sizeLabel.setVisibility(View.GONE);
                break;
            case 11:
            case 21:
            case 31:
            case 41:
                typeText.setText("图片");
                // Size of the first annex. A non-numeric value is logged and stays 0, shown as
                // zero KB. For "2048", 2048 / 1024 = 2.0 before decimalFormat renders it.
                int fileSize = 0;
                try {
                    fileSize = Integer.valueOf(message.getBody().getAnnex().get(0).getFileSize());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                // The float cast before dividing keeps the fraction: 1536 bytes give 1.5, not 1.
                float size = (float) fileSize / 1024;
                String str = AmountFormats.Formats.decimalFormat.format(size);
                sizeText.setText(str + "KB");
                sizeText.setVisibility(View.VISIBLE);
                sizeLabel.setVisibility(View.VISIBLE);
                break;
            case 13:
            case 23:
            case 33:
            case 43:
                typeText.setText("视频");
                // Video sizes follow the same parse-to-KB path as pictures.
                int videoSize = 0;
                try {
                    videoSize = Integer.valueOf(message.getBody().getAnnex().get(0).getFileSize());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                float videoFileSize = (float) videoSize / 1024;
                String videoSizeStr = AmountFormats.Formats.decimalFormat.format(videoFileSize);
                sizeText.setText(videoSizeStr + "KB");
                sizeText.setVisibility(View.VISIBLE);
                sizeLabel.setVisibility(View.VISIBLE);
                break;
            case 12:
            case 22:
            case 32:
            case 42:
                typeText.setText("语音");
                // Voice sizes follow the same parse-to-KB path.
                int audioSize = 0;
                try {
                    audioSize = Integer.valueOf(message.getBody().getAnnex().get(0).getFileSize());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                float audioFileSize = (float) audioSize / 1024;
                String audioSizeStr = AmountFormats.Formats.decimalFormat.format(audioFileSize);
                sizeText.setText(audioSizeStr + "KB");
                sizeText.setVisibility(View.VISIBLE);
                sizeLabel.setVisibility(View.VISIBLE);
                break;
            case 14:
            case 24:
            case 34:
            case 44:
                typeText.setText("位置");
                sizeText.setVisibility(View.GONE);
                sizeLabel.setVisibility(View.GONE);
                break;
            case 17:
            case 18:
            case 27:
            case 28:
            case 37:
            case 38:
            case 47:
            case 48:
                typeText.setText("其他");
                sizeText.setVisibility(View.GONE);
                sizeLabel.setVisibility(View.GONE);
                break;
            case 16:
            case 26:
            case 36:
            case 46:
                typeText.setText("文件");
                // Files switch to MB above 1024 KB. 2,097,152 bytes give size4 = 2048, so size5 =
                // 2 and the text ends in MB. 512,000 bytes give 500 and stay in KB.
                int size3 = 0;
                try {
                    size3 = Integer.valueOf(message.getBody().getAnnex().get(0).getFileSize());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                float size4 = (float) size3 / 1024;
                if (size4 > 1024) {
                    float size5 = (float) size3 / 1024 / 1024;
                    sizeText.setText(AmountFormats.Formats.decimalFormat.format(size5) + "MB");
                } else {
                    sizeText.setText(AmountFormats.Formats.decimalFormat.format(size4) + "KB");
                }
                sizeText.setVisibility(View.VISIBLE);
                sizeLabel.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }

        // Send flag to status: -1 failed, 0 sending, 1 sent, 2 delivered, 3 and 5 read, 4 unread.
        // Any other value keeps the status text from the previous show.
        if (message.getSendFlag() == -1) {
            statusText.setText("发送失败");
        } else if (message.getSendFlag() == 0) {
            statusText.setText("正在发送");
        } else if (message.getSendFlag() == 1) {
            statusText.setText("已发送");
        } else if (message.getSendFlag() == 2) {
            statusText.setText("已送达");
        } else if (message.getSendFlag() == 3) {
            statusText.setText("已阅读");
        } else if (message.getSendFlag() == 4) {
            statusText.setText("未阅读");
        } else if (message.getSendFlag() == 5) {
            statusText.setText("已阅读");
        }
        // Same four-fifths width and failure reset as the other dialogs.
        try {
            infoDialog.show();
            WindowManager.LayoutParams params = infoDialog.getWindow().getAttributes();
            params.width = DisplayUtils.screenWidth / 5 * 4;
            infoDialog.getWindow().setAttributes(params);
        } catch (Exception e) {
            e.printStackTrace();
            infoDialog = null;
        }
    }

    //显示加密信息弹出框
    private void showLockDialog(final SecretMsgContentView secretMsgContentView, final ChatItemView.ChatActionListener listener,
                                final Intent intent, final Boolean SnapChat, final int subject) {
        // Password dialog, built once with no title bar. requestWindowFeature has to run before
        // setContentView, which is why it comes first.
        if (lockDialog == null) {
            lockDialog = new Dialog(this.context, R.style.DisableDialogBorder);
            lockDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View view = inflater.inflate(R.layout.im_lock_dialog, null);
            lockEditText = (EditText) view.findViewById(R.id.et_lock);
            lockCancelButton = (Button) view.findViewById(R.id.lock_cancle);
            lockOkButton = (Button) view.findViewById(R.id.lock_ok);
            lockDialog.setContentView(view);
        }
        // OK trims the input, and an empty entry only shows a 4-second toast. Otherwise the md5
        // result of the entry is compared with the stored password from RegistrationStore.getInfo.
        lockOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String input = lockEditText.getText().toString().trim();
                if (TextUtils.isEmpty(input)) {
                    SuperToastFactory.create(context, "输入不能为空！",
                            SuperToast.a_2.f, 4000).show();
                } else {
                    input = RegistrationStore.md5(input);
                    if (RegistrationStore.getInfo(context) != null) {
                        if (TextUtils.equals(RegistrationStore.getInfo(context).getPassword(), input)) {
                            // Read at tap time, so this is the message of the most recently
                            // clicked secret view.
                            final MessageBean message = lockMessage;
                            try {
                                lockDialog.dismiss();
                            } catch (IllegalArgumentException ignored) {
                            }
                            // On a match the dialog closes, the prepared intent starts, setRead
                            // updates the view and onAvatarClick reports the packet id.
                            context.startActivity(intent);
                            secretMsgContentView.setRead(message);
                            listener.onAvatarClick(message.getPacketID());
                            // onNameClick follows only when SnapChat is true.
                            if (SnapChat) {
                                listener.onNameClick(message.getPacketID());
                            }
                        } else {
                            // On a mismatch the field is cleared for another try, and the dialog
                            // stays open.
                            lockEditText.setText("");
                            SuperToastFactory.create(context, "密码错误，请重新输入！",
                                    SuperToast.a_2.h, 5000).show();
                        }
                    } else {
                        // When no stored registration info exists, a toast asks the user to log in
                        // again, and nothing opens.
                        SuperToastFactory.create(context, "您的登录信息已过期，请重新登录！",
                                SuperToast.a_2.h, 5000).show();
                    }
                }
            }
        });
        // Cancel only dismisses. lockMessage keeps its value until the next secret tap.
        lockCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    lockDialog.dismiss();
                } catch (IllegalArgumentException ignored) {
                }
            }

        });
        try {
            lockDialog.show();
            WindowManager.LayoutParams params = lockDialog.getWindow().getAttributes();
            params.width = DisplayUtils.screenWidth / 5 * 4;
            lockDialog.getWindow().setAttributes(params);
            // The keyboard is opened 200 ms later from the field's own queue, after show has
            // returned.
            lockEditText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    KeyboardUtils.openSoftKeyboard(lockEditText);
                }
            }, 200);
            // The field is cleared and focused on every show, so an entry from an earlier attempt
            // is never carried over.
            lockEditText.setText("");
            lockEditText.requestFocusFromTouch();
        } catch (Exception e) {
            // A failed show drops the cached dialog so the next secret tap rebuilds it.
            e.printStackTrace();
            lockDialog = null;
        }
    }

    private void saveMedia(final MessageBean message) {
        // With no annex there is nothing to save. Otherwise only the first annex is used.
        if (message.getBody().getAnnex() == null || message.getBody().getAnnex().size() < 1)
            return;
        final MultimediaDomain media = message.getBody().getAnnex().get(0);
        // The subject decides the media kind: voice for 12, 22, 32 and 42, pictures for 11, 21, 31
        // and 41, video only for 13. Any other subject does nothing.
        switch (message.getSubject()) {
            case 12:
            case 22:
            case 32:
            case 42: {
                // Copies from the hidden voice folder, and a null result from importAudio means
                // failure. On success the media scanner is told the new path, so other apps can
                // list the file.
                String file = FileHelper.importAudio(FileHelper.getHiddenVoiceDir() + media.getFilePath());
                if (file != null) {
                    SuperToastFactory.create(context, "语音已保存到:" + file,
                            SuperToast.a_2.c, 6500).show();
                    MediaScannerConnection.scanFile(context, new String[]{file}, null, null);
                } else {
                    SuperToastFactory.create(context, "语音保存失败！",
                            SuperToast.a_2.h, 4500).show();
                }
                break;
            }
            case 11:
            case 21:
            case 31:
            case 41: {
                // Own pictures already sit in the hidden image folder and are copied directly.
                // Received ones are fetched by ImageDownloadTask first.
                if (message.isFromMe()) {
                    try {
                        String file = FileHelper.importImage(FileHelper.getHiddenImageDir() + media.getFilePath());
                        if (file != null) {
                            SuperToastFactory.create(context, "图片已保存到:" + file,
                                    SuperToast.a_2.c, 6500).show();
                            MediaScannerConnection.scanFile(context, new String[]{file}, null, null);
                        } else {
                            SuperToastFactory.create(context, "图片保存失败！",
                                    SuperToast.a_2.h, 4500).show();
                        }
                    } catch (Exception e) {
                        // An exception from importImage is only logged, and no toast is shown for
                        // it.
                        e.printStackTrace();
                    }
                } else {
                    // execute runs the download on a background thread and reports on the main
                    // thread in onPostExecute.
                    new ImageDownloadTask().execute(media.getFileUrl());
                }
                break;
            }
            case 13: {
                // Video is copied from the hidden video folder with the same toast and scan
                // handling as voice.
                String file = FileHelper.importVideo(FileHelper.getHiddenVideoDir() + media.getFilePath());
                if (file != null) {
                    SuperToastFactory.create(context, "视频已保存到:" + file,
                            SuperToast.a_2.c, 6500).show();
                    MediaScannerConnection.scanFile(context, new String[]{file}, null, null);
                } else {
                    SuperToastFactory.create(context, "视频保存失败！",
                            SuperToast.a_2.h, 4500).show();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * 为SystemMsg创建一个LinearLayout
     */
    public LinearLayout createSystemMsgView() {
        // The holder is stored as the tag, so bindSystemMsg reuses the looked-up views instead of
        // searching again.
        LinearLayout root = (LinearLayout) inflater.inflate(R.layout.view_system_msg_list_item_content, null);
        root.setTag(new SystemMsgHolder(root));

        // Fixed width of 220 dp, the same as the text bubble's maximum. The params are set here
        // because inflation without a parent dropped the layout's own.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.width = DisplayUtils.dpToPx(context, 220);
        root.setLayoutParams(params);
        root.setPadding(0, 0, 0, 0);
        return root;
    }

    public LinearLayout bindSystemMsg(LinearLayout root, final MessageBean message, final
    ChatItemView.ChatActionListener listener) {

        final SystemMsgHolder viewContainer;
        // Reuses the holder from the tag. A missing or foreign tag gets a fresh holder, which is
        // not stored back, so the next bind searches again.
        Object tag = root.getTag();
        if (tag == null) {
            viewContainer = new SystemMsgHolder(root);
        } else if (tag instanceof SystemMsgHolder) {
            viewContainer = (SystemMsgHolder) root.getTag();
        } else {
            viewContainer = new SystemMsgHolder(root);
        }

        final List<MultimediaDomain> annexList = message.getBody().getAnnex();
        if (null != annexList && annexList.size() > 0) {
            // Names look like "<encoded>_<suffix>". The part before the last underscore is Base64
            // text of a URL-encoded name. The shown name is that decoded name plus everything from
            // the last dot, or from the last underscore when there is no dot.
            String fileName = annexList.get(0).getFileName();
            /*文件名在最后一个下划线前为Base64编码的名称，需解码还原*/
            int position = fileName.lastIndexOf("_");
            int point = fileName.lastIndexOf(".");
            // An underscore at index 0, or none at all, leaves the name exactly as stored.
            if (position > 0) {
                byte[] bytes = fileName.substring(0, position).getBytes();
                String temp = new String(Base64.decode(bytes, 2));
                String name = "";
                try {
                    // A failed URL decode leaves name empty, so only the extension or suffix is
                    // shown.
                    name = URLDecoder.decode(temp, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                if (point != -1) {
                    fileName = name + fileName.substring(point);
                } else {
                    fileName = name + fileName.substring(position);
                }
            }

            // Size is turned into text by concatenation, so it can be parsed as a float below.
            String size = annexList.get(0).getFileSize() + "";
            final String url = annexList.get(0).getFileUrl();
            // Annex type "1" shows the picture, "4" shows the attachment row, and anything else
            // hides both.
            if (TextUtils.equals(annexList.get(0).getType(), "1")) {
                //图片类型
                viewContainer.picView.setVisibility(View.VISIBLE);
                viewContainer.attachmentLayout.setVisibility(View.GONE);
                // The tap reads the URL again at click time and opens it full screen only when it
                // is not empty.
                viewContainer.picView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String imageUrl = annexList.get(0).getFileUrl();
                        if (!TextUtils.isEmpty(imageUrl)) {
                            DialogUtils.createFullscreenImageDialog(context, imageUrl).show();
                        }
                    }
                });

                if (!TextUtils.isEmpty(url)) {
                    // fitCenter keeps the whole picture visible, and the error drawable replaces
                    // it if loading fails.
                    Glide.with(context)
                            .load(url)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .fitCenter().error(R.drawable.ic_load_failure)
                            .crossFade()
                            .into(viewContainer.picView);
                }

            } else if (TextUtils.equals(annexList.get(0).getType(), "4")) {
                viewContainer.picView.setVisibility(View.GONE);
                viewContainer.attachmentLayout.setVisibility(View.VISIBLE);
                if (null != fileName) {
                    viewContainer.fileNameText.setText(fileName);
                    // The extension is the text after the last dot, or the whole name when there
                    // is none. The contains checks accept any part of "pptx", "xlsx" or "docx", so
                    // "ppt", "xls" and "doc" get the same icons. Unmatched types use
                    // notice_ic_pic_file.
                    String end = fileName.split("\\.")[fileName.split("\\.").length - 1];
                    if ("pptx".contains(end)) {
                        viewContainer.typeIcon.setImageResource(R.drawable.notice_ic_ppt_file);
                    } else if (end.equals("txt")) {
                        viewContainer.typeIcon.setImageResource(R.drawable.notice_ic_txt_file);
                    } else if ("xlsx".contains(end)) {
                        viewContainer.typeIcon.setImageResource(R.drawable.notice_ic_dxf_file);
                    } else if ("docx".contains(end)) {
                        viewContainer.typeIcon.setImageResource(R.drawable.notice_ic_doc_file);
                    } else if (end.equals("pdf")) {
                        viewContainer.typeIcon.setImageResource(R.drawable.notice_ic_pdf_file);
                    } else {
                        viewContainer.typeIcon.setImageResource(R.drawable.notice_ic_pic_file);
                    }
                }
                if (null != size) {
                    // One MB or more (1024 * 1024 bytes) is shown in MB, anything smaller in KB.
                    // Multiplying by 100, rounding and dividing by 100 keeps two decimals:
                    // 1,572,864 bytes show 1.5MB and 1,536 show 1.5KB.
                    Float fileSize = Float.parseFloat(size);
                    if ((fileSize / 1024 / 1024) >= 1) {
                        float mSize = Math.round((fileSize / 1024 / 1024) * 100) / 100f;
                        viewContainer.fileSizeText.setText(mSize + "MB");
                    } else {
                        float kSize = Math.round((fileSize / 1024) * 100) / 100f;
                        viewContainer.fileSizeText.setText(kSize + "KB");
                    }
                }

                // The tap repeats the name decoding on the current annex. It starts
                // AnnexDownloadActivity only when the name, size and URL are all non-empty.
                viewContainer.attachmentLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String fileName = annexList.get(0).getFileName();
                        /*文件名在最后一个下划线前为Base64编码的名称，需解码还原*/
                        int position = fileName.lastIndexOf("_");
                        int point = fileName.lastIndexOf(".");
                        if (position > 0) {
                            byte[] bytes = fileName.substring(0, position).getBytes();
                            String temp = new String(Base64.decode(bytes, 2));
                            String name = "";
                            try {
                                name = URLDecoder.decode(temp, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            if (point != -1) {
                                fileName = name + fileName.substring(point);
                            } else {
                                fileName = name + fileName.substring(position);
                            }
                        }

                        String size = annexList.get(0).getFileSize() + "";
                        String url = annexList.get(0).getFileUrl();
                        if (!TextUtils.isEmpty(fileName) && !TextUtils.isEmpty(size) && !TextUtils.isEmpty(url)) {
                            Intent in = AnnexDownloadActivity.createIntent(context,
                                    fileName, size, url);
                            context.startActivity(in);
                        }
                    }
                });
            } else {
                viewContainer.picView.setVisibility(View.GONE);
                viewContainer.attachmentLayout.setVisibility(View.GONE);
            }
        } else {
            viewContainer.picView.setVisibility(View.GONE);
            viewContainer.attachmentLayout.setVisibility(View.GONE);
        }

        // The check area shows only with a redirect URL. Its tap handler below checks the URL
        // again at tap time.
        if (!TextUtils.isEmpty(message.getBody().getRedirectUrl())) {
            viewContainer.checkContainer.setVisibility(View.VISIBLE);
        } else {
            viewContainer.checkContainer.setVisibility(View.GONE);
        }

        // An empty title hides the title view, so a reused row never shows an old title.
        String title = message.getBody().getTitle();
        if (TextUtils.isEmpty(title)) {
            viewContainer.titleText.setVisibility(View.GONE);
        } else {
            viewContainer.titleText.setText(title);
            viewContainer.titleText.setVisibility(View.VISIBLE);
        }

        // Hidden first, then shown again only when there is a sender.
        viewContainer.fromLayout.setVisibility(View.GONE);
        String sender = message.getBody().getNoticeSender();
        if (TextUtils.isEmpty(sender)) {
            viewContainer.fromLayout.setVisibility(View.GONE);
        } else {
            viewContainer.fromLayout.setVisibility(View.VISIBLE);
            // Every "@" in the sender becomes four spaces, e.g. "a@b" shows as "a    b".
            sender = sender.replace("@", "    ");
            viewContainer.fromText.setText(sender);
        }

        // Content goes through RichTextHelper so image spans render inside the text.
        RichTextHelper.setTextWithImageSpans(this.context, viewContainer.contentText, message.getBody().getContent(), true);
        viewContainer.checkContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens CommonWebActivity with the redirect URL and the title, or the default
                // title text when the message has none. An empty URL does nothing.
                String url = message.getBody().getRedirectUrl();
                if (TextUtils.isEmpty(url) || url == null) {
                    return;
                }

                String title = message.getBody().getTitle();
                if (title == null || title.isEmpty()) {
                    title = "详细信息";
                }
                Intent in = new Intent(context, CommonWebActivity.class);
                in.putExtra("url", url);
                in.putExtra("titleContent", title);
                context.startActivity(in);
            }
        });

        // Only the content block answers long presses.
        viewContainer.contentLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showLongClickDialog(message, listener);
                return true;
            }
        });
        return root;
    }

    /**
     * 为bussinessMessage创建一个LinearLayout
     */
    public LinearLayout createBusinessMsgView() {
        // Same holder-in-tag and fixed 220 dp width as the system notice view.
        LinearLayout root = (LinearLayout) inflater.inflate(R.layout.view_bussiness_msg_list_item_content, null);
        root.setTag(new BusinessMsgHolder(root));

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.width = DisplayUtils.dpToPx(context, 220);
        root.setLayoutParams(params);
        root.setPadding(0, 0, 0, 0);
        return root;
    }

    public LinearLayout bindBusinessMsg(LinearLayout root, final MessageBean message, final ChatItemView
            .ChatActionListener listener) {
        final BusinessMsgHolder viewContainer;
        // Same holder lookup as bindSystemMsg; a fresh holder is not stored back.
        Object tag = root.getTag();
        if (tag == null) {
            viewContainer = new BusinessMsgHolder(root);
        } else if (tag instanceof BusinessMsgHolder) {
            viewContainer = (BusinessMsgHolder) root.getTag();
        } else {
            viewContainer = new BusinessMsgHolder(root);
        }
        // An empty title hides the title view.
        String title = message.getBody().getTitle();
        if (TextUtils.isEmpty(title)) {
            viewContainer.titleText.setVisibility(View.GONE);
        } else {
            viewContainer.titleText.setText(title);
            viewContainer.titleText.setVisibility(View.VISIBLE);
        }


        // The title is set again on every path, so a null title becomes empty text while the
        // visibility chosen above still applies.
        viewContainer.titleText.setText(message.getBody().getTitle());
        // Body type "210" shows a brand icon chosen by category "1" to "5". Any other category
        // keeps the icon the reused view already had.
        if ("210".equals(message.getBody().getType())) {
            viewContainer.brandImage.setVisibility(View.VISIBLE);
            if (message.getBody().getCategory().equals("1")) {
                viewContainer.brandImage.setImageResource(R.drawable.icon_mobile_pay);
            } else if (message.getBody().getCategory().equals("2")) {
                viewContainer.brandImage.setImageResource(R.drawable.icon_unicom_pay);
            } else if (message.getBody().getCategory().equals("3")) {
                viewContainer.brandImage.setImageResource(R.drawable.icon_telecom_pay);
            } else if (message.getBody().getCategory().equals("4")) {
                viewContainer.brandImage.setImageResource(R.drawable.icon_unionpay);
            } else if (message.getBody().getCategory().equals("5")) {
                viewContainer.brandImage.setImageResource(R.drawable.icon_alipay_pay);
            }
        } else {
            viewContainer.brandImage.setVisibility(View.GONE);
        }

        List<MultimediaDomain> annexList = message.getBody().getAnnex();
        // A picture appears only when the first annex has a URL. Glide resizes it to the two
        // banner dimensions and crops it to fill.
        if (annexList != null && annexList.size() > 0) {
            if (TextUtils.isEmpty(annexList.get(0).getFileUrl())) {
                viewContainer.picImage.setVisibility(View.GONE);
            } else {
                Glide.with(context)
                        .load(annexList.get(0).getFileUrl())
                        .override(
                                context.getResources().getDimensionPixelSize(R.dimen.ymeng_iv_banner_crop_width_size),
                                context.getResources().getDimensionPixelSize(R.dimen.ymeng_iv_banner_crop_height_size))
                        .crossFade()
                        .centerCrop()//居中、裁剪
                        .into(viewContainer.picImage);
                viewContainer.picImage.setVisibility(View.VISIBLE);
            }
        } else {
            viewContainer.picImage.setVisibility(View.GONE);
        }

        // The null test runs first and sets both the check text and the line. The emptiness test
        // that follows also hides both for an empty URL.
        if (message.getBody().getRedirectUrl() == null) {
            viewContainer.checkText.setVisibility(View.GONE);
            viewContainer.lineView.setVisibility(View.GONE);
        } else {
            viewContainer.checkText.setVisibility(View.VISIBLE);
            viewContainer.lineView.setVisibility(View.VISIBLE);
        }

        if (TextUtils.isEmpty(message.getBody().getRedirectUrl())) {
            viewContainer.checkText.setVisibility(View.GONE);
            viewContainer.lineView.setVisibility(View.GONE);
        } else {
            viewContainer.checkText.setVisibility(View.VISIBLE);
            viewContainer.checkText.setVisibility(View.VISIBLE);
        }

        // Any click handler left on the content text from a previous bind is removed. The root
        // layout's handler below takes taps.
        viewContainer.contentText.setOnClickListener(null);
        // Full-width characters are converted before rendering, e.g. the full-width digits one and
        // two become "12".
        String s = toHalfWidth(message.getBody().getContent());
        RichTextHelper.setTextWithImageSpans(this.context, viewContainer.contentText, s, true);
        // The whole card opens CommonWebActivity with the redirect URL and the title, or the
        // default title text. An empty URL does nothing.
        viewContainer.rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = message.getBody().getRedirectUrl();
                if (TextUtils.isEmpty(url) || url == null) {
                    return;
                }

                String title = message.getBody().getTitle();
                if (title == null || title.isEmpty()) {
                    title = "详细信息";
                }
                Intent in = new Intent(context, CommonWebActivity.class);
                in.putExtra("url", url);
                in.putExtra("titleContent", title);
                context.startActivity(in);
            }
        });

        // Long presses anywhere on the card open the shared action dialog.
        viewContainer.rootLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showLongClickDialog(message, listener);
                return true;
            }
        });

        return root;
    }

    /**
     * 全角字符转半角
     */
    public static String toHalfWidth(String QuStr) {
        // A null argument throws on toCharArray. The array is edited in place and then copied into
        // a new String.
        char[] chars = QuStr.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // The ideographic space U+3000 becomes a plain space.
            if (chars[i] == '\u3000') {
                chars[i] = ' ';
            } else if (chars[i] > '\uFF00' && chars[i] < '\uFF5F') {
                // Only U+FF01 to U+FF5E are moved: subtracting 65248 (0xFEE0) maps them onto ASCII
                // U+0021 to U+007E, so U+FF21 becomes U+0041 "A". U+FF00 and U+FF5F fall outside
                // the bounds and stay unchanged.
                chars[i] = (char) (chars[i] - 65248);
            }
        }
        String result = new String(chars);
        return result;
    }

    /**
     * Background save for received pictures: doInBackground fetches the file, and onPostExecute
     * copies it on the main thread and reports the result. As an inner class it holds the factory,
     * and with it context, until it finishes.
     */
    class ImageDownloadTask extends AsyncTask<String, Integer, File> {

        @Override
        protected File doInBackground(String... params) {
            return downloadImage(params);
        }

        @Override
        protected void onPostExecute(File file) {
            saveDownloadedImage(file);
        }

        protected File downloadImage(String... params) {
            // Only the first argument is used. Glide's downloadOnly at screen size blocks in get()
            // until the file is in Glide's cache, which is allowed here because this runs on the
            // worker thread. Any failure returns null.
            String url = params[0];
            File file = null;
            try {
                file = Glide.with(context)
                        .load(url)
                        .downloadOnly(DisplayUtils.screenWidth, DisplayUtils.screenHeight).get();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return file;
        }

        protected void saveDownloadedImage(File file) {
            // null means the download failed. Otherwise the cached file is copied out with
            // importImage and the copy is passed to the media scanner.
            if (file == null) {
                SuperToastFactory.create(context, "图片保存失败！",
                        SuperToast.a_2.h, 4500).show();
            } else {
                String image = null;
                try {
                    // An exception from importImage leaves image null, which leads to the failure
                    // toast below.
                    image = FileHelper.importImage(file.getAbsolutePath());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (image != null) {
                    SuperToastFactory.create(context, "图片已保存到:" + image,
                            SuperToast.a_2.c, 6500).show();
                    MediaScannerConnection.scanFile(context, new String[]{image}, null, null);
                } else {
                    SuperToastFactory.create(context, "图片保存失败！",
                            SuperToast.a_2.h, 4500).show();
                }
            }
        }
    }

    /**
     * 为SystemMsg的View创建一个容器，将一些重要变量与view绑定
     */
    class SystemMsgHolder {
        /**
         * Views of the system notice layout, looked up once in the constructor and reused on every
         * bind.
         */
        private TextViewFixTouchConsume contentText;
        private FrameLayout checkContainer;
        private TextView titleText;
        private ImageView picView;
        private LinearLayout contentLayout;
        private TextView fromText;
        private LinearLayout fromLayout;

        /**
         * Parts of the attachment row, used when the first annex has type "4".
         */
        private RelativeLayout attachmentLayout;
        private ImageView typeIcon;
        private TextView fileNameText;
        private TextView fileSizeText;


        SystemMsgHolder(View root) {
            // Each id must exist in the inflated layout with the cast type, or the cast throws. A
            // missing id leaves the field null.
            contentText = (TextViewFixTouchConsume) root.findViewById(R.id.tv_item_sys_msg_content);
            checkContainer = (FrameLayout) root.findViewById(R.id.fl_msg_check_container);
            titleText = (TextView) root.findViewById(R.id.tv_item_sys_msg_title);
            fromText = (TextView) root.findViewById(R.id.tv_item_sys_msg_from);
            picView = (ImageView) root.findViewById(R.id.iv_item_sys_msg_pic);
            contentLayout = (LinearLayout) root.findViewById(R.id.ll_item_sys_msg_content);
            fromLayout = (LinearLayout) root.findViewById(R.id.ll_item_sys_msg_from);
            attachmentLayout = (RelativeLayout) root.findViewById(R.id.rl_notice_attachment);
            typeIcon = (ImageView) root.findViewById(R.id.iv_notice_type);
            fileNameText = (TextView) root.findViewById(R.id.tv_notice_filename);
            fileSizeText = (TextView) root.findViewById(R.id.tv_notice_filesize);
        }
    }


    /**
     * 为BussinessMsg创建一个viewContainer，将一些重要变量与view绑定
     */
    class BusinessMsgHolder {

        /**
         * Views of the business notice layout, public and filled once in the constructor.
         */
        public TextViewFixTouchConsume contentText;
        public TextView checkText;
        public TextView titleText;
        public ImageView picImage;
        public ImageView brandImage;
        public View lineView;
        public LinearLayout rootLayout;


        public BusinessMsgHolder(View root) {
            // Same lookup rules as SystemMsgHolder. rootLayout takes taps and long presses for the
            // whole card.
            rootLayout = (LinearLayout) root.findViewById(R.id.ll_item_bus_msg);
            brandImage = (ImageView) root.findViewById(R.id.iv_msg_brand);
            contentText = (TextViewFixTouchConsume) root.findViewById(R.id.tv_content);
            titleText = (TextView) root.findViewById(R.id.tv_item_bus_msg_title);
            checkText = (TextView) root.findViewById(R.id.tv_item_bus_msg_check);
            picImage = (ImageView) root.findViewById(R.id.iv_item_bus_msg_pic);
            lineView = (View) root.findViewById(R.id.v_item_bus_msg_line);

        }
    }
}
