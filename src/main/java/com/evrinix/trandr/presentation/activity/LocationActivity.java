/*
 * Hosts a location picker that keeps the chosen country, state and city as LocationNode fields.
 * The fields are seeded with ids from the starting intent, and a CountryFragment is loaded into
 * the frame. The nodes are reachable through public getters and setters, and returnWithData sends
 * all three back as the result. LocationAdapter expects nodes ordered by name. It shows a
 * capital-letter header on the first row of each run of names sharing a first character, and a
 * check mark on the row whose id is selected.
 */
package com.evrinix.trandr.presentation.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evrinix.trandr.R;
import com.evrinix.trandr.model.LocationNode;
import com.evrinix.trandr.presentation.activity.base.ToolbarActivity;
import com.evrinix.trandr.presentation.fragment.CountryFragment;

import java.util.ArrayList;
import java.util.List;

public class LocationActivity extends ToolbarActivity {

    /**
     * Each node starts as an empty object, so the getters do not return null before a setter is
     * called. Only the id is filled in from the intent.
     */
    private LocationNode country = new LocationNode();
    private LocationNode state = new LocationNode();
    private LocationNode city = new LocationNode();
    private boolean isPreferenceMode = false;

    /**
     * ************************
     * Override method Begin
     * ************************
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);

        Intent data = getIntent();
        country.id = data.getStringExtra("country");
        state.id = data.getStringExtra("state");
        city.id = data.getStringExtra("city");
        // Defaults to false when the extra is absent; isPreferenceMode exposes it.
        isPreferenceMode = data.getBooleanExtra("preferenceMode", false);
        initView();
    }

    private void initView() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_in_left);
        // replace swaps out whatever is in the frame, so only the country list shows when the
        // screen opens.
        transaction.replace(R.id.activity_location_frame, new CountryFragment());
        transaction.commit();
    }

    public void setCountry(LocationNode country) {
        this.country = country;
    }

    public LocationNode getCountry() {
        return country;
    }

    public void setState(LocationNode state) {
        this.state = state;
    }

    public LocationNode getState() {
        return state;
    }

    public void setCity(LocationNode city) {
        this.city = city;
    }

    public LocationNode getCity() {
        return city;
    }

    public boolean isPreferenceMode() {
        return isPreferenceMode;
    }

    public void returnWithData() {
        Intent data = new Intent();
        // Whole nodes are returned under the same keys the ids came in with, so the caller gets
        // more than the ids it sent.
        data.putExtra("country", country);
        data.putExtra("state", state);
        data.putExtra("city", city);
        setResult(RESULT_OK, data);
        finishAndBack();
    }

    public static class LocationAdapter extends BaseAdapter implements  SectionIndexer {
        /**
         * Compared with each node's id in getView to decide which row gets the check mark.
         */
        private String selectedItemId; // check self id
        private Context mContext;
        private LayoutInflater layoutInflater;
        /**
         * Starts empty so getCount is 0 before setData. setData keeps the caller's list itself, so
         * later changes to that list show up on the next redraw.
         */
        private List<LocationNode> data = new ArrayList<>();

        public LocationAdapter(Context context) {
            mContext = context;
            layoutInflater = LayoutInflater.from(context);
        }

        public void setData(List<LocationNode> data) {
            this.data = data;
        }

        public void setSelectedItem(String id) {
            selectedItemId = id;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int pos) {
            return data.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            // The row position doubles as its id.
            return pos;
        }

        @Override
        public int getSectionForPosition(int position) {
            // Every position reports section 0, and getSections returns null, so the list gets no
            // section labels.
            return 0;
        }

        @Override
        public Object[] getSections() {
            return null;
        }

        @Override
        public int getPositionForSection(int theSectionIndex) {
            // The section index is treated as a character code: 66 ('B') returns the first node
            // whose upper-cased name starts with B. No match, or an empty list, gives 0.
            for (int pos = 0; pos < getCount() ; pos++) {
                LocationNode node = (LocationNode) getItem(pos);
                if (node.name.toUpperCase().charAt(0) == theSectionIndex) {
                    return pos;
                }
            }
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            LocationViewHolder holder;
            // A new row view is inflated only when no recycled one is passed in; a recycled row
            // reuses the holder stored in its tag.
            if(view == null) {
                holder = new LocationViewHolder();
                view = layoutInflater.inflate(R.layout.layout_location_list_item, null);
                holder.labelView = view.findViewById(R.id.location_node_label);
                holder.checkedView = view.findViewById(R.id.location_node_checked);
                holder.letterView = view.findViewById(R.id.location_node_cap_letter);
                view.setTag(holder);
            } else{
                holder = (LocationViewHolder)view.getTag();
            }
            LocationNode node = this.data.get(i);
            // The first row always shows its letter. Later rows show it only when their first
            // character differs from the row above, so Austria, Australia, Belgium show A,
            // nothing, B. The raw characters are compared, so 'a' and 'A' count as different.
            if (i == 0) {
                holder.letterView.setVisibility(View.VISIBLE);
                holder.letterView.setText(node.name.substring(0, 1).toUpperCase());
            } else {
                char firstChar = this.data.get(i - 1).name.charAt(0);
                char currentFirstChar = node.name.charAt(0);
                if(currentFirstChar == firstChar) {
                    holder.letterView.setVisibility(View.GONE);
                } else {
                    holder.letterView.setVisibility(View.VISIBLE);
                    holder.letterView.setText(node.name.substring(0, 1).toUpperCase());
                }
            }
            holder.labelView.setText(node.name);
            // Every branch sets the visibility, so a recycled row never keeps an old check mark.
            if (selectedItemId != null && selectedItemId.equals(node.id)) {
                holder.checkedView.setVisibility(View.VISIBLE);
            } else {
                holder.checkedView.setVisibility(View.GONE);
            }
            return view;
        }
    }

    /**
     * Caches the three child views of a row so getView looks them up only once per inflated view.
     */
    private static class LocationViewHolder{
        TextView labelView;
        TextView letterView;
        ImageView checkedView;
    }

}
