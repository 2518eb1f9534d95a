/*
 * Binds a mixed feed list to ListView rows: entries that are ArrayLists of RecommendTopic become a
 * swiping banner, and every other entry is treated as a FreshNewsItem and drawn as a post with
 * author info, text, pictures, likers and action buttons. getView picks the layout and holder by
 * getItemViewType, then fills it. Helper methods lay out pictures and liker avatars by reusing
 * child views already in the inflated layout and hiding the ones not needed. Tapping the like
 * button updates the item in memory and in the local database at once, and posts the change to the
 * server in the background through addFavourType or removeFavourType. Opening comments and the
 * more-actions menu goes through the Handler given by the owner, while profile, topic, picture and
 * liker pages are started straight from the Context.
 */
package com.priteno.qingqing.moment.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.easemob.applib.utils.CommonUtils;
import com.easemob.chat.EMChatManager;
import com.easemob.utils.SmileUtils;
import com.priteno.core.configs.Urls;
import com.priteno.core.ui.widget.RoundImageView;
import com.priteno.core.ui.widget.TextViewFixTouchConsume;
import com.priteno.core.utils.EncryptUtil;
import com.priteno.core.utils.IntervalUtil;
import com.priteno.core.utils.QiniuUtils;
import com.priteno.qingqing.R;
import com.priteno.qingqing.activity.ImagePagerActivity;
import com.priteno.qingqing.activity.UserInfoActivity;
import com.priteno.qingqing.moment.MomentListFragment;
import com.priteno.qingqing.moment.activity.AllMomenByTopicActivity;
import com.priteno.qingqing.moment.activity.CommentListActivity;
import com.priteno.qingqing.moment.activity.FavourListActivity;
import com.priteno.qingqing.moment.po.FreshNewsItem;
import com.priteno.qingqing.moment.po.MyAttitudeExtPojo;
import com.priteno.qingqing.moment.po.RecommendTopic;
import com.priteno.qingqing.moment.po.TalkAttitudeExtPojos;
import com.priteno.qingqing.moment.po.TalkExtPojo;
import com.priteno.qingqing.moment.po.TalkPicPojos;
import com.priteno.qingqing.pomeloClient.PomeloCmdManager;
import com.priteno.qingqing.pomeloClient.utils.PomeloUtils;
import com.priteno.qingqing.profile.adapter.CycleViewAdapter;
import com.priteno.qingqing.profile.widget.CycleView;
import com.squareup.picasso.Picasso;
import com.valtano.gc.materialdesign.widgets.DropDownCategoryMenu;
import com.valtano.netease.pomelo.DataCallBack;
import com.valtano.xutils.DbUtils;
import com.valtano.xutils.HttpUtils;
import com.valtano.xutils.db.sqllite.Selector;
import com.valtano.xutils.db.sqllite.WhereBuilder;
import com.valtano.xutils.exception.DbException;
import com.valtano.xutils.exception.HttpException;
import com.valtano.xutils.http.RequestParams;
import com.valtano.xutils.http.ResponseInfo;
import com.valtano.xutils.http.callback.RequestCallBack;
import com.valtano.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Rows are rebuilt from view holders kept in each row's tag; because list rows are recycled, every
 * bind sets or resets each part it shows rather than relying on the view's previous state.
 */
public class FreshNewsListItemAdapter extends BaseAdapter {

    public static final String TAG = "FreshNewsListItemAdaptr";
    /**
     * View type codes returned by getItemViewType; both must stay below getViewTypeCount.
     */
    public static final int FRESH_ITEM_TYPE = 0;
    public static final int BANNER_ITEM_TYPE = 1;
    public static final int OPEN_COMMENT_PAGE_FLAG = 100;
    public static final int REQUEST_PUBLISH_NEW_COMMENT = 1001;
    /**
     * The same list object is read by getItem and rewritten in place by updateItem, so the caller
     * that passed it in sees the same edits.
     */
    private List dataList;
    private Context mContext;
    private HttpUtils httpUtils;
    private DbUtils dbUtils;
    /**
     * Receives MSG_VIEW_DETAIL_PAGE from the comment button and is also passed to the dropdown
     * menu; the owner decides what these messages do.
     */
    private Handler mHandler;
    /**
     * One menu instance is shared by all rows; the more-operate click handler decides when it is
     * replaced.
     */
    private DropDownCategoryMenu dropdownMenu;
    private CycleViewAdapter bannerPageAdapter;
    /**
     * Reused across binds of banner rows: cleared and refilled each time a banner is bound, then
     * handed to a fresh CycleViewAdapter.
     */
    private List<View> bannerViewList = new ArrayList<View>();


    public FreshNewsListItemAdapter(Context mContext, List dataList, HttpUtils httpUtils, DbUtils dbUtils, Handler handler) {
        this.mContext = mContext;
        this.dataList = dataList;
        this.httpUtils=httpUtils;
        this.dbUtils=dbUtils;
        this.mHandler=handler;
    }

    @Override
    public int getViewTypeCount() {
        // ListView keeps one recycle pool per type; getItemViewType only ever returns 0 or 1, both
        // inside this range.
        return 4;
    }


    @Override
    public int getItemViewType(int position) {
         // Banner entries are stored as ArrayList instances of RecommendTopic; any other object is
         // rendered as a post.
         if(getItem(position) instanceof ArrayList){
            return BANNER_ITEM_TYPE;
        }
        return FRESH_ITEM_TYPE;
    }

    // inflate the layout matching the view type of the item
    private View createItemView(int position) {
        // Inflating with a null parent means the inflater does not apply layout params from the
        // root of the XML.
        if (getItemViewType(position) == BANNER_ITEM_TYPE) {
            return LayoutInflater.from(mContext).inflate(R.layout.list_banner_item, null);
        } else {
            return LayoutInflater.from(mContext).inflate(R.layout.list_dongtai_item, null);
        }
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the ListView shows no rows.
        return dataList != null ? dataList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return dataList != null ? dataList.get(position) : null;
    }
    
    /**
     * Replaces the entry at position while keeping the list's size and order; called after a like
     * change so the stored list holds the updated item.
     */
    private void updateItem(int position,FreshNewsItem item){
    	if(dataList!=null&&dataList.size()>=(position)){
    		dataList.remove(position);
    		dataList.add(position,item);
    	}
    }



    @Override
    public long getItemId(int position) {
        // Position doubles as the id, so ids change whenever entries are inserted into or removed
        // from dataList.
        return position;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Only the holder matching this row's type is filled; the other stays null and is not read
        // below.
        ViewHolder holder=null;
        BannerViewHolder bannerHolder=null;
        // A recycled convertView comes from the pool of the same view type, so its tag can be cast
        // to the holder class that getItemViewType selects.
        if (convertView == null) {
            convertView = createItemView(position);
            if (getItemViewType(position) == BANNER_ITEM_TYPE) {
                bannerHolder = new BannerViewHolder();
                bannerHolder.bannerSwitcher = (CycleView) convertView.findViewById(R.id.banner_switcher);
                convertView.setTag(bannerHolder);
            } else {
                holder=new ViewHolder();
                holder.userName=(TextView) convertView.findViewById(R.id.user_name);
                holder.content=(TextViewFixTouchConsume) convertView.findViewById(R.id.fresh_news_content);
                holder.roundAvatar=(RoundImageView)convertView.findViewById(R.id.user_avatar);
                holder.timeTxt=(TextView)convertView.findViewById(R.id.time_span);
                holder.galleryGridLayout=(GridLayout)convertView.findViewById(R.id.gallery_grid_layout);
                holder.commentBtn=(TextView)convertView.findViewById(R.id.comment_btn);
                holder.favourBtn=(TextView)convertView.findViewById(R.id.favour_btn);
                holder.attitudeUserListLinear=(LinearLayout)convertView.findViewById(R.id.attitude_user_list_linear);
                holder.userage=(TextView)convertView.findViewById(R.id.user_age_text);
                holder.userCity=(TextView)convertView.findViewById(R.id.user_city);
                holder.moreOperateBtn=convertView.findViewById(R.id.more_operate_btn);
                holder.sexLinear=(LinearLayout)convertView.findViewById(R.id.user_age_linear);
                holder.bigPicLinear=(LinearLayout)convertView.findViewById(R.id.big_pic_linear);
                holder.attitudeGridLayout=(LinearLayout)convertView.findViewById(R.id.grid_like);
                convertView.setTag(holder);
            }
        } else {
            if (getItemViewType(position) == BANNER_ITEM_TYPE) {
                bannerHolder=(BannerViewHolder)convertView.getTag();
            } else {
                holder=(ViewHolder)convertView.getTag();
            }
        }
        
        
        if (getItemViewType(position) == BANNER_ITEM_TYPE) {
            List<RecommendTopic> tempList = (List<RecommendTopic>) getItem(position);
            // A null or empty topic list leaves the switcher showing whatever adapter the recycled
            // view already had.
            if (tempList != null && tempList.size() > 0) {
                bannerViewList.clear();
                bannerViewList.addAll(getBannerListView(tempList));
                // A new adapter is built on every bind of this row, rebuilding all banner pages
                // from the topics.
                bannerPageAdapter = new CycleViewAdapter(mContext, bannerViewList);
                bannerHolder.bannerSwitcher.setAdapter(bannerPageAdapter);
            }
            
        } else {
            // Post rows need a FreshNewsItem with a non-null TalkExtPojo, since every field below
            // is read from it.
            final FreshNewsItem freshNews = (FreshNewsItem) getItem(position);
            
            holder.userName.setText(freshNews.getTalkExtPojo().getNickName());
            if (CommonUtils.isNullOrEmpty(freshNews.getTalkExtPojo().getContent())) {
                holder.content.setVisibility(View.GONE);
            } else {
                // SmileUtils builds a Spannable from the raw text; the local link movement method
                // set next lets clickable spans in it respond to taps.
                Spannable span = SmileUtils.getFreshNewsText(mContext, freshNews.getTalkExtPojo().getContent());
                // 设置内容
                holder.content.setText(span, TextView.BufferType.SPANNABLE);
                holder.content.setMovementMethod(TextViewFixTouchConsume.LocalLinkMovementMethod.getInstance());
                holder.content.setVisibility(View.VISIBLE);
            }

            holder.userage.setText(String.valueOf(freshNews.getTalkExtPojo().getAge()));
            if (!CommonUtils.isNullOrEmpty(freshNews.getTalkExtPojo().getCity())) {
                holder.userCity.setText(freshNews.getTalkExtPojo().getCity());
                holder.userCity.setVisibility(View.VISIBLE);
            } else {
                holder.userCity.setVisibility(View.GONE);
            }

            // The avatar is reloaded only when its preview path differs from the one stored in the
            // view's tag, so a recycled row showing the same user keeps its image; getPreviewPath
            // must not be null because equals is called on it.
            if (!freshNews.getTalkExtPojo().getPreviewPath().equals(holder.roundAvatar.getTag())) {
                holder.roundAvatar.setTag(freshNews.getTalkExtPojo().getPreviewPath());
                Picasso.with(mContext).load(QiniuUtils.getInstance().viewPreviewPic(freshNews.getTalkExtPojo().getPreviewPath()))
                        .resize(80, 80)
                        .centerCrop()
                        .config(Bitmap.Config.RGB_565)
                        .into(holder.roundAvatar);
            }
            holder.timeTxt.setText(IntervalUtil.getInterval(freshNews.getTalkExtPojo().getAddTime(),false));
            
            if (freshNews.getTalkPicPojosList() != null && freshNews.getTalkPicPojosList().size() > 0) {
            	// One or two pictures go to the large-picture row and three or more to the grid;
            	// the unused container is cleared and hidden so a recycled row shows no stale
            	// pictures. Example: 2 pictures fill bigPicLinear at the size-02 dimension, 5
            	// pictures fill the grid at 180 pixels each.
            	if(freshNews.getTalkPicPojosList().size()<3){
            		addTalkPics(freshNews.getTalkPicPojosList(), holder.bigPicLinear);
            		clearTalkPics(0, holder.galleryGridLayout);
            		holder.galleryGridLayout.setVisibility(View.GONE);
            	}
            	else{
            		addTalkPics(freshNews.getTalkPicPojosList(), holder.galleryGridLayout);
            		clearTalkPics(0, holder.bigPicLinear);
            		holder.bigPicLinear.setVisibility(View.GONE);
            	}
                
            } else {
                // With no pictures both containers are hidden; only the grid's children are
                // cleared here, the big-picture row is just hidden.
                holder.galleryGridLayout.setVisibility(View.GONE);
                holder.bigPicLinear.setVisibility(View.GONE);
                clearTalkPics(0, holder.galleryGridLayout);
            }

            // Prefixing an empty string turns the int count into text; passing a bare int to
            // setText would be read as a string resource id.
            holder.commentBtn.setText("" + freshNews.getTalkExtPojo().getResponseCount());

            holder.favourBtn.setText("" + freshNews.getTalkExtPojo().getAttitudeCount());

            // The favour button carries its row's liker container in its tag, so the click handler
            // can redraw that container without the holder.
            holder.favourBtn.setTag(holder.attitudeUserListLinear);
            // Sex code 1 gets the blue style and male icon; every other value, 0 included, gets
            // the pink style and female icon. setBounds is needed because setCompoundDrawables
            // draws with the bounds already set on the drawable.
            if (freshNews.getTalkExtPojo().getSex() == 1) {
            	holder.sexLinear.setBackgroundResource(R.drawable.blue_button_style);
               Drawable leftIcon = mContext.getResources().getDrawable(R.drawable.small_male_icon);
               leftIcon.setBounds(0, 0, leftIcon.getMinimumWidth(), leftIcon.getMinimumHeight());
               holder.userage.setCompoundDrawables(leftIcon, null, null, null);
           } else {
        	   holder.sexLinear.setBackgroundResource(R.drawable.pink_button_style);                 
               Drawable leftIconOther = mContext.getResources().getDrawable(R.drawable.small_female_icon);
               leftIconOther.setBounds(0, 0, leftIconOther.getMinimumWidth(), leftIconOther.getMinimumHeight());
              holder.userage.setCompoundDrawables(leftIconOther, null, null, null);
           }
            
            
            // A new listener is set on each bind and captures this bind's item, so a recycled row
            // opens the profile of the post it now shows.
            holder.roundAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 注意：这里需要的是用户的ID
                    Intent in = new Intent(mContext, UserInfoActivity.class);
                    in.putExtra("userId", freshNews.getTalkExtPojo().getUserId());
                    mContext.startActivity(in);
                }
            });

            // 点赞用户列表
            if (freshNews.getTalkAttitudeList() != null && freshNews.getTalkAttitudeList().size() > 0)  {
            	// When there are likers the row is shown and filled with up to seven avatars; when
            	// there are none the row is hidden and its avatar children hidden too, so they do
            	// not carry over to another post.
            	holder.attitudeUserListLinear.setVisibility(View.VISIBLE);
                addAttitudeUserList(freshNews.getTalkAttitudeList(), holder.attitudeGridLayout);
            } else {
            	holder.attitudeUserListLinear.setVisibility(View.GONE);
                clearAttitudeUserList(0, holder.attitudeGridLayout);
            }

            // Attitude type 1 marks a like by the current user and draws the pressed heart in
            // color_ff6666; a null attitude draws the normal heart in gray.
            if (freshNews.getMyAttitudeExtPojo() != null) {
                if (freshNews.getMyAttitudeExtPojo().getType() == 1) {
                    // 心形按钮
                    holder.favourBtn.setTextColor(mContext.getResources().getColor(R.color.color_ff6666));
                    Drawable leftIcon = mContext.getResources().getDrawable(R.drawable.favour_icon_pressed);
                    leftIcon.setBounds(0, 0, leftIcon.getMinimumWidth(), leftIcon.getMinimumHeight());
                    holder.favourBtn.setCompoundDrawables(leftIcon, null, null, null);
                }

            }else{
                Drawable leftIconOther = mContext.getResources().getDrawable(R.drawable.favour_icon_normal);
                leftIconOther.setBounds(0, 0, leftIconOther.getMinimumWidth(), leftIconOther.getMinimumHeight());
                holder.favourBtn.setCompoundDrawables(leftIconOther, null, null, null);
                holder.favourBtn.setTextColor(mContext.getResources().getColor(R.color.font_gray));
            }

            holder.favourBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View attitudeBtn) {
                    // 点击
                    LinearLayout attitudeLinear = (LinearLayout) attitudeBtn.getTag();
                    // The item is read again from the list at click time, so the handler acts on
                    // whatever entry sits at this position when tapped.
                    FreshNewsItem freshNews = ((FreshNewsItem) getItem(position));
                    // -1 means the current user has no attitude on this post: -1 adds a like, type
                    // 1 removes it, and any other type does nothing.
                    int type = -1;
                    if (freshNews.getMyAttitudeExtPojo() != null) {
                        type = freshNews.getMyAttitudeExtPojo().getType();
                    }
                    if (type == -1) {
                        // Like path: the server request runs in the background while the count,
                        // the user's attitude record and a new liker entry are built locally at
                        // once. Example: a count of 4 becomes 5 and the button shows 5 before any
                        // reply arrives.
                        addFavourType(freshNews.getTalkExtPojo().getId(), freshNews.getTalkExtPojo().getUserId());
                        int likeCount = freshNews.getTalkExtPojo().getAttitudeCount() + 1;
                        TalkExtPojo tep = freshNews.getTalkExtPojo();
                        tep.setAttitudeCount(likeCount);

                        MyAttitudeExtPojo maep = new MyAttitudeExtPojo();
                        maep.setType(1);
                        maep.setTalkId(freshNews.getTalkExtPojo().getId());
                        // Random UUID-based ids with a prefix give each locally created record its
                        // own key for saveOrUpdate.
                        maep.setId("my_attitude_id_" + UUID.randomUUID());

                        freshNews.setMyAttitudeExtPojo(maep);

                        TalkAttitudeExtPojos tae = new TalkAttitudeExtPojos();
                        tae.setId("user_attitude_id_" + UUID.randomUUID());
                        tae.setTalkId(freshNews.getTalkExtPojo().getId());
                        tae.setPreviewPath(PomeloUtils.getInstance().getCurrentUser(mContext).getUserAvatar());
                        // The liker id is the current chat user and the avatar is taken from the
                        // current Pomelo user's profile.
                        tae.setUserId(EMChatManager.getInstance().getCurrentUser());
                        tae.setType(1);
                        List<TalkAttitudeExtPojos> taeList = freshNews.getTalkAttitudeList();
                        if (taeList == null) {
                            taeList = new ArrayList<TalkAttitudeExtPojos>();
                        }

                        // Index 0 puts the new liker first, so it shows as the leftmost avatar.
                        taeList.add(0, tae);

                        // Database failures are only printed; the in-memory item and the view
                        // still show the like.
                        try {
                            dbUtils.saveOrUpdate(tae);
                            dbUtils.saveOrUpdate(maep);
                            dbUtils.saveOrUpdate(tep);

                        } catch (DbException e) {
                            e.printStackTrace();
                        }
                        // Asking the list to rebind redraws the visible rows from the updated
                        // item, including this row's liker avatars; the button's text and icon are
                        // also set directly below.
                        notifyDataSetChanged();
                        updateItem(position, freshNews);
                        ((TextView) attitudeBtn).setText(likeCount + "");

                        Drawable leftIcon = mContext.getResources().getDrawable(R.drawable.favour_icon_pressed);
                        leftIcon.setBounds(0, 0, leftIcon.getMinimumWidth(), leftIcon.getMinimumHeight());
                        ((TextView) attitudeBtn).setCompoundDrawables(leftIcon, null, null, null);
                        ((TextView) attitudeBtn).setTextColor(mContext.getResources().getColor(R.color.color_358abb));

                    }

                    if (type == 1) {
                        // Unlike path: the server request runs in the background while the count
                        // drops by one, the button returns to the gray normal heart, and local
                        // records are removed. Example: a count of 5 shows 4.
                        removeFavourType(freshNews.getTalkExtPojo().getId());
                        int likeCount = freshNews.getTalkExtPojo().getAttitudeCount() - 1;
                        ((TextView) attitudeBtn).setText(likeCount + "");
                        ((TextView) attitudeBtn).setTextColor(mContext.getResources().getColor(R.color.font_gray));

                        Drawable leftIcon = mContext.getResources().getDrawable(R.drawable.favour_icon_normal);
                        leftIcon.setBounds(0, 0, leftIcon.getMinimumWidth(), leftIcon.getMinimumHeight());
                        ((TextView) attitudeBtn).setCompoundDrawables(leftIcon, null, null, null);
                        freshNews.getTalkExtPojo().setAttitudeCount(likeCount);

                        MyAttitudeExtPojo maep = freshNews.getMyAttitudeExtPojo();


                        try {
                            // The in-memory attitude is cleared only if its database delete
                            // succeeds.
                            dbUtils.delete(maep);
                            freshNews.setMyAttitudeExtPojo(null);
                        } catch (DbException e) {
                            e.printStackTrace();
                        }


                        // 移除点赞用户数据
                        try {
                            // Deletes this user's liker rows for the post from the database, then
                            // reloads the remaining likers from it, so the in-memory list is
                            // replaced by what the database holds.
                            dbUtils.delete(TalkAttitudeExtPojos.class,
                                    WhereBuilder.b("talkId", "=", freshNews.getTalkExtPojo().getId())
                                            .and("userId", "=", EMChatManager.getInstance().getCurrentUser()));

                            List<TalkAttitudeExtPojos> taeList = dbUtils.findAll(Selector.from(TalkAttitudeExtPojos.class).where("talkId", "=", freshNews.getTalkExtPojo().getId()));
                            freshNews.setTalkAttitudeList(taeList);

                            // The liker container comes from the button's tag set during binding,
                            // so only the tapped row is redrawn.
                            LinearLayout gridLayout = (LinearLayout) attitudeLinear.findViewById(R.id.grid_like);
                            if (taeList != null && taeList.size() > 0) {
                                attitudeLinear.setVisibility(View.VISIBLE);
                                addAttitudeUserList(taeList, gridLayout);
                            } else {
                                attitudeLinear.setVisibility(View.GONE);
                                clearAttitudeUserList(0, gridLayout);
                            }

                            dbUtils.delete(maep);

                            // The lowered count is saved so a later reload from the database
                            // matches the view.
                            TalkExtPojo tep = freshNews.getTalkExtPojo();
                            tep.setAttitudeCount(likeCount);
                            dbUtils.saveOrUpdate(tep);
                        } catch (DbException e) {
                            e.printStackTrace();
                        }

                        // This branch calls no notifyDataSetChanged; the tapped row was updated
                        // directly above.
                        updateItem(position, freshNews);
                    }
                }
            });

            // The item travels in the button's tag, refreshed on every bind, so the listener reads
            // the post this row shows at tap time.
            holder.commentBtn.setTag(freshNews);
            holder.commentBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View commentBtn) {
                    FreshNewsItem item = (FreshNewsItem) commentBtn.getTag();
                    Intent intent = new Intent(mContext, CommentListActivity.class);
                    intent.putExtra("talkId", item.getTalkExtPojo().getId());
                    // Opening the comment page is left to the Handler: message MSG_VIEW_DETAIL_PAGE
                    // carries the prepared Intent.
                    Message msg=new Message();
                    msg.what=MomentListFragment.MSG_VIEW_DETAIL_PAGE;
                    msg.obj=intent;
                    mHandler.sendMessage(msg);
                }
            });
            
            
            holder.moreOperateBtn.setTag(freshNews);
            holder.moreOperateBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View moreOpBtn) {
					FreshNewsItem item = (FreshNewsItem) moreOpBtn.getTag();
					// The button's window coordinates are passed to the menu so it opens next to
					// the tapped button.
					int[] location = new int[2];
					moreOpBtn.getLocationInWindow(location);
					String lo=location[0]+","+location[1];
					Log.i(TAG, "getlocation"+lo);
					// A new menu is built only when none exists or the last one is closed; while
					// one is showing, show is called again on that same menu with its original
					// item. The Context must be an Activity for the cast.
					if(dropdownMenu == null ||  !dropdownMenu.isShowing())
					{
						dropdownMenu = new DropDownCategoryMenu((Activity)mContext,mHandler,location[0],location[1],item);
					}
					dropdownMenu.show();
				}
			});
            

        }
        return convertView;
    }
    
    
    /**
     * Child views of a post row, found once when the row is inflated and kept in the row's tag.
     */
    private static class ViewHolder {
        TextView userName;
        TextViewFixTouchConsume content;
        RoundImageView roundAvatar;
        TextView timeTxt;
        GridLayout galleryGridLayout;
        LinearLayout bigPicLinear;
        TextView commentBtn;
        TextView favourBtn;
        LinearLayout attitudeUserListLinear;
        TextView userage;
        TextView userCity;
        LinearLayout sexLinear;
        View moreOperateBtn;
        LinearLayout attitudeGridLayout;

    }

    /**
     * Banner rows need only the switcher, so their holder keeps that one view.
     */
    private static class BannerViewHolder{
        CycleView bannerSwitcher;
    }

    /**
     * Builds one page per topic from banner_image_item; images load asynchronously with a fallback
     * drawable on error, and a tap opens the topic page by topic name. A null or empty input
     * yields an empty list, not null.
     */
    private List<View> getBannerListView(List<RecommendTopic> bannerDataList) {
        // This local list shadows the field of the same name; getView copies the result into the
        // field.
        List<View> bannerViewList = new ArrayList<View>();
        if (bannerDataList != null && bannerDataList.size() > 0) {
            for (final RecommendTopic topic : bannerDataList) {
                View bannerView = LayoutInflater.from(mContext).inflate(R.layout.banner_image_item, null);
                ImageView bannerImage = (ImageView) bannerView.findViewById(R.id.banner_image);
                Picasso.with(mContext).load(topic.getPicPath())
                        .error(R.drawable.default_error)
                        .config(Bitmap.Config.RGB_565)
                        .into(bannerImage);

                bannerImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(mContext, AllMomenByTopicActivity.class);
                        i.putExtra("topicName", topic.getName());
                        mContext.startActivity(i);
                    }
                });
                bannerViewList.add(bannerView);
            }
        }
        return bannerViewList;
    }

    // add favour type for talkExt
    private void addFavourType(String talkId,final String talkUserId) {
        // Posts talkId, the fixed type 1 and the author's user id as form fields.
        RequestParams params = new RequestParams();
        params.addBodyParameter("talkId", talkId);// 说说ID
        params.addBodyParameter("type", "1");
        params.addBodyParameter("talkUserId", talkUserId);
        httpUtils.send(HttpRequest.HttpMethod.POST,
                Urls.getInstance().addTalkFavourAttitude(),
                params,
                new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        // Replies are Base64 text decoded by EncryptUtil before parsing; a blank
                        // result is ignored.
                        String result = EncryptUtil.decryptBASE64(responseInfo.result);
                        if (StringUtils.isNotBlank(result)) {
                            try {
                                // A Pomelo notice goes to the author only when the server reports
                                // success, the author id is set and the author is not the current
                                // user, so liking one's own post sends nothing. Its reply callback
                                // is empty.
                                if(JSON.parseObject(result).getBoolean("success")
                                        && !CommonUtils.isNullOrEmpty(talkUserId)
                                        && !EMChatManager.getInstance().getCurrentUser().equals(talkUserId)){
                                    PomeloCmdManager.getInstance().createNewComment4Dongtai(mContext,talkUserId, new DataCallBack() {
                                        @Override
                                        public void responseData(JSONObject message) {

                                        }
                                    });
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // A failed request leaves the local like as the click handler set it.
                    @Override
                    public void onFailure(HttpException error, String msg) {

                    }
                }
        );
    }

    // remove the current user's favour for one talk
    private void removeFavourType(String talkId) {
        RequestParams params = new RequestParams();
        params.addBodyParameter("talkId", talkId);// 说说ID
        httpUtils.send(HttpRequest.HttpMethod.POST,
                Urls.getInstance().removeTalkFavourAttitude(),
                params,
                new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        // The reply is decoded and parsed the same way as in addFavourType; a JSON
                        // error is printed and nothing else changes.
                        String result = EncryptUtil.decryptBASE64(responseInfo.result);
                        if (StringUtils.isNotBlank(result)) {
                            try {
                                JSON.parseObject(result).getBoolean("success").booleanValue();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // A failed request leaves the local unlike in place.
                    @Override
                    public void onFailure(HttpException error, String msg) {

                    }
                }
        );
    }



    // clear the pictures of talk
    @SuppressWarnings("unchecked")
    private void clearTalkPics(int begin,ViewGroup parentView){
        // Hides every child from begin to the end and drops its drawable, so a recycled ImageView
        // shows no old picture; every child must be an ImageView. With begin 0 the whole container
        // is cleared.
        for (int i = begin; i < parentView.getChildCount(); i++) {
            ImageView imageView = (ImageView) parentView.getChildAt(i);
            imageView.setVisibility(View.GONE);
            imageView.setImageDrawable(null);
        }
    }
    
    
    /**
     * show all pictures of talk
     *
     * @param talkPicPojosList
     * @param parentView
     */
    @SuppressWarnings("unchecked")
    private void addTalkPics(List<TalkPicPojos> talkPicPojosList, ViewGroup parentView) {
        // Children are reused by index, so the container must already hold at least as many
        // ImageViews as there are pictures.
        parentView.setVisibility(View.VISIBLE);
        // Hides the children from size-1 onward before the loop shows the first size of them
        // again. Example: 2 pictures in a container of 9 hide children 1 to 8, then children 0 and
        // 1 are shown.
        clearTalkPics(talkPicPojosList.size() - 1 , parentView);
        // Full-size URLs for all pictures are built up front and shared by every click listener,
        // so the pager opens the whole set at the tapped index.
        final String[] bigPicPath = new String[talkPicPojosList.size()];
        for (int i = 0; i < talkPicPojosList.size(); i++) {
            bigPicPath[i] = QiniuUtils.getInstance().viewPic(QiniuUtils.talkPicBaseUrl, talkPicPojosList.get(i).getPath());
        }

        for (int i = 0; i < talkPicPojosList.size(); i++) {
            TalkPicPojos picPojo = talkPicPojosList.get(i);
            // Picasso decode size in pixels: 180 by default, raised to 430 for a single picture
            // and 240 for a pair.
            int picssoSize = 180;
            final int index = i;
            ImageView picImageView = (ImageView) parentView.getChildAt(i);
            // A single picture fills one weighted square at big_talk_pic_size01 and is fitted
            // whole rather than cropped.
            if (talkPicPojosList.size() == 1) {
                int size = mContext.getResources().getDimensionPixelSize(R.dimen.big_talk_pic_size01);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
                params.weight = 1;
                picImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                picImageView.setLayoutParams(params);
                picssoSize = 430;

            }

            // Two pictures get equal weighted squares at big_talk_pic_size02 with 8-pixel side
            // margins and are center-cropped.
            if (talkPicPojosList.size() == 2) {
                int size = mContext.getResources().getDimensionPixelSize(R.dimen.big_talk_pic_size02);
                picImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
                params.setMargins(8, 0, 8, 0);
                params.weight = 1;
                picImageView.setLayoutParams(params);
                picssoSize = 240;
            }
            picImageView.setVisibility(View.VISIBLE);
            // Thumbnails load from the preview base URL and preview path, while taps open the full
            // pictures from bigPicPath.
            Picasso.with(mContext).load(QiniuUtils.getInstance().viewPic(QiniuUtils.talkPicPreviewBaseUrl, picPojo.getPreviewPath()))
                    .resize(picssoSize, picssoSize)
                    .centerCrop()
                    .config(Bitmap.Config.RGB_565)
                    .error(R.drawable.default_error)
                    .into(picImageView);

            picImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, ImagePagerActivity.class);
                    // index is a final copy of the loop counter so each listener opens its own
                    // picture.
                    intent.putExtra("image_index", index);
                    intent.putExtra("image_urls", bigPicPath);
                    mContext.startActivity(intent);
                }
            });
        }

    }

    /**
     * remove all the attitude user list
     *
     * @param begin
     * @param parentView
     */
    @SuppressWarnings("unchecked")
    private void clearAttitudeUserList(int begin, ViewGroup parentView) {
        // The last child of the container is left out of this loop, so it is neither cast nor
        // hidden here. INVISIBLE keeps the avatars' space, unlike GONE.
        for (int i = begin; i < (parentView.getChildCount() - 1); i++) {
            RoundImageView childView = (RoundImageView) parentView.getChildAt(i);
            childView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * add the attitud user list
     *
     * @param attitudeUserList
     * @param parentView
     */
    @SuppressWarnings("unchecked")
    private void addAttitudeUserList(final List<TalkAttitudeExtPojos> attitudeUserList, LinearLayout parentView) {
        // Hides avatars from index size-1 on, then the loop shows up to seven from index 0.
        // Example: 3 likers hide children 2 onward, then show children 0 to 2; 10 likers show
        // seven avatars and the more button.
        clearAttitudeUserList(attitudeUserList.size() - 1, parentView);
        for (int i = 0; i < attitudeUserList.size() && i < 7; i++) {
        	final TalkAttitudeExtPojos taep = attitudeUserList.get(i);
            RoundImageView childView = (RoundImageView) parentView.getChildAt(i);
            Picasso.with(mContext).load(QiniuUtils.getInstance().viewPreviewPic(taep.getPreviewPath()))
                    .resize(20, 20)
                    .centerCrop()
                    .config(Bitmap.Config.RGB_565)
                    .placeholder(R.drawable.default_avatar)
                    .into(childView);

            // The tag holds the download path of the liker's avatar.
            childView.setTag(taep.getPreviewPathDownload());
            childView.setVisibility(View.VISIBLE);

            childView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // 注意：这里需要的是用户的ID
                            Intent in = new Intent(mContext, UserInfoActivity.class);
                            in.putExtra("userId", taep.getUserId());
                            mContext.startActivity(in);
                        }
                    }

            );
        }

        // Seven or more likers reveal the more button, which opens the full list for the talk id
        // of the first liker; fewer leave it invisible. The button is looked up inside parentView,
        // so the container passed in must hold more_attitude_btn.
        if (attitudeUserList.size() >= 7) {
            parentView.findViewById(R.id.more_attitude_btn).setVisibility(View.VISIBLE);
            
            parentView.findViewById(R.id.more_attitude_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent in = new Intent(mContext, FavourListActivity.class);
                    in.putExtra("talkId", attitudeUserList.get(0).getTalkId());
                    mContext.startActivity(in);
                }
            });
        } else {
            parentView.findViewById(R.id.more_attitude_btn).setVisibility(View.INVISIBLE);
        }
    }
}
