/*
 * Error panel whose icon, message, button text and button action are supplied through
 * setErrorMessage. The values are kept in fields and applied in onResume, so setErrorMessage can
 * be called before the view exists, and later changes show only on the next resume. A zero
 * resource id or a null listener leaves the layout's default in place.
 */
package com.evrinix.trandr.presentation.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;

import com.evrinix.trandr.R;

public class QuickMatchErrorFragment extends Fragment {

    private TextView errorMessageView;
    private ImageView iconView;
    private TextView retryButton;
    /**
     * Resource ids, where zero means not set.
     */
    private int errorIcon;
    private int errorMessage;
    private int buttonText;
    private View.OnClickListener buttonClickListener;

    public QuickMatchErrorFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_quick_match_error, container, false);
        errorMessageView = view.findViewById(R.id.match_play_no_result_reason);
        iconView = view.findViewById(R.id.match_play_error_icon);
        retryButton = view.findViewById(R.id.quick_match_try_again);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (errorMessage > 0) {
            errorMessageView.setText(errorMessage);
        }
        if (errorIcon > 0) {
            iconView.setImageResource(errorIcon);
        }
        if (buttonText > 0) {
            retryButton.setText(buttonText);
        }
        if (buttonClickListener != null) {
            retryButton.setOnClickListener(buttonClickListener);
        }
    }

    /**
     * Only stores the values; nothing reaches the views until onResume.
     */
    public void setErrorMessage(@DrawableRes int icon, @StringRes int message, @StringRes int btnText, View.OnClickListener clickListener) {
        errorMessage = message;
        errorIcon = icon;
        buttonText = btnText;
        buttonClickListener = clickListener;
    }
}
