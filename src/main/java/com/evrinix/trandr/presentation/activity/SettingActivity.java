/*
 * Settings hub whose rows each open a screen, a web page, a dialog or an account action through
 * onClick. While alive it is registered on EventBus so VIP changes can show or hide the
 * restore-purchase row. At start checkActivePurchase reveals that row for a purchased subscription
 * that is not auto-renewing. Deleting the account asks for confirmation, posts to
 * "user/delete_account", then logs out and closes. The search row opens a user's details from a
 * typed value.
 */
package com.evrinix.trandr.presentation.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;
import com.loopj.android.http.RequestParams;
import com.evrinix.trandr.R;
import com.evrinix.trandr.SessionManager;
import com.evrinix.trandr.EvriNix;
import com.evrinix.trandr.UserInfoHolder;
import com.evrinix.trandr.billing.BillingClientHelper;
import com.evrinix.trandr.event.VipStatusChangeEvent;
import com.evrinix.trandr.model.People;
import com.evrinix.trandr.network.NetworkService;
import com.evrinix.trandr.presentation.activity.base.ToolbarActivity;
import com.evrinix.trandr.presentation.widget.dialog.DialogFactory;
import com.evrinix.trandr.tool.CommonUtil;
import com.evrinix.trandr.tool.UiViewHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class SettingActivity extends ToolbarActivity implements View.OnClickListener
{
    private View restorePurchaseView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_main);
        
        // EventBus throws if the same subscriber registers twice, hence the check.
        if (!EventBus.getDefault().isRegistered(this))
        {
            EventBus.getDefault().register(this);
        }
        
        toolbarId = R.id.main_toolbar;
        toolbarTitleId = R.id.toolbar_title;
        initToolbar(R.string.settings);
        
        findViewById(R.id.setting_notification).setOnClickListener(this);
        findViewById(R.id.setting_privacy_policy).setOnClickListener(this);
        findViewById(R.id.setting_term_use).setOnClickListener(this);
        findViewById(R.id.setting_account).setOnClickListener(this);
        ((TextView)findViewById(R.id.setting_account_email)).setText(EvriNix.getAuthenManager().getAuthToken().getEmail());
        findViewById(R.id.setting_about).setOnClickListener(this);
        findViewById(R.id.setting_feedback).setOnClickListener(this);
        findViewById(R.id.setting_logout).setOnClickListener(this);
        findViewById(R.id.setting_delete_account).setOnClickListener(this);
        findViewById(R.id.setting_block_list).setOnClickListener(this);
        findViewById(R.id.setting_search_user).setOnClickListener(this);
        restorePurchaseView = findViewById(R.id.setting_restore_purchase);
        restorePurchaseView.setOnClickListener(this);
        checkActivePurchase();
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Unregistering on destroy stops the bus from delivering events to a destroyed activity.
        if (EventBus.getDefault().isRegistered(this))
        {
            EventBus.getDefault().unregister(this);
        }
    }
    
    /**
     * MAIN thread mode so the handler can change views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVipStatusChange(VipStatusChangeEvent vipStatusChangeEvent) {
        // VIP users get the row hidden and everyone else sees it, overriding what
        // checkActivePurchase decided at start.
        restorePurchaseView.setVisibility(UserInfoHolder.getInstance().getProfile().isVip() ? View.GONE : View.VISIBLE);
    }
    
    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.setting_notification:
                startNextActivity(this, NotificationSettingActivity.class);
                break;
            case R.id.setting_privacy_policy:
            {
                Intent intent = new Intent(this, RawHtmlActivity.class);
                intent.putExtra("title", getString(R.string.privacy_policy));
                // Policy and terms pages open in RawHtmlActivity, which takes a "title" and a
                // "url" extra.
                intent.putExtra("url", "http://www.app-site.example/policy.html");
                startNextActivity(intent);
                break;
            }
            case R.id.setting_term_use:
            {
                Intent intent = new Intent(this, RawHtmlActivity.class);
                intent.putExtra("title", getString(R.string.term_of_use));
                intent.putExtra("url", "http://www.app-site.example/terms.html");
                startNextActivity(intent);
                break;
            }
            case R.id.setting_account:
                startNextActivity(this, AccountSecurityActivity.class);
                break;
            case R.id.setting_about:
                startNextActivity(this, AboutActivity.class);
                break;
            case R.id.setting_feedback:
                startNextActivity(this, FeedbackActivity.class);
                break;
            case R.id.setting_logout:
                EvriNix.getAuthenManager().onLogout(true);
                break;
            case R.id.setting_delete_account:
                // The positive button runs deleteAccount; the negative lambda does nothing, so the
                // dialog just closes.
                DialogFactory.showAlertDialog(this, getResources().getString(R.string.delete_account), getResources().getString(
                        R.string.are_you_sure_delete_account), (dialog, which) -> deleteAccount(), (dialog, which) -> {
                });
                break;

            case R.id.setting_block_list:
                startNextActivity(this, BlockListActivity.class);
                break;
            case R.id.setting_search_user:
                showSearchUserDialog();
                break;
            case R.id.setting_restore_purchase:
                BillingClientHelper billingClientHelper = EvriNix.getBillingHelper();
                // Restoring restarts the subscription flow for the first SKU of the active
                // purchase; with no active purchase the tap does nothing.
                Purchase activePurchase = billingClientHelper.getActivePurchase();
                if (activePurchase != null) {
                    billingClientHelper.subscribe(this, billingClientHelper.getSkuDetails(activePurchase.getSkus().get(0)));
                }
                break;
            default:
                break;
        }
    }

    private void checkActivePurchase() {
        Purchase activePurchase = EvriNix.getBillingHelper().getActivePurchase();
        // All three must hold: a purchase exists, it is not auto-renewing and its state is
        // PURCHASED.
        if (activePurchase != null && !activePurchase.isAutoRenewing() && activePurchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            restorePurchaseView.setVisibility(View.VISIBLE);
        }
    }
    
    private void deleteAccount()
    {
        RequestParams params = new RequestParams();
        params.put("token", SessionManager.getSessionId());
        
        NetworkService.getInstance().submitRequest(this, "user/delete_account", params, new NetworkService.OnJsonHttpResponseCallBack()
        {
            
            @Override
            public void onSuccess(JSONObject response)
            {
                // After the server deletes the account, the same logout call as the logout row
                // runs, then the screen closes.
                EvriNix.getAuthenManager().onLogout(true);
                finish();
            }
            
            @Override
            public void onFail(JSONObject response)
            {
                UiViewHelper.showErrorMessage("SettingActivity", "Delete account failed", response);
            }
            
            @Override
            public void onCancel()
            {
                
            }
        });
    }
    
    private void showSearchUserDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        // Reuses the password-dialog layout; its input field carries the typed value here.
        final View view = inflater.inflate(R.layout.layout_dialog_password, null);

        builder.setView(view);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                EditText editText = view.findViewById(R.id.password_dialog_input);
                // Empty input does nothing; otherwise a People is built from the typed text, with
                // null and 0 for its other arguments, and its details are opened.
                if (!CommonUtil.empty(editText.getText()))
                {
                    CommonUtil.openUserDetails(SettingActivity.this, null, new People(editText.getText().toString(), null, null, 0));
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, null);

        AlertDialog dialog = builder.create();
        dialog.show();

    }
}
