/*
 * Checks what a cold start shows. Phone.launch starts the manifest's launcher activity with
 * BleManager's and RequestManager's static instances cleared. The test then expects the scan
 * screen with a GIF drawable, a visible retry button, the scan list, and a first started activity
 * that is AndPermission's BridgeActivity.
 */
package com.dorvonor.easyriding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.dorvonor.easyriding.car.connection.ConnectActivity;
import com.dorvonor.easyriding.stubs.Phone;
import com.dorvonor.ota_kukirin.R;
import com.jaychang.srv.SimpleRecyclerView;
import com.yanzhenjie.permission.bridge.BridgeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsTheScanScreenAndAsksForNotifications() throws Exception {
        Activity activity = Phone.launch().get();

        assertTrue(activity instanceof ConnectActivity);
        GifImageView gif = activity.findViewById(R.id.gif);
        assertTrue(gif.getDrawable() instanceof GifDrawable);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_retry).getVisibility());
        assertTrue(activity.findViewById(R.id.scan_list) instanceof SimpleRecyclerView);
        // getNextStartedActivity hands back the intents this activity started, oldest first.
        assertEquals(BridgeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
