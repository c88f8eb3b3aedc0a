/*
 * Robolectric tests of the scan screen using the Phone and Scooter stubs. They cover listing and
 * stopping the scan, the tip and settings button shown for each Bluetooth state, the permission
 * request, back handling, and opening the control screen for a tapped scooter. Each test advances
 * the main looper's clock by hand, so timed and posted work runs only inside idle or a click.
 */
package com.dorvonor.easyriding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.dorvonor.easyriding.ControlTest.MAC;
import static com.dorvonor.easyriding.ControlTest.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvonor.easyriding.car.controller.ControlActivity;
import com.dorvonor.easyriding.data.ble.BleManager;
import com.dorvonor.easyriding.stubs.Phone;
import com.dorvonor.easyriding.stubs.Scooter;
import com.dorvonor.ota_kukirin.R;
import com.yanzhenjie.permission.bridge.BridgeActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    /**
     * Advances the paused main looper's clock and runs everything posted for that span, including
     * scan results moved there by observeOn.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }


    /**
     * Advertising twice sends the same MAC twice, which the presenter's filter must collapse into
     * one list entry.
     */
    private static Activity launchWithScooterInRange() throws Exception {
        Phone.allowAll();
        Scooter scooter = new Scooter("S4", MAC, -58, true);
        scooter.advertise();
        scooter.advertise();
        return Phone.launch().get();
    }

    @Test
    public void scanListsEachScooterOnceAndATapOnTheGifStopsIt() throws Exception {
        Activity activity = launchWithScooterInRange();
        idle(2000);

        assertEquals(activity.getString(R.string.scanning), text(activity, R.id.view_searching_tips));
        RecyclerView list = activity.findViewById(R.id.scan_list);
        // One row despite two advertisements from the same MAC.
        assertEquals(1, list.getAdapter().getItemCount());
        // The row shows the MAC and the advertised RSSI, -58 here.
        assertEquals("MAC: " + MAC + " RSSI: -58", ((TextView) list.getChildAt(0).findViewById(R.id.mac_rssi)).getText().toString());

        activity.findViewById(R.id.gif).performClick();
        idle(2000);
        assertEquals(activity.getString(R.string.scanned), text(activity, R.id.view_searching_tips));
        // No scan callbacks left means the scan subscription was really disposed, not only
        // relabelled.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void eachStateShowsItsTipAndItsButtonOpensItsSetting() throws Exception {
        Phone.allowAll();
        // Bluetooth is off at launch, so the first state shown is the Bluetooth tip.
        Phone.setBluetoothEnabled(false);
        Activity activity = Phone.launch().get();
        idle(1000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_error).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.view_searching).getVisibility());
        assertEquals(activity.getString(R.string.tips_turn_on_bluetooth), text(activity, R.id.error_tips));
        activity.findViewById(R.id.button_to_setting).performClick();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // Location is turned off before Bluetooth comes back, so the next state reported is the
        // location one, not READY.
        Phone.setLocationEnabled(false);
        Phone.setBluetoothEnabled(true);
        idle(1000);
        assertEquals(activity.getString(R.string.tips_turn_on_location_service), text(activity, R.id.error_tips));
        activity.findViewById(R.id.button_to_setting).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // With both on, the error view hides and the scan starts.
        Phone.setLocationEnabled(true);
        idle(1000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_searching).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.view_error).getVisibility());
        assertEquals(activity.getString(R.string.scanning), text(activity, R.id.view_searching_tips));
    }

    @Test
    public void aMissingLocationPermissionIsAskedFor() throws Exception {
        Phone.allowAll();
        // Only BLUETOOTH_SCAN is denied, and the test expects the location permission tip for it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.BLUETOOTH_SCAN);
        Activity activity = Phone.launch().get();
        idle(1000);
        assertEquals(activity.getString(R.string.tips_access_location_service_permission), text(activity, R.id.error_tips));
        Intent asked = shadowOf(activity).getNextStartedActivity();
        // AndPermission asks through its BridgeActivity; any other started activities before it
        // are skipped.
        while (asked != null && !asked.getComponent().getClassName().equals(BridgeActivity.class.getName())) {
            asked = shadowOf(activity).getNextStartedActivity();
        }
        assertTrue(asked != null);
    }

    @Test
    public void backDuringTheScanStopsItAndTwiceEndsTheActivity() throws Exception {
        Activity activity = launchWithScooterInRange();
        idle(2000);
        // Retry restarts the scan, so the first back press has a scan to stop.
        activity.findViewById(R.id.button_retry).performClick();
        assertEquals(activity.getString(R.string.scanning), text(activity, R.id.view_searching_tips));
        activity.onBackPressed();
        idle(2000);
        assertEquals(activity.getString(R.string.scanned), text(activity, R.id.view_searching_tips));
        assertFalse(activity.isFinishing());

        // After the scan has stopped, one more back press still leaves the activity open, and the
        // next ends it.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aTapOnAListedScooterOpensTheControlScreenWithIt() throws Exception {
        Activity activity = launchWithScooterInRange();
        idle(2000);
        RecyclerView list = activity.findViewById(R.id.scan_list);
        list.getChildAt(0).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        // Intents for AndPermission's BridgeActivity can come before the one for the control
        // screen and are skipped.
        while (next.getComponent().getClassName().equals(BridgeActivity.class.getName())) {
            next = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(ControlActivity.class.getName(), next.getComponent().getClassName());
        // The tapped result's device has become BleManager's current device.
        assertEquals(MAC, BleManager.getInstance().getCurrent().getMacAddress());
    }
}
