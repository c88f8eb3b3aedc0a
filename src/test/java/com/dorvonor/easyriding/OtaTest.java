package com.dorvonor.easyriding;

import static com.dorvonor.easyriding.ControlTest.connect;
import static com.dorvonor.easyriding.ControlTest.waitFor;
import static com.dorvonor.easyriding.ControlTest.written;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.dorvonor.easyriding.data.ble.BleManager;
import com.dorvonor.easyriding.stubs.Scooter;
import com.dorvonor.easyriding.stubs.StandInServer;
import com.dorvonor.ota_kukirin.R;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OtaTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** 40 bytes, 0 to 39: three packets, the last one filled up */
    private void serveFirmware(String path) throws Exception {
        // Byte i holds i, so each expected packet reads as a run of counting hex bytes: 40 bytes
        // fill two 16-byte packets and leave 8 for the third.
        byte[] firmware = new byte[40];
        for (int i = 0; i < firmware.length; i++) {
            firmware[i] = (byte) i;
        }
        // The relative path is also the URL path the server answers, so
        // files/ota/scooter/BT-42_D20210806_S4.bin is served at
        // /files/ota/scooter/BT-42_D20210806_S4.bin.
        Path file = folder.getRoot().toPath().resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, firmware);
    }

    /**
     * This is the shared success path. It returns only once the success toast is the latest toast
     * and the progress bar reads 100, so callers only check what the scooter recorded.
     */
    private static Activity update(Scooter scooter) throws Exception {
        Activity control = connect(scooter);
        control.findViewById(R.id.firmware_update).performClick();
        waitFor(() -> "Update successfully!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(100, ((ProgressBar) control.findViewById(R.id.ota_progress)).getProgress());
        return control;
    }

    @Test
    public void the8258UpdateSendsPrepareStartEachPacketWithItsCrcAndTheEnd() throws Exception {
        try (StandInServer server = new StandInServer(folder.getRoot().toPath())) {
            serveFirmware("files/ota/scooter/BT-42_D20210806_S4.bin");
            Scooter scooter = new Scooter("S4", ControlTest.MAC, -60, true);
            update(scooter);
            // The expected writes are hex. First come two short writes. Each packet is a two-byte
            // index with the low byte first (0000, 0100, 0200), then 16 firmware bytes, then two
            // bytes that the test name calls its CRC. One closing write follows. The third packet
            // carries bytes 0x20 to 0x27, padded with eight FF bytes.
            assertEquals(List.of("00FF", "01FF",
                    "0000000102030405060708090A0B0C0D0E0F7BF3",
                    "0100101112131415161718191A1B1C1D1E1F9B72",
                    "02002021222324252627FFFFFFFFFFFFFFFFA561",
                    "02FF0200FDFF"), written(scooter, BleManager.UUID_OTA_8258));
        }
    }

    @Test
    public void the3432UpdateSendsTheImageIdentifyThenEachBlock() throws Exception {
        try (StandInServer server = new StandInServer(folder.getRoot().toPath())) {
            serveFirmware("files/ota/scooter/series/G3/g3_ota.bin");
            Scooter scooter = new Scooter("G3", ControlTest.MAC, -60, false);
            update(scooter);
            // FFC1 gets one write: firmware bytes 4 to 15 (04 through 0F), 12 bytes in all. The
            // FFC2 blocks use the same index and padding as on the 8258 but carry no trailing
            // bytes.
            assertEquals(List.of("0405060708090A0B0C0D0E0F"), written(scooter, BleManager.UUID_OTA_3432_FFC1));
            assertEquals(List.of("0000000102030405060708090A0B0C0D0E0F",
                    "0100101112131415161718191A1B1C1D1E1F",
                    "02002021222324252627FFFFFFFFFFFFFFFF"), written(scooter, BleManager.UUID_OTA_3432_FFC2));
        }
    }

    @Test
    public void aRefusedWriteEndsThe8258UpdateWithAnError() throws Exception {
        refusedWrite("S4", true, "files/ota/scooter/BT-42_D20210806_S4.bin");
    }

    @Test
    public void aRefusedWriteEndsThe3432UpdateWithAnError() throws Exception {
        refusedWrite("G3", false, "files/ota/scooter/series/G3/g3_ota.bin");
    }

    private void refusedWrite(String name, boolean chip8258, String path) throws Exception {
        try (StandInServer server = new StandInServer(folder.getRoot().toPath())) {
            serveFirmware(path);
            Scooter scooter = new Scooter(name, ControlTest.MAC, -60, chip8258);
            Activity control = connect(scooter);
            // This call must follow connect, because refuseWrites acts on the GATT that the
            // scooter only receives when the app connects.
            scooter.refuseWrites();
            control.findViewById(R.id.firmware_update).performClick();
            waitFor(() -> "Update error!".equals(ShadowToast.getTextOfLatestToast()));
            // An enabled button after the error toast is the test's evidence that the update ended
            // instead of hanging.
            assertTrue(control.findViewById(R.id.firmware_update).isEnabled());
        }
    }

    @Test
    public void leavingTheScreenDuringTheDownloadEndsTheUpdateQuietly() throws Exception {
        try (StandInServer server = new StandInServer(folder.getRoot().toPath())) {
            serveFirmware("files/ota/scooter/series/G3/g3_ota.bin");
            Scooter scooter = new Scooter("G3", ControlTest.MAC, -60, false);
            FragmentActivity control = (FragmentActivity) connect(scooter);
            control.findViewById(R.id.firmware_update).performClick();
            // The test waits on the log rather than a toast so that the screen is removed while
            // the download is still running.
            waitFor(() -> logged("download started!"));
            // the user leaves the control screen before the download ends
            FragmentManager fm = control.getSupportFragmentManager();
            // commitNow removes the fragment synchronously, so it is gone before the download can
            // finish.
            fm.beginTransaction().remove(fm.findFragmentById(android.R.id.content)).commitNow();
            waitFor(() -> logged("download finished!"));
            // Idling runs whatever the finished download posted to the main thread, so the
            // empty-write check below sees its outcome.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(scooter.written(BleManager.UUID_OTA_3432_FFC1).isEmpty());
        }
    }

    private static boolean logged(String msg) {
        // This matches whole messages logged under the ota tag, as captured by Robolectric's
        // ShadowLog.
        return ShadowLog.getLogsForTag("ota").stream().anyMatch(log -> log.msg.equals(msg));
    }

    @Test
    public void aScooterWithNoNameGetsNoFirmware() throws Exception {
        // No StandInServer is opened for this test, and the scooter's advertisement carries an
        // empty name.
        downloadFails(new Scooter(null, ControlTest.MAC, -60, true));
    }

    @Test
    public void aFailedDownloadSaysSoAndEndsTheUpdate() throws Exception {
        try (StandInServer server = new StandInServer(folder.getRoot().toPath())) {
            Scooter scooter = new Scooter("S4", ControlTest.MAC, -60, true);
            // The server runs but nothing was written to its folder, so any file request gets the
            // server's 404.
            downloadFails(scooter);
            assertTrue(scooter.written(BleManager.UUID_OTA_8258).isEmpty());
        }
    }

    private static void downloadFails(Scooter scooter) throws Exception {
        Activity control = connect(scooter);
        control.findViewById(R.id.firmware_update).performClick();
        waitFor(() -> "download failed, please check the status of your network".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(control.findViewById(R.id.firmware_update).isEnabled());
    }
}
