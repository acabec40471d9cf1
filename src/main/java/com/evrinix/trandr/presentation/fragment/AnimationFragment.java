/*
 * Abstract fragment base whose subclasses implement playAnimation and may track setup through
 * isInit.
 */
package com.evrinix.trandr.presentation.fragment;

import androidx.fragment.app.Fragment;

public abstract class AnimationFragment extends Fragment {

    protected boolean isInit = false;

    public abstract void playAnimation();
}
