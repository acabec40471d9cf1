package com.evrinix.trandr;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Finger gestures on a view, and a wait that also lets the clock run for delayed posts, layout and animations. */
public final class Touch {

    private Touch() {
    }

    public static void settle(String what, BooleanSupplier condition) {
        Backend.waitFor(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        });
    }

    /** Presses at (x, y), moves by (dx, dy) in ten steps and lifts, all in the view's coordinates. */
    public static void drag(View view, float x, float y, float dx, float dy) {
        send(view, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 10; i++) {
            send(view, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10);
        }
        send(view, MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    private static void send(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
