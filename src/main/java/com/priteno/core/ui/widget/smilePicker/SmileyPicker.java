/*
 * Emoji panel made of a 7-column grid over the keys of EmojiMap, in the order of that map's key
 * set. Tapping a cell inserts its emoji into the EditText bound by setEditText. That call also
 * hooks the root view's layout changes to SmileyPickerUtility.getKeyboardHeight, which stores each
 * keyboard height it sees. show reads that height back (or the stored default) to size the panel,
 * hides the soft keyboard and slides the panel up. Taps do nothing until setEditText has bound a
 * field.
 */
package com.priteno.core.ui.widget.smilePicker;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priteno.core.ui.widget.smilePicker.utils.EmojiMap;
import com.priteno.core.ui.widget.smilePicker.utils.SmileyPickerUtility;
import com.priteno.qingqing.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Emoji panel shown in place of the soft keyboard, at the keyboard's height. A tapped emoji
 * replaces the selection of the bound EditText.
 */
public class SmileyPicker extends LinearLayout {

	private static final int COLUMNS = 7;
	private static final long ANIMATION_MS = 200;

	/**
	 * The key set is copied once when the view is built. Grid positions index into this list for
	 * both cells and clicks.
	 */
	private final List<String> emojis = new ArrayList<String>(EmojiMap.getInstance().getMap().keySet());
	private EditText editText;

	public SmileyPicker(Context context) {
		super(context);
		init(context);
	}

	public SmileyPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOrientation(VERTICAL);
		GridView grid = new GridView(context);
		grid.setNumColumns(COLUMNS);
		grid.setAdapter(new EmojiAdapter());
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				insert(emojis.get(position));
			}
		});
		addView(grid, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Binds the field that receives emoji. Layout changes of rootView record the keyboard height
	 * so the picker opens at the same height.
	 */
	public void setEditText(final Activity activity, View rootView, EditText editText) {
		this.editText = editText;
		if (rootView != null) {
			// The returned height is not used. The call is made so that it stores the current
			// keyboard height.
			rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					SmileyPickerUtility.getKeyboardHeight(activity);
				}
			});
		}
	}

	public void show(Activity activity, boolean showAnimation) {
		// Uses the live height if the keyboard is up now. Otherwise it uses the stored height, or
		// the built-in default.
		int height = SmileyPickerUtility.getKeyboardHeight(activity);
		if (height == 0) {
			height = SmileyPickerUtility.getDefaultKeyboardHeight(activity);
		}
		ViewGroup.LayoutParams lp = getLayoutParams();
		// Without layout params (not yet in a parent), the height is left unchanged.
		if (lp != null) {
			lp.height = height;
			setLayoutParams(lp);
		}
		setVisibility(VISIBLE);
		if (editText != null) {
			SmileyPickerUtility.hideSoftInput(editText);
		}
		if (showAnimation) {
			// Starts one panel height below its place and slides up over ANIMATION_MS.
			TranslateAnimation animation = new TranslateAnimation(0, 0, height, 0);
			animation.setDuration(ANIMATION_MS);
			startAnimation(animation);
		}
	}

	/**
	 * Only hides the view. The activity argument is not used.
	 */
	public void hide(Activity activity) {
		setVisibility(GONE);
	}

	private void insert(String emoji) {
		if (editText == null) {
			return;
		}
		Editable text = editText.getText();
		// A selection index of -1 (no selection) is clamped to 0, so the emoji goes in at the
		// start.
		int start = Math.max(editText.getSelectionStart(), 0);
		int end = Math.max(editText.getSelectionEnd(), 0);
		// min and max handle backward selections. For example, start 5 and end 2 replace the range
		// 2..5.
		text.replace(Math.min(start, end), Math.max(start, end), emoji);
	}

	private class EmojiAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return emojis.size();
		}

		@Override
		public Object getItem(int position) {
			return emojis.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled cells are always TextViews made below, so the cast holds.
			TextView cell = (TextView) convertView;
			if (cell == null) {
				cell = new TextView(parent.getContext());
				cell.setGravity(Gravity.CENTER);
				cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
				// Cell height comes from a dimension resource, and the text size is 24sp.
				cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						getResources().getDimensionPixelSize(R.dimen.smiley_cell_height)));
			}
			cell.setText(emojis.get(position));
			return cell;
		}
	}
}
