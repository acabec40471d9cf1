/*
 * Shows the About settings screen, with a toolbar titled by R.string.about and the installed app
 * version prefixed by "Translr V".
 */
package com.evrinix.trandr.presentation.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import com.evrinix.trandr.R;
import com.evrinix.trandr.presentation.activity.base.ToolbarActivity;
import com.evrinix.trandr.tool.CommonUtil;
import com.evrinix.trandr.tool.ToastUtil;

public class AboutActivity extends ToolbarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_about);
        toolbarId = R.id.main_toolbar;
        toolbarTitleId = R.id.toolbar_title;
        initToolbar(R.string.about);
        TextView versionView = findViewById(R.id.app_version);
        versionView.setText("Translr V" + CommonUtil.getAppVersionName(this));
    }

    /**
     * Opens the store page through a market: URI. If no app handles that URI, startActivity throws
     * and a toast is shown instead of a crash.
     */
    private void rateApp() {
        try {
            Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.evrinix.trandr"));
            startActivity(rateIntent);
        } catch (Exception e) {
            ToastUtil.showShort("Can not find any app market!");
        }
    }
}
