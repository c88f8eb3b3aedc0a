/*
 * Adds a fragment into a container with one transaction; commit schedules the transaction rather
 * than running it at once.
 */
package com.dorvonor.easyriding.utils;

import androidx.annotation.IdRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public class ActivityUtils {

    public static void addFragmentToActivity(FragmentManager fragmentManager, Fragment fragment, @IdRes int frameId) {
        fragmentManager.beginTransaction().add(frameId, fragment).commit();
    }
}
