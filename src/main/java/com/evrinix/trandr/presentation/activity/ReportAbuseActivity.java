/*
 * Collects an abuse report about the user whose id arrives in the "uid" extra and posts it to
 * "msg/report". The report holds a reason picked from a single-select list, required free text and
 * up to three photos. Tapping an image frame sets which slot the next photo fills (curImageIndex,
 * curImageView, nextImageView) and opens a take/choose menu whose clicks are routed back into
 * onClick. The camera or gallery result then arrives through onActivityResult and goes to
 * showImage. The done button's look is recomputed after every text edit and reason pick, and the
 * same reason-and-text test gates submission.
 */
package com.evrinix.trandr.presentation.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.evrinix.trandr.R;
import com.evrinix.trandr.SessionManager;
import com.evrinix.trandr.network.NetworkService;
import com.evrinix.trandr.presentation.activity.base.OnActivityResultCallback;
import com.evrinix.trandr.presentation.activity.base.ToolbarActivity;
import com.evrinix.trandr.presentation.photo.ImageLoaderHelper;
import com.evrinix.trandr.presentation.photo.PhotoManager;
import com.evrinix.trandr.presentation.widget.dialog.ListDialog;
import com.evrinix.trandr.presentation.widget.dialog.PopupMenuFactory;
import com.evrinix.trandr.presentation.widget.dialog.plus.DialogPlus;
import com.evrinix.trandr.presentation.widget.dialog.plus.OnClickListener;
import com.evrinix.trandr.presentation.widget.dialog.plus.OnHolderListener;
import com.evrinix.trandr.tool.BitmapUtil;
import com.evrinix.trandr.tool.CommonUtil;
import com.evrinix.trandr.tool.Constants;
import com.evrinix.trandr.tool.Dictionary;
import com.evrinix.trandr.tool.FileUtils;
import com.evrinix.trandr.tool.GalleryUtil;
import com.evrinix.trandr.tool.ToastUtil;
import com.evrinix.trandr.tool.UiViewHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONObject;

public class ReportAbuseActivity extends ToolbarActivity implements TextWatcher, View.OnClickListener, OnActivityResultCallback {
    private EditText reportInput;
    private View submitButton;
    private ImageView curImageView;

    private View imageFrame1;
    private View imageFrame2;
    private View imageFrame3;

    private ImageView imageView1;
    private ImageView imageView2;
    private ImageView imageView3;
    private TextView reasonView;

    /**
     * 1-based reason number sent as "type"; 0 means no reason chosen yet, which blocks submission.
     */
    private int selectedReason = 0;
    /**
     * Slot number 1 to 3 of the frame last tapped; it forms the upload part name, such as
     * "image2".
     */
    private int curImageIndex = 0;
    /**
     * Hidden slot frame to reveal once the current slot is filled; null for slot 3 because there
     * is no fourth slot.
     */
    private View nextImageView;

    /**
     * Maps upload part name ("image1" to "image3") to the local file path, so refilling a slot
     * replaces its entry instead of adding one.
     */
    private Map<String, String> imageList = new HashMap<>();
    private String reportUid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_abuse);

        // finish() only schedules closing, so initView below still runs before the activity goes
        // away.
        reportUid = getIntent().getStringExtra("uid");
        if (CommonUtil.empty(reportUid)) {
            finish();
        }
        initView();
    }

    private void initView() {
        toolbarId = R.id.main_toolbar;
        toolbarTitleId = R.id.toolbar_title;
        initToolbar(R.string.report_abuse);

        reportInput = findViewById(R.id.report_abuse_content);
        // Each edit ends in afterTextChanged, which repaints the done button.
        reportInput.addTextChangedListener(this);

        submitButton = findViewById(R.id.report_abuse_done);

        imageFrame1 = findViewById(R.id.report_abuse_image_add_1);
        imageFrame2 = findViewById(R.id.report_abuse_image_add_2);
        imageFrame3 = findViewById(R.id.report_abuse_image_add_3);

        imageView1 = findViewById(R.id.report_abuse_image_1);
        imageView2 = findViewById(R.id.report_abuse_image_2);
        imageView3 = findViewById(R.id.report_abuse_image_3);

        reasonView = findViewById(R.id.report_abuse_reason_text);

        View reasonOptionView = findViewById(R.id.report_abuse_reason_option);
        reasonOptionView.setOnClickListener(this);

        submitButton.setOnClickListener(this);
        imageFrame1.setOnClickListener(this);
        imageFrame2.setOnClickListener(this);
        imageFrame3.setOnClickListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        renderDoneButton();
    }

    /**
     * Only the reason is checked here; the non-empty text is required by the done-button case in
     * onClick before this is reached.
     */
    private void submitReport() {
        if (selectedReason > 0) {
            RequestParams params = new RequestParams();
            params.put("token", SessionManager.getSessionId());
            params.put("report_uid", reportUid);
            params.put("type", selectedReason);

            // Content is sent only when text was entered; otherwise the parameter is left out
            // entirely.
            if (!CommonUtil.empty(reportInput.getEditableText())) {
                params.put("content", reportInput.getEditableText().toString());
            }

            if (imageList.size() > 0) {
                // "photo" lists the part names in HashMap order, for example "image1,image3" when
                // slot 2 was never filled, and each file is then attached under its own part name.
                params.put("photo", StringUtils.toStringBuilder(imageList.keySet(), ",").toString());
                for (String image : imageList.keySet()) {
                    File imageFile = new File(imageList.get(image));
                    // Each file goes through BitmapUtil.compressBitmapFileForUpload before it is
                    // attached.
                    BitmapUtil.compressBitmapFileForUpload(imageFile);
                    try {
                        // Attaching a file can throw when it cannot be opened; that photo is
                        // logged and skipped while the report still goes out with the rest.
                        params.put(image, imageFile);
                    } catch (Exception e) {
                        Log.e("ReportAbuse", "Add photo failed", e);
                    }
                }
            }
            NetworkService.getInstance().submitRequest(this, "msg/report", params, new NetworkService.OnJsonHttpResponseCallBack() {
                @Override
                public void onSuccess(JSONObject response) {
                    // Only a successful report closes the screen; on failure the error is shown
                    // and the entered data stays for another try.
                    ToastUtil.showLong(R.string.report_success);
                    finish();
                }

                @Override
                public void onFail(JSONObject response) {
                    UiViewHelper.showErrorMessage("ReportAbuse", "Report failed", response);
                }

                @Override
                public void onCancel() {

                }
            });
        } else {
            ToastUtil.showLong(R.string.please_select_reason);
        }
    }

    @Override
    protected void setBackTransition() {
        setNextActivityTransition(3);
    }

    @Override
    public void onClick(View view) {
        // Besides this screen's views, the photo menu's take and choose buttons reach this handler
        // through showPhotoMenu.
        switch (view.getId()) {
            case R.id.photo_options_take:
                takePhoto();
                break;
            case R.id.photo_options_choose:
                selectPhoto();
                break;
            case R.id.report_abuse_image_add_1:
                // Slot 1 fills imageView1 and will reveal the second picture frame; slot 2 reveals
                // the third.
                curImageIndex = 1;
                curImageView = imageView1;
                nextImageView = findViewById(R.id.report_abuse_pic_2);
                showPhotoMenu();
                break;
            case R.id.report_abuse_image_add_2:
                curImageIndex = 2;
                curImageView = imageView2;
                nextImageView = findViewById(R.id.report_abuse_pic_3);
                showPhotoMenu();
                break;
            case R.id.report_abuse_image_add_3:
                curImageIndex = 3;
                curImageView = imageView3;
                nextImageView = null;
                showPhotoMenu();
                break;
            case R.id.report_abuse_reason_option:
                showReportReasonMenu();
                break;
            case R.id.report_abuse_done:
                // Same condition that paints the button active in renderDoneButton; when it fails,
                // the tap does nothing.
                if (selectedReason > 0 && reportInput.getText() != null && reportInput.getText().length() > 0) {
                    submitReport();
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, Intent data) {
        switch (requestCode) {
            case Constants.REQ_TAKE_PHOTO:
                // The camera writes to the fixed file "take_photo.jpg"; it is rotated in place
                // before being shown and recorded.
                File file = FileUtils.getFile("take_photo.jpg", this);
                BitmapUtil.rotateBitmapFile(file);
                showImage(file.getPath());
                break;
            case Constants.REQ_SELECT_PHOTO:
                // The gallery result Uri is turned into a file path so it can be stored and
                // uploaded like a camera photo.
                showImage(GalleryUtil.getPath(this, data.getData()));
                break;
        }
    }

    private void showReportReasonMenu() {
        // selectedReason - 1 turns the 1-based reason into the list index to preselect, giving -1
        // when nothing was chosen.
        ListDialog dialog = PopupMenuFactory.createSingleSelectPopupMenu(this, getResources().getStringArray(R.array.report_abuse_reason), selectedReason - 1);
        dialog.setOnItemClickListener(new OnHolderListener() {

            @Override
            public void onItemClick(Object item, View holder, int position) {
                // List position 0 becomes reason 1, keeping 0 free to mean "none".
                selectedReason = position + 1;
                reasonView.setText(Dictionary.getItem(R.array.report_abuse_reason, selectedReason));
                dialog.dismiss();
                renderDoneButton();
            }
        });

    }

    private void showPhotoMenu() {
        PopupMenuFactory.createPopupMenu(this, R.layout.popmenu_photo_options, new OnClickListener() {
            @Override
            public void onClick(DialogPlus dialog, View view) {
                // The menu view is forwarded to onClick, where photo_options_take and
                // photo_options_choose start the camera or gallery.
                dialog.dismiss();
                ReportAbuseActivity.this.onClick(view);
            }
        }, true).show();

    }

    private void takePhoto() {
        PhotoManager.getInstance().takePhoto(this, Constants.REQ_TAKE_PHOTO, this);
    }

    private void selectPhoto() {
        PhotoManager.getInstance().selectPhoto(this, Constants.REQ_SELECT_PHOTO, this);
    }

    /**
     * Shows the picture in the current slot, records its path for upload and reveals the next
     * slot.
     */
    private void showImage(String imagePath) {
        Log.i("Report", "Show image: " + FileUtils.getFilePath(imagePath));
        ImageLoaderHelper
                .showRoundCornerImage(this, FileUtils.getFilePath(imagePath), curImageView, 5, R.drawable.empty_image, true);
        // With curImageIndex 2, the path is stored under "image2", overwriting any earlier photo
        // for that slot.
        imageList.put("image" + curImageIndex, imagePath);
        if (nextImageView != null) {
            nextImageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Active colour only when a reason is chosen and the text is non-empty; otherwise a gray
     * border.
     */
    private void renderDoneButton() {
        if (selectedReason > 0 && reportInput.getText() != null && reportInput.getText().length() > 0) {
            submitButton.setBackgroundResource(R.drawable.layout_button_main_color);
        } else {
            submitButton.setBackgroundResource(R.drawable.layout_border_gray);
        }
    }
}
