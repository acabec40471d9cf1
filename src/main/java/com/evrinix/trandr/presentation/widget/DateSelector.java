/*
 * Turns the start and end dates into {year, month, day} bounds, then keeps three pickers in step:
 * picking a year refills the months, and refilling the months refills the days. Each refill clamps
 * the held value into the new range. show seeds the values, and OK reports them as a zero-padded
 * date.
 */
package com.evrinix.trandr.presentation.widget;

import android.content.Context;

import com.evrinix.trandr.R;
import com.evrinix.trandr.presentation.widget.dialog.plus.DialogPlus;
import com.evrinix.trandr.presentation.widget.dialog.plus.ViewHolder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.feezu.liuli.timeselector.view.PickerView;

/**
 * Bottom dialog with year, month and day pickers that offer only dates from start to end. Dates
 * are yyyy-MM-dd strings; the handler gets the picked date when the user confirms.
 */
public class DateSelector {

    private static final String DATE_FORMAT = "yyyy-MM-dd";

    private final ResultHandler handler;
    /**
     * Inclusive bounds as {year, month 1 to 12, day}.
     */
    private final int[] start;
    private final int[] end;
    private final DialogPlus selectorDialog;
    private final PickerView yearPicker;
    private final PickerView monthPicker;
    private final PickerView dayPicker;

    private int year;
    /**
     * 1 to 12.
     */
    private int month;
    private int day;

    public DateSelector(Context context, ResultHandler resultHandler, String startDate, String endDate) {
        handler = resultHandler;
        start = parse(startDate);
        end = parse(endDate);
        // Not cancelable, so Back and outside taps do nothing; only the cancel and OK buttons
        // close it.
        selectorDialog = new DialogPlus.Builder(context).setCancelable(false)
                .setContentHolder(new ViewHolder(R.layout.date_selector))
                .setGravity(DialogPlus.Gravity.BOTTOM)
                .create();
        yearPicker = selectorDialog.findViewById(R.id.date_selector_year);
        monthPicker = selectorDialog.findViewById(R.id.date_selector_month);
        dayPicker = selectorDialog.findViewById(R.id.date_selector_day);

        // A new year can narrow the month range, and renderMonths then also refills the days, so
        // all three stay valid.
        yearPicker.setOnSelectListener(text -> {
            year = Integer.parseInt(text);
            renderMonths();
        });
        monthPicker.setOnSelectListener(text -> {
            month = Integer.parseInt(text);
            renderDays();
        });
        dayPicker.setOnSelectListener(text -> day = Integer.parseInt(text));

        selectorDialog.findViewById(R.id.date_selector_cancel).setOnClickListener(view -> selectorDialog.dismiss());
        selectorDialog.findViewById(R.id.date_selector_ok).setOnClickListener(view -> {
            // Locale.US keeps ASCII digits; year 2024, month 3, day 5 gives "2024-03-05".
            handler.handle(String.format(Locale.US, "%04d-%02d-%02d", year, month, day));
            selectorDialog.dismiss();
        });
    }

    /**
     * A null or unreadable date gives today.
     */
    private static int[] parse(String date) {
        Calendar calendar = Calendar.getInstance();
        if (date != null) {
            try {
                // SimpleDateFormat is lenient by default, so "2024-13-01" rolls over to 2025-01-01
                // instead of failing.
                calendar.setTime(new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(date));
            } catch (ParseException ignored) {
            }
        }
        // Calendar.MONTH counts from 0, so 1 is added to store 1 to 12.
        return new int[]{calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH)};
    }

    public void setIsLoop(boolean isLoop) {
        yearPicker.setIsLoop(isLoop);
        monthPicker.setIsLoop(isLoop);
        dayPicker.setIsLoop(isLoop);
    }

    /**
     * Opens on currentDate, or today when it is null or unreadable. A part outside the range is
     * moved to the nearest allowed value.
     */
    public void show(String currentDate) {
        int[] current = parse(currentDate);
        // Only the year is clamped here; month and day are clamped by renderMonths and renderDays.
        year = fill(yearPicker, start[0], end[0], current[0]);
        month = current[1];
        day = current[2];
        renderMonths();
        selectorDialog.show();
    }

    private void renderMonths() {
        // With start 2020-05-10, year 2020 offers months 05 to 12; other years start at 01 unless
        // they are the end year.
        int from = year == start[0] ? start[1] : 1;
        int to = year == end[0] ? end[1] : 12;
        month = fill(monthPicker, from, to, month);
        renderDays();
    }

    private void renderDays() {
        Calendar calendar = Calendar.getInstance();
        // clear() drops the current time fields, and day 1 keeps set from rolling into the next
        // month.
        calendar.clear();
        calendar.set(year, month - 1, 1);
        int from = year == start[0] && month == start[1] ? start[2] : 1;
        // Outside the end month, the last day is the month's real length: February 2024 gives 29.
        int to = year == end[0] && month == end[1] ? end[2] : calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        // A held day of 31 becomes 29 after moving to February 2024.
        day = fill(dayPicker, from, to, day);
    }

    /**
     * Shows the numbers from..to as two-digit labels, selects value moved into that range, and
     * returns the selected value.
     */
    private int fill(PickerView picker, int from, int to, int value) {
        value = Math.max(from, Math.min(to, value));
        ArrayList<String> labels = new ArrayList<>();
        for (int i = from; i <= to; i++) {
            labels.add(String.format(Locale.US, "%02d", i));
        }
        picker.setData(labels);
        // With a single label there is nothing to scroll to, so scrolling is turned off.
        picker.setCanScroll(labels.size() > 1);
        // The picker index counts from the first label: from 5 and value 7 give index 2.
        picker.setSelected(value - from);
        return value;
    }

    public interface ResultHandler {
        void handle(String date);
    }
}
