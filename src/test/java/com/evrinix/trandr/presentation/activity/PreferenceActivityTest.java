package com.evrinix.trandr.presentation.activity;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.evrinix.trandr.Backend;
import com.evrinix.trandr.R;
import com.evrinix.trandr.Touch;
import com.evrinix.trandr.tool.CommonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PreferenceActivityTest {

    @Test
    public void ageSliderSetsMinAndMax() {
        String email = Backend.newEmail("sam");
        Backend.addUser(email, "secret1", "nickname", "Sam", "sexuality", "1", "birthday", "1990-05-20",
                "interested_in", "2");
        Backend.logIn(email, "secret1");
        Intent intent = new Intent().putExtra("type", "search_preference");
        PreferenceActivity activity = Robolectric.buildActivity(PreferenceActivity.class, intent).setup().get();
        View slider = activity.findViewById(R.id.preference_age_seekbar);
        TextView min = activity.findViewById(R.id.preference_min_age);
        TextView max = activity.findViewById(R.id.preference_max_age);
        Touch.settle("the slider laid out", () -> slider.getWidth() > 0);

        // The track runs from 18 at the left to 99 at the right, inset by the thumbs' 10dp radius.
        float left = CommonUtil.dip2px(activity, 10);
        float step = (slider.getWidth() - 2 * left) / 81;
        float y = slider.getHeight() / 2f;
        Touch.drag(slider, 0, y, left + step * 12, 0);
        Touch.drag(slider, slider.getWidth(), y, left + step * 32 - slider.getWidth(), 0);
        assertEquals("30", min.getText().toString());
        assertEquals("50", max.getText().toString());
    }
}
