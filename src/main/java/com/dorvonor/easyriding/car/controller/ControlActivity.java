/*
 * Hosts the control fragment in the content frame, reusing the fragment the FragmentManager
 * restored after recreation rather than adding a second one.
 */
package com.dorvonor.easyriding.car.controller;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.dorvonor.easyriding.utils.ActivityUtils;

public class ControlActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fm = getSupportFragmentManager();
        ControlFragment controlFragment = (ControlFragment) fm.findFragmentById(android.R.id.content);
        if (controlFragment == null) {
            controlFragment = ControlFragment.newInstance();
            ActivityUtils.addFragmentToActivity(fm, controlFragment, android.R.id.content);
        }
        // A fresh presenter is set on every create, before the fragment builds its view, since
        // onCreateView reads it at once.
        controlFragment.setPresenter(new ControlPresenter());
    }
}
