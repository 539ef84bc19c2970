/*
 * A tutorial page fragment that only inflates its fixed layout. attachToRoot is false because the
 * fragment system adds the view to the container.
 */
package com.evdaria.chromecastapps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Second tutorial page.
 */
public class OnboardingFragment2 extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_onboarding2, container, false);
    }
}
