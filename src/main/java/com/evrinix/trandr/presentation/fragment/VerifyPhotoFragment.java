/*
 * Lets the user start photo verification. The fragment's "type" argument chooses one of two
 * layouts. "Verify now" opens a popup that hands gallery selection or camera capture to
 * PhotoManager, with the host activity as the result callback. The "other method" button, which
 * only some layouts contain, swaps this fragment for a type-2 instance in verify_photo_frame. The
 * host activity must be both a BaseActivity and an OnActivityResultCallback, because the code
 * casts it to each.
 */
package com.evrinix.trandr.presentation.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.evrinix.trandr.R;
import com.evrinix.trandr.presentation.activity.base.BaseActivity;
import com.evrinix.trandr.presentation.activity.base.OnActivityResultCallback;
import com.evrinix.trandr.presentation.photo.PhotoManager;
import com.evrinix.trandr.presentation.widget.dialog.PopupMenuFactory;
import com.evrinix.trandr.presentation.widget.dialog.plus.DialogPlus;
import com.evrinix.trandr.presentation.widget.dialog.plus.OnClickListener;

public class VerifyPhotoFragment extends Fragment implements View.OnClickListener {
    public static final int VERIFY_TYPE_1 = 1;
    public static final int VERIFY_TYPE_2 = 2;

    public static VerifyPhotoFragment newInstance(int type) {
        VerifyPhotoFragment verifyPhotoFragment = new VerifyPhotoFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        verifyPhotoFragment.setArguments(bundle);
        return verifyPhotoFragment;
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        int type = getArguments().getInt("type");
        // Type 1 gets the first layout; any other value, 2 included, gets the second.
        View view = inflater.inflate(type == VERIFY_TYPE_1 ? R.layout.fragment_verify_photo_1 : R.layout.fragment_verify_photo_2, container, false);
        view.findViewById(R.id.verify_photo_verify_now).setOnClickListener(this);
        View otherMethodButton = view.findViewById(R.id.verify_photo_other_method);
        // The null check lets a layout leave out the other-method button.
        if (otherMethodButton != null)
            otherMethodButton.setOnClickListener(this);
        return view;
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.verify_photo_verify_now:
                showPhotoSelectPopupMenu();
                break;
            case R.id.verify_photo_other_method:
                goToOtherMethod();
                break;
        }
    }


    private void goToOtherMethod() {
        // Replaces whatever sits in verify_photo_frame, so this only works when the host layout
        // has that container.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.verify_photo_frame, newInstance(VERIFY_TYPE_2));
        transaction.commit();
    }


    private void showPhotoSelectPopupMenu() {
        PopupMenuFactory.createPopupMenu(getActivity(), R.layout.popmenu_photo_options, new OnClickListener() {
            @Override
            public void onClick(DialogPlus dialog, View view) {
                // The popup is dismissed before the chosen photo action starts.
                dialog.dismiss();
                switch (view.getId()) {
                    case R.id.photo_options_choose:
                        pickPhotoFromGallery();
                        break;
                    case R.id.photo_options_take:
                        takePhoto();
                        break;
                }
            }
        }, true).show();
    }


    private void takePhoto() {
        PhotoManager.getInstance().takePhoto((BaseActivity) getActivity(), (OnActivityResultCallback) getActivity(), true);
    }


    private void pickPhotoFromGallery() {
        // The picked photo is delivered to the host activity's result callback, not to this
        // fragment.
        PhotoManager.getInstance().selectPhoto((BaseActivity) getActivity(), (OnActivityResultCallback) getActivity());
    }
}
