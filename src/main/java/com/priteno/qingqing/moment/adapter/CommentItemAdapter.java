/*
 * Adapts one post and its comments into a single list: position 0 must hold a FreshNewsItem, which
 * is drawn with the large post layout, and every later position must hold a CommentItem, drawn as
 * a comment row. getView inflates a row and caches its views in a holder the first time, then
 * rebinds every field, listener and visibility on each call, because recycled rows keep whatever
 * the last item left in them. The host Activity shares mHandler with the adapter: a favour tap
 * sends MSG_FAVOUR_TAG to it, and the more-operations menu receives it as well. The helper methods
 * fill or reset the liker avatars and the picture containers inside the post row.
 */
package com.priteno.qingqing.moment.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.easemob.applib.utils.CommonUtils;
import com.easemob.utils.SmileUtils;
import com.priteno.core.ui.widget.RoundImageView;
import com.priteno.core.ui.widget.TextViewFixTouchConsume;
import com.priteno.core.utils.IntervalUtil;
import com.priteno.core.utils.QiniuUtils;
import com.priteno.qingqing.R;
import com.priteno.qingqing.activity.ImagePagerActivity;
import com.priteno.qingqing.activity.UserInfoActivity;
import com.priteno.qingqing.moment.activity.FavourListActivity;
import com.priteno.qingqing.moment.po.CommentItem;
import com.priteno.qingqing.moment.po.FreshNewsItem;
import com.priteno.qingqing.moment.po.TalkAttitudeExtPojos;
import com.priteno.qingqing.moment.po.TalkPicPojos;
import com.squareup.picasso.Picasso;
import com.valtano.gc.materialdesign.widgets.DropDownCategoryMenu;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommentItemAdapter extends BaseAdapter {
	
	/**
	 * Row types come from getItemViewType. MSG_FAVOUR_TAG is the message code that mHandler
	 * receives when the favour button is tapped.
	 */
	public static final int LAYOUT_MAIN_CONTENT = 1;
	public static final int LAYOUT_COMMENT_LIST_ITEM = 2;//默认值
	public static final int LAYOUT_NO_COMMENT_ITEM = 3;
	public static final int MSG_FAVOUR_TAG = 15;
	
	/**
	 * getView casts items by position, so the list must keep the FreshNewsItem at index 0 and
	 * CommentItems after it, or the cast throws.
	 */
	private List dataList;
	private Context mContext;
	private Handler mHandler;
	/**
	 * Kept across taps so that a tap while the menu is already showing calls show() on that menu
	 * instead of building a second one.
	 */
	private DropDownCategoryMenu dropdownMenu;
	
	public CommentItemAdapter(Context context,List datalist,Handler handler) {
		mContext = context;
		dataList = datalist;
		mHandler = handler;
	}
	
	/**
	 * The type depends only on position. The list view therefore hands a recycled view back only
	 * to a row of the same type, which keeps the getTag casts in getView consistent.
	 */
	public int getItemViewType(int position){
		if(position == 0){
			return LAYOUT_MAIN_CONTENT;
		}
		return LAYOUT_COMMENT_LIST_ITEM;
	}

	@Override
	public int getCount() {
		if(dataList != null){
			return dataList.size();
		}
		return 0;
	}

	@Override
	public Object getItem(int i) {
		if(dataList != null){
			return dataList.get(i);
		}
		return null;
	}

	private View createViewByItemType(int position) {
		if (getItemViewType(position) == LAYOUT_MAIN_CONTENT) {
			return LayoutInflater.from(mContext).inflate(R.layout.activity_dongtai_layout, null);
		} else {
			return LayoutInflater.from(mContext).inflate(R.layout.list_comment_item, null);
		}
	}

	@Override
	public int getViewTypeCount() {
		return 1 + 3;
	}
	
	@Override
	public long getItemId(int i) {
		return i;
	}
	
	/**
	 * The first phase creates a view or reuses one together with its holder, and the second phase
	 * binds the item at position i into it.
	 */
	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		
		ViewHolder holder = null;
		ViewHolderContent contentHolder = null;
		
		if(view == null){
			
			view = createViewByItemType(i);
			
			if(getItemViewType(i) == LAYOUT_MAIN_CONTENT){
				contentHolder = new ViewHolderContent();
				contentHolder.galleryView = (GridLayout)view.findViewById(R.id.gallery_grid_layout);
				contentHolder.contentUserAvatar = (RoundImageView)view.findViewById(R.id.user_avatar);				
				contentHolder.contentUsername = (TextView)view.findViewById(R.id.user_name);
				contentHolder.contentTimeSpan = (TextView)view.findViewById(R.id.time_span);
				contentHolder.favourTxt =  (TextView)view.findViewById(R.id.favour_btn);
				contentHolder.newsContent =  (TextView)view.findViewById(R.id.fresh_news_content);
				contentHolder.commentTxt =  (TextView)view.findViewById(R.id.comment_btn);
				contentHolder.userage = (TextView)view.findViewById(R.id.user_age_text);
				contentHolder.cityName = (TextView)view.findViewById(R.id.user_city);
				contentHolder.sexLinear = (LinearLayout)view.findViewById(R.id.user_age_linear);
				contentHolder.attitudeUserListLinear =  (LinearLayout)view.findViewById(R.id.attitude_user_list_linear);
				contentHolder.moreOperateBtn = (LinearLayout)view.findViewById(R.id.more_operate_btn);
				contentHolder.bigPicLinear = (LinearLayout)view.findViewById(R.id.big_pic_linear);
				contentHolder.attitudeGridLayout = (LinearLayout)view.findViewById(R.id.grid_like);
				view.setTag(contentHolder);
			}else{
				holder = new ViewHolder();
				
				holder.username = (TextView)view.findViewById(R.id.username);
				holder.timetxt = (TextView)view.findViewById(R.id.time_span);
				holder.content = (TextViewFixTouchConsume)view.findViewById(R.id.dongtai_content);
				holder.userAvatar = (RoundImageView)view.findViewById(R.id.user_avatar);
				
				view.setTag(holder);
			}
		}else{
			
			if(getItemViewType(i) == LAYOUT_MAIN_CONTENT){			
				contentHolder = (ViewHolderContent)view.getTag();
			}else{
				holder = (ViewHolder)view.getTag();
			}
		}
		
		// 赋予初始值及显示效果
		if(getItemViewType(i) == LAYOUT_MAIN_CONTENT){
			
			final FreshNewsItem item = (FreshNewsItem)getItem(i);
			
			//初始化头像
			Picasso.with(mContext).load(
					QiniuUtils.getInstance().viewPreviewPic(item.getTalkExtPojo().getPreviewPath()))
					.config(Bitmap.Config.RGB_565).placeholder(R.drawable.default_avatar).into(
				contentHolder.contentUserAvatar);
			//初始化文字信息及参与人
			contentHolder.contentUsername.setText(item.getTalkExtPojo().getNickName());
			contentHolder.contentTimeSpan.setText(
					IntervalUtil.getInterval(item.getTalkExtPojo().getAddTime(), false));
			
			// 内容及表情处理
			Spannable span = SmileUtils.getFreshNewsText(mContext, item.getTalkExtPojo().getContent());
			// 设置内容
			contentHolder.newsContent.setText(span,	TextView.BufferType.SPANNABLE);
			
			// 点赞及评论标记数字处理数字
			contentHolder.commentTxt.setText("" + item.getTalkExtPojo().getResponseCount());
			contentHolder.favourTxt.setText("" + item.getTalkExtPojo().getAttitudeCount());
			
			// 显示城市名称
			if(!CommonUtils.isNullOrEmpty(item.getTalkExtPojo().getCity())){
				contentHolder.cityName.setText(item.getTalkExtPojo().getCity());
				contentHolder.cityName.setVisibility(View.VISIBLE);
			}else{
				contentHolder.cityName.setVisibility(View.GONE);
			}
			
			//显示年龄
			contentHolder.userage.setText(""+item.getTalkExtPojo().getAge());
			// 显示男女性别背景色
			if(item.getTalkExtPojo().getSex() == 1){
				contentHolder.sexLinear.setBackgroundResource(R.drawable.blue_button_style);
			}else{
				contentHolder.sexLinear.setBackgroundResource(R.drawable.pink_button_style);
			}
			
			contentHolder.commentTxt.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
				}
			});
			
			// The button is re-enabled on every bind and disabled on tap. Repeated taps before the
			// next rebind therefore send MSG_FAVOUR_TAG only once.
			contentHolder.favourTxt.setClickable(true);
			contentHolder.favourTxt.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					v.setClickable(false);
					mHandler.sendEmptyMessage(MSG_FAVOUR_TAG);
				}
			});
			
			//处理显示点赞参与用户列表
			if(item.getTalkAttitudeList() != null && item.getTalkAttitudeList().size() > 0){
				contentHolder.attitudeUserListLinear.setVisibility(View.VISIBLE);
				addAttitudeUserList(item.getTalkAttitudeList(),contentHolder.attitudeGridLayout);
			}else{
				contentHolder.attitudeUserListLinear.setVisibility(View.GONE);
				clearAttitudeUserList(0,contentHolder.attitudeGridLayout);
			}
			
			// 处理点赞状态显示
			if(item.getMyAttitudeExtPojo() != null){
				// 已点赞
				if(item.getMyAttitudeExtPojo().getType() == 1){
					contentHolder.favourTxt.setTextColor(mContext.getResources().getColor(R.color.color_ff6666));
					
					Drawable favourIconDrawable = mContext.getResources().getDrawable(R.drawable.favour_icon_pressed);
					favourIconDrawable.setBounds(0, 0, 
							favourIconDrawable.getMinimumWidth(), favourIconDrawable.getMinimumHeight());
					
					contentHolder.favourTxt.setCompoundDrawables(favourIconDrawable, null, null, null);
				}
				
				
			}else {
				// 未点赞
				Drawable favourIconDrawable = mContext.getResources().getDrawable(R.drawable.favour_icon_normal);
				favourIconDrawable.setBounds(0, 0, 
						favourIconDrawable.getMinimumWidth(), favourIconDrawable.getMinimumHeight());
				contentHolder.favourTxt.setCompoundDrawables(favourIconDrawable, null, null, null);
				contentHolder.favourTxt.setTextColor(mContext.getResources().getColor(R.color.font_gray));
			}
			
			// 监听事件
			contentHolder.contentUserAvatar.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// 打开用户信息
					Intent intent = new Intent(mContext,UserInfoActivity.class);
					intent.putExtra("userId", item.getTalkExtPojo().getUserId());
					mContext.startActivity(intent);
				}
			});
				
			// The item travels in the view's tag and is read back in onClick, so the menu always
			// receives the item bound when the tap happens.
			contentHolder.moreOperateBtn.setTag(item);
			contentHolder.moreOperateBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					FreshNewsItem item = (FreshNewsItem) v.getTag();
					int pos[] = new int[2];
					// The button's window coordinates position the menu. The cast requires
					// mContext to be an Activity.
					v.getLocationInWindow(pos);
					
					if(dropdownMenu == null || !dropdownMenu.isShowing()){
						 dropdownMenu = new DropDownCategoryMenu((Activity)mContext,
								 mHandler,pos[0],pos[1],item);
					}
					dropdownMenu.show();
				}
			});	
			
			//显示图片
			if(item.getTalkPicPojosList() != null && item.getTalkPicPojosList().size() > 0){
				//少于三张使用线性布局，大图+正方形排列
				if(item.getTalkPicPojosList().size() < 3){
					addTalkPics(item.getTalkPicPojosList(),contentHolder.bigPicLinear);
					//隐藏grid并回收
					clearTalkPics(contentHolder.galleryView);
					contentHolder.galleryView.setVisibility(View.GONE);
				}else{
					addTalkPics(item.getTalkPicPojosList(),contentHolder.galleryView);
					//隐藏linear并回收
					clearTalkPics(contentHolder.bigPicLinear);
					contentHolder.bigPicLinear.setVisibility(View.GONE);
				}

			}else{
				
				contentHolder.galleryView.setVisibility(View.GONE);
				clearTalkPics(contentHolder.galleryView);
			}
			
			
		}else{

			final CommentItem commentItem = (CommentItem)getItem(i);
				
			//初始化评论内容
			holder.username.setText(commentItem.getNickName());
			holder.timetxt.setText(IntervalUtil.getInterval(commentItem.getAddTime(),false));
			String responseStr = commentItem.getContent();
			// For a reply the text becomes "回复@" + nickname + " :" + content. For example,
			// nickname "abc" and content "hi" give "回复@abc :hi", and addResponseUser then
			// highlights "@abc", because the match stops at the space.
			if(!CommonUtils.isNullOrEmpty(commentItem.getRespondUserId())){
				responseStr = "回复@"+commentItem.getRespondUserNickName() + " :" + responseStr;
			}	
			Spannable span = SmileUtils.getSmiledText(mContext,responseStr);
			
			//添加特殊用户匹配
			addResponseUser(span,commentItem.getRespondUserId());
			//设置表情匹配处理
			holder.content.setText(span, TextView.BufferType.SPANNABLE);
			// This movement method is what delivers taps to the ClickableSpan added by
			// addResponseUser.
			holder.content.setMovementMethod(TextViewFixTouchConsume.LocalLinkMovementMethod.getInstance());
			//初始化头像
			Picasso.with(mContext).load(
					QiniuUtils.getInstance().viewPreviewPic(commentItem.getPreviewPath()))
					.config(Bitmap.Config.RGB_565).into(
					holder.userAvatar);
			
			//处理点击用户头像进入用户信息页
			holder.userAvatar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 打开用户信息
					Intent intent = new Intent(mContext,UserInfoActivity.class);
					intent.putExtra("userId", commentItem.getUserId());
					mContext.startActivity(intent);
				}
			});
			
		}
		return view;
	}
	
	/**
	 * 清除点赞用户
	 * @param startIndex
	 * @param parentView
	 */
	private void clearAttitudeUserList(int startIndex,LinearLayout parentView){
		
		// Hides the RoundImageView children from startIndex up to, but not including, the last
		// child, which this loop never touches. INVISIBLE keeps each slot's space in the row.
		for(int i=startIndex;i < parentView.getChildCount() -1;i++){
			((RoundImageView)parentView.getChildAt(i)).setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * 增加点赞用户
	 * @param attitudeUserList
	 * @param parentView
	 */
	private void addAttitudeUserList(final List<TalkAttitudeExtPojos> attitudeUserList,final LinearLayout parentView){
		
		//清除多余的点赞人
		clearAttitudeUserList(attitudeUserList.size() - 1,parentView);
		// 最多显示7个用户
		for(int i = 0 ;i < attitudeUserList.size() && i < 7;i++){
			
			RoundImageView childView = (RoundImageView)parentView.getChildAt(i);
			final TalkAttitudeExtPojos taep = attitudeUserList.get(i);
			Picasso.with(mContext).load(
					QiniuUtils.getInstance().viewPreviewPic(taep.getPreviewPath()))
					.config(Bitmap.Config.RGB_565).placeholder(R.drawable.default_avatar).
					into(childView);
			childView.setTag(taep.getPreviewPathDownload());
			childView.setVisibility(View.VISIBLE);
			childView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent in = new Intent(mContext,UserInfoActivity.class);
					in.putExtra("userId", taep.getUserId());
					mContext.startActivity(in);
				}
			});
		}
		
		//显示更多超过七人
		if(attitudeUserList.size() >= 7){
			
			parentView.findViewById(R.id.more_attitude_btn).setVisibility(View.VISIBLE);
			parentView.findViewById(R.id.more_attitude_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent in = new Intent(mContext,FavourListActivity.class);
					in.putExtra("talkId", attitudeUserList.get(0).getTalkId());
					mContext.startActivity(in);
				}
			});
		}else{
			parentView.findViewById(R.id.more_attitude_btn).setVisibility(View.INVISIBLE);
		}
		
	}
	
	
	/**
	 * 增加回复的用户高亮
	 * @param spannable
	 * @param responseUserId
	 */
	private Spannable addResponseUser(Spannable spannable,final String responseUserId){
		// This matches '@' followed by a run of characters that stops at whitespace, ASCII or
		// full-width punctuation, '#', '@' or '^'. Only the first match is coloured and made
		// clickable. The tap always opens responseUserId, whatever name matched, so a comment that
		// replies to nobody gets no link.
		String reg = "@[^\\.^\\,^:^;^!^\\?^\\s^#^@^。^，^：^；^！^？]+";
		// The pattern is compiled again on each call, and the matcher reads the spannable
		// directly.
		Pattern p = Pattern.compile(reg);
		Matcher matcher = p.matcher(spannable);
		
		if(!CommonUtils.isNullOrEmpty(responseUserId) && matcher.find()){
			// Both spans are set in place on the passed spannable. EXCLUSIVE_EXCLUSIVE keeps text
			// inserted at either edge of the match unstyled.
			spannable.setSpan(
					new ForegroundColorSpan(
							mContext.getResources().
							getColor(R.color.color_ff6666)), 
							matcher.start(), 
							matcher.end(), 
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			spannable.setSpan(new ClickableSpan() {
				
				@Override
				public void onClick(View widget) {
					Intent i = new Intent(mContext,UserInfoActivity.class);
					i.putExtra("userId", responseUserId);
					mContext.startActivity(i);
				}
			}, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			
		}
		
		return spannable;
	}
	
	
	/**
	 * 清理说说图片
	 * @param parentView
	 */
	private void clearTalkPics(ViewGroup parentView){
		// Every child must be an ImageView. Clearing the drawable drops the reference to the old
		// bitmap before the slot is hidden with GONE.
		for(int i=0;i < parentView.getChildCount() ;i++){
			ImageView child = (ImageView)parentView.getChildAt(i);
			child.setImageDrawable(null);
			child.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 增加说说图片
	 * @param talkPicPojosList
	 * @param parentView
	 */
	private void addTalkPics(List<TalkPicPojos> talkPicPojosList,ViewGroup parentView){
		//设置两张图片横向居中显示		
		parentView.setVisibility(View.VISIBLE);
		clearTalkPics(parentView);
		final String[] bigPicPath = new String[talkPicPojosList.size()];
		
		for(int i = 0 ;i < talkPicPojosList.size() ; i++){
			bigPicPath[i] = QiniuUtils.getInstance().
    				viewPic(QiniuUtils.talkPicBaseUrl,talkPicPojosList.get(i).getPath());
		}
		for(int i = 0 ;i < talkPicPojosList.size(); i++){
			
			final TalkPicPojos picPojo = talkPicPojosList.get(i);
			
			ImageView picImageView =  (ImageView)parentView.getChildAt(i);
			// This is the decode size for Picasso's resize. One picture uses 400 with FIT_CENTER
			// in a big_talk_pic_size01 square, two pictures use 240 with CENTER_CROP, 8px side
			// margins and big_talk_pic_size02, and three or more keep 180.
			int picssoSize = 180;
			//仅有一张图片正方形显示
			if(talkPicPojosList.size() == 1){
				//正方形图片
				int size = mContext.getResources().getDimensionPixelSize(R.dimen.big_talk_pic_size01);
				LinearLayout.LayoutParams bigPicLayoutParams = new LinearLayout.LayoutParams(size, size);
				bigPicLayoutParams.weight = 1;
				
				picImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				picImageView.setLayoutParams(bigPicLayoutParams);
				picssoSize = 400;
			}
			
			if(talkPicPojosList.size() == 2){
				
				//正方形图片
				int size = mContext.getResources().getDimensionPixelSize(R.dimen.big_talk_pic_size02);
				picImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				LinearLayout.LayoutParams bigPicLayoutParams = new LinearLayout.LayoutParams(size, size);
				bigPicLayoutParams.setMargins(8, 0, 8, 0);
				bigPicLayoutParams.weight = 1;
				picImageView.setLayoutParams(bigPicLayoutParams);
				picssoSize = 240;
			}
			
			picImageView.setVisibility(View.VISIBLE);
			Picasso.with(mContext).
					load(QiniuUtils.getInstance().
    					viewPic(QiniuUtils.talkPicPreviewBaseUrl,picPojo.getPreviewPath()))
    					.resize(picssoSize, picssoSize).centerCrop()
    			        .config(Bitmap.Config.RGB_565).placeholder(R.drawable.default_error).into(picImageView);
	
			// The index is copied into a final variable so the listener can open
			// ImagePagerActivity at this picture within the full bigPicPath array.
			final int index = i;
			picImageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, ImagePagerActivity.class);
					intent.putExtra("image_index", index);
					intent.putExtra("image_urls", bigPicPath);
					mContext.startActivity(intent);
				}
			});
		}
	}
	
	
	/**
	 * Holds the post row's views, found once by findViewById when the row is inflated and reused
	 * on every rebind.
	 */
	private class ViewHolderContent{
		
		/**
		 * 说说内容相关
		 */
		GridLayout galleryView;
		TextView contentUsername;// 发布说说的用户名
		TextView contentTimeSpan;
		TextView newsContent;		
		TextView commentTxt;// 评论按钮
		TextView favourTxt;// 点赞按钮
		TextView userage;// 年龄
		TextView cityName;// 城市
		LinearLayout sexLinear;// 性别背景
		RoundImageView contentUserAvatar;// 说说用户头像
		LinearLayout attitudeUserListLinear;// 点赞用户容器
		LinearLayout attitudeGridLayout;// 点赞的用户列表
		LinearLayout moreOperateBtn;// 更多操作按钮
		LinearLayout bigPicLinear; //居中显示两张图片
		
	}
	
	/**
	 * Holds the comment row's views, found once when the row is inflated.
	 */
	private class ViewHolder{
		
		TextViewFixTouchConsume content;
		RoundImageView userAvatar;
		TextView username;
		TextView timetxt;
		
	}
	
}
