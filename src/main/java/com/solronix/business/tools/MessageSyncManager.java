package com.solronix.business.tools;

import android.content.Context;
import android.content.Intent;

import com.solronix.business.api.HttpApi;
import com.solronix.business.cache.db.AppVersionStore;
import com.solronix.business.domain.http.HttpGetMsgRespDomain;
import com.solronix.business.domain.http.HttpGetMsgRespParamDomain;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MessageSyncManager {

    private ExecutorService executor            = Executors.newFixedThreadPool(4);
    private static MessageSyncManager instance  = null;
    private Context appContext                  = null;

    private MessageSyncManager(Context context) {
        this.appContext = context.getApplicationContext();
        // dataStore's null initializer runs before this body, so the value set here stands.
        this.dataStore  = AppVersionStore.getInstance(appContext);
    }

    public static MessageSyncManager getInstance(Context context) {
        if (instance == null) {
            instance = new MessageSyncManager(context);
        }
        return instance;
    }

    private AppVersionStore dataStore       = null;


    public void fetchMessages(final String accountId, final String lastMsgId, final String token, final boolean notify, final String sign) {

        executor.execute(new Runnable() {
            @Override
            public void run() {
                HttpGetMsgRespDomain domain             = HttpApi.getMessages(accountId, token, lastMsgId, sign);

                if (domain != null) {
                    if (domain.getCode() == 200) {
                        List<HttpGetMsgRespParamDomain> msgList  = domain.getData();
                        // An empty page returns before the count check below, so paging stops
                        // here.
                        if(msgList == null || msgList.isEmpty()){
                            return;
                        }
                        if (dataStore.saveMessages(domain.getData()) > 0) {

                            // Only the first message of the page goes into the notification. The
                            // unread-count broadcast is sent whenever at least one message was
                            // saved.
                            if(notify){

                                //发送通知信息
                                AppUtil.showMessageNotification(appContext, msgList.get(0).getSender(),
                                        "星联", msgList.get(0).getBody().getContent(),
                                        msgList.get(0).getMsgType(), msgList.get(0).getMsgId());
                            }

                            //此处发送通知去界面刷新IM消息未读数量显示
                            Intent intent = new Intent("com.solronix.yuanmeng.action.refreshMsgUnReadCount");
                            appContext.sendBroadcast(intent);

                        }
                    }
                    // Reached for any response code. A positive count requests the next page from
                    // the last message id, as a new task on the pool rather than on this stack.
                    if (domain.getCount() > 0) {
                        String lastMsgId    = domain.getData().get(domain.getData().size() - 1).getMsgId();
                        fetchMessages(accountId, lastMsgId, token, notify, sign);
                    }
                }
            }
        });
    }    
    
    
}
