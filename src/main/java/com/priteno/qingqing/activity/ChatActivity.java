/*
 * Shows one conversation from EMChatManager, sends text messages, and offers a paid-chat entry in
 * one-to-one chats. Intent extras choose the chat type and the peer id. onResume binds the Pomelo
 * helper's handler and registers for chat events, and both lead to refreshMessages, which reloads
 * the whole conversation into the messages list that MessageAdapter draws. A static reference
 * keeps a single live instance, and onDestroy unbinds the Pomelo helper only while this instance
 * is still current. Charge state comes from a TalkOrder row in the local database keyed by the
 * peer id.
 */
package com.priteno.qingqing.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.EMCallBack;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.applib.db.UserManager;
import com.easemob.applib.domain.BaseUserInfo;
import com.easemob.applib.utils.CommonUtils;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.FileMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.utils.SmileUtils;
import com.easemob.widget.PasteEditText;
import com.priteno.core.configs.Constants;
import com.priteno.core.ui.activity.BaseActivity;
import com.priteno.core.ui.widget.smilePicker.SmileyPicker;
import com.priteno.core.utils.IntervalUtil;
import com.priteno.core.utils.QiniuUtils;
import com.priteno.qingqing.R;
import com.priteno.qingqing.app.OcApplicationContext;
import com.priteno.qingqing.app.po.TalkOrder;
import com.priteno.qingqing.pomeloClient.PomeloHelper;
import com.priteno.qingqing.pomeloClient.utils.PomeloUtils;
import com.squareup.picasso.Picasso;
import com.valtano.xutils.db.sqllite.Selector;
import com.valtano.xutils.exception.DbException;
import com.valtano.xutils.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 聊天页面：消息列表、文字和表情输入、付费聊天入口和计费提示。
 */
public class ChatActivity extends BaseActivity implements OnClickListener, EMEventListener {

	public static final int CHATTYPE_SINGLE = 1;
	public static final int CHATTYPE_GROUP = 2;
	public static final int CHATTYPE_CHATROOM = 3;
	/**
	 * Five minutes in milliseconds; a message gets a time label when it is first, or more than
	 * this after the message before it.
	 */
	private static final long TIME_LABEL_GAP = 5 * 60 * 1000L;

	/**
	 * Points to the most recently created chat screen. A new one finishes the previous one, and
	 * onDestroy clears the reference only if it still points to itself, so a late destroy of an
	 * older screen cannot unbind the newer one.
	 */
	private static ChatActivity activityInstance;

	private ListView listView;
	private PasteEditText inputEdit;
	private TextView titleView;
	private TextView chargeStateView;
	private Button chargeBtn;
	private SmileyPicker smileyPicker;

	private String toChatUsername;
	private int chatType;
	private String nickName;
	/**
	 * Snapshot of the conversation, rebuilt in full on each refresh; adapter positions and item
	 * clicks index straight into it.
	 */
	private final List<EMMessage> messages = new ArrayList<EMMessage>();
	/**
	 * Cache of user lookups so rows do not query UserManager for each view; updateTitle clears it
	 * on every refresh so changed profiles are picked up.
	 */
	private final Map<String, BaseUserInfo> userCache = new HashMap<String, BaseUserInfo>();
	private MessageAdapter adapter;

	/**
	 * Given to the Pomelo helper in bindPomelo. What 10 refreshes the charge state and the list;
	 * what 11 also saves an EMMessage carried in obj to the local chat store first, and other
	 * codes are ignored.
	 */
	private Handler listenHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 10:
				updateChargeState();
				refreshMessages();
				break;
			case 11:
				if (msg.obj instanceof EMMessage) {
					EMChatManager.getInstance().saveMessage((EMMessage) msg.obj, false);
				}
				updateChargeState();
				refreshMessages();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A removed account shows a non-cancelable dialog and returns before setContentView,
		// leaving toChatUsername null; onResume and onPause check that null to skip their setup.
		if (getIntent().getBooleanExtra(Constants.HX_CONSTANTS.ACCOUNT_REMOVED, false)) {
			new AlertDialog.Builder(this).setTitle("提示").setMessage("您的帐号已被移除，请重新登录").setCancelable(false)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finish();
						}
					}).show();
			return;
		}
		// Defaults to single chat. Single chats read the peer from "userId", all others from
		// "groupId"; a missing or empty id finishes the screen.
		chatType = getIntent().getIntExtra("chatType", CHATTYPE_SINGLE);
		if (chatType == CHATTYPE_SINGLE) {
			toChatUsername = getIntent().getStringExtra("userId");
		} else {
			toChatUsername = getIntent().getStringExtra("groupId");
		}
		if (CommonUtils.isNullOrEmpty(toChatUsername)) {
			finish();
			return;
		}
		nickName = getIntent().getStringExtra("nickName");

		setContentView(R.layout.activity_chat);
		View rootView = findViewById(R.id.chat_root);
		titleView = (TextView) findViewById(R.id.chat_title);
		chargeStateView = (TextView) findViewById(R.id.chat_charge_state);
		chargeBtn = (Button) findViewById(R.id.chat_charge_btn);
		listView = (ListView) findViewById(R.id.chat_list);
		inputEdit = (PasteEditText) findViewById(R.id.chat_input);
		smileyPicker = (SmileyPicker) findViewById(R.id.chat_smiley_picker);
		smileyPicker.setEditText(this, rootView, inputEdit);

		findViewById(R.id.chat_back).setOnClickListener(this);
		findViewById(R.id.chat_send_btn).setOnClickListener(this);
		findViewById(R.id.chat_emoji_btn).setOnClickListener(this);
		chargeBtn.setOnClickListener(this);
		inputEdit.setOnClickListener(this);
		// Paid chat applies only to single chats.
		if (chatType != CHATTYPE_SINGLE) {
			chargeBtn.setVisibility(View.GONE);
		}

		adapter = new MessageAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only file messages respond to a tap.
				EMMessage message = messages.get(position);
				if (message.getBody() instanceof FileMessageBody) {
					Intent intent = new Intent(ChatActivity.this, ShowNormalFileActivity.class);
					intent.putExtra("msgbody", (FileMessageBody) message.getBody());
					startActivity(intent);
				}
			}
		});

		if (activityInstance != null && activityInstance != this) {
			activityInstance.finish();
		}
		activityInstance = this;

		BaseUserInfo user = UserManager.getInstance().getUser(this, toChatUsername);
		// For single chats with no stored nickname, the profile is loaded remotely; the title uses
		// it on a later refresh.
		if (chatType == CHATTYPE_SINGLE && (user == null || CommonUtils.isNullOrEmpty(user.getNick()))) {
			RequestParams params = new RequestParams();
			params.addQueryStringParameter("queryUserId", toChatUsername);
			UserManager.getInstance().loadRemoteUserInfo(this, getHttpUtils(), params);
		}
		// 1 and 2 show different cancellation toasts; any other value, including the default -1,
		// shows nothing.
		int applyChargeResult = getIntent().getIntExtra(Constants.HX_CONSTANTS.MESSAGE_APPLY_CHARGE_RESULT, -1);
		if (applyChargeResult == 1) {
			showShortToast("计费申请已取消");
		} else if (applyChargeResult == 2) {
			showShortToast("对方已取消计费申请");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (toChatUsername == null) {
			return;
		}
		// Event registration here is paired with unregistration in onPause, so SDK events arrive
		// only while the screen is visible; the Pomelo handler stays bound until onDestroy.
		bindPomelo();
		EMChatManager.getInstance().registerEventListener(this);
		updateChargeState();
		refreshMessages();
	}

	@Override
	protected void onPause() {
		if (toChatUsername != null) {
			EMChatManager.getInstance().unregisterEventListener(this);
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (activityInstance == this) {
			activityInstance = null;
			PomeloHelper pomeloHelper = OcApplicationContext.getPomeloHelper();
			if (pomeloHelper != null) {
				pomeloHelper.setListenHandler(null);
				pomeloHelper.setCurrentTalkUserId("");
			}
		}
		super.onDestroy();
	}

	@Override
	public void onEvent(EMNotifierEvent event) {
		// Only new-message events that carry an EMMessage count. The peer is the sender in a
		// single chat and the recipient (the group id) otherwise; messages for other conversations
		// are ignored.
		if (event.getEvent() != EMNotifierEvent.Event.EventNewMessage || !(event.getData() instanceof EMMessage)) {
			return;
		}
		EMMessage message = (EMMessage) event.getData();
		String peer = message.getChatType() == EMMessage.ChatType.Chat ? message.getFrom() : message.getTo();
		if (toChatUsername.equals(peer)) {
			refreshMessages();
		}
	}

	@Override
	public void onClick(View v) {
		int vId = v.getId();
		if (vId == R.id.chat_back) {
			finish();
		} else if (vId == R.id.chat_send_btn) {
			sendText(inputEdit.getText().toString());
		} else if (vId == R.id.chat_emoji_btn) {
			if (smileyPicker.isShown()) {
				smileyPicker.hide(this);
			} else {
				smileyPicker.show(this, false);
			}
		} else if (vId == R.id.chat_input) {
			smileyPicker.hide(this);
		} else if (vId == R.id.chat_charge_btn) {
			startChargeCall();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes an open smiley picker first; the next press takes the default action.
		if (keyCode == KeyEvent.KEYCODE_BACK && smileyPicker != null && smileyPicker.isShown()) {
			smileyPicker.hide(this);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void bindPomelo() {
		PomeloHelper pomeloHelper = OcApplicationContext.getPomeloHelper();
		if (pomeloHelper != null) {
			pomeloHelper.setCurrentTalkUserId(toChatUsername);
			pomeloHelper.setListenHandler(listenHandler);
		}
	}

	/**
	 * Group chats always pass. For single chats, a rejection by the peer and then a block by this
	 * user are checked in that order, each stopping the send with a toast.
	 */
	private boolean canTalk() {
		if (chatType != CHATTYPE_SINGLE) {
			return true;
		}
		if (PomeloUtils.getInstance().isRejectByTarget(this, toChatUsername)) {
			showShortToast("对方拒绝接收消息！");
			return false;
		}
		if (PomeloUtils.getInstance().isBlockedTarget(this, toChatUsername)) {
			showShortToast("您已将对方拉黑！");
			return false;
		}
		return true;
	}

	private void sendText(String content) {
		// Blank or whitespace-only input is ignored without a toast, and the text stays in the
		// field.
		if (content.trim().length() == 0 || !canTalk()) {
			return;
		}
		EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
		// Any type other than single, including chat-room type 3, is sent as a group chat.
		if (chatType != CHATTYPE_SINGLE) {
			message.setChatType(EMMessage.ChatType.GroupChat);
		}
		message.addBody(new TextMessageBody(content));
		message.setReceipt(toChatUsername);
		// Sending is asynchronous and only failure is reported; the input is cleared right away,
		// whatever the outcome.
		EMChatManager.getInstance().sendMessage(message, new EMCallBack() {
			@Override
			public void onSuccess() {
			}

			@Override
			public void onError(int code, String error) {
				showShortToast("消息发送失败");
			}

			@Override
			public void onProgress(int progress, String status) {
			}
		});
		inputEdit.setText("");
		refreshMessages();
	}

	private void startChargeCall() {
		if (!canTalk()) {
			return;
		}
		// An existing TalkOrder for this peer means charging is already running, so no second call
		// starts.
		if (findChargeOrder() != null) {
			showShortToast("正在计费中");
			return;
		}
		Intent intent = new Intent(this, ChargeCallActivity.class);
		intent.putExtra("username", toChatUsername);
		intent.putExtra("payUserId", EMChatManager.getInstance().getCurrentUser());
		intent.putExtra("isComingCall", false);
		startActivity(intent);
	}

	/**
	 * Returns the first TalkOrder whose toTalkUserId equals the peer; database errors count as no
	 * order.
	 */
	private TalkOrder findChargeOrder() {
		try {
			return getDbUtils().findFirst(Selector.from(TalkOrder.class).where("toTalkUserId", "=", toChatUsername));
		} catch (DbException e) {
			return null;
		}
	}

	private void updateChargeState() {
		chargeStateView.setVisibility(findChargeOrder() != null ? View.VISIBLE : View.GONE);
	}

	private void updateTitle() {
		// Clearing here makes each refresh read user info again, e.g. after the remote profile
		// load started in onCreate has finished.
		userCache.clear();
		BaseUserInfo user = getUser(toChatUsername);
		// Title falls back from the stored nickname to the nickName extra, then to the raw id.
		if (user != null && !CommonUtils.isNullOrEmpty(user.getNick())) {
			titleView.setText(user.getNick());
		} else if (!CommonUtils.isNullOrEmpty(nickName)) {
			titleView.setText(nickName);
		} else {
			titleView.setText(toChatUsername);
		}
	}

	private void refreshMessages() {
		updateTitle();
		messages.clear();
		EMConversation conversation = EMChatManager.getInstance().getAllConversations().get(toChatUsername);
		if (conversation != null) {
			// Locking the conversation while copying keeps the snapshot consistent with any writer
			// that synchronizes on the same object.
			synchronized (conversation) {
				messages.addAll(conversation.getAllMessages());
			}
		}
		adapter.notifyDataSetChanged();
		if (!messages.isEmpty()) {
			// Scrolls to the newest message after each refresh.
			listView.setSelection(messages.size() - 1);
		}
	}

	private BaseUserInfo getUser(String username) {
		if (username == null) {
			return null;
		}
		// containsKey is used rather than a null check, so a null lookup result is cached too and
		// not queried again before the next clear.
		if (!userCache.containsKey(username)) {
			userCache.put(username, UserManager.getInstance().getUser(this, username));
		}
		return userCache.get(username);
	}

	private void setAvatar(ImageView imageView, String username) {
		BaseUserInfo user = getUser(username);
		// Cancels any pending load on a recycled ImageView so an older avatar cannot land in the
		// wrong row.
		Picasso.with(this).cancelRequest(imageView);
		if (user != null && !CommonUtils.isNullOrEmpty(user.getUserAvatar())) {
			Picasso.with(this).load(QiniuUtils.getInstance().viewPreviewPic(user.getUserAvatar()))
					.config(Bitmap.Config.RGB_565).placeholder(R.drawable.default_avatar).into(imageView);
		} else {
			imageView.setImageResource(R.drawable.default_avatar);
		}
	}

	private class MessageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return messages.size();
		}

		@Override
		public Object getItem(int position) {
			return messages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(ChatActivity.this).inflate(R.layout.row_chat_message, parent, false);
				holder = new ViewHolder();
				holder.time = (TextView) convertView.findViewById(R.id.msg_time);
				holder.tip = (TextView) convertView.findViewById(R.id.msg_tip);
				holder.line = (LinearLayout) convertView.findViewById(R.id.msg_line);
				holder.leftAvatar = (ImageView) convertView.findViewById(R.id.msg_avatar_left);
				holder.content = (TextView) convertView.findViewById(R.id.msg_content);
				holder.rightAvatar = (ImageView) convertView.findViewById(R.id.msg_avatar_right);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final EMMessage message = messages.get(position);
			// E.g. messages at 10:00 and 10:06 label the second one (6 min > 5); 10:00 and 10:04,
			// or exactly five minutes apart, hide it.
			if (position == 0 || message.getMsgTime() - messages.get(position - 1).getMsgTime() > TIME_LABEL_GAP) {
				holder.time.setText(IntervalUtil.getInterval(message.getMsgTime(), true));
				holder.time.setVisibility(View.VISIBLE);
			} else {
				holder.time.setVisibility(View.GONE);
			}
			// Charge-result notices show only as tip text, with the message row hidden.
			if (message.getBooleanAttribute(Constants.HX_CONSTANTS.MESSAGE_APPLY_CHARGE_RESULT_FLAG, false)) {
				holder.tip.setText(CommonUtils.getMessageDigest(message, ChatActivity.this));
				holder.tip.setVisibility(View.VISIBLE);
				holder.line.setVisibility(View.GONE);
				return convertView;
			}
			holder.tip.setVisibility(View.GONE);
			holder.line.setVisibility(View.VISIBLE);
			if (message.getBody() instanceof FileMessageBody) {
				holder.content.setText("[文件] 点击下载查看");
			} else {
				holder.content.setText(SmileUtils.getSmiledText(ChatActivity.this, CommonUtils.getMessageDigest(message, ChatActivity.this)));
			}
			String currentUser = EMChatManager.getInstance().getCurrentUser();
			// A message with a null sender counts as sent by the current user.
			boolean isSend = message.getFrom() == null || message.getFrom().equals(currentUser);
			if (isSend) {
				holder.line.setGravity(Gravity.RIGHT);
				holder.content.setBackgroundColor(0xFFFFD6D6);
				holder.leftAvatar.setVisibility(View.GONE);
				holder.rightAvatar.setVisibility(View.VISIBLE);
				setAvatar(holder.rightAvatar, currentUser);
				// Recycled rows may still carry a listener from an incoming message, so it is
				// removed here.
				holder.leftAvatar.setOnClickListener(null);
			} else {
				holder.line.setGravity(Gravity.LEFT);
				holder.content.setBackgroundColor(0xFFFFFFFF);
				holder.rightAvatar.setVisibility(View.GONE);
				holder.leftAvatar.setVisibility(View.VISIBLE);
				setAvatar(holder.leftAvatar, message.getFrom());
				holder.leftAvatar.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(ChatActivity.this, UserInfoActivity.class);
						intent.putExtra("userId", message.getFrom());
						startActivity(intent);
					}
				});
			}
			return convertView;
		}
	}

	/**
	 * Caches a row's child views in the view tag so getView does not call findViewById again on
	 * recycled rows.
	 */
	private static class ViewHolder {
		TextView time;
		TextView tip;
		LinearLayout line;
		ImageView leftAvatar;
		TextView content;
		ImageView rightAvatar;
	}
}
