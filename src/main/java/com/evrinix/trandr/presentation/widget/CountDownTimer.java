/*
 * Turns a Chronometer into a countdown. It ignores the elapsed time the base class tracks and
 * keeps mNextTime, a remaining count that drops by one on each tick and is drawn as HH:mm:ss. The
 * target comes from DateTimeUtil.getNextRoundTime, computed in init and again from the
 * construction time in onResume, which also starts ticking. When the count reaches zero the
 * chronometer stops and the listener, if set, is notified.
 */
package com.evrinix.trandr.presentation.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Chronometer;

import com.evrinix.trandr.UserInfoHolder;
import com.evrinix.trandr.tool.DateTimeUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class CountDownTimer extends Chronometer {
    public interface OnTimeCompleteListener {
        void onTimeComplete();
    }

    /**
     * The GMT zone makes a millisecond count format as a plain duration: 3725 s becomes 3,725,000
     * ms and displays "01:02:05". HH wraps after 24 hours.
     */
    private SimpleDateFormat mTimeFormat = new SimpleDateFormat("HH:mm:ss");
    private OnTimeCompleteListener mListener;
    private long mStartTime;
    /**
     * Counted in seconds: each tick subtracts 1, and updateTimeText multiplies by 1000 before
     * formatting.
     */
    private long mNextTime;

    public CountDownTimer(Context context) {
        super(context);
        init();
    }

    public CountDownTimer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }


    private void init() {
        // 设置监听器
        this.setOnChronometerTickListener(listener);

        mTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        // 获得起始时间
        mStartTime = Calendar.getInstance().getTimeInMillis();
        // 获得到期时间
        mNextTime = DateTimeUtil.getNextRoundTime(0L, UserInfoHolder.getInstance().isMatchPlayDayLimit());
    }

    public void onResume() {
        // 获得到期时间
        mNextTime = DateTimeUtil.getNextRoundTime(mStartTime, UserInfoHolder.getInstance().isMatchPlayDayLimit());
        // A negative remainder is clamped to 0, so the first tick after start triggers completion
        // at once.
        mNextTime = mNextTime >= 0 ? mNextTime : 0;

        updateTimeText();
        // 开始计时
        start();
    }

    public void initTime() {
        updateTimeText();
    }

    /**
     * This is a field initializer, so it is already set when the constructors call init.
     */
    Chronometer.OnChronometerTickListener listener = new Chronometer.OnChronometerTickListener() {

        @Override
        public void onChronometerTick(Chronometer chronometer) {
            // 还没有到期
            if (mNextTime > 0) {
                // With 2 remaining the display shows 1 and then 0, and the following tick
                // completes, so completion comes one tick after the display reads 00:00:00.
                mNextTime--;
                updateTimeText();
                return;
            }

            // 定时完成
            if (mNextTime == 0) {
                // Stopping halts further ticks, so the listener fires once per start; calling
                // onResume again can fire it again.
                stop();
                if (mListener != null) {
                    mListener.onTimeComplete();
                }
            }

            // 补0
            mNextTime = 0;
            updateTimeText();
        }

    };

    private void updateTimeText() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(mNextTime * 1000);
        setText(mTimeFormat.format(c.getTime()));
    }

    public void setOnTimeCompleteListener(OnTimeCompleteListener listener) {
        mListener = listener;
    }
}
