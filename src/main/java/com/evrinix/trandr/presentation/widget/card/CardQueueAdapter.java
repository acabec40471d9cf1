/*
 * Supplies People items to CardQueueView as freshly built PlayCardViews.
 */
package com.evrinix.trandr.presentation.widget.card;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;

import com.evrinix.trandr.model.People;

public class CardQueueAdapter extends ArrayAdapter<People> {

    private LayoutInflater inflater;

    public CardQueueAdapter(@NonNull Context context, int resource) {
        super(context, resource);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position >= getCount()) {
            return null;
        }

        People people = getItem(position);
        PlayCardView card = new PlayCardView(getContext());
        card.setContent(people);

        return card;
    }
}
