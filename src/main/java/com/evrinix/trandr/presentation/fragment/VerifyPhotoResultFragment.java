/*
 * Shows the current user's photo verification result, read from the profile held by
 * UserInfoHolder, with an icon, a status text and a tip. Statuses 2, 3 and 4 each set their own
 * resources, and any other value keeps the layout's defaults. The verify-again button, visible
 * only when the status is not 2 or 4, replaces this fragment in verify_photo_frame with a type-1
 * VerifyPhotoFragment.
 */
package com.evrinix.trandr.presentation.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.evrinix.trandr.R;
import com.evrinix.trandr.UserInfoHolder;

public class VerifyPhotoResultFragment extends Fragment implements View.OnClickListener {
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_verify_result, container, false);
        initView(view);
        return view;
    }


    private void initView(View view) {
        ImageView iconView = view.findViewById(R.id.verify_result_icon);
        TextView textView = view.findViewById(R.id.verify_result_text);
        TextView tipView = view.findViewById(R.id.verify_result_tip);
        TextView button = view.findViewById(R.id.verify_result_verify_again);
        button.setOnClickListener(this);
        int verifyStatus = UserInfoHolder.getInstance().getProfile().getVerifyStatus();
        // Statuses 2 and 4 hide the button; status 3 hides the status text but keeps the button,
        // so the user can try again.
        switch (verifyStatus) {
            case 2:
                iconView.setImageResource(R.drawable.green_ok);
                textView.setText(R.string.pending_approval);
                tipView.setText(R.string.submit_review_in_48);
                button.setVisibility(View.GONE);
                break;
            case 3:
                iconView.setImageResource(R.drawable.red_x_b);
                textView.setVisibility(View.GONE);
                tipView.setText(R.string.verify_failed_tip);
                break;
            case 4:
                iconView.setImageResource(R.drawable.green_ok);
                textView.setText(R.string.verify_success);
                tipView.setText(R.string.verify_success_tip);
                button.setVisibility(View.GONE);
                break;
        }
    }


    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.verify_result_verify_again)
            showVerify();
    }


    private void showVerify() {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Always goes back to the first verify layout, which is the one offering the other-method
        // option.
        transaction.replace(R.id.verify_photo_frame, VerifyPhotoFragment.newInstance(VerifyPhotoFragment.VERIFY_TYPE_1));
        transaction.commit();
    }
}
