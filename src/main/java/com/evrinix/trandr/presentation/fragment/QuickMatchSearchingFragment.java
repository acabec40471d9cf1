/*
 * Loading view shown while quick match results load: the user's own avatar in a circle, with a
 * frame around it that grows and fades in a loop. The animation runs only between onStart and
 * onStop.
 */
package com.evrinix.trandr.presentation.fragment;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.evrinix.trandr.R;
import com.evrinix.trandr.UserInfoHolder;
import com.evrinix.trandr.model.Profile;
import com.evrinix.trandr.presentation.photo.ImageLoaderHelper;
import com.evrinix.trandr.presentation.photo.PhotoUtils;

/**
 * Searching user's loading fragment
 */

public class QuickMatchSearchingFragment extends Fragment {

    private RelativeLayout animFrame;
    private ImageView userImage;
    /**
     * Created anew on each onStart by startSearchingAnimation, and cancelled in onStop.
     */
    private AnimatorSet searchingAnimation;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parent = inflater.inflate(R.layout.fragment_quick_match_searching, container, false);

        animFrame = parent.findViewById(R.id.quick_match_searching_anim_frame);
        userImage = parent.findViewById(R.id.quick_match_search_image);
        Profile profile = UserInfoHolder.getInstance().getProfile();
        // Loads the current profile's avatar URL as a circle, with empty_avatar as the
        // placeholder.
        ImageLoaderHelper.showCircleImage(getActivity(), PhotoUtils.getImageUrl(profile.getWrappedHeadImage(),
                PhotoUtils.AVATAR, profile.getId()), userImage, R.drawable.empty_avatar);

        return parent;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Started in onStart, so each time the fragment becomes visible a new animation set
        // begins, from the frame's full size and opacity. onStop cancels it.
        startSearchingAnimation();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancelling is needed because every animator repeats indefinitely; otherwise the set
        // would keep running while the fragment is not visible.
        searchingAnimation.cancel();
    }

    private void startSearchingAnimation() {
        // All three animators share a 2000 ms duration and RESTART mode. Each cycle, the frame
        // grows from 1x to 3x while fading from opaque to transparent, then jumps back to 1x at
        // full opacity.
        ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(animFrame, "scaleX", 1f, 3f);
        scaleXAnim.setDuration(2000);
        scaleXAnim.setRepeatCount(ObjectAnimator.INFINITE);
        scaleXAnim.setRepeatMode(ObjectAnimator.RESTART);

        ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(animFrame, "scaleY", 1f, 3f);
        scaleYAnim.setDuration(2000);
        scaleYAnim.setRepeatCount(ObjectAnimator.INFINITE);
        scaleYAnim.setRepeatMode(ObjectAnimator.RESTART);

        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(animFrame, "alpha", 1f, 0f);
        alphaAnim.setDuration(2000);
        alphaAnim.setRepeatCount(ObjectAnimator.INFINITE);
        alphaAnim.setRepeatMode(ObjectAnimator.RESTART);

        searchingAnimation = new AnimatorSet();
        // playTogether starts the three at the same moment, so scale and fade stay in step on
        // every cycle.
        searchingAnimation.playTogether(scaleXAnim, scaleYAnim, alphaAnim);
        searchingAnimation.start();
    }
}
