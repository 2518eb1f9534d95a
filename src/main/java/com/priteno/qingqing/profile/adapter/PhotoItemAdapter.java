/*
 * Feeds a photo grid from a list of UserPicPojo and marks the cells whose positions are recorded
 * as selected. getView inflates a new cell on every call and makes its image a square one third of
 * the hosting PictureScanAct's width. It loads a preview through Picasso and shows a mark when the
 * position's string is in picNumber. addPhoto, deletePhoto and initPicList refresh the grid after
 * changing the list, but reorderItems does not. The context must be a PictureScanAct, or getView
 * throws ClassCastException.
 */
package com.priteno.qingqing.profile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.priteno.core.utils.QiniuUtils;
import com.priteno.qingqing.R;
import com.priteno.qingqing.profile.activity.PictureScanAct;
import com.priteno.qingqing.profile.po.UserPicPojo;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PhotoItemAdapter extends BaseAdapter {

	private List<UserPicPojo> picList = new ArrayList<UserPicPojo>();
	/**
	 * Selected positions are kept as decimal strings and matched in getView by "" + position, so
	 * position 4 matches only "4".
	 */
	private List<String> picNumber = new ArrayList<String>();

	private int mHidePosition = -1;

	private LayoutInflater inflater;

	private Context context;

	public PhotoItemAdapter(Context mContext) {
		inflater = LayoutInflater.from(mContext);
		this.context = mContext;
	}

	@Override
	public int getCount() {
		return picList.size();
	}

	@Override
	public Object getItem(int item) {
		return picList.get(item);
	}

	@Override
	public long getItemId(int id) {
		return id;
	}
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder viewHolder;

		// a fresh item view is inflated every time, recycled views are not reused
		if (true) {
			viewHolder = new ViewHolder();

			convertView = inflater.inflate(R.layout.item_iamge_grid, null);
			PictureScanAct act = (PictureScanAct) context;
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(0, 0);
			// Integer division gives a square cell; a width of 1080 yields 360 by 360, and 1000
			// yields 333 by 333.
			lp.width = act.getWidth() / 3;
			lp.height = act.getWidth() / 3;
			viewHolder.image1 = (ImageView) convertView
					.findViewById(R.id.scan_img);
			viewHolder.image1.setLayoutParams(lp);

			viewHolder.image2 = (ImageView) convertView
					.findViewById(R.id.scan_select);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		Picasso.with(context)
				.load(QiniuUtils.getInstance().viewPreviewPic(
						picList.get(position).getPath()))
				.placeholder(R.drawable.default_avatar).into(viewHolder.image1);

		// The mark is tied to the index, not to the photo, so it stays on that index whatever
		// picture the index now holds.
		if (picNumber.contains("" + position)) {
			viewHolder.image2.setVisibility(View.VISIBLE);
		} else {
			viewHolder.image2.setVisibility(View.GONE);
		}
		return convertView;
	}

	public void addNumber(String position) {
		picNumber.add(position);
	}

	public void delNumber(String position) {
		picNumber.remove(position);
	}

	public void clear() {
		picNumber.clear();
		this.notifyDataSetChanged();
	}

	public void clearPhotoList() {
		// After this the list is null, so initPicList must run before the adapter is used again.
		this.picList = null;
	}

	public void initPicList(List<UserPicPojo> fileNameList) {
		this.picList = fileNameList;
		notifyDataSetChanged();
	}

	public void addPhoto(UserPicPojo pic) {

		// A photo whose id equals one already in the list is ignored, and the grid is not
		// refreshed.
		for (int i = 0; i < picList.size(); i++) {
			UserPicPojo po = picList.get(i);
			if (po.getId().equals(pic.getId()))
				return;
		}

		picList.add(pic);
		notifyDataSetChanged();
	}

	public void deletePhoto(List<UserPicPojo> pics) {
		for (UserPicPojo pic : pics) {
			// Each photo removes the first element that is equal to it under UserPicPojo.equals.
			if (picList.contains(pic)) {
				picList.remove(pic);
			}
		}
		// Removals shift later photos to lower indexes, so the selected positions are dropped
		// rather than left pointing at other photos.
		picNumber.clear();
		notifyDataSetChanged();
	}

	public void reorderItems(int oldPosition, int newPosition) {
		// Adjacent swaps carry the moved item step by step to newPosition. Moving index 1 to 3 in
		// [A,B,C,D] swaps (1,2) and then (2,3), giving [A,C,D,B]. The set call then writes B again
		// at 3, and the caller must refresh the grid.
		UserPicPojo temp = picList.get(oldPosition);
		if (oldPosition < newPosition) {
			for (int i = oldPosition; i < newPosition; i++) {
				Collections.swap(picList, i, i + 1);
			}
		} else if (oldPosition > newPosition) {
			for (int i = oldPosition; i > newPosition; i--) {
				Collections.swap(picList, i, i - 1);
			}
		}
		picList.set(newPosition, temp);
	}

	public void setHideItem(int hidePosition) {
		this.mHidePosition = hidePosition;
		notifyDataSetChanged();
	}
	
	public static class ViewHolder{
		public ImageView image1;
		public ImageView image2;
	} 

}
