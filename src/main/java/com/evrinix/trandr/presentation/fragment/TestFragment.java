/*
 * Logs each lifecycle callback of a page together with its name, which traces when pages are
 * created, started, stopped and destroyed. It inflates a fixed layout and otherwise adds no
 * behaviour to ToolbarFragment. The name travels in the arguments bundle, so it is still there
 * when the system recreates the fragment through the empty constructor.
 */
package com.evrinix.trandr.presentation.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evrinix.trandr.R;

public class TestFragment extends ToolbarFragment {

    /**
     * Log tag shared by every lifecycle message below.
     */
    private static final String TAG = "TestFragment";
    private String name = "unknown";

    public TestFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the name under the key "name", the same key onCreate reads back.
     */
    public static TestFragment newInstance(String name) {
        TestFragment fragment = new TestFragment();
        Bundle args = new Bundle();
        args.putString("name", name);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the name stays "unknown"; if the arguments lack the key, getString
        // gives null and the logs print null.
        if (getArguments() != null) {
            name = getArguments().getString("name");
        }
        Log.i(TAG, "Fragment named " + name + ": created");
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_register_add_photo, container, false);

        Log.i(TAG, "Fragment named " + name + ": view created");
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.i(TAG, "Fragment named " + name + ": activity created");
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        Log.i(TAG, "Fragment named " + name + ": view state restored");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i(TAG, "Fragment named " + name + ": started");
    }

    @Override
    public void onResume() {
        // Calling super keeps ToolbarFragment's isShowing flag in step: it is true after resume
        // and false after stop.
        super.onResume();
        Log.i(TAG, "Fragment named " + name + ": resumed");
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        Log.i(TAG, "Fragment named " + name + ": instance state saved");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG, "Fragment named " + name + ": paused");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i(TAG, "Fragment named " + name + ": stopped");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.i(TAG, "Fragment named " + name + ": view destroyed");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "Fragment named " + name + ": instance destroyed");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.i(TAG, "Fragment named " + name + ": detached");
    }
}
