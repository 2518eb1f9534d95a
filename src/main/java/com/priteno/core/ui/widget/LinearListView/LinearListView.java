/*
 * The adapter's views are rebuilt as plain children of the layout, so nothing is recycled and
 * every row exists at once. Any change the adapter reports rebuilds all rows. Enabled rows forward
 * clicks to the listener with their position and the adapter's item id.
 */
package com.priteno.core.ui.widget.LinearListView;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * Vertical LinearLayout that shows every row of a ListAdapter, for lists inside scrolling
 * screens. Rows are rebuilt when the adapter reports a change.
 */
public class LinearListView extends LinearLayout {

	public interface OnItemClickListener {
		void onItemClick(LinearListView parent, View view, int position, long id);
	}

	private ListAdapter adapter;
	private OnItemClickListener onItemClickListener;

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			fillRows();
		}

		@Override
		public void onInvalidated() {
			fillRows();
		}
	};

	public LinearListView(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}

	public LinearListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Falls back to vertical only when the XML gives no android:orientation, so a layout can
		// still choose horizontal.
		if (attrs == null || attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "orientation") == null) {
			setOrientation(VERTICAL);
		}
	}

	public void setAdapter(ListAdapter adapter) {
		// Unregistering the old adapter stops its changes from rebuilding this view. Passing null
		// just empties the layout.
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		fillRows();
	}

	public ListAdapter getAdapter() {
		return adapter;
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		onItemClickListener = listener;
	}

	private void fillRows() {
		removeAllViews();
		if (adapter == null) {
			return;
		}
		for (int i = 0; i < adapter.getCount(); i++) {
			// A null convertView makes the adapter create a fresh view for every row on every
			// rebuild.
			final View row = adapter.getView(i, null, this);
			final int position = i;
			if (adapter.isEnabled(i)) {
				row.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The listener is read at click time, so setting it after the rows are
						// built still works.
						if (onItemClickListener != null) {
							onItemClickListener.onItemClick(LinearListView.this, row, position, adapter.getItemId(position));
						}
					}
				});
			}
			addView(row);
		}
	}
}
