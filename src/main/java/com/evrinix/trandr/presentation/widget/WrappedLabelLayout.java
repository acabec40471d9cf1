package com.evrinix.trandr.presentation.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.evrinix.trandr.R;
import com.evrinix.trandr.tool.CommonUtil;

import java.util.HashSet;

/**
 * Labels laid out left to right, wrapping onto new rows. Labels set by setLabels toggle their
 * selection on click, or in radio mode become the only selection; labels set by setStaticLabels
 * are only shown, all highlighted.
 */
public class WrappedLabelLayout extends ViewGroup {
    private final int spacing;
    private HashSet<Integer> selectedList = new HashSet<>();
    private boolean radioMode;
    private boolean selectable;
    private AdapterView.OnItemClickListener itemClickListener;

    public WrappedLabelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        spacing = CommonUtil.dip2px(context, 8);
    }

    public void setRadioMode(boolean radioMode) {
        this.radioMode = radioMode;
    }

    /**
     * Indexes are 0-based label positions. The set is kept, not copied.
     */
    public void setSelectedList(HashSet<Integer> selectedList) {
        this.selectedList = selectedList;
        renderLabels();
    }

    public HashSet<Integer> getSelectedList() {
        return selectedList;
    }

    /**
     * Called after a click has changed the selection; the parent argument is null and the id is
     * the position.
     */
    public void setItemClickListener(AdapterView.OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setLabels(String[] labels) {
        addLabels(labels, true);
        for (int i = 0; i < getChildCount(); i++) {
            final int position = i;
            getChildAt(i).setOnClickListener(view -> onLabelClick(position, view));
        }
    }

    public void setStaticLabels(String[] labels) {
        addLabels(labels, false);
    }

    private void addLabels(String[] labels, boolean selectable) {
        this.selectable = selectable;
        removeAllViews();
        int horizontalPadding = CommonUtil.dip2px(getContext(), 12);
        int verticalPadding = CommonUtil.dip2px(getContext(), 6);
        for (String label : labels) {
            TextView labelView = new TextView(getContext());
            labelView.setText(label);
            labelView.setTextSize(14);
            labelView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
            addView(labelView);
        }
        renderLabels();
    }

    private void onLabelClick(int position, View view) {
        if (radioMode) {
            selectedList.clear();
            selectedList.add(position);
        } else if (!selectedList.remove(position)) {
            selectedList.add(position);
        }
        renderLabels();
        if (itemClickListener != null) {
            itemClickListener.onItemClick(null, view, position, position);
        }
    }

    /**
     * Highlighted labels are filled with the main color, the others outlined in gray.
     */
    private void renderLabels() {
        int mainColor = getResources().getColor(R.color.main_color);
        for (int i = 0; i < getChildCount(); i++) {
            boolean highlighted = !selectable || selectedList.contains(i);
            TextView labelView = (TextView) getChildAt(i);
            GradientDrawable background = new GradientDrawable();
            background.setCornerRadius(CommonUtil.dip2px(getContext(), 16));
            background.setColor(highlighted ? mainColor : Color.WHITE);
            background.setStroke(CommonUtil.dip2px(getContext(), 1), highlighted ? mainColor : 0xFFCCCCCC);
            labelView.setBackground(background);
            labelView.setTextColor(highlighted ? Color.WHITE : getResources().getColor(R.color.black_333333));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = placeLabels(width - getPaddingLeft() - getPaddingRight(), false)
                + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        placeLabels(r - l - getPaddingLeft() - getPaddingRight(), true);
    }

    /**
     * Walks the labels row by row, starting a new row when a label would pass maxWidth, and
     * returns the height they take.
     */
    private int placeLabels(int maxWidth, boolean layout) {
        int x = 0;
        int y = 0;
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int width = child.getMeasuredWidth();
            if (x > 0 && x + width > maxWidth) {
                x = 0;
                y += rowHeight + spacing;
                rowHeight = 0;
            }
            if (layout) {
                int left = getPaddingLeft() + x;
                int top = getPaddingTop() + y;
                child.layout(left, top, left + width, top + child.getMeasuredHeight());
            }
            x += width + spacing;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        return y + rowHeight;
    }
}
