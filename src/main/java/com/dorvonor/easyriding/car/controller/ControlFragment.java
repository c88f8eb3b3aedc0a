/*
 * Builds the control screen, wires each toggle and button to one presenter call, and mirrors back
 * what the presenter reports: connection state, the last notified bytes as hex, toggle states and
 * OTA progress. The presenter must be set before the view is built. The fragment binds itself and
 * connects once its view exists, and it disconnects and unbinds when destroyed.
 */
package com.dorvonor.easyriding.car.controller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dorvonor.easyriding.utils.FormatUtil;
import com.dorvonor.ota_kukirin.R;

public class ControlFragment extends Fragment implements ControlContract.View {

    private ControlContract.Presenter mPresenter;

    private TextView connectionState, receivedData;
    private CompoundButton lock, zeroStart, cruise;
    private Button firmwareUpdate;
    private ProgressBar otaProgress;

    public static ControlFragment newInstance() {
        return new ControlFragment();
    }

    /**
     * Must be called before onCreateView, which asks the presenter for the car name straight away.
     */
    public void setPresenter(ControlContract.Presenter presenter) {
        mPresenter = presenter;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_control, container, false);

        TextView carName = view.findViewById(R.id.car_name);
        carName.setText(mPresenter.getCurrentCarName());
        connectionState = view.findViewById(R.id.connection_state);
        receivedData = view.findViewById(R.id.received_data);
        otaProgress = view.findViewById(R.id.ota_progress);

        lock = view.findViewById(R.id.lock);
        // The click has already flipped the toggle, so isChecked is the wanted state; the
        // presenter can set it back through onLockStateChanged.
        lock.setOnClickListener(v -> mPresenter.lock(lock.isChecked()));
        zeroStart = view.findViewById(R.id.zero_start);
        zeroStart.setOnClickListener(v -> mPresenter.zeroStart(zeroStart.isChecked()));
        cruise = view.findViewById(R.id.cruise);
        cruise.setOnClickListener(v -> mPresenter.cruise(cruise.isChecked()));
        CompoundButton childrenMode = view.findViewById(R.id.children_mode);
        childrenMode.setOnClickListener(v -> mPresenter.childrenMode(childrenMode.isChecked()));

        view.findViewById(R.id.test_mode_on).setOnClickListener(v -> mPresenter.testModeOn());
        view.findViewById(R.id.test_mode_off).setOnClickListener(v -> mPresenter.testModeOff());
        view.findViewById(R.id.release_speed).setOnClickListener(v -> mPresenter.releaseSpd());
        view.findViewById(R.id.reset_speed).setOnClickListener(v -> mPresenter.resetSpd());
        view.findViewById(R.id.reset).setOnClickListener(v -> mPresenter.reset());
        view.findViewById(R.id.reset_odometer).setOnClickListener(v -> mPresenter.resetOdm());
        view.findViewById(R.id.check_version).setOnClickListener(v -> mPresenter.checkVersion());
        view.findViewById(R.id.disconnect).setOnClickListener(v -> mPresenter.disconnect());
        firmwareUpdate = view.findViewById(R.id.firmware_update);
        firmwareUpdate.setOnClickListener(v -> mPresenter.otaKukirin());

        EditText odometer = view.findViewById(R.id.odometer);
        view.findViewById(R.id.set_odometer).setOnClickListener(v -> {
            // An empty field sends nothing.
            if (odometer.length() > 0) {
                mPresenter.setOdm(Integer.parseInt(odometer.getText().toString()));
            }
        });

        LinearLayout neoLinePresets = view.findViewById(R.id.neo_line_presets);
        // One button per NeoLine preset 1 to 7; preset is copied into an effectively final local
        // so each listener keeps its own number.
        for (int mode = 1; mode <= 7; mode++) {
            int preset = mode;
            Button button = new Button(getContext());
            button.setText(getString(R.string.neo_line, preset));
            button.setOnClickListener(v -> mPresenter.setUp4NeoLine(preset));
            neoLinePresets.addView(button);
        }
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The view is bound before connect, so the connection callbacks have a view to report to.
        mPresenter.takeView(this);
        mPresenter.connect();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // disconnect runs while the view is still bound, so its callbacks can still reach it;
        // dropView then detaches it.
        mPresenter.disconnect();
        mPresenter.dropView();
    }

    @Override
    public void onToasted(String msg) {
        Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onReceivedDataBytes(byte[] data) {
        // Shows only the latest packet, as uppercase hex with no separators, e.g. {0xF0, 0x4D,
        // 0x02} as F04D02.
        receivedData.setText(FormatUtil.byteArrayToHexString(data));
    }

    @Override
    public void onConnected() {
        connectionState.setText(R.string.connected);
    }

    @Override
    public void onDisconnecting() {
        connectionState.setText(R.string.disconnecting);
    }

    @Override
    public void onDisconnected() {
        connectionState.setText(R.string.disconnected);
    }

    @Override
    public void onLockStateChanged(boolean on) {
        lock.setChecked(on);
    }

    @Override
    public void onStartModeChanged(boolean isZeroStart) {
        zeroStart.setChecked(isZeroStart);
    }

    @Override
    public void onCruiseChanged(boolean on) {
        cruise.setChecked(on);
    }

    @Override
    public void onOtaStart() {
        // The update button stays disabled from here until onOtaComplete, so a second update can't
        // be started meanwhile.
        firmwareUpdate.setEnabled(false);
        otaProgress.setProgress(0);
    }

    @Override
    public void onOtaProgressUpdate(int progress) {
        otaProgress.setProgress(progress);
    }

    @Override
    public void onOtaComplete() {
        firmwareUpdate.setEnabled(true);
    }
}
