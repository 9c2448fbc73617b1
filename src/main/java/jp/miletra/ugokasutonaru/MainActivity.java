/*
 * Shows and stores the settings of a motion alarm, then starts and binds MainService and hands it
 * those settings when the user arms it. onCreate reads each value from the default
 * SharedPreferences, mirrors it into a seek bar or checkbox and a title label, and each listener
 * writes changes straight back with commit. MySet locks the controls and calls the bound service.
 * The service answers with broadcasts on myActionStr, which MainActivityReceiver uses to unlock
 * the controls and restore the volume. MySoundPlay previews the chosen sound with its own
 * music-stream volume, and onDestroy and the receiver put back the volume read at startup.
 */
package jp.miletra.ugokasutonaru;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

public class MainActivity extends Activity
{
	private SeekBar mySeekBar_vibratorTime;
	private TextView myTextView_vibratorTitle;
	private SeekBar mySeekBar_delayTime;
	private TextView myTextView_delayTitle;
	private SeekBar mySeekBar_safeTime;
	private TextView myTextView_safeTitle;
	private SeekBar mySeekBar_kandoInt;
	private TextView myTextView_kandoTitle;
	private SeekBar mySeekBar_soundTime;
	private TextView myTextView_soundTimeTitle;
    private SeekBar mySeekBar_soundId;
	private TextView myTextView_soundIdTitle;
	private SeekBar mySeekBar_volume;
	private CheckBox myCheckBox_lockOverFlg;
	private CheckBox myCheckBox_helpMessageFlg;
	private Button myButton_set;

	/**
	 * Settings in their stored raw form: delay is zero-based (0..9), safe and vibrator times are
	 * 0..10 seconds, sound time is 0..61, sensitivity 0..99, and sound id indexes mySoundList.
	 */
	int myDelayTime;
	int mySafeTime;
	int myVibratorTime;
	int mySoundTime;
	int mySoundId;
	int myKandoInt;
	/**
	 * myAppVolumeInt is the alarm volume chosen on the volume bar. mySystemVolumeInt is the
	 * music-stream volume captured in onCreate, and every restore path writes it back.
	 */
	int myAppVolumeInt;
	int mySystemVolumeInt;

	/**
	 * Parallel to mySoundList: the same index selects a label and a raw sound resource, so both
	 * arrays must keep the same length (nine each).
	 */
	String[] mySoundTitleList = {"警報1","警報2","警報3","警報4","警報5","警報6","警報7","警報8","警報9"};
	int[] mySoundList = {R.raw.sound_1,R.raw.sound_2,R.raw.sound_3,R.raw.sound_4,R.raw.sound_5,R.raw.sound_6,R.raw.sound_7,R.raw.sound_8,R.raw.sound_9};

	/**
	 * When true at bind time, onServiceConnected arms the alarm without a tap. onDestroy stores it
	 * back as false.
	 */
	boolean myQuickStartFlg = false;
	boolean myLockOverFlg;
	boolean myHelpMessageFlg;
	/**
	 * A single timestamp shared by every help toast and by the delay toast in MySet, so at most
	 * one of them appears within each 3000 ms window.
	 */
	long myHelpExeTime = 0;
	int myHelpIntervalInt = 3000; //3秒

	/**
	 * Shared by the set and close buttons, so a tap on either one counts toward the other's
	 * debounce window.
	 */
	long myClickPreTime = 0;
	long myClickTime = 0;
	long myClickDelayTime = 1000 ; //1秒

	private MediaPlayer myMediaPlayer;
    private AudioManager myAudioManager = null;
	private SharedPreferences myPref;
	/**
	 * One editor is reused by every listener, and each change is committed at once rather than
	 * batched.
	 */
	private SharedPreferences.Editor myEditor;


    /**
     * サービスからの通知のアクション名
     */
	static final String	myActionStr = "jpkazupinkladyugokasutonaru";

    private final MainActivityReceiver myReceiver = new MainActivityReceiver();
    /**
     * Receives the broadcasts the service sends with action myActionStr and reads the int extra
     * "message_id" to choose a reaction.
     */
    private class MainActivityReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {

            if( intent.getAction().equals(myActionStr) ) {

                int _message_Id = intent.getExtras().getInt("message_id");
                // 1 is ignored, 2 means the service finished a run and the screen is unlocked, and
                // 3 means the alarm is sounding; other ids do nothing.
                switch (_message_Id) {
                    case 1: //常駐開始時の処理
                        break;
                    case 2: //常駐終了時の処理
						// Re-enables every control that MySet disabled, then routes the volume
						// keys back to the music stream that MySet had switched to ring.
						Toast.makeText(getApplicationContext(),"振動を感知しました",Toast.LENGTH_LONG).show();
						mySeekBar_delayTime.setEnabled(true);
						mySeekBar_safeTime.setEnabled(true);
						mySeekBar_vibratorTime.setEnabled(true);
						mySeekBar_kandoInt.setEnabled(true);
						mySeekBar_soundTime.setEnabled(true);
						mySeekBar_soundId.setEnabled(true);
						mySeekBar_volume.setEnabled(true);
						myCheckBox_lockOverFlg.setEnabled(true);
						myCheckBox_helpMessageFlg.setEnabled(true);
						setVolumeControlStream(AudioManager.STREAM_MUSIC);
						break;
					case 3: //警報時
						// Puts the music stream back at the startup volume while the alarm runs.
						setVolumeControlStream(AudioManager.STREAM_MUSIC);
						myAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,mySystemVolumeInt,0);
                        break;
                }
            }
        }
    }

	/**
	 * サービスへの接続
	 */
	private MainService myMainService;
	/**
	 * myMainService stays null until the bind completes. MySet calls into it directly, so MySet is
	 * only usable after onServiceConnected.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// A quick-start launch arms the alarm here instead of from onCreate, because this is
			// the first point where myMainService is available.
			myMainService = ((MainService.MainServiceBinder)service).getService();

			//ショートカットからのクリック時の処理
			if (myQuickStartFlg == true){ MySet(); }
		}
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Clearing the reference makes onDestroy skip stopSelf on a service that is no longer
			// bound.
			myMainService = null;
		}
	};


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// The volume is read before any preview or alarm changes it, and this becomes the value
		// every restore path writes back.
		myAudioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
		mySystemVolumeInt = myAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        /**
         * 前回終了時の情報を復元したり
         */
		myPref = PreferenceManager.getDefaultSharedPreferences(this);
		myEditor = myPref.edit();
		// The defaults apply on first launch: sound time 61 (endless), first sound, a 1-second
		// delay, no safe time, vibrator off, and sensitivity 69, which is shown as 70.
		mySoundTime = myPref.getInt("pref_soundTime",61);
		mySoundId = myPref.getInt("pref_soundId",0);
		myDelayTime = myPref.getInt("pref_delayTime",0);
		mySafeTime = myPref.getInt("pref_safeTime",0);
		myVibratorTime = myPref.getInt("pref_vibratorTime",0);
		myKandoInt = myPref.getInt("pref_kandoInt",69);
		// The default alarm volume is two thirds of the current music volume, using integer
		// division first: a system volume of 10 gives 10/3=3, then 3*2=6.
		myAppVolumeInt = myPref.getInt("pref_AppVolumeInt",(mySystemVolumeInt/3*2));
		myLockOverFlg = myPref.getBoolean("pref_lockOverFlg",false);
		myHelpMessageFlg = myPref.getBoolean("pref_helpMessageFlg",true);
		myQuickStartFlg = myPref.getBoolean("pref_quickStartFlg",false);

		//設定ミスでセット遅延が大きすぎる場合は修正
		if (myDelayTime >= 10){myDelayTime = 9;}

		//ロック画面に表示するか否か
		if (myLockOverFlg == true) {
			// The lock-screen flags are applied only here, so toggling the checkbox takes effect
			// on the next launch, as its help toast says.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		}


        /**
         * 各種表示文言の更新
         */
		myTextView_delayTitle = (TextView) findViewById(R.id.TextView_delayTitle);
		myTextView_safeTitle = (TextView) findViewById(R.id.TextView_safeTitle);
		myTextView_vibratorTitle = (TextView) findViewById(R.id.TextView_vibratorTitle);
		myTextView_kandoTitle = (TextView) findViewById(R.id.TextView_kandoTitle);
		myTextView_soundTimeTitle = (TextView) findViewById(R.id.TextView_soundTimeTitle);
		myTextView_soundIdTitle = (TextView) findViewById(R.id.TextView_soundIdTitle);

		// Labels add one to the zero-based delay, so a stored 0 reads as 1 second.
		myTextView_delayTitle.setText("セット遅延時間：" + String.valueOf(myDelayTime+1) + "秒");
		myTextView_safeTitle.setText("セーフ時間：" + String.valueOf(mySafeTime) + "秒");

		// A vibrator time of 0 means off. The same rule is repeated in the slider listener, so the
		// two branches must stay in step.
		if (myVibratorTime == 0 ){
			myTextView_vibratorTitle.setText("バイブレーター：OFF");
		}else{
			myTextView_vibratorTitle.setText("バイブレーター時間：" + String.valueOf(myVibratorTime) + "秒");
		}

		// Sensitivity is stored as 0..99 and shown as 1..100.
		myTextView_kandoTitle.setText("センサー感度：" + String.valueOf(myKandoInt + 1));

		// The sound-time encoding: 0 is off, 61 is endless, and 1..60 is a number of seconds. The
		// seek bar listener repeats this branching.
		if (mySoundTime == 0 ){
			myTextView_soundTimeTitle.setText("警報：OFF");
		}else if (mySoundTime == 61 ){
			myTextView_soundTimeTitle.setText("警報時間：永遠（停止しない）");
		}else{
			myTextView_soundTimeTitle.setText("警報時間：" + String.valueOf(mySoundTime) + "秒");
		}

		myTextView_soundIdTitle.setText("警報音：" + mySoundTitleList[mySoundId]);

        /**
         * セット遅延
         */
		mySeekBar_delayTime = (SeekBar)this.findViewById(R.id.SeekBar_delayTime);
		// A range of 0..9 holds the zero-based delay. Earlier, onCreate clamps any stored value of
		// 10 or more down to 9 so it fits this range.
		mySeekBar_delayTime.setMax(9);
		mySeekBar_delayTime.setProgress(myDelayTime);
		// The listener is attached after setProgress, so restoring the stored value does not fire
		// onProgressChanged or re-commit it. The same order is used for every slider below.
		mySeekBar_delayTime.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStartTrackingTouch(SeekBar seekBar) {
				// The help toast is throttled by the shared timestamp. With a toast at t=0, a
				// touch at 2500 ms shows nothing, while a touch at 3100 ms shows one and restarts
				// the window.
				if ((myHelpMessageFlg == true) && (System.currentTimeMillis() - myHelpExeTime > myHelpIntervalInt)) {
					myHelpExeTime = System.currentTimeMillis();
					Toast _toast = Toast.makeText(getApplicationContext(), "セットボタンを押してから、実際にセットされるまでの猶予時間です\n\nここで設定した秒数後に振動感知システムがセットされます", Toast.LENGTH_SHORT);
					_toast.setGravity(Gravity.TOP, 0, 0);
					_toast.show();
				}
			}

			public void onStopTrackingTouch(SeekBar seekBar) {}

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
				myDelayTime = progress;
				myEditor.putInt("pref_delayTime",myDelayTime);
				myEditor.commit();

				myTextView_delayTitle.setText("セット遅延時間：" + String.valueOf(myDelayTime+1) + "秒");
			}
		});

        /**
         * セーフ時間
         */
		mySeekBar_safeTime = (SeekBar)this.findViewById(R.id.SeekBar_safeTime);
		// Safe time is 0..10 seconds, shown as-is with no offset.
		mySeekBar_safeTime.setMax(10);
		mySeekBar_safeTime.setProgress(mySafeTime);
		mySeekBar_safeTime.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStartTrackingTouch(SeekBar seekBar) {
				if ((myHelpMessageFlg == true) && (System.currentTimeMillis() - myHelpExeTime > myHelpIntervalInt)) {
					myHelpExeTime = System.currentTimeMillis();
					Toast _toast = Toast.makeText(getApplicationContext(), "振動を感知してから警報を鳴らすまでの猶予時間です\n\nここで設定した秒数以内にスマホを元の位置に戻せば警報が鳴りません", Toast.LENGTH_SHORT);
					_toast.setGravity(Gravity.TOP, 0, 0);
					_toast.show();
				}
			}
			public void onStopTrackingTouch(SeekBar seekBar) {}
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
				mySafeTime = progress;
				myEditor.putInt("pref_safeTime",mySafeTime);
				myEditor.commit();

				myTextView_safeTitle.setText("セーフ時間：" + String.valueOf(mySafeTime) + "秒");
			}
		});


        /**
         * バイブレーター
         */
		mySeekBar_vibratorTime = (SeekBar)this.findViewById(R.id.SeekBar_vibratorTime);
		// Vibrator time is 0..10 seconds, and the left end (0) turns the vibrator off.
		mySeekBar_vibratorTime.setMax(10);
		mySeekBar_vibratorTime.setProgress(myVibratorTime);
		mySeekBar_vibratorTime.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStartTrackingTouch(SeekBar seekBar) {
				if ((myHelpMessageFlg == true) && (System.currentTimeMillis() - myHelpExeTime > myHelpIntervalInt)) {
					myHelpExeTime = System.currentTimeMillis();
					Toast _toast = Toast.makeText(getApplicationContext(), "振動を感知した時にバイブレーションする秒数です\n\nバイブレーターをOFFにする場合は、シークバーを左端に設定してください", Toast.LENGTH_SHORT);
					_toast.setGravity(Gravity.TOP, 0, 0);
					_toast.show();
				}
			}
			public void onStopTrackingTouch(SeekBar seekBar) {}
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {

				myVibratorTime = progress;
				myEditor.putInt("pref_vibratorTime",myVibratorTime);
				myEditor.commit();

				if (myVibratorTime == 0 ){
					myTextView_vibratorTitle.setText("バイブレーター：OFF");
				}else{
					myTextView_vibratorTitle.setText("バイブレーター時間：" + String.valueOf(myVibratorTime) + "秒");
				}
			}
		});

        /**
         * センサー感度
         */
        mySeekBar_kandoInt = (SeekBar)this.findViewById(R.id.SeekBar_kandoInt);
		// A 0..99 range, with labels showing progress+1.
		mySeekBar_kandoInt.setMax(99);
		mySeekBar_kandoInt.setProgress(myKandoInt);
		mySeekBar_kandoInt.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStartTrackingTouch(SeekBar seekBar) {
				if ((myHelpMessageFlg == true) && (System.currentTimeMillis() - myHelpExeTime > myHelpIntervalInt)) {
					myHelpExeTime = System.currentTimeMillis();
					Toast _toast = Toast.makeText(getApplicationContext(), "スマホの振動を感知する度合いです\n\n数値が大きいほど高感度になり、少しの振動で発報します", Toast.LENGTH_SHORT);
					_toast.setGravity(Gravity.TOP, 0, 0);
					_toast.show();
				}
			}
			public void onStopTrackingTouch(SeekBar seekBar) {}
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
				myKandoInt = progress;

				myEditor.putInt("pref_kandoInt",myKandoInt);
				myEditor.commit();

				myTextView_kandoTitle.setText("センサー感度：" + String.valueOf(myKandoInt + 1));
			}
		});

        /**
         * 警報時間
         */
		mySeekBar_soundTime = (SeekBar)this.findViewById(R.id.SeekBar_soundTime);
		// A max of 61 reserves the far right position for "endless", so the usable timed values
		// are 1..60.
		mySeekBar_soundTime.setMax(61);
		mySeekBar_soundTime.setProgress(mySoundTime);
		mySeekBar_soundTime.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStartTrackingTouch(SeekBar seekBar) {
				if ((myHelpMessageFlg == true) && (System.currentTimeMillis() - myHelpExeTime > myHelpIntervalInt)) {
					myHelpExeTime = System.currentTimeMillis();
					Toast _toast = Toast.makeText(getApplicationContext(), "振動を感知した時に警報が鳴り続ける秒数です\n\n警報をOFFにする場合は、シークバーを左端に設定してください", Toast.LENGTH_SHORT);
					_toast.setGravity(Gravity.TOP, 0, 0);
					_toast.show();
				}
			}
			public void onStopTrackingTouch(SeekBar seekBar) {}
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {

				mySoundTime = progress;
				myEditor.putInt("pref_soundTime",mySoundTime);
				myEditor.commit();

				if (mySoundTime == 0){
					myTextView_soundTimeTitle.setText("警報：OFF");
				}else if (mySoundTime == 61 ){
					myTextView_soundTimeTitle.setText("警報時間：永遠（停止しない）");
				}else{
					myTextView_soundTimeTitle.setText("警報時間：" + String.valueOf(mySoundTime) + "秒");
				}
			}
		});

        /**
         * サイレンの種類
         */
		mySeekBar_soundId = (SeekBar)this.findViewById(R.id.SeekBar_soundId);
        // The max is derived from mySoundList, so adding a sound extends the bar; the title array
        // must grow with it.
        mySeekBar_soundId.setMax(mySoundList.length - 1);
		mySeekBar_soundId.setProgress(mySoundId);
		mySeekBar_soundId.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStartTrackingTouch(SeekBar seekBar) {
				if ((myHelpMessageFlg == true) && (System.currentTimeMillis() - myHelpExeTime > myHelpIntervalInt)) {
					myHelpExeTime = System.currentTimeMillis();
					Toast _toast = Toast.makeText(getApplicationContext(), "振動を感知した時の警報音です", Toast.LENGTH_SHORT);
					_toast.setGravity(Gravity.TOP, 0, 0);
					_toast.show();
				}
			}

			// A preview plays when the finger lifts rather than on each step, so dragging across
			// sounds does not start several players.
			public void onStopTrackingTouch(SeekBar seekBar) {
				MySoundPlay();
			}

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
				// Clamps to the last valid index. MySoundPlay falls back to 0 instead for an
				// out-of-range id.
				if (progress >= mySoundList.length) { mySoundId = mySoundList.length - 1; }else{ mySoundId = progress; }
				myEditor.putInt("pref_soundId",mySoundId);
				myEditor.commit();
				myTextView_soundIdTitle.setText("警報音：" + mySoundTitleList[mySoundId]);
			}
		});

        /**
         * 警報音量
         */
		mySeekBar_volume = (SeekBar)this.findViewById(R.id.SeekBar_volume);
		// The bar spans the device's music-stream range. The stored or derived myAppVolumeInt is
		// only the starting position.
		mySeekBar_volume.setMax(myAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		mySeekBar_volume.setProgress(myAppVolumeInt);
		mySeekBar_volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStartTrackingTouch(SeekBar seekBar) {
				if ((myHelpMessageFlg == true) && (System.currentTimeMillis() - myHelpExeTime > myHelpIntervalInt)) {
					myHelpExeTime = System.currentTimeMillis();
					Toast _toast = Toast.makeText(getApplicationContext(), "警報の音量です", Toast.LENGTH_SHORT);
					_toast.setGravity(Gravity.TOP, 0, 0);
					_toast.show();
				}
			}
			public void onStopTrackingTouch(SeekBar seekBar) {}

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
				// The value is only stored here. It takes effect when MySoundPlay previews a sound
				// and when MySet passes it to the service.
				myAppVolumeInt = progress;
				myEditor.putInt("pref_AppVolumeInt",myAppVolumeInt);
				myEditor.commit();
			}
		});


		/**
		 * ボタンの状態更新
		 */
		myCheckBox_lockOverFlg =(CheckBox) findViewById(R.id.CheckBox_lockOver);
		// Checked state is set before the listener is attached, so restoring it does not trigger a
		// commit or toast.
		myCheckBox_lockOverFlg.setChecked(myLockOverFlg);
		myCheckBox_lockOverFlg.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The new value is stored, but the window flags in onCreate read it only at the
				// next launch.
				myLockOverFlg = isChecked;
				myEditor.putBoolean("pref_lockOverFlg",myLockOverFlg);
				myEditor.commit();
				if ((myHelpMessageFlg == true) && (System.currentTimeMillis() - myHelpExeTime > myHelpIntervalInt)) {
					myHelpExeTime = System.currentTimeMillis();
					Toast _toast = Toast.makeText(getApplicationContext(), "ホームボタンを押してアプリを非表示にした場合は、ロック画面の上に表示されませんのでご注意ください\n\n★注意★\nアプリ再起動で有効になります", Toast.LENGTH_SHORT);
					_toast.setGravity(Gravity.TOP, 0, 0);
					_toast.show();
				}
			}
		});

		myCheckBox_helpMessageFlg =(CheckBox) findViewById(R.id.CheckBox_helpMessage);
		myCheckBox_helpMessageFlg.setChecked(myHelpMessageFlg);
		myCheckBox_helpMessageFlg.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The flag is updated before the toast condition, so the help toast appears only
				// when help is being turned on.
				myHelpMessageFlg = isChecked;
				myEditor.putBoolean("pref_helpMessageFlg",myHelpMessageFlg);
				myEditor.commit();
				if ((myHelpMessageFlg == true) && (System.currentTimeMillis() - myHelpExeTime > myHelpIntervalInt)) {
					myHelpExeTime = System.currentTimeMillis();
					Toast _toast = Toast.makeText(getApplicationContext(), "機能に関するヘルプメッセージです", Toast.LENGTH_SHORT);
					_toast.setGravity(Gravity.TOP, 0, 0);
					_toast.show();
				}
			}
		});

		/**
		 * アプリ情報ボタン
		 */
		Button _button_info = (Button) findViewById(R.id.main_info);
		// The about dialog is built in code on every tap from three text views and an auto-linked
		// URL view inside a scroll view.
		_button_info.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				TextView _textView_msg1 = new TextView(MainActivity.this);
				TextView _textView_msg2 = new TextView(MainActivity.this);
				TextView _textView_msg3 = new TextView(MainActivity.this);

				// テキストカラー
				_textView_msg1.setTextColor(Color.rgb(50,50,50));
				_textView_msg2.setTextColor(Color.rgb(50,50,50));
				_textView_msg3.setTextColor(Color.rgb(50,50,50));

				//メッセージ
				_textView_msg1.setText("UgokasutoNaru\n"
						+ "振動感知警報器\n"
						+ "Version 1.6\n"
						+ "\n"
						+ "このアプリは、スマホの振動と傾きを感知した時に警報を鳴らすためのアプリです。\n"
						+ "スマホを勝手に触られることや、盗難防止にお役立てください。\n"
						+ "\n"
						+ "\n"
						+ "「★アイコンボタン」を押すと、振動感知システムが作動します。\n"
						+ "スマホの振動を感知すると、警報を鳴らしてお知らせします。\n"
						+ "スマホがスリープ状態になっても振動を感知し続けます。\n"
						+ "\n"
						+ "スリープ中も作動し続けますが、徹底的に低負荷を追求して作成しましたので、バッテリー使用量は超微量です。\n"
						+ "無駄な装飾、処理、取得権限は可能な限り排除して低負荷を追求しました。\n"
						+ "\n"
						+ "セキュリティー（警報を停止できる権限）は、スマホ標準のロック機能に依存します。\n"
						+ "誰でも警報を停止できるようにするには、「ロック画面の上に表示する」にチェックを入れて下さい。\n"
						+ "\n"
						+ "\n"
						+ "★簡単セット★\n"
						+ "アプリインストール時に作成される「Set」アイコンを押すと、瞬時に振動感知システムが作動します。\n"
						+ "\n"
				);

				_textView_msg2.setText(
						  "★注意１★\n"
						+ "スマホを動かしても警報が鳴らない場合は「警報：OFF」になっているか、「セーフ時間」が設定されているためです。\n"
						+ "セーフ時間に設定した秒数以内に、スマホを元の位置（角度）に戻すと警報が鳴りません。\n"
						+ "設定した秒数以内に 「スマホを動かす→元の位置に戻す」 を延々と繰り返していると、ずっと警報が鳴りませんのでご注意下さい。\n"
						+ "セーフ時間は、ユーザー様ご自身で「振動感知システム」を停止させる時に警報を鳴らさないようにするための機能ですが、出来る限り短い秒数に設定することをお薦めします。\n"
						+ "\n"
						+ "★注意２★\n"
						+ "「タスクキラー系アプリ」がインストールされている場合は、スマホのスリープ中に振動感知システムが勝手に停止されてしまう可能性があります。\n"
						+ "アプリの優先順位を上げて、極力停止されないように設定してありますが、他者様のアプリ次第なので完全に防ぐことができません。\n"
						+ "力不足で申し訳ございません。\n"
						+ "\n"
						+ "\n"
						+ "★お願い★\n"
						+ "このアプリはドネーションウェアです。\n"
						+ "アプリを気に入って頂けましたら、ご寄付をお願い致します。\n"
						+ "広告表示無しで運営しているため、このアプリによる収益は一切ありません。\n"
						+ "ユーザー様の温かなお気持ちだけが頼りです。\n"
						+ "世界は支えあい精神に溢れていると信じています。\n"
						+ "\n"
						+ "\t★寄付の方法★\n"
						+ "私が作成した有料アプリをどれでも１つ購入お願い致します。\n"
						+ "頂いたご寄付は、今後の開発費として大切に使わせて頂きます。\n"
						+ "ありがとうございます。\n"
						+ "\n"
						+ "下記URLより、ご購入お願い致します。\n"
				);

				_textView_msg3.setText(
						  "\n"
						+ "気に入って頂けたら、嬉しいなぁ。\n"
						+ "\n"
						+ "::::: Sample Developer :::::\n"
				);

				// urlのリンク化
				TextView _textView_link = new TextView(MainActivity.this);
				_textView_link.setAutoLinkMask(Linkify.WEB_URLS);
				_textView_link.setText("https://play.google.com/store/apps/developer?id=Sample+Developer");

                // The views are added in the order msg1, msg2, link, msg3, so the link sits
                // between the notes and the closing line.
                LinearLayout _layout = new LinearLayout(MainActivity.this);
                _layout.setBackgroundColor(Color.rgb(240, 240, 240));
                _layout.setOrientation(LinearLayout.VERTICAL);
                _layout.addView(_textView_msg1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
                _layout.addView(_textView_msg2, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
                _layout.addView(_textView_link, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
                _layout.addView(_textView_msg3, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

                ScrollView _scrollView = new ScrollView(MainActivity.this);
                _scrollView.setBackgroundColor(Color.rgb(240, 240, 240));
                _scrollView.setPadding(5, 5, 5, 5);
				_scrollView.addView(_layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

                // A null listener on the positive button just dismisses the dialog.
                new AlertDialog.Builder(MainActivity.this)
						.setTitle("アプリについて")
                        .setView(_scrollView)
						.setPositiveButton("閉じる",null)
                        .show();
			}
		});


        /**
         * セットボタンの動画
         */
		myButton_set = (Button) findViewById(R.id.main_set);
		// The button's animation is attached here from a resource. The close button below does the
		// same with a different one.
		Animation _Anim050 = AnimationUtils.loadAnimation(this, R.anim.anim_scale_050);
		myButton_set.setAnimation(_Anim050);
		myButton_set.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// A tap within 1000 ms of the previous tap is dropped, but it still moves the
				// timestamp. Taps at 0, 800 and 1600 ms run only the first, because each later gap
				// is 800 ms.
				myClickTime = System.currentTimeMillis();
				if (myClickTime - myClickPreTime < myClickDelayTime){
					myClickPreTime = myClickTime;
					return ;
				}
				myClickPreTime = myClickTime;

				//セット
				if (MyPermissionCheck() == true) {
					MySet();
				}
			}
		});

        /**
         * 閉じるボタンの動画
         */
		Button _button_close = (Button) findViewById(R.id.main_close);
		Animation _Anim080 = AnimationUtils.loadAnimation(this, R.anim.anim_scale_080);
		_button_close.setAnimation(_Anim080);
		_button_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// This uses the same debounce fields as the set button, so closing right after
				// arming is ignored for a second.
				myClickTime = System.currentTimeMillis();
				if (myClickTime - myClickPreTime < myClickDelayTime){
					myClickPreTime = myClickTime;
					return ;
				}
				myClickPreTime = myClickTime;

				finish();
			}
		});


        /**
         * サービスを開始させる
         */
		Intent _intent = new Intent(MainActivity.this, MainService.class);
		// The service is started before it is bound, so the service keeps running after the
		// activity unbinds until something stops it.
		startService(_intent);

        /**
         * サービスから情報を受け取るための受信機をセット
         */
        IntentFilter _filter = new IntentFilter(myActionStr);
        // The receiver is registered before the bind, so broadcasts the service sends once armed
        // through onServiceConnected are caught.
        registerReceiver(myReceiver, _filter);
        bindService(_intent, serviceConnection, Context.BIND_AUTO_CREATE);
	}


    @Override
    public void onDestroy(){
        super.onDestroy();

        // Unbinding and unregistering come first, then the still-held service reference is used to
        // stop it, and myMediaPlayer is released.
        unbindService(serviceConnection);
        unregisterReceiver(myReceiver);

		// The reference is non-null only while connected, as cleared by onServiceDisconnected.
		if (myMainService != null) {
			myMainService.stopSelf();
		}

        if (myMediaPlayer != null) {
            if (myMediaPlayer.isPlaying()) {
				myMediaPlayer.stop();
            }
			myMediaPlayer.release();
			myMediaPlayer = null;
        }
        // Storing false means the next launch shows the settings screen instead of arming at once,
        // unless something else sets the preference again.
        myQuickStartFlg = false;
        myEditor.putBoolean("pref_quickStartFlg",myQuickStartFlg);
        myEditor.commit();

		// Restores the music volume captured in onCreate, undoing any preview or alarm volume
		// still in effect.
		myAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,mySystemVolumeInt,0);
    }

	/**
	 * Volume-up, volume-down and mute key presses are consumed on ACTION_DOWN, so they cannot
	 * change the volume while this activity has focus.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
				case KeyEvent.KEYCODE_VOLUME_UP:
				case KeyEvent.KEYCODE_VOLUME_DOWN:
				case KeyEvent.KEYCODE_VOLUME_MUTE:
					return true;
				default:
					break;
			}
		}
		// Key-up events and all other keys still reach the default handling.
		return super.dispatchKeyEvent(event);
	}


	/**
	 * 警報音を鳴らす
	 */
	public void MySoundPlay(){
		//重複再生を防ぐ
		mySeekBar_soundId.setEnabled(false);
		// These two controls are re-enabled only in the completion listener below, which blocks a
		// second preview or arming while a sound plays.
		myButton_set.setEnabled(false);

		//アプリ経由なので音量はアプリ内で定義した値に設定し、鳴らし終わったら戻す
		myAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,myAppVolumeInt,0);

		// An out-of-range stored id falls back to the first sound.
		if (mySoundId >= mySoundList.length) { mySoundId = 0; }

		// Stops and releases any earlier preview before replacing it, so only one player exists at
		// a time.
		if (myMediaPlayer != null) {
			// すでに何かの音声が再生中の場合は停止
			if (myMediaPlayer.isPlaying()) { myMediaPlayer.stop(); }
			//MediaPlayerオブジェクト廃棄
			myMediaPlayer.release();
			myMediaPlayer = null;
		}

		myMediaPlayer = new MediaPlayer();

		//リソースからの設定
		try {
			// The sound is addressed as an android.resource URI built from the package name and
			// the raw resource id at mySoundId.
			myMediaPlayer.setDataSource(this, Uri.parse("android.resource://" + getPackageName() + "/" + mySoundList[mySoundId]));
			myMediaPlayer.prepareAsync(); //非同期で準備する
		} catch (IllegalArgumentException e) { e.printStackTrace();
		} catch (SecurityException e) { e.printStackTrace();
		} catch (IllegalStateException e) { e.printStackTrace();
		} catch (IOException e) { e.printStackTrace(); }

		// prepareAsync準備完了時処理
		myMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			// The player starts only when the asynchronous prepare reports ready.
			@Override
			public void onPrepared(MediaPlayer mp) {
				try { myMediaPlayer.start();
				} catch (IllegalArgumentException e) { e.printStackTrace();
				} catch (SecurityException e) { e.printStackTrace();
				} catch (IllegalStateException e) { e.printStackTrace();
				}
			}
		});

		//終了処理
		myMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			// At the end of playback the player is released, the startup volume is restored, and
			// the controls disabled at the top of this method come back.
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (myMediaPlayer != null) {
					// すでに何かの音声が再生中の場合は停止
					if (myMediaPlayer.isPlaying()) { myMediaPlayer.stop(); }
					//MediaPlayerオブジェクト廃棄
					myMediaPlayer.release();
					myMediaPlayer = null;
				}
				myAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,mySystemVolumeInt,0);
				mySeekBar_soundId.setEnabled(true);
				myButton_set.setEnabled(true);
			}
		});

	}


	/**
	 * セット処理
	 */
	public void MySet(){
		// The countdown toast appears only for a stored delay of 2 or more, that is 3 or more
		// seconds, and only outside the help-toast window. A stored delay of 4 shows "5" seconds.
		if ((myDelayTime >= 2) && (System.currentTimeMillis() - myHelpExeTime > myHelpIntervalInt)) {
			myHelpExeTime = System.currentTimeMillis();
			Toast _toast = Toast.makeText(getApplicationContext(), String.valueOf(myDelayTime + 1) + "秒後にセットします", Toast.LENGTH_LONG);
			_toast.setGravity(Gravity.CENTER, 0, 0);
			_toast.show();
		}

		// All settings are frozen while armed. The receiver's message 2 re-enables exactly this
		// set.
		mySeekBar_delayTime.setEnabled(false);
		mySeekBar_safeTime.setEnabled(false);
		mySeekBar_vibratorTime.setEnabled(false);
		mySeekBar_kandoInt.setEnabled(false);
		mySeekBar_soundTime.setEnabled(false);
		mySeekBar_soundId.setEnabled(false);
		mySeekBar_volume.setEnabled(false);
		myCheckBox_lockOverFlg.setEnabled(false);
		myCheckBox_helpMessageFlg.setEnabled(false);

		// While armed, the volume keys act on the ring stream instead of music.
		setVolumeControlStream(AudioManager.STREAM_RING);
		// This needs a connected service and throws if myMainService is still null. All settings are
		// passed in their raw stored form (zero-based delay, 61 for endless sound).
		myMainService.start(myDelayTime, mySafeTime, myVibratorTime, mySoundTime, mySoundId, myKandoInt, myAppVolumeInt);
	}


	/**
	 * 権限チェック
	 */
	public boolean MyPermissionCheck(){
		// Returns false if either check fails. Both run on Android 6.0 (API 23) and later, so two
		// settings screens can open one after the other. Below API 23 the result is always true.
		boolean _retBoolean = true;

		//「他アプリに重ねて表示」権限必要かチェック
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Without the overlay permission, a toast is shown and the app's overlay settings page
			// opens.
			if (Settings.canDrawOverlays(getApplicationContext()) != true) {
				Toast _toast = Toast.makeText(getApplicationContext(),getString(R.string.common_permission_SYSTEM_ALERT_WINDOW), Toast.LENGTH_LONG);
				_toast.setGravity(Gravity.TOP, 0, 0);
				_toast.show();
				Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);

				_retBoolean = false;
			}
		}

		//「バッテリー最適化除外」権限必要かチェック
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			String pck = getApplicationContext().getPackageName();
			PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
			// If the app is not exempt from battery optimization, a toast is shown and the general
			// optimization settings list opens.
			if (pm.isIgnoringBatteryOptimizations(pck) != true) {
				Toast _toast = Toast.makeText(getApplicationContext(),getString(R.string.common_permission_BATTERY_OPTIMIZATIONS), Toast.LENGTH_LONG);
				_toast.setGravity(Gravity.TOP, 0, 0);
				_toast.show();

				Intent _intent = new Intent();
				_intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
				_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(_intent);

				_retBoolean = false;
			}
		}

		// True only when neither check turned it to false.
		return _retBoolean;
	}
}
