/*
 * Lets the user pick hobbies from the fixed hobby_list resource and returns them as a
 * comma-separated list of 1-based indexes. The incoming "hobbies" extra uses the same format.
 * initLabelsView turns it into 0-based positions to preselect labels in the WrappedLabelLayout.
 * When the done item is tapped, getResult turns the layout's selection back into text. For
 * example, "2,5" preselects the second and fifth hobbies.
 */
package com.evrinix.trandr.presentation.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.evrinix.trandr.R;
import com.evrinix.trandr.presentation.activity.base.ToolbarActivity;
import com.evrinix.trandr.presentation.widget.WrappedLabelLayout;

import java.util.HashSet;

public class HobbiesActivity extends ToolbarActivity {

	private String[] hobbies;
    private String hobbiesString;
	private WrappedLabelLayout gridView;

    /**
     * ************************
     * Override method Begin
     * ************************
     */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_edit_hobbies);

		toolbarId = R.id.main_toolbar;
        rightMenuId = R.menu.menu_done;
        toolbarTitleId = R.id.toolbar_title;
		initToolbar(R.string.hobbies);

        hobbiesString = getIntent().getStringExtra("hobbies");
        // A missing extra is treated as no selection, so the split below never runs on null.
        if (hobbiesString == null) {
            hobbiesString = "";
        }
 		initLabelsView();
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.action_done) {
            return super.onOptionsItemSelected(item);
        }

        Intent data = new Intent();
        // The result goes back under the same "hobbies" key the screen was started with.
        data.putExtra("hobbies", getResult());
        setResult(RESULT_OK, data);
        finishAndBack();
        return true;
    }

    @Override
    protected void setBackTransition() {
        setNextActivityTransition(3);
    }

    /**
     * ************************
     * Override method End
     * ************************
     */

	private void initLabelsView() {
		hobbies = getResources().getStringArray(R.array.hobby_list);
		gridView = findViewById(R.id.profile_edit_hobbies_grid);

		// The split pieces are matched to the string array loaded from resources.
		String[] selectedHobbiesId = hobbiesString.split(",");
		HashSet<Integer> selectedHobbies = new HashSet<>();
		// One id that does not parse ends the loop. Ids parsed before it stay selected, later ones
		// are dropped, and the user sees no error.
		try {
			for (String id : selectedHobbiesId) {
				// Stored ids are 1-based while label positions are 0-based, so "3" selects the
				// label at position 2.
				selectedHobbies.add(new Integer(id) - 1);
			}
		} catch (NumberFormatException e) {

		}
		// The selection is set on the layout before the labels are given to it.
		gridView.setSelectedList(selectedHobbies);
		gridView.setLabels(hobbies);
	}

    private String getResult(){
        String result = "";
        // No selection gives an empty string rather than a lone comma.
        if (gridView.getSelectedList().size() == 0) {
            return result;
        }
        for(Integer select : gridView.getSelectedList()) {
            result += "," + (select + 1);
        }
        // Each id is appended with a leading comma, so the first character is cut: positions 0 and
        // 2 build ",1,3", which becomes "1,3".
        result = result.substring(1);
        return result;
    }

}
