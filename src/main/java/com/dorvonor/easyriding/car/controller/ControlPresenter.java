/*
 * Runs the scooter control screen. Each setting method turns hex command strings into bytes with
 * FormatUtil, writes them to BleManager's UUID_SET characteristic and then reports back through
 * the attached ControlContract.View. The view is attached and detached with takeView and dropView.
 * The shared RndCar exists only after connect succeeds and a probe of the UUID_OTA_8258
 * characteristic has set its type, so car-dependent commands do nothing before that. Firmware
 * update runs in stages: otaKukirin probes the same characteristic to pick a protocol and download
 * URL, Aria saves the image as ota.bin in the app's files directory, and downLoadComplete passes
 * that file to readBin, which streams it over BLE one acknowledged write at a time. The fields
 * otaType, downloadUrl, packageIndex and written carry state between these stages and across
 * threads.
 */
package com.dorvonor.easyriding.car.controller;

import android.Manifest;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.arialyy.annotations.Download;
import com.arialyy.aria.core.Aria;
import com.arialyy.aria.core.task.DownloadTask;
import com.dorvonor.easyriding.RNDApplication;
import com.dorvonor.easyriding.data.ble.BleListener;
import com.dorvonor.easyriding.data.ble.BleManager;
import com.dorvonor.easyriding.data.model.RndCar;
import com.dorvonor.easyriding.utils.FormatUtil;
import com.dorvonor.easyriding.utils.OtaHelper;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ControlPresenter implements ControlContract.Presenter
{

    private final String TAG = "ControlPresenter";

    /**
     * Set by takeView and cleared by dropView; the BLE connection and OTA callbacks check it for
     * null before using it.
     */
    private ControlContract.View mView;

    /**
     * The BLE link from BleManager.getInstance(); every command and OTA packet in this class is
     * written through it.
     */
    private final BleManager bleManager = BleManager.getInstance();
    /**
     * Created in connect's onConnected from the UUID_OTA_8258 probe: type -1 when the probe
     * succeeds, 3 when it fails. It stays null until then, and cruise and setOdm return early
     * while it is null.
     */
    private RndCar car = null;

    private boolean initialization = false;

    /**
     * Picked in otaKukirin from the current car name and read later inside the permission
     * callback. It starts empty and keeps its previous value when no name matches.
     */
    String downloadUrl = "";

    /**
     * Protocol flag set in otaKukirin: 0 when the UUID_OTA_8258 probe succeeds, 1 when it fails.
     * readBin picks its packet sequence from it and sends nothing for any other value.
     */
    int otaType = 0;

    /**
     * Step counter of the OTA state machine in readBin, advanced by the BLE write callbacks while
     * the io-thread loop reads it, hence volatile. Any negative value stops the loop; -1 is set on
     * both success and failure.
     */
    volatile int packageIndex = 0;

    /**
     * Registers this presenter with Aria so the download listener proxy can route task events
     * here, then removes every existing download task before any update starts.
     */
    ControlPresenter()
    {
        Aria.download(this).register();
        Aria.download(this).removeAllTask(true);

    }

    /**
     * Null until the UUID_OTA_8258 probe after connecting has answered.
     */
    @Override
    public RndCar getCar()
    {
        return car;
    }

    /**
     * Returns an empty string instead of a null name; getCurrent() is dereferenced without a
     * check, so a current device must exist.
     */
    @Override
    public String getCurrentCarName()
    {
        return bleManager.getCurrent().getName() == null? "" : bleManager.getCurrent().getName();
    }

    /**
     * Sends a pair of commands chosen by open. fromIterable has no scheduler here, so both writes
     * are issued on the caller's thread, in list order, before onComplete shows the toast.
     */
    @Override
    public void childrenMode(boolean open)
    {
        List<String> cmdArr = new ArrayList<>();
        if (open){
            cmdArr.add("F052033216CC003219F500321CF500");
            cmdArr.add("F04C0301");
        }else{
            cmdArr.add("F052033216F50032199801321CA602");
            cmdArr.add("F04C0303");
        }
        Observable.fromIterable(cmdArr)
               .map(FormatUtil::hexStringToByteArray)
               .subscribe(new Observer<byte[]>()
               {
                   @Override
                   public void onSubscribe(Disposable d)
                   {

                   }

                   @Override
                   public void onNext(byte[] aByte)
                   {
                       bleManager.sendCmd(BleManager.UUID_SET,aByte);
                   }

                   @Override
                   public void onError(Throwable e)
                   {

                   }

                   @Override
                   public void onComplete()
                   {
                       // Runs after both commands have been handed to sendCmd; no send callback is
                       // passed, so it does not wait for the device to acknowledge them.
                       mView.onToasted("children mode " + (open?"on!":"off!"));
                   }
               });
    }

    @Override
    public void takeView(ControlContract.View view)
    {
        mView = view;
    }

    @Override
    public void dropView()
    {
        mView = null;
    }

    /**
     * Only logs when already connected, so the listener below is installed only by a fresh
     * connection attempt.
     */
    @Override
    public void connect()
    {
        if (bleManager.isConnected()) {
            Log.d(TAG,bleManager.getCurrent().getMacAddress() + " is already connected!");
            return;
        }
        // Each callback forwards to the view only while one is attached; onConnectStateChanged and
        // onError have empty bodies.
        bleManager.connect(new BleListener.OnConnectListener()
        {
            @Override
            public void onReceivedData(byte[] data)
            {
                if (mView != null){
                    mView.onReceivedDataBytes(data);
                }
            }

            @Override
            public void onDisconnecting(String mac)
            {
                if (mView != null){
                    mView.onDisconnecting();
                }
            }

            @Override
            public void onConnectStateChanged(String mac)
            {

            }

            @Override
            public void onConnected(String mac)
            {
                if (mView != null){
                    mView.onConnected();
                }
                // The car type comes from this probe, whose answer arrives through a callback, so
                // car can still be null just after onConnected has returned.
                bleManager.checkIs8258UUIDor3432UUID(BleManager.UUID_OTA_8258, new BleListener.OnSendCmdListener()
                {
                    @Override
                    public void onSuccess()
                    {
                        // -1 marks a car that has the 8258 OTA characteristic; cruise uses it to
                        // pick its command.
                        car = new RndCar(-1);
                    }

                    @Override
                    public void onError(int code, String msg)
                    {
                        // 3 marks a car without that characteristic; cruise and setOdm build
                        // different commands for it.
                        car = new RndCar(3);
                    }
                });
            }

            @Override
            public void onError(int code, String msg)
            {

            }

            @Override
            public void onDisconnected()
            {
                // Stops the timer of the car created on connect, if any, before telling the view
                // the link is gone.
                if(car != null){
                    car.stopTimer();
                }
                if (mView != null){
                    mView.onDisconnected();
                }

            }
        });
    }

    @Override
    public void disconnect()
    {
        bleManager.disconnect();
    }

    @Override
    public boolean isConnected()
    {
        return bleManager.isConnected();
    }

    /**
     * Sends one command chosen by on, then reports the new lock state to the view without waiting
     * for the device to confirm it.
     */
    @Override
    public void lock(boolean on)
    {
        List<String> cmdArr = new ArrayList<>();
        if (on){
            cmdArr.add("F041");
        }else{
            cmdArr.add("F042");
        }

        Observable.fromIterable(cmdArr)
                .map(FormatUtil::hexStringToByteArray)
                .subscribe(new Observer<byte[]>()
                {
                    @Override
                    public void onSubscribe(Disposable d)
                    {

                    }

                    @Override
                    public void onNext(byte[] data)
                    {
                        bleManager.sendCmd(BleManager.UUID_SET,data);
                    }

                    @Override
                    public void onError(Throwable e)
                    {

                    }

                    @Override
                    public void onComplete()
                    {
                        mView.onLockStateChanged(on);
                    }
                });
    }

    /**
     * Same single-command pattern as lock: the command is picked by isZeroStart and the view is
     * told the new mode once the write has been issued.
     */
    @Override
    public void zeroStart(boolean isZeroStart)
    {
        List<String> cmdArr = new ArrayList<>();
        if (isZeroStart){
            cmdArr.add("F04C0200");
        }else{
            cmdArr.add("F04C0201");
        }

        Observable.fromIterable(cmdArr)
                .map(FormatUtil::hexStringToByteArray)
                .subscribe(new Observer<byte[]>()
                {
                    @Override
                    public void onSubscribe(Disposable d)
                    {

                    }

                    @Override
                    public void onNext(byte[] data)
                    {
                        bleManager.sendCmd(BleManager.UUID_SET,data);
                    }

                    @Override
                    public void onError(Throwable e)
                    {

                    }

                    @Override
                    public void onComplete()
                    {
                        mView.onStartModeChanged(isZeroStart);
                    }
                });
    }

    /**
     * Returns silently until the car type is known. Type -1 and type 3 each have their own
     * command, and any other type gets a third form; in all three the last two hex digits are 01
     * when on is true and 00 otherwise.
     */
    @Override
    public void cruise(boolean on)
    {
        if (car == null){
            return;
        }
        List<String> cmdArr = new ArrayList<>();
        if (on){
            if (car.getType() == -1) {
                cmdArr.add("F04C1301");
            }else if (car.getType() == 3){
                cmdArr.add("F04C1701");
            }else {
                cmdArr.add("F04C2101");
            }
        }else{
            if (car.getType() == -1){
                cmdArr.add("F04C1300");
            }else if (car.getType() == 3){
                cmdArr.add("F04C1700");
            }else {
                cmdArr.add("F04C2100");
            }
        }

        Observable.fromIterable(cmdArr)
                .map(FormatUtil::hexStringToByteArray)
                .subscribe(new Observer<byte[]>()
                {
                    @Override
                    public void onSubscribe(Disposable d)
                    {

                    }

                    @Override
                    public void onNext(byte[] data)
                    {
                        bleManager.sendCmd(BleManager.UUID_SET,data);
                    }

                    @Override
                    public void onError(Throwable e)
                    {

                    }

                    @Override
                    public void onComplete()
                    {
                        mView.onCruiseChanged(on);
                    }
                });
    }

    /**
     * Sends the same single command as reset; only the toast text differs.
     */
    @Override
    public void resetOdm()
    {

        List<String> cmdArr = new ArrayList<>();
        cmdArr.add("F066FF");

        Observable.fromIterable(cmdArr)
               .map(FormatUtil::hexStringToByteArray)
               .subscribe(new Observer<byte[]>()
               {
                   @Override
                   public void onSubscribe(Disposable d)
                   {

                   }

                   @Override
                   public void onNext(byte[] aByte)
                   {
                       bleManager.sendCmd(BleManager.UUID_SET,aByte);
                   }

                   @Override
                   public void onError(Throwable e)
                   {

                   }

                   @Override
                   public void onComplete()
                   {
                       mView.onToasted("Pls restart device to active.");
                   }
               });
    }

    /**
     * Two commands sent back to back; the second is the same one that childrenMode(false) and
     * resetSpd end with.
     */
    @Override
    public void releaseSpd()
    {
        List<String> cmdArr = new ArrayList<>();
        cmdArr.add("F0520232196A02");
        cmdArr.add("F04C0303");

        Observable.fromIterable(cmdArr)
                .map(FormatUtil::hexStringToByteArray)
                .subscribe(new Observer<byte[]>()
                {
                    @Override
                    public void onSubscribe(Disposable d)
                    {

                    }

                    @Override
                    public void onNext(byte[] aByte)
                    {
                        bleManager.sendCmd(BleManager.UUID_SET,aByte);
                    }

                    @Override
                    public void onError(Throwable e)
                    {

                    }

                    @Override
                    public void onComplete()
                    {
                        mView.onToasted("release Spd success");
                    }
                });
    }

    /**
     * Same shape as releaseSpd and differs only in the first command and the toast.
     */
    @Override
    public void resetSpd()
    {
        List<String> cmdArr = new ArrayList<>();
        cmdArr.add("F0520232199C01");
        cmdArr.add("F04C0303");

        Observable.fromIterable(cmdArr)
                .map(FormatUtil::hexStringToByteArray)
                .subscribe(new Observer<byte[]>()
                {
                    @Override
                    public void onSubscribe(Disposable d)
                    {

                    }

                    @Override
                    public void onNext(byte[] aByte)
                    {
                        bleManager.sendCmd(BleManager.UUID_SET,aByte);
                    }

                    @Override
                    public void onError(Throwable e)
                    {

                    }

                    @Override
                    public void onComplete()
                    {
                        mView.onToasted("reset Spd success");
                    }
                });
    }

    /**
     * Counterpart of testModeOff; the two commands differ only in their last byte.
     */
    @Override
    public void testModeOn() {
        List<String> cmdArr = new ArrayList<>();
        cmdArr.add("F04C0601");

        Observable.fromIterable(cmdArr)
                .map(FormatUtil::hexStringToByteArray)
                .subscribe(new Observer<byte[]>()
                {
                    @Override
                    public void onSubscribe(Disposable d)
                    {

                    }

                    @Override
                    public void onNext(byte[] aByte)
                    {
                        bleManager.sendCmd(BleManager.UUID_SET,aByte);
                    }

                    @Override
                    public void onError(Throwable e)
                    {

                    }

                    @Override
                    public void onComplete()
                    {
                        mView.onToasted("test Mode On");
                    }
                });
    }

    @Override
    public void testModeOff()
    {
        List<String> cmdArr = new ArrayList<>();
        cmdArr.add("F04C0600");

        Observable.fromIterable(cmdArr)
                .map(FormatUtil::hexStringToByteArray)
                .subscribe(new Observer<byte[]>()
                {
                    @Override
                    public void onSubscribe(Disposable d)
                    {

                    }

                    @Override
                    public void onNext(byte[] aByte)
                    {
                        bleManager.sendCmd(BleManager.UUID_SET,aByte);
                    }

                    @Override
                    public void onError(Throwable e)
                    {

                    }

                    @Override
                    public void onComplete()
                    {
                        mView.onToasted("test Mode Off");
                    }
                });
    }

    /**
     * Same command as resetOdm, reported with a different toast.
     */
    @Override
    public void reset()
    {
        List<String> cmdArr = new ArrayList<>();
        cmdArr.add("F066FF");

        Observable.fromIterable(cmdArr)
               .map(FormatUtil::hexStringToByteArray)
               .subscribe(new Observer<byte[]>()
               {
                   @Override
                   public void onSubscribe(Disposable d)
                   {

                   }

                   @Override
                   public void onNext(byte[] aByte)
                   {
                       bleManager.sendCmd(BleManager.UUID_SET,aByte);
                   }

                   @Override
                   public void onError(Throwable e)
                   {

                   }

                   @Override
                   public void onComplete()
                   {
                       mView.onToasted("重置成功");
                   }
               });
    }

    /**
     * Sends a single query command; its completion reports nothing to the view.
     */
    @Override
    public void checkVersion() {
        List<String> cmdArr = new ArrayList<>();
        cmdArr.add("F04D02");

        Observable.fromIterable(cmdArr)
                  .map(FormatUtil::hexStringToByteArray)
                  .subscribe(new Observer<byte[]>()
                  {
                      @Override
                      public void onSubscribe(Disposable d)
                      {

                      }

                      @Override
                      public void onNext(byte[] aByte)
                      {
                          bleManager.sendCmd(BleManager.UUID_SET, aByte);
                      }

                      @Override
                      public void onError(Throwable e)
                      {

                      }

                      @Override
                      public void onComplete()
                      {

                      }
                  });
    }

    /**
     * Scales odm, encodes the result as three bytes lowest first after a prefix chosen by car
     * type, and sends that one command after a 100 ms delay. Nothing is sent while car is null.
     */
    @Override
    public void setOdm(int odm)
    {
        if (car == null){
            return;
        }
        List<String> cmdArr = new ArrayList<>();
        // odm is promoted to long by the first multiplication, so the product cannot overflow int.
        // For odm = 1: 10,000,000 / 8168 = 1224 after truncation.
        long temp = odm * 1000L * 10000L / 8168L;
        String cmd = "";

        // Type 3 uses the longer prefix; every other type, -1 included, uses the short one. Both
        // branches append the same three byte fields.
        if (car.getType() == 3){
            cmd = "F0664004";


            // Each field is padded to two hex digits: values 0 to 15 get a leading 0, so 4 becomes
            // "04" and 0 becomes "00".
            if (temp%256<=0XF){
                cmd = cmd + "0";
            }

            // Lowest byte first. For 1224: 1224 % 256 = 200, which Long.toHexString writes as
            // "c8".
            cmd = cmd + Long.toHexString(temp % 256);

            if (temp / 256 % 256<=0XF){
                cmd = cmd + "0";

            }

            // Middle byte: 1224 / 256 = 4 and 4 % 256 = 4, padded to "04".
            cmd = cmd + Long.toHexString(temp / 256 % 256);

            // The top field is not reduced mod 256, so the three-byte layout holds only while temp
            // is below 16,777,216.
            if (temp / 256 / 256<=0XF){
                cmd = cmd + "0";
            }

            cmd = cmd + Long.toHexString(temp / 256 / 256);

        }else {
            cmd = "F05c";

            if (temp%256<=0XF){
                cmd = cmd + "0";
            }

            cmd = cmd + Long.toHexString(temp % 256);

            if (temp / 256 % 256<=0XF){
                cmd = cmd + "0";
            }

            cmd = cmd + Long.toHexString(temp / 256 % 256);

            if (temp / 256 / 256<=0XF){
                cmd = cmd + "0";
            }

            // For 1224 this gives F05cc80400, and the type-3 branch gives F0664004c80400.
            cmd = cmd + Long.toHexString(temp / 256 / 256);
        }



        cmdArr.add(cmd);

        Log.d("odm", "cmd is :" + cmd);

        // interval ticks on RxJava's computation scheduler, first after 100 ms, and zip pairs one
        // tick with each command. Commands therefore go out at least 100 ms apart and off the
        // caller's thread, and zip completes once the list is used up.
        Observable<Long> timer = Observable.interval(100, TimeUnit.MILLISECONDS);
        Observable<String> cmdStringArr = Observable.fromIterable(cmdArr);
        Observable.zip(timer, cmdStringArr, (aLong, s) -> s)
              .map(FormatUtil::hexStringToByteArray)
              .subscribe(new Observer<byte[]>()
              {
                  @Override
                  public void onSubscribe(Disposable d)
                  {

                  }

                  @Override
                  public void onNext(byte[] aByte)
                  {
                      bleManager.sendCmd(BleManager.UUID_SET,aByte);
                  }

                  @Override
                  public void onError(Throwable e)
                  {

                  }

                  @Override
                  public void onComplete()
                  {

                  }
              });
    }



    /**
     * Sends a preset list chosen by mode, paced like setOdm. Modes 1 to 3 and 5 send a batch that
     * ends with the same two commands; modes 4, 6 and 7 send one command each. Any other mode
     * leaves the list empty, so zip completes without writing anything.
     */
    @Override
    public void setUp4NeoLine(int mode) {
        List<String> cmdArr = new ArrayList<>();

        switch (mode){
            case 1:
                cmdArr.add("F0520332157A003217CC0032183201");
                cmdArr.add("F04C0301");
                cmdArr.add("F04C0303");
                break;
            case 2:
                cmdArr.add("F0520332157A003217CC0032189C01");
                cmdArr.add("F04C0301");
                cmdArr.add("F04C0303");
                break;
            case 3:
                cmdArr.add("F052033215CC00321798013218FE01");
                cmdArr.add("F04C0301");
                cmdArr.add("F04C0303");
                break;
            case 4:
                cmdArr.add("F04C143C08");
                break;
            case 5:
                cmdArr.add("F052033214F500321698013219A102");
                cmdArr.add("F04C0604");
                cmdArr.add("F04C1701");
                cmdArr.add("F04C0201");
                cmdArr.add("F04C0301");
                cmdArr.add("F04C0303");
                break;
            case 6:
                cmdArr.add("F04C153E");
                break;
            case 7:
                // Falls into default, which only breaks, so mode 7 still sends just this one
                // command.
                cmdArr.add("F04C1564");
            default:
                break;
        }

        // 150 ms between writes; the six commands of mode 5 take about 900 ms, with the last tick
        // at 6 × 150 ms.
        Observable<Long> timer = Observable.interval(150, TimeUnit.MILLISECONDS);
        Observable<String> cmdStringArr = Observable.fromIterable(cmdArr);
        Observable.zip(timer, cmdStringArr, (aLong, s) -> s)
                  .map(FormatUtil::hexStringToByteArray)
                  .subscribe(new Observer<byte[]>()
                  {
                      @Override
                      public void onSubscribe(Disposable d)
                      {

                      }

                      @Override
                      public void onNext(byte[] aByte)
                      {
                          bleManager.sendCmd(BleManager.UUID_SET,aByte);
                      }

                      @Override
                      public void onError(Throwable e)
                      {

                      }

                      @Override
                      public void onComplete()
                      {

                      }
                  });
    }

    /**
     * Tells the view the update has begun and registers with Aria again, because downLoadComplete
     * unregisters after each finished download. It then deletes any old image and probes
     * UUID_OTA_8258 to choose the protocol and the download URL.
     */
    @Override
    public void otaKukirin()
    {
        mView.onOtaStart();
        Log.d("ota","OTA started!");
        Aria.download(this).register();
        File localFile = new File(RNDApplication.getInstance().getFilesDir() + "/ota.bin");

        // Clearing the old file means readBin can only read the image that this download writes.
        if (localFile.exists()){
            localFile.delete();
        }
        bleManager.checkIs8258UUIDor3432UUID(BleManager.UUID_OTA_8258, new BleListener.OnSendCmdListener()
        {
            @Override
            public void onSuccess()
            {
                // Protocol 0, the 8258 sequence in readBin. Names are matched by substring and the
                // first check that matches wins. When neither matches, downloadUrl keeps its
                // previous value.
                otaType = 0;
                if (mView != null){
                    String s = getCurrentCarName();

                    if (s.contains("G3")){
                        downloadUrl = "https://assets.vendor.example/files/ota/scooter/g352_Temp_ntc_MF51B_104F3950_hasbattery_percent_spd_limited_D20220706_1002.bin";
                    }else {
                        if (s.contains("S4")){
                            downloadUrl = "https://assets.vendor.example/files/ota/scooter/BT-42_D20210806_S4.bin";
                        }
                    }

                    // Casts the view to Fragment, so the attached view must be one. The download
                    // is created only from the onGranted action.
                    AndPermission.with((Fragment) mView)
                            .runtime()
                            .permission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            .onGranted(new Action<List<String>>()
                            {
                                @Override
                                public void onAction(List<String> permissions)
                                {
                                    // Saves to the same ota.bin path that downLoadComplete reads.
                                    // Aria reports the result through the listener proxy to
                                    // downLoadComplete or downLoadFail.
                                    Aria.download(this)
                                            .load(downloadUrl)
                                            .setFilePath(RNDApplication.getInstance().getFilesDir() + "/ota.bin")
                                            .create();
                                    Log.d("ota","download started!");
                                }
                            })
                            .start();
                }
            }

            @Override
            public void onError(int code, String msg)
            {
                // Protocol 1, the 3432 sequence. Unlike the branch above, these names must match
                // exactly, so a name with extra characters selects nothing and downloadUrl keeps
                // its previous value.
                otaType = 1;
                if (mView != null){
                    //获取下载地址

                    if (getCurrentCarName().equals("G3")){
                        downloadUrl = "https://assets.vendor.example/files/ota/scooter/series/G3/g3_ota.bin";
                    } else if (getCurrentCarName().equals("G4") || getCurrentCarName().equals("G500")){
                        downloadUrl = "https://assets.vendor.example/files/ota/scooter/series/G4/g4_ota.bin";
                    }else if (getCurrentCarName().equals("G2") || getCurrentCarName().equals("G100") || getCurrentCarName().equals("G300")){
                        downloadUrl = "https://assets.vendor.example/files/ota/scooter/series/G2/g2_ota.bin";
                    } else if (getCurrentCarName().equals("G1")){
                        downloadUrl = "https://assets.vendor.example/files/ota/scooter/series/G1/g1_ota.bin";
                    }else if (getCurrentCarName().equals("G2D") || getCurrentCarName().equals("G2 Plus") || getCurrentCarName().equals("G100D") || getCurrentCarName().equals("G300D")){
                        downloadUrl = "https://assets.vendor.example/files/ota/scooter/series/G2D/g2d_ota.bin";
                    }else if (getCurrentCarName().equals("G4D") || getCurrentCarName().equals("G4 Plus") || getCurrentCarName().equals("G500D")){
                        downloadUrl = "https://assets.vendor.example/files/ota/scooter/series/G4D/g4d_ota.bin";
                    }

                    AndPermission.with((Fragment) mView)
                            .runtime()
                            .permission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            .onGranted(new Action<List<String>>()
                            {
                                @Override
                                public void onAction(List<String> permissions)
                                {
                                    Aria.download(this)
                                            .load(downloadUrl)
                                            .setFilePath(RNDApplication.getInstance().getFilesDir() + "/ota.bin")
                                            .create();

                                    Log.d("ota","download started!");


                                }
                            })
                            .start();
                }
            }
        });
    }

    /**
     * Reached through the listener proxy once the image is saved. It unregisters from Aria, which
     * otaKukirin undoes at the next update, and streams the saved file.
     */
    @Download.onTaskComplete
    void downLoadComplete(DownloadTask task)
    {
       Log.d("ota","download finished!");
        Aria.download(this).unRegister();
        File otaBin = new File(RNDApplication.getInstance().getFilesDir() + "/ota.bin");
        readBin(otaBin);
    }

    /**
     * Ends the update on the view with a network hint. Unlike the success path, it leaves the Aria
     * registration in place.
     */
    @Download.onTaskFail
    void downLoadFail(DownloadTask task)
    {
        Log.d("ota","download fail");
        if (mView != null){
            mView.onToasted("download failed, please check the status of your network");
            mView.onOtaComplete();
        }
    }

    /*
     * 读取下载的固件文件
     */
    volatile boolean written = true;
    /**
     * Reads the image into memory and replays it as a paced series of BLE writes on an io thread,
     * delivering progress on the main thread. The loop issues a write only while written is true
     * and clears it first. Each success callback advances packageIndex and sets written again, so
     * at most one write is pending. Any write error sets packageIndex to -1 and fails the stream.
     * If reading the file fails, it toasts and returns without starting a transfer.
     */
    private void readBin(File otaBin)
    {
        byte[] bytes = null;
        try (InputStream input = new FileInputStream(otaBin))
        {
            int length = input.available();
            bytes = new byte[length];
            input.read(bytes);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            mView.onToasted("read data error");
            return;
        }

        // getTotal() sets how many package writes each protocol below makes, and the progress
        // percentage divides by it.
        OtaHelper otaHelper = new OtaHelper(bytes);
        // Reset before each run so that the -1 or pending flag left by an earlier run cannot stop
        // this one.
        packageIndex = 0;
        written = true;

        // Protocol 1 order: step 0 writes the prepare command to FFC1, steps 1 to total write
        // package step-1 to FFC2, and step total+1 completes the stream without another write.
        if (otaType == 1){
            Observable.<Integer>create(emitter -> {
                // Spins on the io thread: while written is false the loop sends nothing, and it
                // exits once packageIndex goes negative.
                while (packageIndex >= 0) {
                    if (written){
                        Log.d("otaT","cP is " + packageIndex);
                        if (packageIndex == 0) {
                            //发送包的时候等待写入标志变为false，防止发送过多
                            written = false;
                            bleManager.sendCmd(BleManager.UUID_OTA_3432_FFC1, otaHelper.getOtaPrepareCmd3432(), new BleListener.OnSendCmdListener()
                            {
                                @Override
                                public void onSuccess()
                                {

                                    // Moving to step 1 makes the next pass send package 0. The 0
                                    // emitted here shows as 0% progress.
                                    packageIndex++;
                                    written = true;
                                    emitter.onNext(0);
                                }
                                @Override
                                public void onError(int code, String msg)
                                {
                                    //发送失败，结束升级并报错
                                    packageIndex = -1;
                                    emitter.onError(new IOException(msg));
                                }
                            });
                            Log.d("ota", "sending PrepareCmd " + FormatUtil.byteArrayToHexString(otaHelper.getOtaPrepareCmd3432()));
                        } else if (packageIndex == otaHelper.getTotal() + 1) {
                            packageIndex = -1;
                            emitter.onComplete();
                            //发送包的时候等待写入标志变为false，防止发送过多
                            written = false;
                            Log.d("ota", "sending EndCmd");
                        } else {
                            //发送包的时候等待写入标志变为false，防止发送过多
                            written = false;
                            Log.d("ota", "ota packet ---> index : " + (packageIndex - 1) + " total : " + (otaHelper.getTotal() - 1) + " content : " + FormatUtil.byteArrayToHexString(otaHelper.getPackage3432(packageIndex - 1)));
                            bleManager.sendCmd(BleManager.UUID_OTA_3432_FFC2, otaHelper.getPackage3432(packageIndex-1), new BleListener.OnSendCmdListener()
                            {
                                @Override
                                public void onSuccess()
                                {
                                    // Pre-increment, so the emitted value is the next step. With
                                    // total 50, package 0 is sent at step 1 and its success emits
                                    // 2, shown as 2 × 100 / 50 = 4%.
                                    int index = ++packageIndex;
                                    written = true;
                                    emitter.onNext(index);
                                }
                                @Override
                                public void onError(int code, String msg)
                                {
                                    //发送失败，结束升级并报错
                                    packageIndex = -1;
                                    emitter.onError(new IOException(msg));
                                }
                            });
                        }
                    }
                }
            })
                         .subscribeOn(Schedulers.io())
                         .observeOn(AndroidSchedulers.mainThread())
                         .subscribe(new Observer<Integer>()
                         {
                             // Runs once at subscription, before the io thread starts the first
                             // write.
                             @Override
                             public void onSubscribe(Disposable d)
                             {
                                 if (mView != null){
                                     mView.onToasted("Start Update!");
                                 }
                             }

                             @Override
                             public void onNext(Integer index)
                             {
                                 if (mView != null){
                                     // Integer division truncates, and the step count includes the
                                     // prepare step.
                                     mView.onOtaProgressUpdate(index * 100 / otaHelper.getTotal());
                                 }
                             }

                             // Any failed write ends here, and the view is told the update is
                             // over.
                             @Override
                             public void onError(Throwable e)
                             {
                                 if (mView != null){
                                     mView.onToasted("Update error!");
                                     mView.onOtaComplete();
                                 }
                             }

                             @Override
                             public void onComplete()
                             {
                                 if (mView != null){
                                     mView.onToasted("Update successfully!");
                                     mView.onOtaComplete();
                                 }
                             }
                         });


        }else if (otaType == 0){
            // Protocol 0 order, all writes to UUID_OTA_8258: step 0 prepare, step 1 start, steps 2
            // to total+1 write package step-2, and step total+2 writes the last-package command
            // built from total. The stream completes only when that final write succeeds.
            Observable.<Integer>create(emitter -> {
                while (packageIndex >= 0) {
                    if (written){
                        Log.d("otaT","cP is " + packageIndex);
                        if (packageIndex == 0) {
                            written = false;
                            bleManager.sendCmd(BleManager.UUID_OTA_8258, otaHelper.getOtaPrepareCmd(),new BleListener.OnSendCmdListener()
                            {
                                @Override
                                public void onSuccess()
                                {

                                    packageIndex++;
                                    written = true;
                                    emitter.onNext(0);
                                }

                                @Override
                                public void onError(int code, String msg)
                                {
                                    //发送失败，结束升级并报错
                                    packageIndex = -1;
                                    emitter.onError(new IOException(msg));
                                }
                            });
                            Log.d("ota", "sending PrepareCmd");
                        } else if (packageIndex == 1) {
                            written = false;
                            bleManager.sendCmd(BleManager.UUID_OTA_8258, otaHelper.getOtaStartCmd(),new BleListener.OnSendCmdListener()
                            {
                                @Override
                                public void onSuccess()
                                {

                                    // After the start command succeeds the step becomes 2, which
                                    // shows as (2 − 2) × 100 / total = 0%.
                                    int index = ++packageIndex;
                                    written = true;
                                    emitter.onNext(index);
                                }

                                @Override
                                public void onError(int code, String msg)
                                {
                                    packageIndex = -1;
                                    emitter.onError(new IOException(msg));
                                }
                            });
                            Log.d("ota", "sending StartCmd");
                            Log.d("ota", "total bytes are " + otaHelper.getData().length);
                            Log.d("ota", "total packages are " + otaHelper.getTotal());
                        } else if (packageIndex == otaHelper.getTotal() + 2) {
                            written = false;
                            bleManager.sendCmd(BleManager.UUID_OTA_8258, otaHelper.getLastPackageCmd(otaHelper.getTotal()),new BleListener.OnSendCmdListener()
                            {
                                @Override
                                public void onSuccess()
                                {
                                // Here completion waits for the closing write to be acknowledged,
                                // whereas protocol 1 completes without a closing write.
                                packageIndex = -1;
                                emitter.onComplete();
                                }

                                @Override
                                public void onError(int code, String msg)
                                {
                                    packageIndex = -1;
                                    emitter.onError(new IOException(msg));
                                }
                            });
                            Log.d("ota", "sending EndCmd");
                        } else {
                            // Steps from 2 onward map to package step-2, offset by the prepare and
                            // start steps.
                            Log.d("ota", "sending package " + (packageIndex - 2) + " :"+ FormatUtil.byteArrayToHexString(otaHelper.getPackage(packageIndex - 2)));
                            written = false;
                            Log.d("ota", "ota packet ---> index : " + (packageIndex - 2) + " total : " + otaHelper.getTotal() + " content : " + FormatUtil.byteArrayToHexString(otaHelper.getPackage(packageIndex - 2)));
                            bleManager.sendCmd(BleManager.UUID_OTA_8258, otaHelper.getPackage(packageIndex - 2),new BleListener.OnSendCmdListener()
                            {
                                @Override
                                public void onSuccess()
                                {
                                    // With total 40, package 0 is sent at step 2 and its success
                                    // emits 3, shown as (3 − 2) × 100 / 40 = 2% after truncation.
                                    // The last package emits 42, shown as 100%.
                                    int index = ++packageIndex;
                                    written = true;
                                    emitter.onNext(index);
                                }

                                @Override
                                public void onError(int code, String msg)
                                {
                                    packageIndex = -1;
                                    emitter.onError(new IOException(msg));
                                }
                            });
                        }
                    }
                }
            })
                         .subscribeOn(Schedulers.io())
                         .observeOn(AndroidSchedulers.mainThread())
                         .subscribe(new Observer<Integer>()
                         {
                             @Override
                             public void onSubscribe(Disposable d)
                             {
                                 if (mView != null){
                                     mView.onToasted("Start Update!");
                                 }
                             }

                             @Override
                             public void onNext(Integer index)
                             {
                                 if (mView != null){
                                     // Subtracting the two setup steps makes progress count
                                     // packages only.
                                     mView.onOtaProgressUpdate((index-2) * 100 / otaHelper.getTotal());
                                 }
                             }

                             @Override
                             public void onError(Throwable e)
                             {
                                 if (mView != null){
                                     mView.onToasted("Update error!");
                                     mView.onOtaComplete();
                                 }
                             }

                             // Runs only after the last-package command has been acknowledged.
                             @Override
                             public void onComplete()
                             {
                                 if (mView != null){
                                     mView.onToasted("Update successfully!");
                                     mView.onOtaComplete();
                                 }
                             }
                         });
        }
    }
}
