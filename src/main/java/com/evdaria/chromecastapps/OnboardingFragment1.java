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
 * First tutorial page.
 */
public class OnboardingFragment1 extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_onboarding1, container, false);
    }
}
