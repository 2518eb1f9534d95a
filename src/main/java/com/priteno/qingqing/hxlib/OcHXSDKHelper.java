/*
 * Customizes the HXSDKHelper base for the chat app by setting notification texts, registering an
 * incoming-call receiver and an SDK event listener, and routing command messages into the
 * charge-call flow. A new chat message raises a notification only while activityList is empty, so
 * the activities that call pushActivity and popActivity decide whether the app counts as showing a
 * screen. Command actions are passed to the single SocketListener set by addSocketListener. The
 * acceptCharge action instead travels through an in-package broadcast carrying chargeToken, which
 * a lazily registered receiver checks before it starts ChargeCallActivity. Notification texts look
 * up the sender through UserManager and request the profile from the server when the nick or
 * avatar is missing.
 */
package com.priteno.qingqing.hxlib;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.easemob.EMCallBack;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.applib.controller.HXSDKHelper;
import com.easemob.applib.db.UserManager;
import com.easemob.applib.domain.BaseUserInfo;
import com.easemob.applib.model.HXNotifier;
import com.easemob.applib.model.HXSDKModel;
import com.easemob.applib.utils.CommonUtils;
import com.easemob.chat.CmdMessageBody;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMChatOptions;
import com.easemob.chat.EMMessage;
import com.easemob.chat.OnMessageNotifyListener;
import com.easemob.exceptions.EaseMobException;
import com.easemob.util.EMLog;
import com.priteno.core.configs.Constants;
import com.priteno.core.utils.CookieUtil;
import com.priteno.qingqing.R;
import com.priteno.qingqing.activity.ChargeCallActivity;
import com.priteno.qingqing.activity.ChatActivity;
import com.priteno.qingqing.activity.MainActivity;
import com.priteno.qingqing.activity.SplashActivity;
import com.priteno.qingqing.hxlib.instace.SocketCmdManager;
import com.priteno.qingqing.hxlib.listener.SocketListener;
import com.priteno.qingqing.hxlib.receiver.CallReceiver;
import com.valtano.xutils.HttpUtils;
import com.valtano.xutils.http.RequestParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class OcHXSDKHelper extends HXSDKHelper {

    private static final String TAG = "OcHXSDKHelper";

    /**
     * Set and registered with EMChatManager by initEventListener, and null until initListener has
     * run.
     */
    protected EMEventListener eventListener = null;
    /**
     * Cached contacts, filled lazily by getContactList from the model and reset to null after a
     * successful logout so the next account loads its own.
     */
    private Map<String, BaseUserInfo> contactList;
    private HttpUtils httpUtils;
    /**
     * Tracked activities with the newest at index 0; an empty list means no registered screen is
     * showing, and only then does EventNewMessage raise a notification.
     */
    private List<Activity> activityList = new ArrayList<Activity>();
    private CallReceiver callReceiver;
    /**
     * Guards the one-time registration of the charge receiver so later command messages don't
     * register another one.
     */
    private boolean chargeReceiverRegistered;
    /**
     * Random per-instance value: the charge receiver acts only on broadcasts carrying it, and it
     * is private to this helper, which puts it into its own acceptCharge intent.
     */
    private final String chargeToken = UUID.randomUUID().toString();

    /**
     * Builds the client once, on first use, with the stored cookies so the remote user lookups
     * made by saveUserInfo carry the session cookie; later calls return the same instance.
     */
    private HttpUtils getHttpUtils() {
        if (httpUtils == null) {
            httpUtils = new HttpUtils();
            httpUtils.configCookieStore(CookieUtil.getCookies(appContext)); //设置cookie
            httpUtils.configCurrentHttpCacheExpiry(3000);
        }
        return httpUtils;
    }

    /**
     * Inserts at the front and ignores an activity that is already present, so a screen pushed
     * twice needs only one popActivity to leave the list.
     */
    public void pushActivity(Activity activity) {
        if (!activityList.contains(activity)) {
            activityList.add(0, activity);
        }
    }

    /**
     * Only one listener is held: addSocketListener replaces any earlier one, and command actions
     * that arrive while it is null are dropped.
     */
    private SocketListener socketListner;

    public void addSocketListener(SocketListener socketListner) {
        this.socketListner = socketListner;
    }

    public void removeSocketLisener() {
        this.socketListner = null;
    }

    /**
     * Removes one occurrence; popping an activity that was never pushed changes nothing.
     */
    public void popActivity(Activity activity) {
        activityList.remove(activity);
    }


    @Override
    protected void initHXOptions() {
        // The base setup runs first so the settings below are applied after it.
        super.initHXOptions();

        // you can also get EMChatOptions to set related SDK options
        EMChatOptions options = EMChatManager.getInstance().getChatOptions();
        // Texts for the SDK's own notifications: the single-message text names the sender by id,
        // and the summary text puts the counts in, e.g. 3 senders and 5 messages give a text
        // starting with 3 and containing 5.
        options.setNotifyText(new OnMessageNotifyListener() {

            @Override
            public String onNewMessageNotify(EMMessage message) {
                // 提示“你的好基友AAA发来了一条消息哦”
                return "你的好基友" + message.getFrom() + "发来了一条消息哦";
            }

            @Override
            public String onLatestMessageNotify(EMMessage message, int fromUsersNum, int messageNum) {
                return fromUsersNum + "个基友，发来了" + messageNum + "条消息";
            }

            @Override
            public String onSetNotificationTitle(EMMessage message) {
                return "test";
            }

            @Override
            public int onSetSmallIcon(EMMessage message) {
                return 0;
            }
        });

        options.setShowNotificationInBackgroud(true);
    }

    @Override
    protected void initListener() {
        super.initListener();
        // The filter uses the SDK's incoming-call action, so CallReceiver gets only call
        // invitations through this registration.
        IntentFilter callFilter = new IntentFilter(EMChatManager.getInstance().getIncomingCallBroadcastAction());
        // The receiver object is created once and reused if initListener runs again.
        if (callReceiver == null) {
            callReceiver = new CallReceiver();
        }

        //注册通话广播接收者
        appContext.registerReceiver(callReceiver, callFilter);

        //注册消息事件监听
        initEventListener();

    }

    /**
     * Creates the listener and registers it with EMChatManager; each call builds and registers a
     * new listener and stores it in eventListener.
     */
    protected void initEventListener() {
        eventListener = new EMEventListener() {

            @Override
            public void onEvent(EMNotifierEvent event) {
                // Only new chat messages and command messages are handled; every other event falls
                // to default and is ignored.
                switch (event.getEvent()) {
                    case EventNewMessage:
                        //没有界面在前台时发送通知栏提示
                        EMMessage message = (EMMessage) event.getData();
                        EMLog.d(TAG, "receive the event : " + event.getEvent() + ",id : " + message.getMsgId());
                        // With no tracked activity the notifier shows the message; while any
                        // screen is in the list nothing is shown from here.
                        if (activityList.size() <= 0) {
                            HXSDKHelper.getInstance().getNotifier().onNewMsg(message);
                        }
                        break;
                    case EventNewCMDMessage: {
                        EMMessage cmdMsg = (EMMessage) event.getData();
                        EMLog.d(TAG, "receive the event : " + event.getEvent() + ",id : " + cmdMsg.getMsgId());
                        EMLog.d(TAG, "收到透传消息");
                        // The instruction travels in the body's action string; each if-block below
                        // tests one action value, so at most one of them runs for a given message.
                        CmdMessageBody cmdMsgBody = (CmdMessageBody) cmdMsg.getBody();
                        final String action = cmdMsgBody.action;//获取自定义action

                        EMLog.d(TAG, String.format("透传消息：action:%s,message:%s", action, cmdMsg.toString()));
                        // This receiver is registered once, on the first command message, before
                        // the action is checked, so it is already listening when the
                        // "acceptCharge" broadcast below is sent.
                        IntentFilter chargeFilter = new IntentFilter("easemob.cmd.charge");
                        if (!chargeReceiverRegistered) {
                        chargeReceiverRegistered = true;
                        appContext.registerReceiver(new BroadcastReceiver() {//收到计费广播后打开计费通话界面
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                String chargeFrom = intent.getStringExtra("from");
                                String chargeAction = intent.getStringExtra("action");

                                String payUserId = intent.getStringExtra("payUserId");

                                // Both the action extra and the token must match, so a broadcast
                                // with this action that lacks the helper's token starts nothing.
                                if ("acceptCharge".equals(chargeAction) && chargeToken.equals(intent.getStringExtra("chargeToken"))) {
                                    // NEW_TASK is needed because the receiver is registered on the
                                    // application context, not an activity; REORDER_TO_FRONT
                                    // brings an existing ChargeCallActivity forward instead of
                                    // stacking a new one.
                                    context.startActivity(new Intent(context, ChargeCallActivity.class).putExtra("payUserId", payUserId)
                                            .putExtra("username", chargeFrom).putExtra("isComingCall", true)
                                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));// 这里写客户端收到邀请以后开启的activity
                                    // The sender's id is handed to SocketCmdManager only after the
                                    // call screen has been started.
                                    SocketCmdManager.getInstance().connected(chargeFrom);
                                }

                            }
                        }, chargeFilter);
                        }

                        final String from = cmdMsg.getFrom();


                        if ("acceptCharge".equals(action)) {
                            // Re-emits the command as a broadcast so the receiver registered above
                            // handles the screen launch.
                            Intent intent = new Intent("easemob.cmd.charge");
                            intent.putExtra("from", from);

                            // If the payUserId attribute is missing, the exception is logged and
                            // the broadcast still goes out without that extra, so
                            // ChargeCallActivity gets a null payUserId.
                            try {
                                intent.putExtra("payUserId", cmdMsg.getStringAttribute("payUserId"));
                            } catch (EaseMobException e) {
                                e.printStackTrace();
                            }
                            intent.putExtra("action", "acceptCharge");
                            intent.putExtra("chargeToken", chargeToken);
                            // Limiting the broadcast to this app's package keeps it from reaching
                            // receivers in other apps.
                            intent.setPackage(appContext.getPackageName());

                            appContext.sendBroadcast(intent, null);//客户端收到透传消息后 以广播的形式发送出去，通知上一步注册的监听。
                        }

                        // This block and the ones after it only pass a state constant, plus an
                        // attribute where one is read, to socketListner; nothing happens when no
                        // listener is set.
                        if ("acceptChargeConnected".equals(action)) {

                            if (socketListner != null) {
                                socketListner.onCallStateChanged(Constants.HX_CONSTANTS.CHARGE_CALL_CONNECTED);
                            }
                        }

                        if ("startCharge".equals(action)) {
                            // A missing orderId attribute throws before the listener is called, so
                            // the start event is not forwarded at all.
                            try {
                                String orderId = cmdMsg.getStringAttribute("orderId");
                                if (socketListner != null) {
                                    socketListner.onCallStateChanged(Constants.HX_CONSTANTS.CHARGE_CALL_START, orderId);
                                }
                            } catch (EaseMobException e) {
                                e.printStackTrace();
                            }
                        }

                        if ("cancelCharge".equals(action)) {
                            if (socketListner != null) {
                                socketListner.onCallStateChanged(Constants.HX_CONSTANTS.CHARGE_CALL_CANCEL);
                            }
                        }

                        if ("switchUser".equals(action)) {
                            if (socketListner != null) {
                                socketListner.onCallStateChanged(Constants.HX_CONSTANTS.MESSAGE_SWITCH_USER);
                            }
                        }

                        //语音通话扣费关键点
                        if ("startVoiceChargeApply".equals(action)) {
                            // The payUserId read here goes out with the voice-connected stage; as
                            // above, a missing attribute skips the callback.
                            try {
                                String payUserId = cmdMsg.getStringAttribute("payUserId");
                                if (socketListner != null) {
                                    socketListner.onVoiceCallChargeStage(Constants.HX_CONSTANTS.CHARGE_CALL_VOICE_CONNECTED, payUserId);
                                }
                            } catch (EaseMobException e) {
                                e.printStackTrace();
                            }
                        }

                        if ("startVoiceCharge".equals(action)) {
                            try {
                                String orderId = cmdMsg.getStringAttribute("orderId");
                                if (socketListner != null) {
                                    socketListner.onVoiceCallChargeStage(Constants.HX_CONSTANTS.CHARGE_CALL_VOICE_CHARGE_START, orderId);
                                }
                            } catch (EaseMobException e) {
                                e.printStackTrace();
                            }
                        }

                        if ("cancelErrorVoiceCharge".equals(action)) {
                            try {
                                // The error tip comes from the message attribute, so the text
                                // shown for a failed voice charge is chosen by the sender.
                                String errTip = cmdMsg.getStringAttribute("errTip");
                                if (socketListner != null) {
                                    socketListner.onVoiceCallChargeStage(Constants.HX_CONSTANTS.CHARGE_CALL_VOICE_CHARGE_CANCEL_ERROR, errTip);
                                }
                            } catch (EaseMobException e) {
                                e.printStackTrace();
                            }
                        }

                        // No attribute is read, and an empty string is passed as the payload.
                        if ("checkVoiceChargePayUserId".equals(action)) {
                            if (socketListner != null) {
                                socketListner.onVoiceCallChargeStage(Constants.HX_CONSTANTS.CHARGE_CHECK_PAY_USER_ID, "");
                            }
                        }

                        if ("returnVoiceChargePayUserId".equals(action)) {
                            try {
                                String payUserId = cmdMsg.getStringAttribute("payUserId");
                                if (socketListner != null) {
                                    socketListner.onVoiceCallChargeStage(Constants.HX_CONSTANTS.CHARGE_RETURN_PAY_USER_ID, payUserId);
                                }
                            } catch (EaseMobException e) {
                                e.printStackTrace();
                            }
                        }

                        if ("finishVoiceCharge".equals(action)) {
                            if (socketListner != null) {
                                socketListner.onVoiceCallChargeStage(Constants.HX_CONSTANTS.FINISH_VOICE_CHARGE, "");
                            }
                        }
                    }
                    break;
                    default:
                        break;
                }
            }
        };

        EMChatManager.getInstance().registerEventListener(eventListener);
    }

    @Override
    protected HXNotifier.HXNotificationInfoProvider getNotificationListener() {
        // Provider that the base notifier consults for each notification's title, icon, text and
        // tap target.
        return new HXNotifier.HXNotificationInfoProvider() {
            @Override
            public String getTitle(EMMessage message) {
                // A locally stored user gives a title built from the nick; with no stored user a
                // generic title is used.
                BaseUserInfo user = UserManager.getInstance().getUser(appContext, message.getFrom());
                String title;
                if (!CommonUtils.isNullOrEmpty(user)) {
                    String nick = user.getNick();
                    title = nick + "发来消息";
                } else {
                    title = "收到新消息";
                }
                return title;
            }

            @Override
            public int getSmallIcon(EMMessage message) {
                return R.drawable.ic_launcher;
            }

            @Override
            public String getDisplayedText(EMMessage message) {
                // Starts from the SDK digest of the message; for text messages a set charge-apply
                // flag swaps in a fixed text, and otherwise bracketed tokens of 2 or 3 characters,
                // such as "[abc]", become a fixed placeholder.
                String ticker = CommonUtils.getMessageDigest(message, appContext);
                if (message.getType() == EMMessage.Type.TXT) {
                    if (message.getBooleanAttribute(Constants.HX_CONSTANTS.MESSAGE_APPLY_CHARGE, false)) {
                        ticker = "一个计费申请";
                    } else {
                        ticker = ticker.replaceAll("\\[.{2,3}\\]", "[表情]");
                    }
                }

                // Asks the server for the sender's profile when it is incomplete; the lookup below
                // reads what the store holds at this point and falls back to the default name when
                // no nick is stored.
                saveUserInfo(message);
                BaseUserInfo user = UserManager.getInstance().getUser(appContext, message.getFrom());
                String nickName = "好友";
                if (!CommonUtils.isNullOrEmpty(user) && !CommonUtils.isNullOrEmpty(user.getNick())) {
                    nickName = user.getNick();
                }
                return nickName + ": " + ticker;
            }

            @Override
            public String getLatestText(EMMessage message, int fromUsersNum, int messageNum) {
                // Builds the text the same way as getDisplayedText; the sender and message counts
                // are not part of it.
                String ticker = CommonUtils.getMessageDigest(message, appContext);
                if (message.getType() == EMMessage.Type.TXT) {
                    if (message.getBooleanAttribute(Constants.HX_CONSTANTS.MESSAGE_APPLY_CHARGE, false)) {
                        ticker = "一个计费申请";
                    } else {
                        ticker = ticker.replaceAll("\\[.{2,3}\\]", "[表情]");
                    }
                }

                saveUserInfo(message);
                BaseUserInfo user = UserManager.getInstance().getUser(appContext, message.getFrom());
                String nickName = "好友";
                if (!CommonUtils.isNullOrEmpty(user) && !CommonUtils.isNullOrEmpty(user.getNick())) {
                    nickName = user.getNick();
                }
                return nickName + ": " + ticker;
            }

            @Override
            public Intent getLaunchIntent(EMMessage message) {
                // When MainActivity reports itself active, a tap opens the chat, keyed by sender
                // id with chatType 1 for single chats and by the recipient id with chatType 2
                // otherwise; when it is not active, the splash screen starts the app.
                Intent intent;
                if (appIsActive()) {
                    intent = new Intent(appContext, ChatActivity.class);
                    EMMessage.ChatType chatType = message.getChatType();
                    if (chatType == EMMessage.ChatType.Chat) { // 单聊消息
                        intent.putExtra("userId", message.getFrom());
                        intent.putExtra("chatType", 1);
                    } else { // 群聊消息
                        intent.putExtra("groupId", message.getTo());
                        intent.putExtra("chatType", 2);
                    }
                } else {
                    intent = new Intent(appContext, SplashActivity.class);
                }
                return intent;
            }
        };
    }

    private boolean appIsActive() {
        return MainActivity.isActive();
    }

    @Override
    protected void onConnectionConflict() {
        // Starting from the application context requires NEW_TASK, and the conflict extra tells
        // MainActivity which case caused the launch.
        Intent intent = new Intent(appContext, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("conflict", true);
        appContext.startActivity(intent);
    }

    @Override
    protected void onCurrentAccountRemoved() {
        // Same launch pattern as the conflict case, marked with the account_removed extra for
        // ChatActivity.
        Intent intent = new Intent(appContext, ChatActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("account_removed", true);
        appContext.startActivity(intent);
    }

    @Override
    protected HXSDKModel createModel() {
        // getContactList casts getModel() to this type, so the model created here must stay an
        // OcHXSDKModel.
        return new OcHXSDKModel(appContext);
    }

    @Override
    public HXNotifier createNotifier() {
        return new HXNotifier() {
            @Override
            public synchronized void onNewMsg(EMMessage message) {

                // Silent messages are dropped before any notification, vibration or sound.
                if (EMChatManager.getInstance().isSlientMessage(message)) {
                    return;
                }

                String chatUsename = null;
                List<String> notNotifyIds = null;

                if (notNotifyIds == null || !notNotifyIds.contains(chatUsename)) {
                    //发送通知
                    sendNotification(message, false);
                    // Requests an incomplete sender profile before the vibration and tone play.
                    OcHXSDKHelper.this.saveUserInfo(message);

                    viberateAndPlayTone(message);
                }
            }
        };
    }

    /**
     * Sends a request only when the local record is missing or lacks a nick or an avatar; a
     * complete record causes no network call.
     */
    private void saveUserInfo(EMMessage message) {
        BaseUserInfo user = UserManager.getInstance().getUser(appContext, message.getFrom());
        if (CommonUtils.isNullOrEmpty(user) || CommonUtils.isNullOrEmpty(user.getNick()) || CommonUtils.isNullOrEmpty(user.getUserAvatar())) {
            RequestParams params = new RequestParams();
            // 本地没有该用户时按消息发送者查询
            params.addQueryStringParameter("queryUserId", user != null ? user.getUsername() : message.getFrom());
            UserManager.getInstance().loadRemoteUserInfo(appContext, getHttpUtils(), params);
        }
    }


    /**
     * 获取联系人列表
     *
     * @return
     */
    public Map<String, BaseUserInfo> getContactList() {
        // Loads from the model only while an id is logged in and the cache is empty, so later
        // calls return the same map until setContactList(null) clears it, and a call with no id
        // returns whatever is cached, which may be null.
        if (getHXId() != null && contactList == null) {
            contactList = ((OcHXSDKModel) getModel()).getContactList(appContext);
        }

        return contactList;
    }

    public void setContactList(Map<String, BaseUserInfo> contactList) {
        this.contactList = contactList;
    }


    @Override
    public void logout(final EMCallBack callback) {

        // The active call is ended before the SDK logout starts; endCall catches any failure so
        // logout still goes ahead.
        endCall();

        super.logout(new EMCallBack() {

            @Override
            public void onSuccess() {
                // Clearing the cache only on success means a failed logout keeps the previous
                // contacts.
                setContactList(null);
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onError(int code, String message) {
                if (callback != null) {
                    callback.onError(code, message);
                }
            }

            @Override
            public void onProgress(int progress, String status) {
                if (callback != null) {
                    callback.onProgress(progress, status);
                }
            }

        });
    }

    /**
     * Any exception from the SDK is logged and not rethrown.
     */
    void endCall() {
        try {
            EMChatManager.getInstance().endCall();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
