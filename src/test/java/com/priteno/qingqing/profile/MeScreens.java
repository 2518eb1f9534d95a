/*
 * Helpers for reaching the me tab and reading or driving its list screens. openMeTab opens the tab
 * through MyTab and waits for the balance to load. lists gathers XListView instances depth-first,
 * and rows, row and clickRow turn a zero-based data index into an adapter position by adding the
 * header count.
 */
package com.priteno.qingqing.profile;

import static com.priteno.qingqing.TestSupport.click;
import static com.priteno.qingqing.TestSupport.visibleTexts;
import static com.priteno.qingqing.TestSupport.waitFor;

import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.priteno.core.ui.widget.XListView;
import com.priteno.qingqing.R;

import java.util.ArrayList;
import java.util.List;

final class MeScreens {
	private MeScreens() {
	}

	static View openMeTab(String phone) {
		View me = MyTab.open(phone);
		TextView balance = (TextView) me.findViewById(R.id.my_info_balance);
		waitFor("balance", () -> balance.getText().toString().endsWith("倾币"));
		return me;
	}

	static List<XListView> lists(View root) {
		List<XListView> found = new ArrayList<XListView>();
		collect(root, found);
		return found;
	}

	private static void collect(View view, List<XListView> found) {
		// Recursion stops at a list, so get(0) is the first list in layout order and lists nested
		// inside a list are not collected.
		if (view instanceof XListView) {
			found.add((XListView) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), found);
			}
		}
	}

	static int rows(ListView list) {
		// Counts only data rows; the header and footer rows of the wrapping adapter are excluded.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	static View row(ListView list, int index) {
		// A null convertView makes the adapter build a fresh row view.
		return list.getAdapter().getView(index + list.getHeaderViewsCount(), null, list);
	}

	static List<String> rowTexts(ListView list, int index) {
		return visibleTexts(row(list, index));
	}

	static void clickRow(ListView list, int index) {
		int position = index + list.getHeaderViewsCount();
		list.performItemClick(row(list, index), position, list.getAdapter().getItemId(position));
	}

	static void loadMore(ListView list) {
		click(list.findViewById(R.id.xlistview_footer_content));
	}
}
