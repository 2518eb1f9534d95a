/*
 * Builds a picture picker: image paths are gathered from MediaStore, newest first, plus image
 * files in the public Pictures directory. The pictures are shown in a grid through a
 * PhotoItemAdapter subclass that loads thumbnails with Picasso. Taps toggle grid positions in
 * chosen, up to maxCount, and done returns the chosen paths under EXTRA_PATHS.
 */
package com.priteno.qingqing.profile.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.priteno.core.ui.activity.BaseActivity;
import com.priteno.qingqing.R;
import com.priteno.qingqing.profile.adapter.PhotoItemAdapter;
import com.priteno.qingqing.profile.po.UserPicPojo;
import com.squareup.picasso.Picasso;
import com.valtano.xutils.ViewUtils;
import com.valtano.xutils.view.annotation.ContentView;
import com.valtano.xutils.view.annotation.ViewInject;
import com.valtano.xutils.view.annotation.event.OnClick;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 从手机中选择图片，返回所选图片的路径
 */
@ContentView(R.layout.activity_picture_scan)
public class PictureScanAct extends BaseActivity implements AdapterView.OnItemClickListener {

	public static final String EXTRA_MAX_COUNT = "maxCount";
	public static final String EXTRA_PATHS = "paths";

	@ViewInject(R.id.picture_scan_grid)
	private GridView grid;
	@ViewInject(R.id.picture_scan_done)
	private TextView doneBtn;
	@ViewInject(R.id.picture_scan_empty)
	private TextView emptyText;

	private final List<UserPicPojo> pictures = new ArrayList<UserPicPojo>();
	private final List<Integer> chosen = new ArrayList<Integer>();
	private PhotoItemAdapter adapter;
	private int maxCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		// A missing, zero or negative extra becomes 1, which puts onItemClick in single-choice
		// mode.
		maxCount = Math.max(1, getIntent().getIntExtra(EXTRA_MAX_COUNT, 1));
		// Must run before the adapter is built, because initPicList receives the filled pictures
		// list.
		findImages();
		adapter = new PhotoItemAdapter(this) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				// Thumbnails are decoded square at a third of the screen width (360 by 360 on a
				// 1080-pixel screen) and center-cropped. The cast relies on super.getView tagging
				// each view with a PhotoItemAdapter.ViewHolder.
				int size = getWidth() / 3;
				Picasso.with(PictureScanAct.this).load(new File(pictures.get(position).getPath())).resize(size, size)
						.centerCrop().placeholder(R.drawable.default_avatar)
						.into(((PhotoItemAdapter.ViewHolder) view.getTag()).image1);
				return view;
			}
		};
		adapter.initPicList(pictures);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(this);
		emptyText.setVisibility(pictures.isEmpty() ? View.VISIBLE : View.GONE);
		showCount();
	}

	public int getWidth() {
		return getResources().getDisplayMetrics().widthPixels;
	}

	private void findImages() {
		List<String> paths = new ArrayList<String>();
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String path = cursor.getString(0);
				// The single-column projection makes index 0 the path; null paths and paths with
				// no file on disk are skipped.
				if (path != null && new File(path).isFile()) {
					paths.add(path);
				}
			}
			cursor.close();
		}
		// listFiles is not recursive and returns null when the directory is missing or unreadable.
		// Only top-level .jpg, .jpeg and .png files that MediaStore did not already list are
		// added.
		File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
		if (files != null) {
			for (File file : files) {
				String name = file.getName().toLowerCase();
				if (file.isFile() && (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png"))
						&& !paths.contains(file.getAbsolutePath())) {
					paths.add(file.getAbsolutePath());
				}
			}
		}
		for (String path : paths) {
			UserPicPojo pic = new UserPicPojo();
			// The id is set before adding, so it equals the picture's position in the list.
			pic.setId(pictures.size());
			pic.setPath(path);
			pictures.add(pic);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A chosen item is always toggled off, even when the limit has been reached.
		if (chosen.contains(position)) {
			// Boxed so that List.remove removes this value rather than the element at that index.
			chosen.remove(Integer.valueOf(position));
			adapter.delNumber("" + position);
		} else if (maxCount == 1) {
			chosen.clear();
			adapter.clear();
			chosen.add(position);
			adapter.addNumber("" + position);
		} else if (chosen.size() >= maxCount) {
			showShortToast("最多选择" + maxCount + "张图片");
			return;
		} else {
			chosen.add(position);
			adapter.addNumber("" + position);
		}
		adapter.notifyDataSetChanged();
		showCount();
	}

	private void showCount() {
		doneBtn.setText("完成(" + chosen.size() + "/" + maxCount + ")");
	}

	@OnClick(R.id.picture_scan_done)
	public void done(View v) {
		if (chosen.isEmpty()) {
			showShortToast("请选择图片");
			return;
		}
		ArrayList<String> paths = new ArrayList<String>();
		// The paths come back in the order the pictures were tapped.
		for (Integer position : chosen) {
			paths.add(pictures.get(position).getPath());
		}
		Intent data = new Intent();
		data.putStringArrayListExtra(EXTRA_PATHS, paths);
		setResult(RESULT_OK, data);
		finish();
	}

	@OnClick(R.id.top_menu_back)
	public void toBack(View v) {
		setResult(RESULT_CANCELED);
		finish();
	}
}
