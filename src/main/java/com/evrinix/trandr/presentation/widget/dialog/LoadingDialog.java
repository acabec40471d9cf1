/*
 * Full-screen progress dialog that shows itself only over a live Activity. By default it cannot be
 * dismissed by the user. If outside-touch cancel is enabled, the back key also closes it and
 * cancels the HTTP client's requests for this context. Dialogs built with a layout other than the
 * default circular progress stay on screen 500 ms longer when dismissed.
 */
package com.evrinix.trandr.presentation.widget.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;

import androidx.annotation.LayoutRes;

import com.evrinix.trandr.R;
import com.evrinix.trandr.network.NetworkService;

public class LoadingDialog extends Dialog {

	private Context mContext;
	private boolean isCustom = false;
	/**
	 * Mirrors the value last passed to setCanceledOnTouchOutside. The override keeps it in sync,
	 * and onBackPressed reads it.
	 */
	private boolean canceledOnTouchOutside = false;

	public LoadingDialog(Context context) {
		this(context, R.style.Theme_Light_FullScreenDialogAct);
	}

	public LoadingDialog(Context context, int theme) {
		this(context, theme, R.layout.loading_circular_progress);
	}

	public LoadingDialog(Context context, int theme, @LayoutRes int layout) {
		super(context, theme);
		this.mContext = context;
		setContentView(layout);
		initViews();
		setCancelable(true);
		setCanceledOnTouchOutside(canceledOnTouchOutside);
		// Any layout other than the default one counts as custom and gets the delayed dismiss.
		isCustom = layout != R.layout.loading_circular_progress;
	}

	@Override
	public void setCanceledOnTouchOutside(boolean cancel) {
		super.setCanceledOnTouchOutside(cancel);
		canceledOnTouchOutside = cancel;
	}

	@Override
	public void onBackPressed() {
		// back only closes the dialog (and cancels pending requests) when outside touches may cancel it
		if (canceledOnTouchOutside) {
			super.onBackPressed();
			NetworkService.getInstance().getAsyncHttpClient().cancelRequests(getContext(), true);
		}
	}

	@Override
	public void show() {
		// When the context is not an Activity, or is an Activity that has been destroyed, show
		// does nothing.
		if (mContext instanceof Activity) {
			if (!((Activity) mContext).isDestroyed()) {
				super.show();
			}
		}
	}

	@Override
	public void dismiss() {
		// custom layouts stay visible a little longer before closing
		if (isCustom) {
			// The Handler is bound to the looper of the thread calling dismiss, and doDismiss runs
			// there 500 ms later.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					doDismiss();
				}
			}, 500);
		} else {
			doDismiss();
		}
	}

	/**
	 * Calls the Dialog dismiss directly, skipping the delay check in the override.
	 */
	private void doDismiss() {
		super.dismiss();
	}

	private void initViews() {

	}
}
