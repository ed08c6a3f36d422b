/*
 * Shows a non-text message as one rich card built from the business-message list item layout.
 * onCreate must run setupTitleBar before setupMessage, since setupMessage reads the title bar's
 * info button, and setupMessage before setupContainer, which needs the message and subject. For
 * received messages of subject 37, 47, 38 or 48, countdownTask counts down on the shared handler
 * and calls finish at zero. finish then deletes the message locally, broadcasts its destruction
 * and stops media playback. createItemView inflates and sizes the card, bindItemView fills it from
 * the message body, and toHalfWidth normalises the body text first.
 */
package com.solronix.business.im.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.solronix.business.R;
import com.solronix.business.cache.db.AppVersionStore;
import com.solronix.business.domain.msg.MultimediaDomain;
import com.solronix.business.im.domain.MessageBean;
import com.solronix.business.im.media.MediaPlayerHelper;
import com.solronix.business.tools.RichTextHelper;
import com.solronix.business.tools.TitleBarHelper;
import com.solronix.business.tools.DisplayUtils;
import com.solronix.business.tools.JidUtils;
import com.solronix.business.ui.base.BaseActivity;
import com.solronix.business.web.CommonWebActivity;
import com.solronix.business.widget.MySelectTextView;
import com.solronix.business.widget.TextViewFixTouchConsume;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * 消息详情 非文本消息
 */
public class OtherMessageInfoActivity extends BaseActivity {

    private TitleBarHelper titleBar;
    /**
     * Shared media player helper obtained in setupMessage; finish stops it.
     */
    private MediaPlayerHelper messageManager;
    private MessageBean message;
    private LinearLayout container;
    private Handler handler = new Handler();
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm", Locale.getDefault());
    private int subject;
    private MySelectTextView countdownText;
    /**
     * Seconds shown in the title bar. The first tick runs at once, so the screen closes about 89
     * seconds after opening.
     */
    private int countdown = 90;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setChildContentView(com.solronix.business.R.layout.activity_voice_info);
        setDefaultHeadContentView();
        setupTitleBar();
        setupMessage();
        setupContainer();
    }

    /**
     * 初始化，获取消息对象，初始化语音播放管理器
     */
    private void setupMessage() {
        messageManager = MediaPlayerHelper.getInstance();
        message = (MessageBean) getIntent().getSerializableExtra("EXTRA_MESSAGE");
        subject = message.getSubject();
        // The countdown applies only to received messages of these four subjects, and the same
        // test in finish decides deletion.
        if (!message.isFromMe() && (subject == 37 || subject == 47 || subject == 38 || subject == 48)) {
            countdownText = titleBar.getTitleInfoButton();
            countdownText.setVisibility(View.VISIBLE);
            countdownText.setText(countdown + "秒");
            handler.post(countdownTask);
        }
    }

    /**
     * 倒计时任务
     */
    Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            // Each run decrements the count, then reposts itself one second later while time
            // remains, or calls finish once it reaches zero.
            countdown--;
            if (countdown > 0) {
                countdownText.setText(countdown + "秒");
                handler.postDelayed(this,1000);
            } else {
                finish();
            }
        }
    };

    private void setupTitleBar(){
        titleBar = new TitleBarHelper(this);
        titleBar.setTitle("消息详情")
                .setContactNameClick(0, null)
                .setBackButton(com.solronix.business.R.drawable.cceim_ic_return_title, null,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                finish();
                            }
                        });
    }

    /**
     * 设置消息内容
     */
    private void setupContainer() {
        container = (LinearLayout) findViewById(com.solronix.business.R.id.ll_voice_info);
        // Either branch inflates one item, binds this message to it and adds it as the container's
        // only child.
        if (subject != 37 && subject != 47 && subject != 27) {
            LinearLayout item = bindItemView(createItemView(), message);
            container.addView(item);
        } else {
            LinearLayout item = bindItemView(createItemView(), message);
            container.addView(item);
        }
    }

    @Override
    public void finish() {
        // Deletes the timed message from the local store by packet ID and broadcasts
        // MESSAGE_DESTRUCT with the sender JID under FROM and the packet ID under KEYID.
        if (!message.isFromMe() && (subject == 37 || subject == 47 || subject == 38 || subject == 48)) {
            AppVersionStore.getInstance(appContext).deleteMessageByPacketId(message.getPacketID());
            Intent intent = new Intent("com.solronix.business.action.MESSAGE_DESTRUCT");
            intent.putExtra("FROM", JidUtils.toJid(message.getUserId(), false));
            intent.putExtra("KEYID", message.getPacketID());
            sendBroadcast(intent);
        }
        // Stops any playback from the shared helper when the screen closes.
        if(messageManager!=null){
            messageManager.stop();
        }
        // Cancels any queued countdown tick so it cannot call finish a second time.
        handler.removeCallbacksAndMessages(null);
        super.finish();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public LinearLayout createItemView(){
        LinearLayout item;
        // Inflated with no parent, so the layout params are set explicitly below. The holder is
        // cached as the view's tag for bindItemView.
        item = (LinearLayout) LayoutInflater.from(appContext).inflate(com.solronix.business.R.layout.activity_business_msg_list_item, null);
        item.setTag(new ViewHolder(item));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        // Width is 50 less than DisplayUtils.screenWidth, for example 1030 for a screen width of
        // 1080.
        lp.width = DisplayUtils.screenWidth-50;
        item.setLayoutParams(lp);
        return item;
    }

    /**
     * 绑定数据
     */
    public LinearLayout bindItemView(LinearLayout view, final MessageBean message) {
        ViewHolder holder = (ViewHolder) view.getTag();
        if (holder == null) {
            holder = new ViewHolder(view);
        }
        holder = new ViewHolder(view);
        //标题
        String title = message.getBody().getTitle();
        // A null or empty title hides the title row.
        if(TextUtils.isEmpty(title)){
            holder.title.setVisibility(View.GONE);
        }else{
            holder.title.setText(title);
            holder.title.setVisibility(View.VISIBLE);
        }
        holder.title.setText(message.getBody().getTitle());

        //缴费小图标
        if ("210".equals(message.getBody().getType())) {
            holder.brandIcon.setVisibility(View.VISIBLE);
            if (message.getBody().getCategory().equals("1")) {
                holder.brandIcon.setImageResource(com.solronix.business.R.drawable.icon_mobile_pay);
            } else if (message.getBody().getCategory().equals("2")) {
                holder.brandIcon.setImageResource(com.solronix.business.R.drawable.icon_unicom_pay);
            } else if (message.getBody().getCategory().equals("3")) {
                holder.brandIcon.setImageResource(com.solronix.business.R.drawable.icon_telecom_pay);
            } else if (message.getBody().getCategory().equals("4")) {
                holder.brandIcon.setImageResource(com.solronix.business.R.drawable.icon_unionpay);
            } else if (message.getBody().getCategory().equals("5")) {
                holder.brandIcon.setImageResource(com.solronix.business.R.drawable.icon_alipay_pay);
            }
        }else{
            holder.brandIcon.setVisibility(View.GONE);
        }

        //图片
        List<MultimediaDomain> pics = message.getBody().getAnnex();
        // Only the first annex is shown: it is loaded from its URL, scaled to the banner crop
        // dimensions and centre-cropped with a cross-fade. No annex, or an empty URL, hides the
        // picture.
        if (pics != null && pics.size() > 0) {
            if(TextUtils.isEmpty(pics.get(0).getFileUrl())){
                holder.picture.setVisibility(View.GONE);
            }else{
                Glide.with(appContext).load(pics.get(0).getFileUrl()).override(getResources().getDimensionPixelSize(com.solronix.business.R.dimen.ymeng_iv_banner_crop_width_size),
                        getResources().getDimensionPixelSize(com.solronix.business.R.dimen.ymeng_iv_banner_crop_height_size)).crossFade().centerCrop().into(holder.picture);
                holder.picture.setVisibility(View.VISIBLE);
            }
        }else{
            holder.picture.setVisibility(View.GONE);
        }

        if (message.getBody().getRedirectUrl() == null) {
            holder.checkLink.setVisibility(View.GONE);
            holder.line.setVisibility(View.GONE);
        } else {
            holder.checkLink.setVisibility(View.VISIBLE);
            holder.line.setVisibility(View.VISIBLE);
        }

        // This empty check runs last, so it settles the link's visibility: a null or empty
        // redirect URL hides both the link and the line view.
        if (TextUtils.isEmpty(message.getBody().getRedirectUrl())) {
            holder.checkLink.setVisibility(View.GONE);
            holder.line.setVisibility(View.GONE);
        } else {
            holder.checkLink.setVisibility(View.VISIBLE);
            holder.checkLink.setVisibility(View.VISIBLE);
        }

        holder.content.setOnClickListener(null);
        String s = message.getBody().getContent();
        // Full-width characters are converted before RichTextHelper renders the text with its
        // image spans. A null content throws inside toHalfWidth.
        s = toHalfWidth(s);
        RichTextHelper.setTextWithImageSpans(appContext,holder.content,s,true);

        // The list layout's time and new-message marker are hidden in this detail view.
        holder.time.setVisibility(View.GONE);
        holder.newTips.setVisibility(View.GONE);

        //跳转链接及长按监听
        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty redirect URL makes the click do nothing. Otherwise the URL opens in
                // CommonWebActivity, titled with the message title, or with 详细信息 when that title
                // is null or empty.
                String url = message.getBody().getRedirectUrl();
                if (TextUtils.isEmpty(url) || url == null) {
                    return;
                }
                String title = message.getBody().getTitle();
                if (title == null || title.isEmpty()) {
                    title = "详细信息";
                }
                Intent toCommonWebActivity = new Intent(appContext, CommonWebActivity.class);
                toCommonWebActivity.putExtra("url", url);
                toCommonWebActivity.putExtra("titleContent", title);
                // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
                // application context rather than from this activity.
                toCommonWebActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext.startActivity(toCommonWebActivity);
            }
        });
        holder.layout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returns true to consume the long press without any further action.
                return true;
            }
        });
        return view;
    }

    /**
     * Maps the full-width space U+3000 to an ASCII space, and full-width forms U+FF01 to U+FF5E to
     * ASCII 33 to 126 by subtracting 65248. For example, the full-width exclamation mark 65281
     * becomes 33. Other characters are kept, and a null input throws NullPointerException.
     */
    public static String toHalfWidth(String str) {
        char c[] = str.toCharArray();
        for (int i = 0; i < c.length; i ++) {
            if (c[i] == 12288)  {  //处理全角空格
                c[i] = (char) 32;
            } else if (c[i] > 65280 && c[i] < 65375) {  //处理其他全角字符
                c[i] = (char) (c[i] - 65248);
            }
        }
        return new String(c);
    }

    /**
     * 每条item的VIEW持有对象
     */
    class ViewHolder {
        public LinearLayout layout;
        public ImageView brandIcon;
        public TextViewFixTouchConsume content;
        public TextView time;
        public ImageView newTips;
        public TextView title;
        public TextView checkLink;
        public ImageView picture;
        public View line;

        public ViewHolder(View view) {
            layout = (LinearLayout) view.findViewById(com.solronix.business.R.id.ll_item_bus_msg);
            brandIcon = (ImageView) view.findViewById(com.solronix.business.R.id.iv_msg_brand);
            content = (TextViewFixTouchConsume) view.findViewById(com.solronix.business.R.id.tv_content);
            time = (TextView) view.findViewById(com.solronix.business.R.id.tv_time);
            newTips = (ImageView) view.findViewById(com.solronix.business.R.id.iv_new_tips);
            title = (TextView) view.findViewById(com.solronix.business.R.id.tv_item_bus_msg_title);
            checkLink = (TextView) view.findViewById(com.solronix.business.R.id.tv_item_bus_msg_check);
            picture = (ImageView) view.findViewById(com.solronix.business.R.id.iv_item_bus_msg_pic);
            line = view.findViewById(com.solronix.business.R.id.v_item_bus_msg_line);
        }
    }
}
