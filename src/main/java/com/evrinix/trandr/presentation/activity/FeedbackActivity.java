/*
 * Lets the user type feedback and send it from the toolbar's submit item. onCreate sets the
 * toolbar ids, builds the toolbar and finds the input. Tapping submit calls submitFeedback. It
 * rejects empty text with a toast; otherwise it posts the session token and the text to
 * "setting/feedback" through NetworkService. The screen calls finish right after handing off the
 * request, so the success or failure toast appears after the screen has started closing.
 */
package com.evrinix.trandr.presentation.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.EditText;

import com.loopj.android.http.RequestParams;
import com.evrinix.trandr.R;
import com.evrinix.trandr.SessionManager;
import com.evrinix.trandr.network.NetworkService;
import com.evrinix.trandr.presentation.activity.base.ToolbarActivity;
import com.evrinix.trandr.tool.CommonUtil;
import com.evrinix.trandr.tool.ToastUtil;

import org.json.JSONObject;

public class FeedbackActivity extends ToolbarActivity {

    private EditText feedbackInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_feedback);
        // These toolbar fields are assigned before initToolbar is called, and the menu id decides
        // which right-hand item, here submit, the toolbar gets.
        toolbarId = R.id.main_toolbar;
        toolbarTitleId = R.id.toolbar_title;
        rightMenuId = R.menu.menu_submit;
        initToolbar(R.string.send_feedback);
        feedbackInput = findViewById(R.id.feedback_input);
    }

    @Override
    public void onStart(){
        super.onStart();
        //let the input take focus on touch
        if(!CommonUtil.empty(feedbackInput)) {
            feedbackInput.setFocusableInTouchMode(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the submit item is handled here; every other item goes to ToolbarActivity.
        if (item.getItemId() != R.id.action_submit) {
            return super.onOptionsItemSelected(item);
        }
        submitFeedback();
        // Returning true marks the submit item as consumed.
        return true;
    }

    private void submitFeedback() {
        // Empty input sends nothing and keeps the user on the screen with a toast.
        if (CommonUtil.empty(feedbackInput.getEditableText().toString())) {
            ToastUtil.showLong(R.string.feedback_empty);
            return;
        }
        RequestParams params = new RequestParams();
        params.put("token", SessionManager.getSessionId());
        // The text is read from the input again here, at the moment of sending, rather than reused
        // from the check above.
        params.put("content", feedbackInput.getEditableText().toString());
        NetworkService.getInstance().submitRequest("setting/feedback", params, new NetworkService.OnJsonHttpResponseCallBack() {
            @Override
            public void onSuccess(JSONObject json) {
                ToastUtil.showLong(R.string.feedback_sent);
            }

            @Override
            public void onFail(JSONObject json) {
                ToastUtil.showLong(R.string.feedback_sent_fail);
            }

            @Override
            public void onCancel() {

            }
        });
        // finish runs as soon as the request is queued, not inside the callbacks, so the screen
        // closes whether the send later succeeds, fails or is cancelled.
        finish();
    }
}
