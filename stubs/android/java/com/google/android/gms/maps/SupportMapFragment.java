// Stand-in for Google Maps (com.google.android.gms.maps.SupportMapFragment): the served client needs
// Google Play services on the device to draw (under Robolectric getMapAsync never calls back), and its
// Fragment is an androidx one. This one is an android.support.v4 Fragment, usable from a layout's
// <fragment android:name="com.google.android.gms.maps.SupportMapFragment">; it shows a plain View and
// hands onMapReady a GoogleMap that keeps what the app gives it, so a run can read it back.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();
    private final List<OnMapReadyCallback> pending = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new View(inflater.getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        for (OnMapReadyCallback callback : pending) {
            post(callback);
        }
        pending.clear();
    }

    /** As the real one: the callback runs on the main thread once the map (the fragment's view) exists. */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (getView() != null) {
            post(callback);
        } else {
            pending.add(callback);
        }
    }

    private void post(final OnMapReadyCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    /** For the host/tests only (not in the real API): the map this fragment hands to onMapReady. */
    public GoogleMap getMapForHost() {
        return map;
    }
}
