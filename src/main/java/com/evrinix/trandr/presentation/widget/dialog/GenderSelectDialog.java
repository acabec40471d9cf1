/*
 * Shows a non-cancelable, centered dialog that asks the user to pick a gender from a radio-style
 * label list and saves the choice to the server profile. The static create builds the dialog
 * through the nested builder, which runs init to bind views, and registers the dialog as its own
 * click listener. Tapping a label stores the 1-based choice in gender and recolors the submit
 * button. Submit sends the value and closes the dialog at once; the local profile and stored
 * preference are only updated when the request succeeds.
 */
package com.evrinix.trandr.presentation.widget.dialog;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import com.loopj.android.http.RequestParams;
import com.evrinix.trandr.R;
import com.evrinix.trandr.SessionManager;
import com.evrinix.trandr.EvriNix;
import com.evrinix.trandr.UserInfoHolder;
import com.evrinix.trandr.network.NetworkService;
import com.evrinix.trandr.presentation.widget.WrappedLabelLayout;
import com.evrinix.trandr.presentation.widget.dialog.plus.DialogPlus;
import com.evrinix.trandr.presentation.widget.dialog.plus.OnClickListener;
import com.evrinix.trandr.presentation.widget.dialog.plus.ViewHolder;
import com.evrinix.trandr.tool.UiViewHelper;

import java.util.Iterator;

import org.json.JSONObject;

public class GenderSelectDialog extends DialogPlus implements OnClickListener {

	/**
	 * Builder subclass whose create returns a GenderSelectDialog and runs init only after the
	 * DialogPlus constructor has finished, so the content views exist when they are looked up.
	 */
	private static class GenderSelectDialogBuilder extends DialogPlus.Builder {

		public GenderSelectDialogBuilder(Context context) {
			super(context);
		}

		@Override
		public DialogPlus create() {
			GenderSelectDialog dialog = new GenderSelectDialog(this);
			dialog.init();
			return dialog;
		}
	}

	private Context mContext;

	private View submitButton;
	private WrappedLabelLayout genderList;
	/**
	 * 0 means nothing picked yet; the submit button and onClick treat any value above 0 as a valid
	 * choice.
	 */
	private int gender = 0;

	public GenderSelectDialog(GenderSelectDialogBuilder builder) {
		super(builder);
		mContext = builder.getContext();
	}

	private void init() {
		submitButton = findViewById(R.id.gender_select_submit);
		genderList = findViewById(R.id.gender_select_list);
		genderList.setRadioMode(true);
		genderList.setLabels(mContext.getResources().getStringArray(R.array.gender_option));
		genderList.setItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// gender values start at 1, label indices at 0
				if (genderList.getSelectedList().size() > 0) {
					// Only the first selected index is read.
					Iterator<Integer> iterator = genderList.getSelectedList().iterator();
					gender = iterator.next() + 1;
				}
				renderSubmitButton();
			}

		});
	}

	private void renderSubmitButton() {
		// The main-color background marks the button as active once any gender is chosen; until
		// then it stays gray.
		submitButton.setBackgroundResource(gender > 0 ? R.drawable.layout_button_main_color_cc
				: R.drawable.layout_border_gray_cc);
	}

	@Override
	public void onClick(DialogPlus dialog, View v) {
		if (v.getId() == R.id.gender_select_submit) {
			// A submit tap with gender still 0 is ignored and the dialog stays open.
			if (gender > 0) {
				updateProfile();
				// The dialog closes without waiting for the response. On failure or cancel nothing
				// changes locally; a failure is shown, and HomeActivity asks again on its next start.
				dismiss();
			}
		}
	}

	public static DialogPlus create(Context context) {
		DialogPlus dialog = new GenderSelectDialog.GenderSelectDialogBuilder(context).setCancelable(false)
				.setContentHolder(new ViewHolder(R.layout.dialog_gender_select))
				.setInAnimation(R.anim.common_alpha_in).setOutAnimation(R.anim.common_alpha_out)
				.setGravity(Gravity.CENTER).create();
		// The cast holds because the builder's create always returns a GenderSelectDialog.
		dialog.setOnClickListener((OnClickListener) dialog);
		return dialog;
	}

	private void updateProfile() {
		RequestParams params = new RequestParams();
		// The request carries the session token, the profile id and the chosen value under the key
		// "sexuality".
		params.put("token", SessionManager.getSessionId());
		params.put("uid", UserInfoHolder.getInstance().getProfile().getId());
		params.put("sexuality", gender);
		NetworkService.getInstance().submitRequest("user/profile", params, new NetworkService.OnJsonHttpResponseCallBack() {

			@Override
			public void onSuccess(JSONObject data) {
				// The in-memory profile and the "profile" preference are changed only here, after
				// the server accepts the update.
				UserInfoHolder.getInstance().getProfile().setSexuality(gender);
				EvriNix.getSharedPreferenceUtils().updatePreference("profile", "sexuality", gender);
			}

			@Override
			public void onFail(JSONObject data) {
				UiViewHelper.showErrorMessage("Gender", R.string.update_profile_error, data);
			}

			@Override
			public void onCancel() {
			}
		});
	}
}
