// Stands in for the multi-image-selector library's picker: lists the images on external storage with check boxes and returns the chosen paths.
package com.valtano.multiimageselector;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

/**
 * This picker shows the paths as a checkable text list and reads only max_select_count and
 * default_list, whereas the library's picker shows a thumbnail grid with an optional camera entry
 * and also reads show_camera and select_count_mode.
 */
public class MultiImageSelectorActivity extends Activity {

	private ListView list;
	private Button done;
	private final ArrayList<String> paths = new ArrayList<String>();
	private int maxCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		maxCount = getIntent().getIntExtra("max_select_count", 9);
		ArrayList<String> selected = getIntent().getStringArrayListExtra("default_list");
		if (selected == null) {
			selected = new ArrayList<String>();
		}
		findImages();
		int missing = 0;
		for (String path : selected) {
			if (!paths.contains(path)) {
				paths.add(missing++, path);
			}
		}

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		done = new Button(this);
		root.addView(done, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		list = new ListView(this);
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, paths));
		root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(root);

		for (String path : selected) {
			list.setItemChecked(paths.indexOf(path), true);
		}
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (list.isItemChecked(position) && chosen().size() > maxCount) {
					list.setItemChecked(position, false);
					Toast.makeText(MultiImageSelectorActivity.this, "最多选择" + maxCount + "张图片", Toast.LENGTH_SHORT).show();
				}
				showCount();
			}
		});
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				data.putStringArrayListExtra("select_result", chosen());
				setResult(RESULT_OK, data);
				finish();
			}
		});
		showCount();
	}

	private void findImages() {
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String path = cursor.getString(0);
				if (path != null && new File(path).isFile()) {
					paths.add(path);
				}
			}
			cursor.close();
		}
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
	}

	private ArrayList<String> chosen() {
		ArrayList<String> result = new ArrayList<String>();
		SparseBooleanArray checked = list.getCheckedItemPositions();
		for (int i = 0; i < paths.size(); i++) {
			if (checked.get(i)) {
				result.add(paths.get(i));
			}
		}
		return result;
	}

	private void showCount() {
		done.setText("完成(" + chosen().size() + "/" + maxCount + ")");
	}
}
