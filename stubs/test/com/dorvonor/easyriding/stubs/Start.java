/*
 * The README's start command (mvn test -Dtest=Start): runs the app in Robolectric from the
 * manifest's launcher activity, with the stand-in server serving stubs/www and a stand-in scooter in
 * range, and prints what the screen shows.
 */
package com.dorvonor.easyriding.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        try (StandInServer server = new StandInServer(Paths.get("stubs/www"))) {
            Phone.allowAll();
            new Scooter("S4", "C4:7F:0E:00:00:01", -58, true).advertise();
            Activity activity = Phone.launch().get();
            for (int i = 0; i < 10; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
                Thread.sleep(100);
            }
            System.out.println("== " + activity.getTitle());
            print(activity.getWindow().getDecorView(), "");
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("== dialog");
                print(dialog.getWindow().getDecorView(), "");
            }
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE || view.getAlpha() == 0f) {
            return;
        }
        if (view instanceof TextView) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view.getClass().getSimpleName().equals("GifImageView")) {
            System.out.println(indent + "GifImageView: (searching animation)");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
