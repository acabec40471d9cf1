/*
 * Turns the view at toolbarId into the support action bar with its built-in title hidden and a
 * back arrow as the home icon, and writes titles into a TextView looked up inside that toolbar. A
 * tap on the arrow runs finishAndBack. The ids are read at each call, so every title update
 * depends on both ids still matching the current layout.
 */
package com.evrinix.trandr.presentation.activity.base;

import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.MenuRes;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;

import com.evrinix.trandr.R;

/**
 * Screen with a toolbar as action bar: a title view inside it, an optional right-hand menu and a
 * back icon. Subclasses set the ids after setContentView and before calling initToolbar.
 */
public class ToolbarActivity extends BaseActivity {

    @IdRes
    protected int toolbarId = 0;
    @IdRes
    protected int toolbarTitleId = 0;
    @MenuRes
    protected int rightMenuId = 0;

    protected void initToolbar(@StringRes int title) {
        initToolbar();
        getTitleView().setText(title);
    }

    protected void initToolbar(String title) {
        initToolbar();
        setToolbarTitle(title);
    }

    protected void initToolbar() {
        setSupportActionBar(findViewById(toolbarId));
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.back_arrow);
    }

    protected void setToolbarTitle(String title) {
        getTitleView().setText(title);
    }

    private TextView getTitleView() {
        // The title view is searched only inside the toolbar, so toolbarTitleId only has to be
        // unique within it.
        return findViewById(toolbarId).findViewById(toolbarTitleId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Zero is the unset value, so screens that leave rightMenuId alone get no right-hand
        // items.
        if (rightMenuId != 0) {
            getMenuInflater().inflate(rightMenuId, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the back arrow set up in initToolbar; returning true stops the
        // parent class from also handling it.
        if (item.getItemId() == android.R.id.home) {
            finishAndBack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
