/*
 * Rejects user text that contains any entry of the unwanted_words array resource. On the first
 * match it shows an alert whose button only closes it, then returns false.
 */
package com.evrinix.trandr.tool;

import android.content.Context;
import android.content.DialogInterface;

import com.evrinix.trandr.R;
import com.evrinix.trandr.presentation.widget.dialog.DialogFactory;

public class ContentRule {

    public static boolean checkUnwantedWords(Context context, String content) {
        String[] unwantedWords = context.getResources().getStringArray(R.array.unwanted_words);
        for(String word : unwantedWords) {
            // Only content is lowercased, not the array entries, so entries need to be stored in
            // lower case to match. Matching is by substring. Empty content, or the text null,
            // always passes.
            if(!CommonUtil.empty(content) && content.toLowerCase().contains(word)) {
                DialogFactory.showAlertDialog(context,
                        context.getResources().getString(R.string.failed),
                        context.getResources().getString(R.string.content_include_unwanted_word),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                return false;
            }
        }
        return true;
    }
}
