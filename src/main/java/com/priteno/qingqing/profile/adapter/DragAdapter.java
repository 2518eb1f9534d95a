/*
 * Feeds a drag-sortable grid of the user's profile photos on the InfoEditActivity screen. In edit
 * mode an extra add tile follows the photos. The dragging view calls exchange or reorderItems to
 * move a photo, and setHideItem blanks the cell under the finger. Photos can be added without
 * duplicate ids, removed in batches or replaced as a whole list; picNumber is a separate string
 * list managed by addNumber, delNumber and clear. Thumbnails load with Picasso from QiniuUtils
 * preview URLs.
 */
package com.priteno.qingqing.profile.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priteno.core.utils.QiniuUtils;
import com.priteno.qingqing.R;
import com.priteno.qingqing.profile.activity.InfoEditActivity;
import com.priteno.qingqing.profile.po.UserPicPojo;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
* @ClassName: DragAdapter
 */
public class DragAdapter extends BaseAdapter {
	 /** 是否显示底部的ITEM */
	 private boolean isItemShow = false;
	 private Context context;
	 /** 控制的postion */
	 private int holdPosition;
	 /** 是否改变 */
	 private boolean isChanged = false;
	 /** 可以拖动的图片列表 */
	 private List<UserPicPojo> picList = new ArrayList<UserPicPojo>();
	 private List<String> picNumber = new ArrayList<String>();
	 private LayoutInflater inflater;
	 /** 记录上一次拖动时的空白处ITEM的位置 */
	 private int mHidePosition = -1;
	 
	 /**
	 * 初始化适配器 
	 *
	 * @param mContext
	 * @param picList
	 */
	 public DragAdapter(Context mContext,List<UserPicPojo> picList) {
		 inflater = LayoutInflater.from(mContext);
		 this.context = mContext;
		 this.picList = picList;
	 }

	 @Override
	 public int getCount() {
		 // Outside edit mode the count equals the photo count. In edit mode one add tile is
		 // appended, capped at 8 cells, so 3 photos give 4 cells and 8 photos give 8 cells with no
		 // add tile.
		 return !isEditStatus?picList.size():(picList.size()+1<=8?picList.size()+1:8);
	 }


	@Override
	 public Object getItem(int position) {
		 // Returns null for any position past the last photo, which includes the add tile.
		 return picList == null || picList.size() == 0 || picList.size()<=position ? null : picList.get(position);
	 }

	 @Override
	 public long getItemId(int position) {
	  return position;
	 }

	 private boolean isEditStatus = false;

	@Override
	 public View getView(final int position, View convertView, ViewGroup parent) {
		 // A fresh view is inflated for every position and convertView is ignored, so nothing from
		 // a previous cell carries over.
		 View view = inflater.inflate(R.layout.grid_item, null);
		 // Each cell is a square, a quarter of the grid's width minus 15 pixels on a side; the
		 // image inside is a quarter of the activity's width.
		 view.setLayoutParams(new AbsListView.LayoutParams(parent.getWidth() / 4 - 15,parent.getWidth() / 4 - 15));

		 TextView textView=(TextView)view.findViewById(R.id.item_text);
		 InfoEditActivity act =(InfoEditActivity)this.context;
		 RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(0,0);
		 lp.width=act.getWidth()/4;
		 lp.height=act.getWidth()/4;
		 // The position right after the last photo is the add tile, which is visible only in edit
		 // mode.
		 if(position == picList.size()){
			 ImageView addImageView=(ImageView)view.findViewById(R.id.item_image);
			 addImageView.setLayoutParams(lp);
			 addImageView.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.my_info_edit_photo_add_icon));
			 addImageView.setFocusable(false);
			 addImageView.setFocusableInTouchMode(false);
			 if(position==8 || !isEditStatus){
				 addImageView.setVisibility(View.GONE);
			 }
			 else{
				 addImageView.setVisibility(View.VISIBLE);
			 }
		 }
		 else{
			 ImageView mImageView=(ImageView)view.findViewById(R.id.item_image);
			 mImageView.setLayoutParams(lp);
			 // Right after exchange, the cell at the drop position skips one image load and clears
			 // isChanged, so only the first redraw after a move is affected.
			 if (isChanged && (position == holdPosition) && !isItemShow) {
				 isChanged = false;
			 }
			 else{
				 Log.e("viewPreviewPic", QiniuUtils.getInstance().viewPreviewPic(picList.get(position).getPreviewPath()));
				 Picasso.with(context)
						 .load(QiniuUtils.getInstance().viewPreviewPic(picList.get(position).getPreviewPath()))
						 .placeholder(R.drawable.default_avatar)
						 .into(mImageView);
			 }
		 }
		 // The cell at mHidePosition stays in the layout but is invisible, leaving a gap where the
		 // dragged item will land.
		 if(position == mHidePosition){
			 view.setVisibility(View.INVISIBLE);
		 }

		return view;
	}
	 public void addNumber(String number) {
		 picNumber.add(number);
	 }

	public void delNumber(String number) {
		picNumber.remove(number);
	}

	public void clear(){
		this.picNumber.clear();
		this.notifyDataSetChanged();
	}

	public void clearPhotoList(){
		this.picList = null ;
	}
	
	public void setEditStatus(boolean editStatus){
		this.isEditStatus = editStatus;
	}
	
	public boolean getEditStatus(){
		return this.isEditStatus;
	}

	public void initPicList(List<UserPicPojo> fileNameList) {
		picList = fileNameList;
		notifyDataSetChanged();
	}

	public List<UserPicPojo> getPicList(){
		return this.picList ;
	}
	/**
	 * Returns without adding if a photo with an equal id is already in the list.
	 */
	public void addPhoto(UserPicPojo pic){
		for(int i=0;i<picList.size();i++){
			if(picList.get(i).getId().equals(pic.getId())){
				return;
			}
		}
		this.picList.add(pic);
		notifyDataSetChanged();
	}
	
	/**
	 * Removes each given photo that the list holds, matched by equals, then empties picNumber.
	 */
	public void deletePhoto(List<UserPicPojo> pics){
		for(UserPicPojo pic : pics){
			if(this.picList.contains(pic)){
				this.picList.remove(pic);
			}
		}
		picNumber.clear();
		notifyDataSetChanged();
	}
	/**
	  * 拖动变更图片排序
	  * 
	  * @param oldPosition
	  * @param newPosition
	  */
	 public void reorderItems(int oldPosition, int newPosition) {
		 // Moves to or from the add tile are ignored. The item is bubbled along by adjacent swaps,
		 // so moving from 1 to 3 shifts items 2 and 3 left by one. This method does not redraw the
		 // grid, so the caller has to notify.
		 if(oldPosition==picList.size() || newPosition==picList.size()){
			 return;
		 }
		 UserPicPojo temp = picList.get(oldPosition);
		 if (oldPosition < newPosition) {
			 for (int i = oldPosition; i < newPosition; i++) {
				 Collections.swap(picList, i, i+1);
			 }
		 } else if (oldPosition > newPosition) {
			 for (int i = oldPosition; i > newPosition; i--) {
				 Collections.swap(picList, i, i-1);
			 }
		 }
		 picList.set(newPosition, temp);
	 }

	 public void setShowDropItem(boolean show) {
	 }
	 
	 /**
	  * 将拖动的item移动到目标位置
	  *
	  * @param startPostion
	  * @param endPostion
	  */
	 public void exchange(int startPostion, int endPostion){
		 Log.e("change", "startPostion="+startPostion+";endPosition="+endPostion);
		 this.holdPosition = endPostion ;
		 UserPicPojo picPojo = (UserPicPojo) getItem(startPostion);
		 // Because the item is inserted before the original is removed, the indexes are adjusted.
		 // With [A,B,C,D], moving 0 to 2 inserts A at 3 and removes index 0, giving [B,C,A,D].
		 // Moving 3 to 1 inserts D at 1 and removes the shifted original at index 4, giving
		 // [A,D,B,C].
		 if(startPostion < endPostion){
			 picList.add(endPostion+1, picPojo);
			 picList.remove(startPostion);
		 }else{
			 picList.add(endPostion, picPojo);
			 picList.remove(startPostion+1);
		 }
		 isChanged = true;
		 notifyDataSetChanged();
	 }

	 /**
	 * 设置隐藏view 
	 *
	 * @param hideItem
	 */
	 public void setHideItem(int hideItem){
		 // Passing -1, the initial value, hides no cell, since no position equals it.
		 this.mHidePosition = hideItem;
		 notifyDataSetChanged();
	 }

	 public static class ViewHolder {
		 public ImageView image1,image2;
	 }
}
