/*
 * Lists countries as the first step of the location picker hosted by LocationActivity, which holds
 * the chosen country, state and city. The data comes from the location manager, filtered by the
 * activity's preference mode, with a letter side bar for jumping and the current country
 * preselected and scrolled to. A tap stores the country, clears state and city, and then either
 * returns to the caller or moves on to StateFragment. Every call casts getActivity() to
 * LocationActivity.
 */
package com.evrinix.trandr.presentation.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;


import com.evrinix.trandr.R;
import com.evrinix.trandr.EvriNix;
import com.evrinix.trandr.model.LocationNode;
import com.evrinix.trandr.presentation.activity.LocationActivity;
import com.evrinix.trandr.presentation.widget.LetterSortSideBar;

public class CountryFragment extends ToolbarFragment implements AdapterView.OnItemClickListener {
    private ListView countryListView;
    private LetterSortSideBar sideBar;
    private LocationActivity.LocationAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_location_list_view, container, false);
        countryListView = view.findViewById(R.id.fragment_location_list);
        countryListView.setOnItemClickListener(this);
        sideBar = view.findViewById(R.id.fragment_location_side_bar);

        toolbarTitleId = R.id.toolbar_title;
        mToolbar = view.findViewById(R.id.main_toolbar);

        initData();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        setTitle(R.string.countries);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setMenu(true);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ((LocationActivity) getActivity()).setCountry((LocationNode) mAdapter.getItem(position));
        ((LocationActivity) getActivity()).setState(new LocationNode());
        ((LocationActivity) getActivity()).setCity(new LocationNode());

        // In preference mode, rows 0 and 1 end the pick at the country level and return to the
        // caller. Every other row, and every row outside preference mode, continues to the state
        // list.
        if (position <= 1 && ((LocationActivity) getActivity()).isPreferenceMode()) {
            ((LocationActivity) getActivity()).returnWithData();
        } else {
            toFragment(R.id.activity_location_frame, new StateFragment(this), true);
        }
    }

    @Override
    protected void setBackNavigation() {
        // Back closes the whole picker activity instead of stepping back one fragment.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
    }

    private void initData() {
        // getCountry() must not be null; a null or empty id only skips the preselection below.
        String countryId = ((LocationActivity) getActivity()).getCountry().id;

        mAdapter = new LocationActivity.LocationAdapter(getActivity());
        mAdapter.setData(EvriNix.getLocationManager().getAllCountries(((LocationActivity) getActivity()).isPreferenceMode()));
        countryListView.setAdapter(mAdapter);
        sideBar.setListView(countryListView);

        if (countryId != null && !countryId.isEmpty()) {
            mAdapter.setSelectedItem(countryId);
            // The scroll position comes from the location manager's index for the id, not from the
            // adapter.
            countryListView.setSelection(EvriNix.getLocationManager().getCountryIndex(countryId));
        }
    }
}
