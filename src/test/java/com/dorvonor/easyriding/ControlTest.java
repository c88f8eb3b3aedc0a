/*
 * Robolectric tests of the control screen against a stub scooter. They cover connecting and
 * learning the chip type, showing notified data, the bytes each control writes to the command
 * characteristic, dropping commands with no link or before the chip is known, the odometer command
 * for each chip, and one NeoLine preset sequence. Each test reaches the screen through the real
 * scan screen and a tap, then compares the written packets as hex.
 */
package com.dorvonor.easyriding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvonor.easyriding.car.controller.ControlActivity;
import com.dorvonor.easyriding.car.controller.ControlContract;
import com.dorvonor.easyriding.data.ble.BleManager;
import com.dorvonor.easyriding.stubs.Phone;
import com.dorvonor.easyriding.stubs.Scooter;
import com.dorvonor.easyriding.utils.FormatUtil;
import com.dorvonor.ota_kukirin.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ControlTest {

    /**
     * Shared with ConnectTest, which imports it.
     */
    static final String MAC = "C4:7F:0E:00:00:01";

    /**
     * Polls up to 500 times. Each round advances the main looper 10 ms and sleeps 10 ms so work on
     * other threads, such as BLE writes, can finish. That gives about five seconds before the
     * assert fails.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The fragment keeps its presenter in a private field, read here by reflection.
     */
    static ControlContract.Presenter presenter(Activity control) {
        Fragment fragment = ((FragmentActivity) control).getSupportFragmentManager().findFragmentById(android.R.id.content);
        return ReflectionHelpers.getField(fragment, "mPresenter");
    }

    /** From the launcher: the scan finds the scooter, a tap on it opens the control screen, which connects and tells the chip. */
    static Activity connect(Scooter scooter) throws Exception {
        // setup runs create, start and resume, so the fragment's view exists and connect has
        // begun.
        Activity control = open(scooter).setup().get();
        waitFor(() -> text(control, R.id.connection_state).equals(control.getString(R.string.connected)));
        // Connected can show before the chip is known, so the helper also waits for the car.
        waitFor(() -> presenter(control).getCar() != null);
        return control;
    }

    private static ActivityController<ControlActivity> open(Scooter scooter) throws Exception {
        Phone.allowAll();
        scooter.advertise();
        Activity scan = Phone.launch().get();
        RecyclerView list = scan.findViewById(R.id.scan_list);
        list.getChildAt(0).performClick();
        // Drains started intents until the one for ControlActivity, skipping the permission
        // bridge; the activity is then built with that intent.
        Intent next;
        do {
            next = shadowOf(scan).getNextStartedActivity();
        } while (!next.getComponent().getClassName().equals(ControlActivity.class.getName()));
        return Robolectric.buildActivity(ControlActivity.class, next);
    }

    /**
     * Every write to uuid, in order, as uppercase hex.
     */
    static List<String> written(Scooter scooter, UUID uuid) {
        List<String> hex = new ArrayList<>();
        for (byte[] bytes : scooter.written(uuid)) {
            hex.add(FormatUtil.byteArrayToHexString(bytes));
        }
        return hex;
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Runs what the click posted to the main looper before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void connectingTellsThe8258ChipShowsTheDataAndDisconnects() throws Exception {
        connectTellTheChipAndDisconnect(true);
    }

    @Test
    public void connectingTellsThe3432ChipShowsTheDataAndDisconnects() throws Exception {
        connectTellTheChipAndDisconnect(false);
    }

    private static void connectTellTheChipAndDisconnect(boolean chip8258) throws Exception {
        Scooter scooter = new Scooter(chip8258 ? "S4" : "G3", MAC, -60, chip8258);
        Activity control = connect(scooter);
        assertEquals(chip8258 ? "S4" : "G3", text(control, R.id.car_name));
        // The car type is -1 for the 8258 chip and 3 for the 3432.
        assertEquals(chip8258 ? -1 : 3, presenter(control).getCar().getType());

        // as a scooter does, it notifies again and again: the first may come before the app listens
        waitFor(() -> {
            scooter.notifyData(new byte[]{(byte) 0xF0, 0x4D, 0x02});
            return text(control, R.id.received_data).equals("F04D02");
        });

        // the chip type picks the cruise command
        click(control, R.id.cruise);
        waitFor(() -> written(scooter, BleManager.UUID_SET).size() == 1);
        // The same toggle writes a different third byte per chip: 13 for the 8258, 17 for the
        // 3432.
        assertEquals(chip8258 ? "F04C1301" : "F04C1701", written(scooter, BleManager.UUID_SET).get(0));

        click(control, R.id.disconnect);
        waitFor(() -> text(control, R.id.connection_state).equals(control.getString(R.string.disconnected)));
        assertFalse(BleManager.getInstance().isConnected());
        // a command after the link is gone is dropped
        click(control, R.id.lock);
        assertEquals(1, written(scooter, BleManager.UUID_SET).size());
    }

    @Test
    public void cruiseTappedBeforeTheChipIsKnownIsDropped() throws Exception {
        Scooter scooter = new Scooter("S4", MAC, -60, true);
        // Only create runs here, so the lifecycle callback below is registered before the view is
        // built.
        ActivityController<ControlActivity> controller = open(scooter).create();
        // the user taps cruise as soon as the screen says connected, while the chip is still being asked
        TextWatcher tapCruise = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                controller.get().findViewById(R.id.cruise).performClick();
            }
        };
        // Attaches the watcher as soon as the view exists, so the first change of the connection
        // text triggers the cruise tap.
        controller.get().getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
                ((TextView) v.findViewById(R.id.connection_state)).addTextChangedListener(tapCruise);
            }
        }, false);
        Activity control = controller.start().postCreate(null).resume().visible().get();
        waitFor(() -> presenter(control).getCar() != null);
        // The toggle flipped locally, yet nothing was written: with no known chip the presenter
        // sent no cruise command.
        assertTrue(((CompoundButton) control.findViewById(R.id.cruise)).isChecked());
        assertTrue(scooter.written(BleManager.UUID_SET).isEmpty());
    }

    @Test
    public void eachRidingCommandWritesItsBytes() throws Exception {
        Scooter scooter = new Scooter("S4", MAC, -60, true);
        Activity control = connect(scooter);
        // Each toggle twice, on then off; each button once.
        int[] controls = {R.id.lock, R.id.lock, R.id.zero_start, R.id.zero_start, R.id.cruise, R.id.cruise,
                R.id.children_mode, R.id.children_mode, R.id.test_mode_on, R.id.test_mode_off,
                R.id.release_speed, R.id.reset_speed, R.id.reset, R.id.reset_odometer, R.id.check_version};
        for (int id : controls) {
            click(control, id);
        }
        // 19 writes for 15 clicks: some controls send more than one packet, listed here in write
        // order.
        List<String> expected = List.of("F041", "F042", "F04C0200", "F04C0201", "F04C1301", "F04C1300",
                "F052033216CC003219F500321CF500", "F04C0301", "F052033216F50032199801321CA602", "F04C0303",
                "F04C0601", "F04C0600", "F0520232196A02", "F04C0303", "F0520232199C01", "F04C0303",
                "F066FF", "F066FF", "F04D02");
        waitFor(() -> written(scooter, BleManager.UUID_SET).size() == expected.size());
        assertEquals(expected, written(scooter, BleManager.UUID_SET));
        // the toggles follow what the presenter reports back
        assertFalse(((CompoundButton) control.findViewById(R.id.lock)).isChecked());
        assertEquals("Pls restart device to active.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setOdometerBuildsItsCommandFor8258() throws Exception {
        setOdometer(true);
    }

    @Test
    public void setOdometerBuildsItsCommandFor3432() throws Exception {
        setOdometer(false);
    }

    private static void setOdometer(boolean chip8258) throws Exception {
        Scooter scooter = new Scooter("S4", MAC, -60, chip8258);
        Activity control = connect(scooter);
        ((EditText) control.findViewById(R.id.odometer)).setText("100");
        click(control, R.id.set_odometer);
        // 100 km: 100 * 1000 * 10000 / 8168 = 0x01DE3C, little-endian
        waitFor(() -> written(scooter, BleManager.UUID_SET).size() == 1);
        // The 3432 writes the same three odometer bytes after a different four-byte prefix.
        assertEquals(chip8258 ? "F05C3CDE01" : "F06640043CDE01", written(scooter, BleManager.UUID_SET).get(0));
    }

    @Test
    public void aNeoLinePresetSendsItsSequence() throws Exception {
        Scooter scooter = new Scooter("S4", MAC, -60, true);
        Activity control = connect(scooter);
        LinearLayout presets = control.findViewById(R.id.neo_line_presets);
        // Child 4 is the button for preset 5, since presets start at 1.
        presets.getChildAt(4).performClick();
        // One tap sends six packets, in this order.
        List<String> expected = List.of("F052033214F500321698013219A102", "F04C0604", "F04C1701", "F04C0201",
                "F04C0301", "F04C0303");
        waitFor(() -> written(scooter, BleManager.UUID_SET).size() == expected.size());
        assertEquals(expected, written(scooter, BleManager.UUID_SET));
    }
}
