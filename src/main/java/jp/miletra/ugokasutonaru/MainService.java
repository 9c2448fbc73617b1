/*
 * Runs a motion alarm as a foreground service. An activity binds through MainServiceBinder, takes
 * the instance with getService() and calls start() with its settings. start() clears any earlier
 * run, holds a partial wake lock, registers the accelerometer and magnetometer, and arms a
 * one-shot delay timer. When that timer fires it broadcasts message 1 and lets onSensorChanged
 * take a baseline orientation and show an overlay. Once any angle stays past the threshold for the
 * set time, the service vibrates, loops a sound, posts a notification and broadcasts 2. A stop
 * timer later silences it, removes the overlay, broadcasts 3 and releases the wake lock.
 */
package jp.miletra.ugokasutonaru;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainService extends Service implements SensorEventListener {

    /**
     * Action set on every status broadcast. The "message_id" extra gives the stage: 1 means
     * monitoring started, 2 means the alarm was raised, and 3 means the alarm ended.
     */
    static final String myActionStr = "jpkazupinkladyugokasutonaru";
    /**
     * Static, so the overlay window and its view are shared by all instances. Code that removes
     * the view also nulls the manager, and a null manager marks that no overlay is shown.
     */
    private static WindowManager myWindowManager;
    private static View myView;
    /**
     * Raw sound resources indexed by mySoundId. Before playback, an index past the last of these
     * nine entries is reset to 0.
     */
    int[] mySoundList = { R.raw.sound_1, R.raw.sound_2, R.raw.sound_3, R.raw.sound_4, R.raw.sound_5, R.raw.sound_6, R.raw.sound_7, R.raw.sound_8, R.raw.sound_9};
    /**
     * myTimer holds the delayed start of monitoring, and myStopTimer ends a raised alarm after
     * mySoundTime. start() and onDestroy cancel both.
     */
    private Timer myTimer;
    private Timer myStopTimer;
    private int myDelayTime;                    // ディレイ時間
    private int mySoundTime = 0;                // 音が鳴っている時間
    private int mySafeTime = 0;                 // 制御時間
    private int myVibratorTime = 0;             // バイブレーター制御時間
    /**
     * Threshold in whole degrees. A change this large in any one of azimuth, pitch or roll counts
     * as movement. It is derived in start().
     */
    private int myKandoInt = 0;                 // 感度
    private int mySoundId;                      // アラーム音番号
    int myAppVolumeInt;                         // アプリの音量
    private PowerManager.WakeLock myWakelock = null;    // ウェイクロック

    private PowerManager myPm;
    private MediaPlayer myMediaPlayer = null;
    private AudioManager myAudioManager = null;

    // センサー用変数
    private SensorManager sensorManager = null;
    float[] rotationMatrix = new float[9];  // 地磁気ベクトルと加速度ベクトルから回転行列を得る時に使用
    float[] gravity = new float[3];         // 加速度センサーの値を格納
    float[] geomagnetic = new float[3];     // 磁気センサーの値を格納
    float[] attitude = new float[3];        // 方向角度を格納
    private int mySetAzimuthInt = 0;        // センサー方位設定 （int）
    private int mySetPitchInt = 0;          // センサーＸ軸設定 （int）
    private int mySetRollInt = 0;           // センサーＹ軸設定 （int）
    /**
     * Stays true while consecutive readings are past the threshold. myMoveOnTime is the wall-clock
     * millisecond at which the current run of such readings began.
     */
    boolean myMoveOnFlg = false;            // 動きを検知中
    long myMoveOnTime = 0;
    /**
     * mySetFlg asks the next sensor reading to become the baseline. mySendFlg allows one alarm per
     * start() and is cleared when the alarm fires.
     */
    private boolean mySetFlg = false;
    private boolean mySendFlg = false;

    protected static final double RAD2DEG = 180 / Math.PI;

    /**
     * Makes the service foreground with ongoing notification id 1, so it keeps running while
     * monitoring. Tapping the notification opens MainActivity.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        myAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        int _iconInt = R.drawable.ic_launcher;
        // Lollipop or Higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            _iconInt = R.drawable.ic_launcher_21;
        }
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        PendingIntent _contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification _notifi = new NotificationCompat.Builder(getApplicationContext())
                .setContentTitle("UgokasutoNaru")
                .setContentText("振動感知警報器")
                .setSmallIcon(_iconInt)
                .setContentIntent(_contentIntent)
                .build();
        // Assigning replaces the flags the builder set rather than adding to them, so only these
        // two apply to notification 1.
        _notifi.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_FOREGROUND_SERVICE;
        startForeground(1, _notifi);
    }

    /**
     * Releases everything that start() and a raised alarm can hold. Each resource is checked for
     * null first, so resources that were never created, or that the stop timer already released,
     * are skipped. It shares the service lock with start().
     */
    @Override
    public synchronized void onDestroy() {
        super.onDestroy();
        if (myTimer != null) {
            myTimer.cancel();
            myTimer = null;
        }
        if (myStopTimer != null) {
            myStopTimer.cancel();
            myStopTimer = null;
        }
        if (myWakelock != null) {
            myWakelock.release();
            myWakelock = null;
        }
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        if (myMediaPlayer != null) {
            if (myMediaPlayer.isPlaying()) {
                myMediaPlayer.stop();
            }
            myMediaPlayer.release();
            myMediaPlayer = null;
        }
        if (myWindowManager != null) {
            myWindowManager.removeView(myView);
            myWindowManager = null;
        }
        // notification off
        stopForeground(true);
        // cancelAll also clears the detection notification id 2. stopForeground only removes
        // notification 1.
        NotificationManager _manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        _manager.cancelAll();
    }

    // Serviceと接続を確立した際に呼ばれる
    @Override
    public IBinder onBind(Intent intent) {
        return new MainServiceBinder();
    }

    // 既にServiceと接続済みのActivityが再度bindServiceを通して
    // 接続する際に呼ばれる
    @Override
    public void onRebind(Intent intent) {
    }

    // 既にServiceと接続している場合にrebindがfalseの場合に返してくる
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind instead of onBind when a client binds
        // again.
        return true; // RebindであればonRebind()が呼ばれる
    }

    // Binder
    class MainServiceBinder extends Binder {
        /**
         * Hands bound clients this service instance itself, so they can call start() on it
         * directly.
         */
        MainService getService() {
            return MainService.this;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // 開始
    // ---------------------------------------------------------------------------------------------
    public synchronized void start(int _delayTime, int _safeTime, int _vibratorTime, int _soundTime, int _soundId, int _KandoInt, int _AppVolumeInt) {

        // Converts seconds to milliseconds and adds one second. A setting of 0 waits 1000 ms, and
        // a setting of 5 waits 6000 ms.
        myDelayTime = (_delayTime + 1) * 1000;          // 監視開始までの待ち時間
        // With 0, the alarm fires on the first over-threshold reading after monitoring begins,
        // because an elapsed time of 0 already meets it.
        mySafeTime = _safeTime * 1000;     // ｘ秒間動き続ければ反応する
        myVibratorTime = _vibratorTime * 1000;     // バイブレータの作動時間
        mySoundId = _soundId;              // アラーム音id
        // A higher setting gives a smaller angle. Setting 0 gives 51 - 0 = 51 degrees, and 99
        // gives 51 - 50 = 1 degree. Integer division makes neighbours share a threshold: settings
        // 1 and 2 both give 50.
        myKandoInt = 51 - ((_KandoInt + 1) / 2);         // 感度（傾け角度）
        myAppVolumeInt = _AppVolumeInt;    // アプリボリュームレベル

        // Also decides whether the alarm stops by itself. Below 61000 ms a stop timer is
        // scheduled; otherwise the sound keeps looping until start() or onDestroy runs.
        mySoundTime = _soundTime * 1000;       // 音の鳴っている時間（ｘ秒）

        // Both are cleared so that no baseline is taken and no alarm fires until the delay timer
        // sets them again.
        mySendFlg = false;
        mySetFlg = false;

        // wakelock
        if (myWakelock != null) {
            // A lock left from an earlier start() is released first, so only one lock is held at a
            // time.
            myWakelock.release();
            myWakelock = null;
        }
        myPm = (PowerManager) getSystemService(POWER_SERVICE);
        myWakelock = myPm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "UgokasutoNaru");
        // Held without a timeout so sensor events and timers keep running with the screen off. It
        // is released by the stop timer, the next start() or onDestroy, or below without sensors.
        myWakelock.acquire();

        // 音のＯＦＦ
        if (myMediaPlayer != null) {
            // Silences a sound still looping from an earlier alarm before monitoring is armed
            // again.
            if (myMediaPlayer.isPlaying()) {
                myMediaPlayer.stop();
            }
            myMediaPlayer.release();
            myMediaPlayer = null;
        }

        // オーバーレイ削除
        if (myWindowManager != null) {
            myWindowManager.removeView(myView);
            myWindowManager = null;
        }

        // ストップタイマーのクリア
        if (myStopTimer != null) {
            myStopTimer.cancel();
            myStopTimer = null;
        }

        // センサーのＯＦＦ
        if (sensorManager != null) {
            // Drops the earlier run's registrations so that the registrations below are the only
            // ones active.
            sensorManager.unregisterListener(this);
        }
        // センサーマネージャの生成
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        List<Sensor> sensors;
        boolean _accelerometerFlg = false; // 加速センサー
        sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
        // Both sensor types are needed, because orientation comes from a rotation matrix built
        // from the two readings.
        if (sensors.size() > 0) {
            _accelerometerFlg = true;
        }
        boolean _magneticFlg = false;   // 磁気センサー
        sensors = sensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD);
        if (sensors.size() > 0) {
            _magneticFlg = true;
        }
        // 動作確認
        if (_accelerometerFlg && _magneticFlg) {
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_NORMAL);
        } else {
            Toast.makeText(getApplicationContext(), "お使いの機種はセンサーがサポートされていないため作動しません", Toast.LENGTH_LONG).show();
            // No alarm can fire without the sensors, so nothing else would release the wake lock.
            myWakelock.release();
            myWakelock = null;
        }

        if (myTimer != null) {
            myTimer.cancel();
            myTimer = null;
        }
        // Runs on a daemon thread. Because the previous timer is cancelled first, a repeated
        // start() cancels a pending delay, and only the latest settings begin monitoring.
        myTimer = new Timer(true);
        TimerTask timerTask = new TimerTask() {
            // Runs on the timer thread after myDelayTime. Setting mySetFlg makes the next reading
            // the baseline, and mySendFlg allows one alarm. Clearing myMoveOnFlg stops movement
            // seen during the delay from counting toward the safe time.
            @Override
            public void run() {
                // ブロードキャスト １：監視開始
                Intent _broadcastIntent = new Intent();
                _broadcastIntent.putExtra("message_id", 1);
                _broadcastIntent.setAction(myActionStr);
                getApplicationContext().sendBroadcast(_broadcastIntent);

                mySetFlg = true;
                mySendFlg = true;
                myMoveOnFlg = false;
            }
        };
        myTimer.schedule(timerTask, myDelayTime);
    }

    // センサーの変化
    @Override
    public void onSensorChanged(SensorEvent event) {
        // 地磁気センサの値を取得する
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            // Keeps its own copy of each reading rather than holding the event's array.
            geomagnetic = event.values.clone();

            // 加速度センサの値を取得する
        } else if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            gravity = event.values.clone();
        }
        // センサーの値がある場合
        if (geomagnetic != null && gravity != null) {
            // 回転行列を求める
            SensorManager.getRotationMatrix(rotationMatrix, null, gravity, geomagnetic);

            // 回転行列から方位を求める
            SensorManager.getOrientation(rotationMatrix, attitude);

            // ラジアンから角度へ変換（整数に切り捨て）
            attitude[0] = (int) (attitude[0] * RAD2DEG);
            attitude[1] = (int) (attitude[1] * RAD2DEG);
            attitude[2] = (int) (attitude[2] * RAD2DEG);

            // Runs once per start(), on the first reading after the delay timer has set the flag.
            if (mySetFlg) {
                // Baselines keep their sign, so a roll of +10 then -10 counts as a change of 20.
                mySetAzimuthInt = (int) attitude[0];  // 地磁気
                mySetPitchInt = (int) attitude[1];    // Ｘ軸
                mySetRollInt = (int) attitude[2];     // Ｙ軸
                mySetFlg = false;

                // オーバーレイ起動
                LayoutInflater _layoutInflater = LayoutInflater.from(this);
                WindowManager.LayoutParams params;
                // A system overlay with the not-focusable flag sits above other apps without
                // taking input focus.
                params = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT, // 横幅
                        WindowManager.LayoutParams.WRAP_CONTENT, // 縦
                        WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                        PixelFormat.TRANSLUCENT);

                myWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

                // 画面設定
                myView = _layoutInflater.inflate(R.layout.activity_overlay, null);
                // This is the view that the stop timer, start() or onDestroy later removes through
                // myWindowManager.
                myWindowManager.addView(myView, params);
            }
            // 傾け検知
            int _henkaAzimuthInt = mySetAzimuthInt - (int)attitude[0];
            int _henkaPitchInt = mySetPitchInt - (int)attitude[1];
            int _henkaRollInt = mySetRollInt - (int)attitude[2];
            // Azimuth and roll run from -180 to 180, so the change is taken the shorter way round.
            _henkaAzimuthInt = Math.min(Math.abs(_henkaAzimuthInt), 360 - Math.abs(_henkaAzimuthInt));
            // Pitch stays within -90 to 90 degrees, so its plain difference is already the
            // shortest.
            _henkaPitchInt = Math.abs(_henkaPitchInt);
            _henkaRollInt = Math.min(Math.abs(_henkaRollInt), 360 - Math.abs(_henkaRollInt));

            boolean _sendFlg = false;
            // どれかが感度以上変化すれば反応
            if (_henkaAzimuthInt >= myKandoInt) {
                _sendFlg = true;
            } else if (_henkaPitchInt >= myKandoInt) {
                _sendFlg = true;
            } else if (_henkaRollInt >= myKandoInt) {
                _sendFlg = true;
            }
            if (_sendFlg) {
                // The start time is taken only on the first reading of a run, so later readings
                // measure how long the movement has lasted.
                if (!myMoveOnFlg) {
                    myMoveOnTime = System.currentTimeMillis();
                }
                myMoveOnFlg = true;
                // 制御時間以上動き続けたら
                if ((System.currentTimeMillis() - myMoveOnTime) >= mySafeTime && mySendFlg) {
                    mySendFlg = false;

                    // センサーのＯＦＦ
                    if (sensorManager != null) {
                        // The sensors stay off after the alarm, and monitoring resumes only with a
                        // new start().
                        sensorManager.unregisterListener(this);
                    }
                    // バイブレータ
                    if (myVibratorTime > 0) {
                        Vibrator vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                        // The duration is in milliseconds, taken from the setting converted in
                        // start().
                        vib.vibrate(myVibratorTime);
                    }

                    if (mySoundTime > 0) {

                        // 音量設定
                        myAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, myAppVolumeInt, 0);

                        // 音のセット
                        if (mySoundId >= mySoundList.length) {
                            // Example: with nine sounds, an id of 9 or higher plays sound_1.
                            mySoundId = 0;
                        }
                        if (myMediaPlayer != null) {
                            if (myMediaPlayer.isPlaying()) {
                                myMediaPlayer.stop();
                            }
                            myMediaPlayer.release();
                            myMediaPlayer = null;
                        }
                        myMediaPlayer = new MediaPlayer();
                        // load sound resource to MediaPlayer
                        try {
                            // Addresses the raw resource by an android.resource URI built from the
                            // package name and the resource id.
                            myMediaPlayer.setDataSource(this, Uri.parse("android.resource://" + getPackageName() + "/" + mySoundList[mySoundId]));
                            myMediaPlayer.prepare();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        } catch (SecurityException e) {
                            e.printStackTrace();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // Looping means the stop timer, not the length of the file, decides how
                        // long the sound lasts.
                        myMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                // Play music here
                                myMediaPlayer.setLooping(true);
                                try {
                                    myMediaPlayer.start();
                                } catch (IllegalArgumentException e) {
                                    e.printStackTrace();
                                } catch (SecurityException e) {
                                    e.printStackTrace();
                                } catch (IllegalStateException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        myMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            public void onCompletion(MediaPlayer mp) {
                            }
                        });
                    }

                    int _iconInt = R.drawable.ic_launcher;
                    // Lollipop or Higher
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        _iconInt = R.drawable.ic_launcher_21;
                    }
                    Intent _intent = new Intent(this, MainActivity.class);
                    PendingIntent _contentIntent = PendingIntent.getActivity(this, 0, _intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    Notification _notifi = new NotificationCompat.Builder(this)
                            .setContentTitle("UgokasutoNaru")
                            .setContentText("振動を感知しました")
                            .setSmallIcon(_iconInt)
                            .setContentIntent(_contentIntent)
                            .build();
                    // The notification is dismissed when tapped. It uses id 2, so it does not
                    // replace foreground notification 1.
                    _notifi.flags = Notification.FLAG_AUTO_CANCEL;

                    NotificationManager _manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    _manager.notify(2, _notifi);

                    // ブロードキャスト ２：アラーム開始
                    Intent _broadcastIntent = new Intent();
                    _broadcastIntent.putExtra("message_id", 2);
                    _broadcastIntent.setAction(myActionStr);
                    getApplicationContext().sendBroadcast(_broadcastIntent);

                    // Example: a sound time of 60 s gives 60000 ms and schedules a stop timer,
                    // while 61 s gives 61000 ms and schedules none.
                    if (mySoundTime < 61000) {
                        if (myStopTimer != null) {
                            myStopTimer.cancel();
                            myStopTimer = null;
                        }
                        // A fresh daemon timer replaces any pending one, so only the latest
                        // alarm's stop is scheduled.
                        myStopTimer = new Timer(true);
                        TimerTask timerTask = new TimerTask() {
                            @Override
                            public void run() {
                                // Holds the service's lock, as start() and onDestroy do, so the
                                // player, overlay and wake lock are never released twice.
                                synchronized (MainService.this) {
                                    // 音のＯＦＦ
                                    if (myMediaPlayer != null) {
                                        if (myMediaPlayer.isPlaying()) {
                                            myMediaPlayer.stop();
                                        }
                                        myMediaPlayer.release();
                                        myMediaPlayer = null;
                                    }
                                    // オーバーレイ削除
                                    if (myWindowManager != null) {
                                        myWindowManager.removeView(myView);
                                        myWindowManager = null;
                                    }
                                    // ブロードキャスト ３：アラーム終了
                                    Intent _broadcastIntent = new Intent();
                                    _broadcastIntent.putExtra("message_id", 3);
                                    _broadcastIntent.setAction(myActionStr);
                                    getApplicationContext().sendBroadcast(_broadcastIntent);

                                    // wakelock
                                    if (myWakelock != null) {
                                        myWakelock.release();
                                        myWakelock = null;
                                    }
                                }
                            }
                        };
                        // Fires mySoundTime ms after the alarm was raised, which is also when the
                        // looping sound is cut.
                        myStopTimer.schedule(timerTask, mySoundTime);
                    }
                }
            } else {
                // Any reading below the threshold ends the run, so movement must be continuous for
                // mySafeTime. The next over-threshold reading restarts the count.
                if (myMoveOnFlg) {
                    myMoveOnFlg = false;
                }
            }
        }
    }

    // 精度変更
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
