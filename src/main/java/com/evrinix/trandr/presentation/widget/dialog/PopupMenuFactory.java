/*
 * Static helpers that build the app's pickers and bottom popup menus. The date, height and list
 * helpers show their dialog before returning it. createPopupMenu returns its DialogPlus unshown,
 * so the caller must show it.
 */
package com.evrinix.trandr.presentation.widget.dialog;

import android.content.Context;

import androidx.annotation.LayoutRes;

import com.evrinix.trandr.presentation.widget.DateSelector;
import com.evrinix.trandr.presentation.widget.HeightSelector;
import com.evrinix.trandr.presentation.widget.dialog.plus.DialogPlus;
import com.evrinix.trandr.presentation.widget.dialog.plus.OnClickListener;
import com.evrinix.trandr.presentation.widget.dialog.plus.ViewHolder;
import com.evrinix.trandr.tool.DateTimeUtil;

import java.util.List;

public class PopupMenuFactory {

	public static DateSelector createDateSelector(Context context, String currentDate, DateSelector.ResultHandler resultHandler) {
		// Selectable dates run from 1930-01-01 to 2030-01-01, and the wheels do not wrap around at
		// their ends.
		DateSelector selector = new DateSelector(context, resultHandler, "1930-01-01", "2030-01-01");
		selector.setIsLoop(false);

		// A date containing "/" is converted from DateTimeUtil.sdf to DateTimeUtil.stdSdf before
		// the selector shows it. Any other string, or null, is passed to show unchanged.
		if (currentDate != null && currentDate.contains("/")) {
			currentDate = DateTimeUtil.timeFormat(currentDate, DateTimeUtil.sdf, DateTimeUtil.stdSdf);
		}
		selector.show(currentDate);
		return selector;
	}

	public static HeightSelector createHeightSelector(Context context, int foot, int inch,
			HeightSelector.ResultHandler resultHandler) {
		HeightSelector selector = new HeightSelector(context, resultHandler);
		selector.show(foot, inch);
		return selector;
	}

	/**
	 * The layout is wrapped in a ViewHolder and anchored to the bottom, and taps are routed to
	 * listener. Whether the menu is cancelable is left to the caller.
	 */
	public static DialogPlus createPopupMenu(Context context, @LayoutRes int layout, OnClickListener listener, boolean cancelable) {
		return new DialogPlus.Builder(context).setCancelable(cancelable)
				.setContentHolder(new ViewHolder(layout)).setOnClickListener(listener)
				.setGravity(DialogPlus.Gravity.BOTTOM).create();
	}
	public static ListDialog createSingleSelectPopupMenu(Context context, String[] data, int selectedIndex) {
		ListDialog dialog = new ListDialog(context, data, selectedIndex);
		dialog.show();
		// Scrolling to the selected row comes after show, once the list is on screen.
		dialog.makeSelectItemVisible();
		return dialog;
	}

	public static ListDialog createMultiSelectPopupMenu(Context context, String[] data, List<Integer> selectedIndexList) {
		ListDialog dialog = new ListDialog(context, data, selectedIndexList);
		dialog.show();
		dialog.makeSelectItemVisible();
		return dialog;
	}
}
