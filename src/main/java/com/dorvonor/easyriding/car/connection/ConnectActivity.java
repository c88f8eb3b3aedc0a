/*
 * Hosts the connection screen. It reuses or adds the ConnectFragment, gives it a new
 * ConnectPresenter and asks for the notification permission. In parallel it fetches update JSON
 * over OkHttp. When the remote versionCode beats the installed one, it posts a dialog to the UI
 * thread, and the dialog's confirm button hands the APK URL to AppUpdater. Back presses either
 * stop a running discovery animation or follow a two-press exit rule.
 */
package com.dorvonor.easyriding.car.connection;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.king.app.dialog.AppDialog;
import com.king.app.dialog.AppDialogConfig;
import com.king.app.updater.AppUpdater;
import com.king.app.updater.UpdateConfig;
import com.king.app.updater.http.OkHttpManager;
import com.dorvonor.easyriding.utils.ActivityUtils;
import com.dorvonor.ota_kukirin.R;
import com.yanzhenjie.permission.AndPermission;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ConnectActivity extends AppCompatActivity {

    private ConnectFragment connectFragment;
    private ConnectPresenter mConnectPresenter;

    /**
     * Time of the last back press that showed the exit toast. Starting at 0 makes the first press
     * always show the toast, because the elapsed time is far above 2000 ms.
     */
    private long exitTime = 0; // 双击

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect);

        FragmentManager fm = getSupportFragmentManager();
        // After the activity is recreated, the FragmentManager may already hold the fragment, so
        // it is reused rather than added a second time.
        connectFragment = (ConnectFragment) fm.findFragmentById(R.id.fragment_connection);
        if (connectFragment == null) {
            connectFragment = ConnectFragment.newInstance();
            ActivityUtils.addFragmentToActivity(fm, connectFragment, R.id.fragment_connection);
        }
        // A new presenter is created on every onCreate and set before the fragment resumes,
        // because the fragment's onResume calls takeView on it.
        mConnectPresenter = new ConnectPresenter();
        connectFragment.setPresenter(mConnectPresenter);

        // The request is fired and not awaited, so the update check below runs whether or not the
        // permission is granted.
        AndPermission.with(this).runtime().permission(Manifest.permission.POST_NOTIFICATIONS)
                .start();


        // check update
        String updateInfoUrl = "https://updates.example/app/update.json";
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(updateInfoUrl).build();

        // enqueue runs the request on an OkHttp background thread, and both callbacks run there
        // too, off the main thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // A non-2xx reply closes the response and offers no update.
                if (response.isSuccessful()) {


                    // The body must be a JSON object carrying a string "url" and an integer
                    // "versionCode".
                    JsonObject jsonObject = JsonParser.parseString(response.body().string()).getAsJsonObject();
                    String updateApkUrl = jsonObject.get("url").getAsString();
                    int updateVersionCode = jsonObject.get("versionCode").getAsInt();

                    int currentVersionCode;
                    try {
                        // The app's own package is looked up, and a NameNotFoundException is
                        // rethrown unchecked.
                        currentVersionCode = getApplicationContext().getPackageManager()
                                .getPackageInfo(getApplicationContext().getPackageName(), 0).versionCode;
                    } catch (PackageManager.NameNotFoundException e) {
                        throw new RuntimeException(e);
                    }
                    // The comparison is strict, so equal versions show nothing. For example,
                    // remote 12 against installed 11 shows the dialog, and 11 against 11 does not.
                    if (updateVersionCode > currentVersionCode) {
                        AppDialogConfig dialogConfig = new AppDialogConfig(ConnectActivity.this);
                        dialogConfig.setTitle("UPDATE")
                                .setConfirm("download")
                                .setContent("a new version of application found")
                                .setOnClickConfirm(v -> {
                                    // Confirming starts the APK download with a progress
                                    // notification and percentage, then closes the dialog.
                                    UpdateConfig updateConfig = new UpdateConfig();
                                    updateConfig.setUrl(updateApkUrl);
                                    updateConfig.setShowNotification(true);
                                    updateConfig.setShowPercentage(true);
                                    new AppUpdater(ConnectActivity.this, updateConfig).setHttpManager(OkHttpManager.getInstance())
                                            .start();
                                    AppDialog.INSTANCE.dismissDialog();
                                });
                        // The dialog must be shown on the main thread because this callback runs
                        // on OkHttp's thread.
                        runOnUiThread(() -> AppDialog.INSTANCE.showDialog(dialogConfig));
                    }
                } else {
                    response.close();
                }
            }
        });

    }

    @Override
    public void onBackPressed() {
        // While the fragment's search animation runs, back stops discovery instead of counting
        // toward exit.
        if (connectFragment.isAnimating()) {
            mConnectPresenter.stopDiscovering();
        } else {
            // Example: a first press at t shows the toast. A second press at t+1500 ms finishes
            // the activity, while one at t+2500 ms shows the toast again and resets the timestamp.
            if (System.currentTimeMillis() - exitTime < 2000L) {
                finish();
            } else {
                Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_LONG).show();
                exitTime = System.currentTimeMillis();
            }
        }
    }
}
