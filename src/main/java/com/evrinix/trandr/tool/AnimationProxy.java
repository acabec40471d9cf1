/*
 * Holds int codes that name transition animations; the class declares only these constants.
 */
package com.evrinix.trandr.tool;

public class AnimationProxy {
    /**
     * Zero means no animation. The other codes run from 1 to 10 without gaps, so each value names
     * one transition.
     */
    public static final int ANIMATOR_NO_ANIMATION = 0;
    public static final int ANIMATOR_ORIENTATION_LEFT_RIGHT = 1;
    public static final int ANIMATOR_ORIENTATION_UP_DOWN = 2;
    public static final int ANIMATOR_ORIENTATION_DOWN_UP = 3;
    public static final int ANIMATOR_ORIENTATION_TURN_LEFT = 4;
    public static final int ANIMATOR_ORIENTATION_TURN_RIGHT = 5;
    public static final int ANIMATOR_ORIENTATION_LEFT_FADE = 6;
    public static final int ANIMATOR_ORIENTATION_FADE = 7;

    public static final int ANIMATOR_ORIENTATION_RIGHT_OUT = 8;
    public static final int ANIMATOR_ORIENTATION_LEFT_IN = 9;
    public static final int ANIMATOR_ORIENTATION_RIGHT_LEFT = 10;

}
