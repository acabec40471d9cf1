/*
 * Wraps an inflated image view and a delete icon, and adds overlays at runtime into mainFrame.
 * setPendingStatus(false) adds a centered "pending" text overlay, and setPendingStatus(true)
 * removes it. setBottomTip places or updates a 43dp caption at the bottom. The pending overlay is
 * found by its "pending" tag, so it is created at most once, and the caption is reused whenever
 * mainFrame already holds a view tagged "bottom_tip". Pending text and size come from XML
 * attributes with defaults. The setters only affect overlays created after they are called,
 * because the text and size are copied into the overlay when it is built.
 */
package com.evrinix.trandr.presentation.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrinix.trandr.R;
import com.evrinix.trandr.tool.CommonUtil;

public class PendingImageView extends RelativeLayout {

    private RelativeLayout mainFrame;
    private ImageView contentImageView;
    private ImageView deleteIcon;
    private String pendingText;
    private int pendingTextSize;

    public PendingImageView(Context context) {
        super(context);
        initView(context, null);
    }

    public PendingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public PendingImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        // The default text is kept unless the attrs set pendingText.
        pendingText = "Pending";
        // The size is in dip units, applied with COMPLEX_UNIT_DIP when the overlay is built.
        pendingTextSize = 12;
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.PendingImageView, 0, 0);
            pendingText = a.hasValue(R.styleable.PendingImageView_pendingText) ? a.getString(R.styleable.PendingImageView_pendingText) : pendingText;
            // Read as an integer, so a dimension value such as "14sp" would not be accepted.
            pendingTextSize = a.getInteger(R.styleable.PendingImageView_pendingTextSize, pendingTextSize);
            a.recycle();
        }
        LayoutInflater.from(context).inflate(R.layout.layout_pending_image, this, true);
        mainFrame = findViewById(R.id.pending_image_main);
        contentImageView = findViewById(R.id.pending_image_img);
        deleteIcon = findViewById(R.id.pending_image_delete_icon);
    }

    public void setPendingTextSize(int pendingTextSize) {
        this.pendingTextSize = pendingTextSize;
    }

    public void setPendingText(String pendingText) {
        this.pendingText = pendingText;
    }

    public ImageView getContentImageView() {
        return contentImageView;
    }

    public void setDeleteIconClickListener(OnClickListener listener) {
        // The delete icon is made visible only once a listener is attached.
        deleteIcon.setVisibility(VISIBLE);
        deleteIcon.setOnClickListener(listener);
    }

    public void setPendingStatus(boolean processed) {
        View pendingView = mainFrame.findViewWithTag("pending");
        if (!processed) {
            if (pendingView == null) {
                pendingView = new TextView(getContext());
                ((TextView)pendingView).setText(pendingText);
                // The overlay matches the image's measured height. Before the first measure that
                // height is 0, and the overlay falls back to MATCH_PARENT.
                int contentHeight = contentImageView.getMeasuredHeight();
                pendingView.setLayoutParams(
                        new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                contentHeight>0?contentHeight:ViewGroup.LayoutParams.MATCH_PARENT
                        )
                );
                pendingView.setBackgroundResource(R.color.green_overlay);
                ((TextView) pendingView).setGravity(Gravity.CENTER);
                ((TextView) pendingView).setTextColor(getResources().getColor(R.color.white));
                ((TextView) pendingView).setTextSize(TypedValue.COMPLEX_UNIT_DIP, pendingTextSize);
                pendingView.setTag("pending");
                mainFrame.addView(pendingView);
                // Brings the delete icon above the overlay that was just added, so it stays
                // visible and tappable.
                deleteIcon.bringToFront();
            }
        } else {
            if (pendingView != null) {
                // Does nothing when there is no overlay, so repeated calls are harmless.
                mainFrame.removeView(pendingView);
            }
        }
    }

    public void setBottomTip(String tip) {
        View bottomTipView = mainFrame.findViewWithTag("bottom_tip");
        if (bottomTipView == null) {
            // Added with no layout params, the tip gets RelativeLayout's default params, which is
            // why the RelativeLayout.LayoutParams cast below holds.
            bottomTipView = LayoutInflater.from(getContext()).inflate(R.layout.layout_moment_verify_bottom_tip, null);
            mainFrame.addView(bottomTipView);
        }
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bottomTipView.getLayoutParams();
        layoutParams.height = CommonUtil.dip2px(getContext(), 43);
        // Aligning to the parent's bottom pins the 43dp caption to the lower edge of the image
        // frame.
        layoutParams.addRule(ALIGN_PARENT_BOTTOM);
        ((TextView)bottomTipView.findViewById(R.id.moment_verify_img_tip_text)).setText(tip);
    }


}
