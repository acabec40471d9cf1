/*
 * Lists the states of the country chosen in the host LocationActivity, with a letter side bar, and
 * hands the picked state back to that activity. A tap stores the state and clears the city. It
 * then either ends the picking or opens a CityFragment whose parent is this fragment, and the
 * toolbar back shows the fragment that opened this one. The host must be a LocationActivity.
 */
package com.evrinix.trandr.presentation.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.evrinix.trandr.R;
import com.evrinix.trandr.EvriNix;
import com.evrinix.trandr.model.LocationNode;
import com.evrinix.trandr.presentation.activity.LocationActivity;
import com.evrinix.trandr.presentation.widget.LetterSortSideBar;
import com.evrinix.trandr.tool.CommonUtil;

import java.util.List;

public class StateFragment extends ToolbarFragment implements AdapterView.OnItemClickListener {

    private ListView stateListView;
    private LetterSortSideBar sideBar;
    private LocationActivity.LocationAdapter mAdapter;

    /**
     * Used when the framework recreates the fragment. parentFragment is not set in that case.
     */
    public StateFragment()
    {
    }

    @SuppressLint("ValidFragment")
    public StateFragment(Fragment parentFragment)
    {
        this.parentFragment = parentFragment;
    }

    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_location_list_view, container, false);
        stateListView = rootView.findViewById(R.id.fragment_location_list);
        stateListView.setOnItemClickListener(this);
        sideBar = rootView.findViewById(R.id.fragment_location_side_bar);
        toolbarTitleId = R.id.toolbar_title;
        mToolbar = rootView.findViewById(R.id.main_toolbar);
        initData();
        return rootView;
    }

    public void onStart() {
        super.onStart();
        setTitle(R.string.states);
    }

    /**
     * Storing a new state always resets the city to an empty node, so no city from an earlier
     * state is kept.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ((LocationActivity)getActivity()).setState((LocationNode)mAdapter.getItem(position));
        ((LocationActivity)getActivity()).setCity(new LocationNode());
        // In preference mode the first row ends the picking with no city. Any other row, or any
        // row outside preference mode, goes on to the city list.
        if (position == 0 && ((LocationActivity)getActivity()).isPreferenceMode()) {
            ((LocationActivity)getActivity()).returnWithData();
        } else {
            toFragment(R.id.activity_location_frame, new CityFragment(this), true);
        }
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setMenu(true);
    }

    @Override
    protected void setBackNavigation() {
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back shows the fragment passed to the constructor.
                toFragment(R.id.activity_location_frame, parentFragment, false);
            }
        });
    }

    private void initData() {
        String countryId = ((LocationActivity)getActivity()).getCountry().id;
        String stateId = ((LocationActivity)getActivity()).getState().id;
        List<LocationNode> data = EvriNix.getLocationManager().getAllStateOrCities(countryId, "state",
                ((LocationActivity)getActivity()).isPreferenceMode());
        // A country with no states ends the picking at once.
        if (CommonUtil.empty(data)) {
            ((LocationActivity)getActivity()).returnWithData();
        } else {
            mAdapter = new LocationActivity.LocationAdapter(getActivity());
            mAdapter.setData(data);
            stateListView.setAdapter(mAdapter);
            sideBar.setListView(stateListView);
            // A state chosen earlier is highlighted and scrolled to. Its index comes from the
            // location manager, not from the adapter.
            if (stateId != null && !stateId.isEmpty()) {
                mAdapter.setSelectedItem(stateId);
                stateListView.setSelection(EvriNix.getLocationManager().
                        getStateOrCityIndex(countryId, stateId));
            }
        }
    }
}
