/*
 * Connection screen view driven by a ConnectContract.Presenter. When discovery starts, the
 * fragment clears the list and plays an animation that slides the panels down and grows the GIF.
 * Each reported scan result becomes a clickable BleCell, and clicking it asks the presenter to
 * connect, which leads to onTryConnecting opening ControlActivity. When discovery stops, the
 * reverse animation plays. Bluetooth client state changes cross-fade between the search panel and
 * the error panel. The isAnimating flag, set by both animator sets, gates taps and is read by the
 * activity's back handling.
 */
package com.dorvonor.easyriding.car.connection;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.blankj.utilcode.util.ConvertUtils;
import com.jaychang.srv.SimpleRecyclerView;
import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.scan.ScanResult;
import com.dorvonor.easyriding.bean.BleCell;
import com.dorvonor.easyriding.car.controller.ControlActivity;
import com.dorvonor.ota_kukirin.R;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class ConnectFragment extends Fragment implements ConnectContract.View {

    /**
     * Both sets are built once in onCreateView, capturing the panels' translation at that moment
     * as their start values.
     */
    private AnimatorSet stopSearchingAnimator, startSearchingAnimator;

    private ConstraintLayout search, error;
    private SimpleRecyclerView scanList;
    private TextView searchTips, errorTips;
    private GifDrawable gifDrawable;
    private Button toSetting;

    private ConnectContract.Presenter mPresenter;

    /**
     * True from the start to the end of either animator set.
     */
    private boolean isAnimating = false;

    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Taps are ignored mid-animation so start and stop transitions cannot overlap. Retry
            // starts discovery, and tapping the GIF stops it.
            if (!isAnimating) {
                switch (v.getId()) {
                    case R.id.button_retry:
                        mPresenter.startDiscovering();
                        break;
                    case R.id.gif:
                        mPresenter.stopDiscovering();
                        break;
                }
            }
        }
    };

    public static ConnectFragment newInstance() {
        return new ConnectFragment();
    }

    /**
     * Makes presenter attachment happen once per fragment instance, so later resumes, such as
     * returning from ControlActivity, do not clear the list or register the state listener again.
     */
    private boolean first = true;

    @Override
    public void onResume() {
        super.onResume();
        if (first) {
            // Clears the list, attaches this view, then registers the state listener, in that
            // order.
            scanList.removeAllCells();
            mPresenter.takeView(this);
            mPresenter.setStateListener();
            first = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches the view from the presenter, pairing with the one takeView in onResume.
        mPresenter.dropView();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_connect, container, false);

        search = view.findViewById(R.id.view_searching);
        error = view.findViewById(R.id.view_error);
        searchTips = view.findViewById(R.id.view_searching_tips);
        errorTips = view.findViewById(R.id.error_tips);
        toSetting = view.findViewById(R.id.button_to_setting);
        ConstraintLayout resultView = view.findViewById(R.id.view_searching_result);
        ConstraintLayout actionsView = view.findViewById(R.id.view_searching_actions);

        // 扫描界面
        scanList = view.findViewById(R.id.scan_list);

        // 动画GIF
        GifImageView gifImageView = view.findViewById(R.id.gif);
        gifImageView.setOnClickListener(onClickListener);
        // The layout's GIF drawable is cast directly and held stopped until a search begins.
        gifDrawable = (GifDrawable) gifImageView.getDrawable();
        gifDrawable.stop();

        Button retryButton = view.findViewById(R.id.button_retry);
        retryButton.setOnClickListener(onClickListener);

        startSearchingAnimator = new AnimatorSet();
        // Start sequence: the result panel and the actions panel slide down by 250 dp and 100 dp
        // together, then the GIF scales from 0 to 1.
        ObjectAnimator startGifScaleX = ObjectAnimator.ofFloat(gifImageView, "scaleX", 0.0f, 1.0f);
        ObjectAnimator startGifScaleY = ObjectAnimator.ofFloat(gifImageView, "scaleY", 0.0f, 1.0f);
        ObjectAnimator startResultViewTranslationY = ObjectAnimator.ofFloat(resultView, "translationY",
                resultView.getTranslationY(), ConvertUtils.dp2px(250f));
        ObjectAnimator startActionsViewTranslationY = ObjectAnimator.ofFloat(actionsView, "translationY",
                actionsView.getTranslationY(), ConvertUtils.dp2px(100f));

        // Attached to the scaleX animator only, so it fires as the GIF phase begins. It makes the
        // GIF visible and restarts it from its first frame.
        startGifScaleX.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                gifImageView.setVisibility(View.VISIBLE);
                gifDrawable.reset();
                gifDrawable.start();
            }
        });

        // setDuration on the set applies 600 ms to every child animator, so the two sequential
        // phases last about 1200 ms in total.
        startSearchingAnimator.setDuration(600);
        startSearchingAnimator.play(startResultViewTranslationY)
                .with(startActionsViewTranslationY).before(startGifScaleX);
        startSearchingAnimator.play(startGifScaleX).with(startGifScaleY);
        startSearchingAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                isAnimating = false;
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                isAnimating = true;
            }
        });

        stopSearchingAnimator = new AnimatorSet();
        ObjectAnimator stopGifScaleX = ObjectAnimator.ofFloat(gifImageView, "scaleX", 1.0f, 0.0f);
        ObjectAnimator stopGifScaleY = ObjectAnimator.ofFloat(gifImageView, "scaleY", 1.0f, 0.0f);
        // The stop values mirror the start set. With translation 0 at inflation, the start set
        // moves the panels 0→250 dp and 0→100 dp, and this set moves them back from 250 dp and 100
        // dp to 0.
        ObjectAnimator stopResultViewTranslationY = ObjectAnimator.ofFloat(resultView, "translationY",
                resultView.getTranslationY() + ConvertUtils.dp2px(250f), 0f);
        ObjectAnimator stopActionsViewTranslationY = ObjectAnimator.ofFloat(actionsView, "translationY",
                actionsView.getTranslationY() + ConvertUtils.dp2px(100f), 0f);

        // Reverse order: the GIF shrinks first, then both panels slide back up together.
        stopSearchingAnimator.play(stopGifScaleX).with(stopGifScaleY).before(stopResultViewTranslationY);
        stopSearchingAnimator.play(stopResultViewTranslationY).with(stopActionsViewTranslationY);
        stopSearchingAnimator.setDuration(600);
        stopSearchingAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // The actions panel is made visible when the stop animation begins. Nothing in
                // this fragment hides it again.
                actionsView.setVisibility(View.VISIBLE);
                isAnimating = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // The GIF stops only after it has shrunk, so it plays only while a search is
                // shown.
                gifDrawable.stop();
                isAnimating = false;
            }
        });
        return view;
    }

    /**
     * Read by ConnectActivity to decide what a back press does.
     */
    public boolean isAnimating() {
        return isAnimating;
    }

    @Override
    public void onDiscoverStarted() {
        searchTips.setText(R.string.scanning);
        // Each new scan starts with an empty list, so results from earlier scans do not pile up.
        scanList.removeAllCells();
        startSearchingAnimator.start();
    }

    @Override
    public void onDiscoverStopped() {
        searchTips.setText(R.string.scanned);
        stopSearchingAnimator.start();
    }

    @Override
    public void onCarFound(ScanResult scanResult) {
        // Each report adds a new cell and nothing is deduplicated here. The click hands that
        // cell's ScanResult to the presenter.
        BleCell bleCell = new BleCell(scanResult);
        bleCell.setOnCellClickListener(result -> mPresenter.tryConnecting(result));
        scanList.addCell(bleCell);
    }


    @Override
    public void onTryConnecting() {

        // No extras are put in the intent, so ControlActivity gets no device data from this
        // fragment.
        Intent intent = new Intent(getActivity(), ControlActivity.class);
        startActivity(intent);
    }

    @Override
    public void onStateChanged(RxBleClient.State state, View.OnClickListener listener) {
        // Two states, Bluetooth off and location services off, fade the search panel out over 200
        // ms, fade the error panel in, and bind the settings button. A missing location permission
        // only updates the text and shows a toast. READY fades the error panel out and the search
        // panel back in. Any other state does nothing.
        switch (state) {
            case BLUETOOTH_NOT_ENABLED:
                search.animate().alpha(0f).setDuration(200).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        search.setVisibility(View.INVISIBLE);
                        error.setVisibility(View.VISIBLE);
                        error.animate().alpha(1f).setDuration(200);
                        // animate() returns the same ViewPropertyAnimator each time, and it keeps
                        // its listener. Clearing it stops this callback from running again on
                        // later fades of this view, such as the READY fade-in.
                        search.animate().setListener(null);
                    }
                });
                errorTips.setText(R.string.tips_turn_on_bluetooth);
                toSetting.setOnClickListener(listener);
                Toast.makeText(getActivity(), getString(R.string.toast_turn_on_bluetooth), Toast.LENGTH_SHORT).show();
                break;
            case LOCATION_PERMISSION_NOT_GRANTED:
                // The error text changes, but the panels are not swapped, so it is visible only if
                // the error panel is already showing.
                errorTips.setText(R.string.tips_access_location_service_permission);
                Toast.makeText(getActivity(), getString(R.string.toast_access_location_service_permission), Toast.LENGTH_SHORT).show();
                break;
            case LOCATION_SERVICES_NOT_ENABLED:
                search.animate().alpha(0f).setDuration(200).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        search.setVisibility(View.INVISIBLE);
                        error.setVisibility(View.VISIBLE);
                        error.animate().alpha(1f).setDuration(200);
                        search.animate().setListener(null);
                    }
                });
                errorTips.setText(R.string.tips_turn_on_location_service);
                toSetting.setOnClickListener(listener);
                Toast.makeText(getActivity(), getString(R.string.toast_turn_on_location_service), Toast.LENGTH_SHORT).show();
                break;
            case READY:
                error.animate().alpha(0f).setDuration(200).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        error.setVisibility(View.INVISIBLE);
                        search.setVisibility(View.VISIBLE);
                        search.animate().alpha(1f).setDuration(200);
                        error.animate().setListener(null);
                    }
                });
                break;
        }
    }

    /**
     * Must be called before the fragment resumes, because onResume, onDestroy and the click
     * handlers all dereference mPresenter.
     */
    public void setPresenter(ConnectContract.Presenter presenter) {
        mPresenter = presenter;
    }
}
