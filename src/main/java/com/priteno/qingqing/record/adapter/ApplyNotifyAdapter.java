/*
 * Lists chat applications either received by the current user (notifyType 0) or sent by them (any
 * other value), binding each ApplyNotify to a recycled row. A received application still at status
 * "1" shows reject and accept buttons. Each button asks for confirmation, then calls
 * PomeloCmdManager.updateAppointMent with the new status and posts the server reply to
 * pomeloHandler. On success that handler forwards the reply map to the caller's mHandler, and for
 * an acceptance it also sends a chat text to the applicant through EMChatManager.
 */
package com.priteno.qingqing.record.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.easemob.exceptions.EaseMobException;
import com.priteno.core.ui.widget.RoundImageView;
import com.priteno.core.utils.IntervalUtil;
import com.priteno.core.utils.QiniuUtils;
import com.priteno.qingqing.R;
import com.priteno.qingqing.activity.UserInfoActivity;
import com.priteno.qingqing.pomeloClient.PomeloCmdManager;
import com.priteno.qingqing.record.po.ApplyNotify;
import com.squareup.picasso.Picasso;
import com.valtano.netease.pomelo.DataCallBack;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplyNotifyAdapter extends BaseAdapter {
    private Context mContext;

	private List<ApplyNotify> applyNotifyList;
	
	/**
	 * Chooses which side of each application is bound: 0 shows the sender's avatar, nick and id
	 * and may offer actions; any other value shows the receiver's and only a status label.
	 */
	private int notifyType = 0;//0收到的申请    1发出的申请
	
	/**
	 * Caller's handler. After any successful update it gets a message with what 1 whose obj is the
	 * reply map (applyNotify, statu, eventMsg, plus toChatUserId on acceptance). Since what is 1
	 * for both outcomes, statu is what tells reject from accept.
	 */
	private Handler mHandler;
	
	public ApplyNotifyAdapter(Context mContext, List<ApplyNotify> applyNotifyList, int notifyType,Handler mHandler) {
		this.mContext = mContext;
		this.applyNotifyList = applyNotifyList;
		this.mHandler = mHandler;
	    this.notifyType = notifyType;
	}
	 /**
	  * Built with the no-argument Handler constructor during field initialization, so it binds to
	  * the looper of the thread that creates the adapter, and handleMessage runs there. Incoming
	  * what is 0 for a rejection and 1 for an acceptance.
	  */
	 private Handler pomeloHandler = new Handler() {
			
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {
				// The map comes from the responseData callbacks in getView. eventMsg is the raw
				// server reply, and its boolean result decides success. If result is absent,
				// getBoolean throws and the exception is only logged, so neither the toast nor the
				// forward happens.
				Map<String,Object> map = (Map<String, Object>) msg.obj;
				JSONObject object = (JSONObject)map.get("eventMsg");
				
				try {
					if(!object.getBoolean("result")){
						Toast.makeText(mContext, "请求失败", Toast.LENGTH_SHORT).show();
					}else{
						// A new Message is needed because the dispatched msg is recycled after
						// handleMessage returns; the map object itself is handed on to mHandler.
						Message sendMessage = new Message();
						sendMessage.what = 1;
						sendMessage.obj = map;
						mHandler.sendMessage(sendMessage);
						
						
						// Only an acceptance (what 1) triggers the chat notice; a rejection ends
						// here.
						switch (msg.what) {
						case 1:
							//请求成功就发送一个通知到环信
							sendApplyMsg((String)map.get("toChatUserId"));
							break;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		
		/**
		 * Sends a fixed text to toChatUserId, which the accept path fills with the sender id. A
		 * send failure is only logged, so the server-side acceptance stands even if the chat
		 * notice is not delivered.
		 */
		private void sendApplyMsg(String toChatUserId) {
			//通知环信
			EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
			TextMessageBody txtBody = new TextMessageBody("同意了您的聊天申请");
			// 设置消息body
			message.addBody(txtBody);
			// 设置要发给谁,用户username或者群聊groupid
			message.setReceipt(toChatUserId);
			// 发送消息
			try {
				EMChatManager.getInstance().sendMessage(message);
			} catch (EaseMobException e) {
				e.printStackTrace();
			}
		}
	
	@Override
	public int getCount() {
		return applyNotifyList!=null?applyNotifyList.size():0;
	}

	@Override
	public Object getItem(int position) {
		return applyNotifyList!=null?applyNotifyList.get(position):null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	     // Rows are recycled, so every branch below must reset text and visibility; a reused row
	     // still shows the previous item's state until overwritten.
	     final ApplyNotify applyItem = (ApplyNotify)getItem(position);
	     ViewHolder holder = null;
	     if(convertView == null){
	    	 convertView = LayoutInflater.from(mContext).inflate(R.layout.apply_notify_item, null);
	    	 holder = new ViewHolder();
	    	 holder.avatar = (RoundImageView)convertView.findViewById(R.id.user_avatar);
	    	 holder.username = (TextView)convertView.findViewById(R.id.user_name);
	    	 holder.notifyTime = (TextView)convertView.findViewById(R.id.time_span);
	    	 holder.explains = (TextView)convertView.findViewById(R.id.user_explain);
	    	 holder.statuBtn = (TextView)convertView.findViewById(R.id.statu_btn);
	    	 holder.userInfoLinear = (LinearLayout)convertView.findViewById(R.id.user_info_area);
	    	 holder.btnLinear = (LinearLayout)convertView.findViewById(R.id.btn_linear);
	    	 holder.rejectBtn = (Button)convertView.findViewById(R.id.reject_btn);
	    	 holder.acceptBtn = (Button)convertView.findViewById(R.id.accept_btn);
	    	 holder.notifyDesc = (TextView)convertView.findViewById(R.id.notify_des);
	    	 convertView.setTag(holder);
	     }else{
	    	 holder = (ViewHolder)convertView.getTag(); 
	     }
	     //0接受   1发出
	     if(notifyType == 0){
	    	 //当前登录的是提醒所有者    发送的申请
		     Picasso.with(mContext)
				.load(QiniuUtils.getInstance().viewPreviewPic(applyItem.getSenderAvatar()))
				.config(Bitmap.Config.RGB_565)
				.placeholder(R.drawable.default_avatar)
				.into(holder.avatar);
		    holder.username.setText(applyItem.getSenderNick());
		    // A null or empty snippet is replaced by a fixed placeholder, so the label never ends
		    // with nothing after the prefix.
		    holder.explains.setText("留言信息:" + (applyItem.getSnippet()!=null&&!"".equals(applyItem.getSnippet())?applyItem.getSnippet():"无"));
		    holder.notifyTime.setText(IntervalUtil.getInterval(applyItem.getAddTime() , false));
		    holder.notifyDesc.setText("对方发起了一个聊天申请");
		    // The tag carries the user id read by the shared profile listener set near the end:
		    // the sender here, the receiver in the sent branch.
		    holder.userInfoLinear.setTag(applyItem.getSenderId());
		    //根据状态显示按钮或状态标语
		    if("0".equals(applyItem.getStatus())){
		    	// Status "0" means approved, "1" pending, and any other value rejected. Only
		    	// pending received applications show the action buttons.
		    	holder.statuBtn.setVisibility(View.VISIBLE);
		    	holder.btnLinear.setVisibility(View.GONE);
		    	holder.statuBtn.setText("已通过");
		    	holder.statuBtn.setTextColor(Color.parseColor("#339966"));
		    }else if("1".equals(applyItem.getStatus())){
		    	holder.statuBtn.setVisibility(View.GONE);
		    	holder.btnLinear.setVisibility(View.VISIBLE);
		    	// Listeners are re-attached on every bind so they capture the current applyItem.
		    	// In other states the buttons are hidden, so listeners left on a recycled row from
		    	// an earlier item cannot be clicked.
		    	holder.rejectBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						new AlertDialog.Builder(mContext).setTitle("提示")
						.setMessage("确定拒绝该聊天申请吗?")
						.setNegativeButton("取消", null)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								//拒绝申请 
								PomeloCmdManager.getInstance().updateAppointMent(mContext, applyItem.getSenderId(), applyItem.getId(), "2", new DataCallBack() {
									
									@Override
									public void responseData(JSONObject message) {
										// The map is built inside the callback so pomeloHandler
										// can judge the reply. what 0 marks a rejection, so no
										// chat message follows.
										Map<String,Object> map = new HashMap<String,Object>();
										map.put("applyNotify", applyItem);
										map.put("statu", "2");
										map.put("eventMsg",message);
										Message msg = new Message();
										msg.what = 0;
										msg.obj = map;
										pomeloHandler.sendMessage(msg);
									}
								});
							}
						}).show();
					}
				});
		    	holder.acceptBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						new AlertDialog.Builder(mContext).setTitle("提示")
						.setMessage("确定接受该聊天申请吗?")
						.setNegativeButton("取消", null)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								//通过申请 
								PomeloCmdManager.getInstance().updateAppointMent(mContext, applyItem.getSenderId(), applyItem.getId(), "0", new DataCallBack() {
									
									@Override
									public void responseData(JSONObject message) {
										// Acceptance sends status "0" and also stores the sender
										// id under toChatUserId, which pomeloHandler needs to
										// address the chat text. what 1 selects that path.
										Map<String,Object> map = new HashMap<String,Object>();
										map.put("applyNotify", applyItem);
										map.put("statu", "0");
										map.put("toChatUserId", applyItem.getSenderId());
										map.put("eventMsg", message);
										Message msg = new Message();
										msg.what = 1;
										msg.obj = map;
										pomeloHandler.sendMessage(msg);
									}
								});
							}
						}).show();
					}
				});
		    	
		    }else{
		    	// Every status other than "0" or "1" is displayed as rejected.
		    	holder.statuBtn.setVisibility(View.VISIBLE);
		    	holder.btnLinear.setVisibility(View.GONE);
		    	holder.statuBtn.setText("已拒绝");
		    	holder.statuBtn.setTextColor(Color.parseColor("#ff6666"));
		    }
	     }else{
	    	 //当前登陆的是申请人
	    	//设置头像    用户名
		     Picasso.with(mContext)
				.load(QiniuUtils.getInstance().viewPreviewPic(applyItem.getReceiverAvatar()))
				.config(Bitmap.Config.RGB_565)
				.placeholder(R.drawable.default_avatar)
				.into(holder.avatar);
		    holder.username.setText(applyItem.getReceiverNick());
		    holder.notifyDesc.setText("我发出了一个聊天申请");
		    holder.explains.setText("留言信息:" + (applyItem.getSnippet()!=null&&!"".equals(applyItem.getSnippet())?applyItem.getSnippet():"无"));
		    holder.notifyTime.setText(IntervalUtil.getInterval(applyItem.getAddTime() , false));
		    holder.userInfoLinear.setTag(applyItem.getReceiverId());
		    //根据状态显示状态标语
		    if("0".equals(applyItem.getStatus())){
		    	// Sent applications never show action buttons; only label text and color vary, and
		    	// visibility is reset after the branch for all three states.
		    	holder.statuBtn.setText("已通过");
		    	holder.statuBtn.setTextColor(Color.parseColor("#339966"));
		    }else if("1".equals(applyItem.getStatus())){
		    	holder.statuBtn.setText("等待对方处理");
		    	holder.statuBtn.setTextColor(mContext.getResources().getColor(R.color.font_gray));
		    }else{
		    	holder.statuBtn.setText("已拒绝");
		    	holder.statuBtn.setTextColor(Color.parseColor("#CC3333"));
		    }
		    holder.statuBtn.setVisibility(View.VISIBLE);
	    	holder.btnLinear.setVisibility(View.GONE);
	     }
		    
	     // One listener opens the profile of whichever id the tag holds, so it works the same for
	     // both notifyType values.
	     holder.userInfoLinear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String userId = (String)v.getTag();
				Intent i = new Intent(mContext, UserInfoActivity.class);
				i.putExtra("userId", userId);
				mContext.startActivity(i);
			}
	     });
	     
	     holder.statuBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
			}
		});
	     
	    return convertView;
	}

	
	/**
	 * Caches child views so findViewById runs only when a row is first inflated.
	 */
	private class ViewHolder{
		private RoundImageView avatar;
		private LinearLayout userInfoLinear;
		private TextView username;
		private TextView notifyTime;
		private TextView notifyDesc;
		private TextView explains;
		private TextView statuBtn;
		private LinearLayout btnLinear;
		private Button  rejectBtn;
		private Button acceptBtn;  
	}
}
