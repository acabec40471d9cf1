/*
 * Drives the personal info screen for a user registered with sexuality "1" and birthday
 * 1990-05-20, shown first as "Man". The gender row opens a list whose third row must set the shown
 * gender. The birthday row opens a date picker whose year wheel, dragged up by a fifth of its
 * height, must move the shown date one year on. Popup views are looked up under the window's
 * content view.
 */
package com.evrinix.trandr.presentation.activity;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evrinix.trandr.Backend;
import com.evrinix.trandr.R;
import com.evrinix.trandr.Touch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PersonalInfoActivityTest {

    @Test
    public void genderFromListAndBirthdayFromPickerAreShown() {
        String email = Backend.newEmail("pat");
        Backend.addUser(email, "secret1", "nickname", "Pat", "sexuality", "1", "birthday", "1990-05-20");
        Backend.logIn(email, "secret1");
        PersonalInfoActivity activity = Robolectric.buildActivity(PersonalInfoActivity.class).setup().get();
        View content = activity.findViewById(android.R.id.content);
        TextView gender = activity.findViewById(R.id.personal_info_gender_text);
        TextView birthday = activity.findViewById(R.id.personal_info_birthday_text);
        assertEquals("Man", gender.getText().toString());

        activity.findViewById(R.id.personal_info_gender).performClick();
        ListView list = content.findViewById(R.id.dialog_plus_list_view);
        // Rows exist only once the list has been laid out; clicking index 2 before that would pass
        // a null row view.
        Touch.settle("the gender rows", () -> list.getChildCount() > 2);
        list.performItemClick(list.getChildAt(2), 2, 2);
        assertEquals("Trans woman", gender.getText().toString());
        // The gender popup has to be gone before the birthday popup opens.
        Touch.settle("the list to close", () -> content.findViewById(R.id.dialog_plus_list_view) == null);

        activity.findViewById(R.id.personal_info_birthday).performClick();
        View year = content.findViewById(R.id.date_selector_year);
        Touch.settle("the date picker", () -> year.getHeight() > 0);
        // The drag starts at the wheel's centre and moves up by a fifth of its height; the
        // assertion below expects it to land one year later.
        Touch.drag(year, year.getWidth() / 2f, year.getHeight() / 2f, 0, -year.getHeight() / 5f);
        content.findViewById(R.id.date_selector_ok).performClick();
        assertEquals("1991-05-20", birthday.getText().toString());
    }
}
