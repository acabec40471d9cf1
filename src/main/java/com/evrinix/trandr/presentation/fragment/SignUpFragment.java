/*
 * Collects email, nickname and password for sign-up, checks them locally, then asks the server
 * whether the email can be used. A tap on the button runs verifyUserInput and then
 * checkEmailExists. The success callback of that check calls storeInfoAndGoNext, which copies the
 * inputs into the public fields and swaps in the AboutMoreFragment built in the constructor. The
 * host activity must be a SignUpActivity, since onStart and the toolbar cast to it.
 */
package com.evrinix.trandr.presentation.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.loopj.android.http.RequestParams;
import com.evrinix.trandr.R;
import com.evrinix.trandr.network.NetworkService;
import com.evrinix.trandr.presentation.activity.SignUpActivity;
import com.evrinix.trandr.presentation.activity.base.BaseActivity;
import com.evrinix.trandr.tool.CommonUtil;

import org.json.JSONObject;

public class SignUpFragment extends ToolbarFragment implements View.OnClickListener {
    /**
     * Set only in storeInfoAndGoNext, after the server check passes, and null until then.
     */
    public String email;
    public String password;
    public String nickname;

    public static final String TAG = "SignUpFragment";

    /**
     * Created once with this fragment and reused on each pass to the next step.
     */
    private Fragment nextFragment;
    private TextInputLayout emailLayout;
    private TextInputLayout nicknameLayout;
    private TextInputLayout passwordLayout;
    private TextView nextButton;
    private TextView bottomTip;
    private EditText emailText;
    private EditText nicknameText;
    private EditText passwordText;

    public SignUpFragment() {
        nextFragment = new AboutMoreFragment(this);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_signup, container, false);
        toolbarTitleId = R.id.toolbar_title;
        mToolbar = rootView.findViewById(R.id.main_toolbar);
        // Back on the toolbar closes the whole sign-up activity.
        mToolbar.setNavigationOnClickListener(v -> {
            getActivity().finish();
            ((BaseActivity)getActivity()).setNextActivityTransition(8);
        });
        initView(rootView);
        return rootView;
    }

    /**
     * Registers itself with the SignUpActivity each time it starts.
     */
    public void onStart() {
        super.onStart();
        setTitle(R.string.join_us);
        ((SignUpActivity)getActivity()).setActiveFragment(this);
    }

    private void initView(View rootView) {
        emailText = rootView.findViewById(R.id.sign_up_email_input);
        emailLayout = rootView.findViewById(R.id.sign_up_email_layout);
        nicknameText = rootView.findViewById(R.id.sign_up_nickname_input);
        nicknameLayout = rootView.findViewById(R.id.sign_up_nickname_layout);
        passwordText = rootView.findViewById(R.id.sign_up_password_input);
        passwordLayout = rootView.findViewById(R.id.sign_up_password_layout);
        bottomTip = rootView.findViewById(R.id.sign_up_bottom_tip);
        nextButton = rootView.findViewById(R.id.sign_up_button);
        nextButton.setOnClickListener(this);
        // Each watcher clears its field's error as soon as the text changes, so an error from the
        // last tap goes away on editing.
        emailText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                emailLayout.setErrorEnabled(false);
            }
        });
        nicknameText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                nicknameLayout.setErrorEnabled(false);
            }
        });
        passwordText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                passwordLayout.setErrorEnabled(false);
            }
        });
        SpannableStringBuilder builder = new SpannableStringBuilder(getResources().getString(R.string.policy_acknowledge));
        // The two link spans cover fixed character ranges, 41 to 53 and 97 to 111, of the
        // policy_acknowledge text, so they must be moved if that text changes or is translated.
        builder.setSpan(new URLSpan("http://www.app-site.example/terms.html"), 41, 53,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new URLSpan("http://www.app-site.example/policy.html"), 97, 111,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        bottomTip.setText(builder);
        // Without LinkMovementMethod the spans would be drawn but would not respond to taps.
        bottomTip.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void onClick(View v) {
        if (v.getId() == R.id.sign_up_button) {
            if (verifyUserInput()) {
                checkEmailExists();
            }
        }
    }

    /**
     * Checks run in order and stop at the first failure, so only one field shows an error at a
     * time. The rules are a valid email, a nickname whose strlen is at least 2, and a password
     * whose strlen is 6 to 16 inclusive; for example, a 5-character password fails and a
     * 16-character one passes.
     */
    private boolean verifyUserInput() {
        if (CommonUtil.empty(emailText.getText().toString()) || !CommonUtil.isEmail(emailText.getText().toString())) {
            emailLayout.setError(getResources().getString(R.string.email_format_error));
            return false;
        }
        if (CommonUtil.empty(nicknameText.getText()) || CommonUtil.strlen(nicknameText.getText().toString()) < 2) {
            nicknameLayout.setError(getResources().getString(R.string.nickname_length_error));
            return false;
        }
        if (CommonUtil.empty(passwordText.getText().toString()) || CommonUtil.strlen(passwordText.getText().toString()) < 6
                || CommonUtil.strlen(passwordText.getText().toString()) > 16) {
            passwordLayout.setError(getResources().getString(R.string.wrong_password));
            return false;
        }
        return true;
    }

    private void checkEmailExists() {
        RequestParams params = new RequestParams();
        // Only the email is sent at this step.
        params.put("email", emailText.getText().toString());
        NetworkService.getInstance().submitRequest(getActivity(), "user/email_check", params,
                new NetworkService.OnJsonHttpResponseCallBack() {
            public void onSuccess(JSONObject response) {
                //进入下一步
                storeInfoAndGoNext();
            }

            // A cancel leaves the form as it is, with no error shown.
            public void onCancel() {

            }

            // Any failure is shown as the email already existing.
            public void onFail(JSONObject response) {
                emailLayout.setError(getResources().getString(R.string.email_exists));
            }
        });
    }

    private void storeInfoAndGoNext() {
        email = emailText.getText().toString();
        nickname = nicknameText.getText().toString();
        password = passwordText.getText().toString();
        // The fields are stored even when the fragment is not showing. Only the switch to the next
        // step waits on isShowing.
        if (isShowing)
            toFragment(R.id.fragment_registration, nextFragment, true);
    }
}
