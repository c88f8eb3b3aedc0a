/*
 * Checks the update check that runs at launch, against StandInServer. A JSON document naming an
 * APK URL and a versionCode is served as app/update.json. The tests expect a download dialog for
 * versionCode 2 and none for 1. Pressing the dialog's button must then make AppUpdater request the
 * APK from the same server.
 */
package com.dorvonor.easyriding;

import static com.dorvonor.easyriding.ControlTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.dorvonor.easyriding.stubs.Phone;
import com.dorvonor.easyriding.stubs.StandInServer;
import com.king.app.updater.service.DownloadService;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The URL host is updates.example, which StandInServer stands in for, so the APK request
     * reaches this server as /app/easyriding.apk.
     */
    private StandInServer serveUpdate(int versionCode) throws Exception {
        Path json = folder.getRoot().toPath().resolve("app/update.json");
        Files.createDirectories(json.getParent());
        Files.writeString(json, "{\"url\": \"https://updates.example/app/easyriding.apk\", \"versionCode\": " + versionCode + "}");
        return new StandInServer(folder.getRoot().toPath());
    }

    @Test
    public void aHigherVersionShowsTheDialogWhoseDownloadStartsAppUpdater() throws Exception {
        try (StandInServer server = serveUpdate(2)) {
            // Robolectric runs no service by itself: hand AppUpdater's download service to its bindService
            Application application = RuntimeEnvironment.getApplication();
            // create() runs the service's onCreate before onBind is asked for the binder that
            // bindService will hand out.
            DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
            shadowOf(application).setComponentNameAndServiceForBindService(
                    new ComponentName(application, DownloadService.class), service.onBind(new Intent()));
            Phone.launch();
            waitFor(() -> ShadowDialog.getLatestDialog() != null);
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView download = dialog.findViewById(com.king.app.dialog.R.id.btnDialogConfirm);
            assertEquals("download", download.getText().toString());

            download.performClick();
            // This path only appears once AppUpdater's service has started the download.
            waitFor(() -> server.requests.contains("/app/easyriding.apk"));
        }
    }

    @Test
    public void anEqualVersionShowsNothing() throws Exception {
        try (StandInServer server = serveUpdate(1)) {
            Phone.launch();
            waitFor(() -> server.requests.contains("/app/update.json"));
            // An absent dialog proves nothing until the response has been handled. The sleep gives
            // the background request time to finish, and idle then runs what it posted to the main
            // thread.
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(ShadowDialog.getLatestDialog());
        }
    }
}
