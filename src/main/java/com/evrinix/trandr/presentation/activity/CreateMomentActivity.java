/*
 * Builds and posts a moment made of one photo, optional text and, when known, the user's city. The
 * photo path comes from the "photo" extra and can be replaced by choosing or taking a new photo,
 * with the result returned through onActivityResult. Posting takes two requests in order: the
 * compressed photo is uploaded first, then its photo_id and compressed size are sent with the text
 * to moment/post. The city arrives separately from the location manager and is sent only if it
 * came before the post.
 */
package com.evrinix.trandr.presentation.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.android.gms.common.images.Size;
import com.loopj.android.http.RequestParams;
import com.evrinix.trandr.R;
import com.evrinix.trandr.SessionManager;
import com.evrinix.trandr.EvriNix;
import com.evrinix.trandr.location.LocalLocationManager;
import com.evrinix.trandr.model.Location;
import com.evrinix.trandr.network.NetworkService;
import com.evrinix.trandr.presentation.activity.base.OnActivityResultCallback;
import com.evrinix.trandr.presentation.activity.base.ToolbarActivity;
import com.evrinix.trandr.presentation.photo.ImageLoaderHelper;
import com.evrinix.trandr.presentation.photo.PhotoManager;
import com.evrinix.trandr.presentation.widget.dialog.PopupMenuFactory;
import com.evrinix.trandr.presentation.widget.dialog.plus.DialogPlus;
import com.evrinix.trandr.presentation.widget.dialog.plus.OnClickListener;
import com.evrinix.trandr.tool.BitmapUtil;
import com.evrinix.trandr.tool.CommonUtil;
import com.evrinix.trandr.tool.Constants;
import com.evrinix.trandr.tool.ContentRule;
import com.evrinix.trandr.tool.FileUtils;
import com.evrinix.trandr.tool.GalleryUtil;
import com.evrinix.trandr.tool.ToastUtil;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

public class CreateMomentActivity extends ToolbarActivity implements View.OnClickListener, LocalLocationManager.LocationCallback, OnActivityResultCallback {

	private final static String TAG = "CreateMoment";

	/**
	 * Used both as the value of the "photo" parameter and as the name of the uploaded file part.
	 */
	private final static String PHOTO_FILE = "moment_image";

	private String momentImagePath;

	/**
	 * Stays null until onLocationReceived sets it.
	 */
	private String postCityCode;

	private EditText contentInput;

	private ImageView momentImageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_moment);

		toolbarId = R.id.main_toolbar;
		rightMenuId = R.menu.menu_post;
		toolbarTitleId = R.id.toolbar_title;
		initToolbar(R.string.moment);

		momentImagePath = getIntent().getStringExtra("photo");

		if (CommonUtil.empty(momentImagePath)) {
			showErrorMessage(TAG, R.string.unknown_error, new JSONObject());
			finishAndBack();
		}

		// Starts the city lookup; the answer comes back later through onLocationReceived.
		initPostCity();
		initView();
	}

	private void initPostCity() {
		EvriNix.getLocationManager().callGetAddressTask(this);
	}

	private void initView() {
		contentInput = findViewById(R.id.create_moment_content);

		momentImageView = findViewById(R.id.create_moment_image);
		momentImageView.setOnClickListener(this);
		// Shows the photo from the intent as soon as the view is ready.
		showMomentImage();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.create_moment_image:
			PopupMenuFactory.createPopupMenu(this, R.layout.popmenu_photo_options, new OnClickListener() {

				@Override
				public void onClick(DialogPlus dialog, View v) {
					dialog.dismiss();

					switch (v.getId()) {
					case R.id.photo_options_choose:
						// Both options pass this activity as the result callback, so the chosen or
						// taken photo comes back through onActivityResult with the request code
						// given here.
						PhotoManager.getInstance().selectPhoto(CreateMomentActivity.this, Constants.REQ_SELECT_MOMENT_PHOTO, CreateMomentActivity.this);
						break;
					case R.id.photo_options_take:
						PhotoManager.getInstance().takePhoto(CreateMomentActivity.this, Constants.REQ_TAKE_MOMENT_PHOTO, CreateMomentActivity.this);
						break;
					default:
						break;
					}
				}
			}, true).show();

			break;
		default:
			break;
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_post:
			// When the text fails the unwanted-words check nothing is posted and the screen stays
			// open.
			if (ContentRule.checkUnwantedWords(this, contentInput.getText().toString())) {
				uploadPhotoFirst();
			}

			break;
		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	private void uploadPhotoFirst() {
		RequestParams requestParams = new RequestParams();
		requestParams.put("token", SessionManager.getSessionId());
		requestParams.put("type", 2);
		requestParams.put("photo", PHOTO_FILE);

		File file = new File(momentImagePath);
		// Compresses the file before it is attached, and the returned size is sent later as the
		// moment's dimensions.
		final Size size = BitmapUtil.compressBitmapFileForUpload(file);

		try {
			requestParams.put(PHOTO_FILE, file);
		} catch (IOException e) {
			Log.e(TAG, "Load image file failed.", e);
		}

		NetworkService.getInstance().submitRequest(this, NetworkService.IMG_UPLOAD, requestParams, new NetworkService.OnJsonHttpResponseCallBack() {
			
			@Override
			public void onSuccess(JSONObject response) {
				String photoId = response.optString("photo_id");
				// The second request runs only after a successful upload; a failed upload shows an
				// error and posts nothing.
				postMoment(photoId, size);
			}
			
			@Override
			public void onFail(JSONObject response) {
				showErrorMessage(TAG, R.string.post_moment_error, response);
			}

			@Override
			public void onCancel() {
			}
		});
	}

	private void postMoment(String photoId, Size size) {
		String content = contentInput.getEditableText().toString();

		RequestParams params = new RequestParams();
		params.put("token", SessionManager.getSessionId());
		params.put("content", content);
		params.put("photo", photoId);
		// The width is sent under the key "weight", next to "height".
		params.put("weight", size.getWidth());
		params.put("height", size.getHeight());

		// The city is sent only when the lookup has already returned one.
		if (!CommonUtil.empty(postCityCode)) {
			params.put("city", postCityCode);
		}

		NetworkService.getInstance().submitRequest(this, "moment/post", params, new NetworkService.OnJsonHttpResponseCallBack() {
			
			@Override
			public void onSuccess(JSONObject response) {
				ToastUtil.showShort(R.string.post_moment_success);

				// afterPost already finishes the activity, so the call below only repeats that.
				afterPost(true);

				finish();
			}
			
			@Override
			public void onFail(JSONObject response) {
				showErrorMessage(TAG, R.string.post_moment_error, response);
				// A failed post also ends the screen, so the caller sees RESULT_OK in both cases
				// and has to read the "result" extra to tell success from failure.
				afterPost(false);
			}

			@Override
			public void onCancel() {

			}
		});
	}

	/**
	 * Hands the outcome back as a boolean "result" extra, always with RESULT_OK, and closes the
	 * screen.
	 */
	private void afterPost(boolean result) {
		Intent intent = new Intent();
		intent.putExtra("result", result);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	@Override
	public void setBackTransition() {
		setNextActivityTransition(3);
	}

	@Override
	public void onLocationReceived(Location location) {
		// A null location or a location without a city leaves postCityCode unchanged.
		if (location != null && location.getCity() != null) {
			Log.i(TAG, "City received: " + location.getCity().name);
			postCityCode = location.getCity().id;
		}
	}

	@Override
	public void onActivityResult(int requestCode, Intent data) {
		// These request codes match those passed to takePhoto (REQ_TAKE_MOMENT_PHOTO) and
		// selectPhoto (REQ_SELECT_MOMENT_PHOTO).
		switch (requestCode) {
		case Constants.REQ_TAKE_MOMENT_PHOTO:
			// A taken photo is read from the fixed file take_photo.jpg instead of the intent data,
			// and is rotated in place before use.
			File tempPhoto = FileUtils.getFile("take_photo.jpg", this);
			BitmapUtil.rotateBitmapFile(tempPhoto);
			momentImagePath = tempPhoto.getPath();
			showMomentImage();
			break;
		case Constants.REQ_SELECT_MOMENT_PHOTO:
			// A chosen photo's file path is resolved from the content URI in the result intent.
			momentImagePath = GalleryUtil.getPath(this, data.getData());
			showMomentImage();
			break;
		default:
			break;
		}
	}

	private void showMomentImage() {
		// Draws the current path with corners of radius 5, falling back to empty_image.
		ImageLoaderHelper.showRoundCornerImage(this, FileUtils.getFilePath(momentImagePath), momentImageView, 5, R.drawable.empty_image, false);
	}
}
