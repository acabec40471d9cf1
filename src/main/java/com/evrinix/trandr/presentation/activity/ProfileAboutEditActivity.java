/*
 * Edits one free-text profile field. The caller supplies the title, tip and starting text as
 * extras. The done action returns the edited text under TEXT with RESULT_OK, but only when
 * ContentRule.checkUnwantedWords accepts it.
 */
package com.evrinix.trandr.presentation.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import com.evrinix.trandr.R;
import com.evrinix.trandr.presentation.activity.base.ToolbarActivity;
import com.evrinix.trandr.tool.CommonUtil;
import com.evrinix.trandr.tool.ContentRule;

public class ProfileAboutEditActivity extends ToolbarActivity {

  /**
   * Extra keys shared with the caller; TEXT carries the starting text in and the edited text back
   * out.
   */
  public static final String TEXT = "text";
  public static final String TIP = "tip";
  public static final String TITLE = "title";

  private EditText textInput;
  private String editText;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_profile_edit_about);
    toolbarId = R.id.main_toolbar;
    rightMenuId = R.menu.menu_done;
    toolbarTitleId = R.id.toolbar_title;
    Intent intent = getIntent();
    // Without these extras the screen defaults to the about-me title and the headline tip.
    int title = intent.getIntExtra(TITLE, R.string.about_me);
    int tip = intent.getIntExtra(TIP, R.string.write_head_line);
    editText = intent.getStringExtra(TEXT);
    initToolbar(title);
    textInput = findViewById(R.id.profile_edit_about_input);
    textInput.setText(CommonUtil.empty(editText) ? "" : editText);
    ((TextView) findViewById(R.id.profile_edit_about_tip)).setText(tip);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == R.id.action_done) {
      // If the check fails, the screen stays open and the menu event is still consumed by
      // returning true.
      if (ContentRule.checkUnwantedWords(this, textInput.getText().toString())) {
        Intent intent = new Intent();
        intent.putExtra(TEXT, textInput.getText().toString());
        setResult(RESULT_OK, intent);
        finishAndBack();
      }
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override protected void setBackTransition() {
    setNextActivityTransition(3);
  }
}
