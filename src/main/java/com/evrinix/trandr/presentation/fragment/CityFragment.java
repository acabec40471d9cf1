/*
 * Lists the cities of the state chosen in LocationActivity, with a letter side bar for jumping
 * through the list. Tapping a city stores it on the activity and ends the activity with the
 * result. When the state has no cities, the activity returns at once with what is already
 * selected. Back returns to the parent fragment in the location frame.
 */
package com.evrinix.trandr.presentation.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.evrinix.trandr.R;
import com.evrinix.trandr.EvriNix;
import com.evrinix.trandr.model.LocationNode;
import com.evrinix.trandr.presentation.activity.LocationActivity;
import com.evrinix.trandr.presentation.widget.LetterSortSideBar;
import com.evrinix.trandr.tool.CommonUtil;

import java.util.List;

/**
 * Shows the cities of a selected state.
 */
public class CityFragment extends ToolbarFragment implements AdapterView.OnItemClickListener {
    private LetterSortSideBar sideBar;
    private ListView cityListView;
    private LocationActivity.LocationAdapter mAdapter;

    public CityFragment() {
    }

    @SuppressLint("ValidFragment")
    public CityFragment(Fragment callerFragment) {
        // The parent is the fragment that back navigation returns to.
        parentFragment = callerFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_location_list_view, container, false);
        cityListView = rootView.findViewById(R.id.fragment_location_list);
        cityListView.setOnItemClickListener(this);
        sideBar = rootView.findViewById(R.id.fragment_location_side_bar);
        toolbarTitleId = R.id.toolbar_title;
        mToolbar = rootView.findViewById(R.id.main_toolbar);
        initData();
        return rootView;
    }

    /**
     * Stores the tapped node as the city, then ends LocationActivity with the result straight
     * away.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ((LocationActivity) getActivity()).setCity((LocationNode) mAdapter.getItem(position));
        ((LocationActivity) getActivity()).returnWithData();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Enables the toolbar menu once the activity exists.
        setMenu(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        setTitle(R.string.cities);
    }

    @Override
    protected void setBackNavigation() {
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toFragment(R.id.activity_location_frame, parentFragment, false);
            }
        });
    }

    private void initData() {
        // Both getState() and getCity() are dereferenced here, so the activity must hold nodes for
        // both before this fragment is created.
        String selectedState = ((LocationActivity) getActivity()).getState().id;
        String selectedCity = ((LocationActivity) getActivity()).getCity().id;
        // Loads the state's cities, passing the activity's preference mode through to the location
        // manager.
        List<LocationNode> cities = EvriNix.getLocationManager().getAllStateOrCities(selectedState, "city",
                ((LocationActivity) getActivity()).isPreferenceMode());
        // An empty list leaves nothing to choose, so the activity returns with the current
        // selection and no adapter is set.
        if (CommonUtil.empty(cities)) {
            ((LocationActivity) getActivity()).returnWithData();
            return;
        }
        mAdapter = new LocationActivity.LocationAdapter(getActivity());
        mAdapter.setData(cities);
        cityListView.setAdapter(mAdapter);
        // Binds the side bar to the list so that letter taps can scroll it.
        sideBar.setListView(cityListView);
        // When a city is already chosen, marks it in the adapter and scrolls to its index as the
        // location manager reports it for that state.
        if (selectedCity != null && !selectedCity.isEmpty()) {
            mAdapter.setSelectedItem(selectedCity);
            cityListView.setSelection(EvriNix.getLocationManager().getStateOrCityIndex(selectedState, selectedCity));
        }
    }
}
