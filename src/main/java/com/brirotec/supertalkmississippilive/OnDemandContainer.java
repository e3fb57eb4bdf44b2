/*
 * Hosts the OnDemand grid inside on_demand_fragment_container and reports an OnDemand screen view
 * whenever this tab becomes visible. onCreateView adds a new OnDemand through getFragmentManager()
 * only when the layout has that container and there is no saved state. After a restore, the
 * fragment manager brings back the earlier fragment instead.
 */
package com.brirotec.supertalkmississippilive;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class OnDemandContainer extends Fragment {
    OnDemandS1Listener listenerS1;
    OnDemandS2DataPassListener listenerS2;
    OnDemandS3DataPassListener listenerS3;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View onDemandContainer = inflater.inflate(R.layout.on_demand_container, container, false);
        Log.d("STMS", "in onCreateView OD COntain");
        if (onDemandContainer.findViewById(R.id.on_demand_fragment_container) != null) {
            Log.d("STMS", "in findViewById OD COntain");
            // Returning early here keeps a second OnDemand from being added on top of the restored
            // one.
            if (savedInstanceState != null) {
                Log.d("STMS", "in savedInstanceState OD COntain");
                return onDemandContainer;
            }

            OnDemand firstFragment = new OnDemand();
            getFragmentManager().beginTransaction().add(R.id.on_demand_fragment_container, firstFragment).commit();
        }
        return onDemandContainer;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    public void setUserVisibleHint(boolean isVisibleToUser){
        super.setUserVisibleHint(isVisibleToUser);
        Log.d("STMS", "in setUserVisibleHint OD COntain");
        if (isVisibleToUser) {
            Log.d("STMS", "OD Contain is visible");
            Log.d("STMS","ON_DEMAND_STATE"+MainActivity.ON_DEMAND_STATE);

            // This uses the same screen name as OnDemand, so the container and the grid report as
            // one screen.
            Tracker t = ((SuperTalkMSLive) getActivity().getApplication()).getTracker(SuperTalkMSLive.TrackerName.APP_TRACKER);
            t.setScreenName("OnDemand - Android");
            t.send(new HitBuilders.AppViewBuilder().build());
        }
    }
}
