/*
 * Runs a two-deck DJ screen on top of an Engine: decks A and B each load a file picked through
 * AudiosAct and play it as an engine track. Each deck's touch controls (disc jog, waveform scrub,
 * cue buttons and slots, loop pads, FX pad, EQ and volume sliders, tempo, sync) become engine
 * calls on that deck's track id, and the crossfader acts on both decks. Engine callbacks, plus a
 * MainHandler that polls the position every 100 ms while a deck plays, feed the results back into
 * the disc angle, both waveforms and the remaining-time text. Per-deck loaded, analyzed and
 * playing flags are the shared state that decides which controls respond. Loading always resets
 * the deck, registers the callback and then calls addToMain; the disc becomes usable only after
 * LoadSuccess. The screen also records the mix to a WAV file and saves it, fires twelve sample
 * pads, and shows or hides ads and lock badges from preferences and broadcasts.
 */
package com.lordavia.audiofitplus.acts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RawRes;
import android.support.v4.app.ActivityCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lordavia.audiofitplus.R;
import com.lordavia.audiofitplus.engine.Engine;
import com.lordavia.audiofitplus.util.AudioLibrary;
import com.lordavia.audiofitplus.widget.EffectTouchView;
import com.lordavia.audiofitplus.widget.RotatView;
import com.lordavia.audiofitplus.widget.VerticalSeekBar;
import com.lordavia.common.MyApp;
import com.lordavia.common.ReviewTracker;
import com.lordavia.common.StorageDirs;
import com.lordavia.common.act.PageActivity;
import com.lordavia.common.ads.NativeAdProvider;
import com.lordavia.common.ads.PageSwitchAdManager;
import com.lordavia.common.dialog.ExitDialogFragment;
import com.lordavia.common.widget.ActionDialog;
import com.lordavia.common.widget.AdProgressDialog;
import com.lordavia.common.widget.AudioDetailDialog;
import com.lordavia.common.widget.FullWaveFormView;
import com.lordavia.common.widget.PermissionTipDialog;
import com.lordavia.common.widget.RollWaveFormView;
import com.lordavia.common.widget.SaveFileDialog;
import com.lordavia.common.widget.WaveformView;
import com.lordavia.core.common.BannerAdView;
import com.lordavia.core.common.Logger;
import com.lordavia.core.common.ads.BannerSize;
import com.lordavia.core.common.util.HelpLauncher;
import com.lordavia.core.common.util.TimeFormatter;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Acts as the click and long-click listener for most buttons. onClick and onLongClick tell the
 * sender apart by view id, or by identity for views that share ids across the two deck layouts.
 */
public class MainActivity extends PageActivity implements View.OnClickListener, View.OnLongClickListener {
	private Engine engine;
	private MainHandler uiHandler;

	private RotatView discA;
	private RotatView discB;
	private ImageButton addMusicButtonA;
	private ImageButton addMusicButtonB;
	private ImageButton eqButton;
	private ImageButton fxButton;
	private ImageButton recordButton;
	private View midLayout;
	private LinearLayout eqLayoutA;
	private LinearLayout eqLayoutB;
	private LinearLayout fxLayoutA;
	private LinearLayout fxLayoutB;
	private View switchWaveSmall;
	private View switchWaveBig;
	private View fullWaveLayout;
	private View rollWaveLayout;
	private FullWaveFormView waveViewA;
	private FullWaveFormView waveViewB;
	private RollWaveFormView rollWaveViewA;
	private RollWaveFormView rollWaveViewB;
	private Button cueButtonA;
	private Button cueButtonB;
	private Button syncButtonA;
	private Button syncButtonB;
	private TextView titleTextA;
	private TextView timeTextA;
	private TextView titleTextB;
	private TextView timeTextB;
	private ImageButton playButtonA;
	private ImageButton playButtonB;
	private ImageButton loopButton;
	private ImageButton settingButton;
	private ImageButton awardButton;
	/**
	 * Engine handle for deck A. It starts as the fixed main-player id and is replaced by the value
	 * addToMain returns. showLoadErrorA sets it back to the fixed id after a failed load.
	 */
	private long trackIdA = Engine.MainPlayerAID;
	private long trackIdB = Engine.MainPlayerBID;
	/**
	 * Track length in milliseconds, taken at LoadSuccess. Remaining time is shown as "-" +
	 * (duration - position), so this must be set before the polling messages start.
	 */
	private long durationA;
	private long durationB;
	private SeekBar tempoSeekBarA;
	private SeekBar tempoSeekBarB;
	private BannerAdView adView;
	private LinearLayout adLayout;
	/**
	 * Set on LoadSuccess and cleared by resetDeck. While false, the disc, play button and cue
	 * controls open the file picker instead of acting on the engine.
	 */
	private boolean loadedA = false;
	private boolean loadedB = false;
	/**
	 * Set once the engine reports analysis. Sync, the loop button and the slip loop pads do
	 * nothing until both the relevant deck flags are true.
	 */
	private boolean analyzedA = false;
	private boolean analyzedB = false;
	/**
	 * Raised just before the picker is launched and cleared in onActivityResult. Until then a tap
	 * on an empty disc cannot open a second picker.
	 */
	private boolean pickingA = false;
	private boolean pickingB = false;
	/**
	 * Play state as this screen last requested it. MainHandler reads it to decide whether to keep
	 * rescheduling its 100 ms position refresh.
	 */
	boolean playingA = false;
	boolean playingB = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		setupPage();

		// The engine must exist before initViews runs, because initViews adds every pad sample to
		// the engine pool.
		engine = new Engine(this);
		initViews();
		setupAds();

		getSharedPreferences("PRE_DEFAULT", Context.MODE_PRIVATE);
		// Lock badges are hidden at start-up. The receiver registered next hides them again, or
		// hides the ads, when a later broadcast asks; onDestroy unregisters it.
		hideLockViews();
		ReviewTracker.registerHideLocks(trackReceiver);
		ReviewTracker.registerHideAds(trackReceiver);
		uiHandler = new MainHandler(this);
		NativeAdProvider.getInstance().load(NativeAdProvider.exitAd, null);

		// The flag is an instance field, so a recreated activity runs the check again.
		// requestLocationPermission only prompts when the permission is not yet granted.
		if (MyApp.isOverseasBuild() && !locationChecked) {
			requestLocationPermission();
			locationChecked = true;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Ads show only when a banner exists, no ad-free period is active and removal was not
		// bought. KEY_NO_AD_EXPIRE holds an end time in epoch ms, with -1 meaning none; an end
		// time still in the future hides the ads.
		SharedPreferences preferences = getSharedPreferences("PRE_DEFAULT", Context.MODE_PRIVATE);
		long duration = preferences.getLong("KEY_NO_AD_EXPIRE", -1L);
		if(adView != null && (duration == -1L || System.currentTimeMillis() >= duration)
				&& !preferences.getBoolean("KEY_IS_BUY_REMOVE_AD", false)){
			//展示广告
			adLayout.setVisibility(View.VISIBLE);
		}else{
			//移除广告
			hideAds();
		}

		// The banner is resumed, paused and destroyed in step with the activity lifecycle.
		if (adView != null) {
			adView.resume();
		}
	}

	@Override
	protected void onDestroy() {
		Logger.log("onDestroy");
		// The receiver is unregistered and the engine released before super.onDestroy.
		ReviewTracker.unregister(trackReceiver);
		engine.release();
		super.onDestroy();
		if (adView != null) {
			adView.destroy();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (adView != null) {
			adView.pause();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A first back press opens the exit dialog and consumes the event instead of finishing the
		// activity. Auto-repeat events from a held key go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			showExitDialog();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both picking flags are cleared on every result, including a cancelled pick, so the discs
		// can open the picker again.
		pickingA = false;
		pickingB = false;
		if (resultCode == RESULT_OK) {
			Uri uri = data.getData();
			if (uri != null && !TextUtils.isEmpty(uri.getPath())) {
				// Request code 1 comes from pickFileA and 2 from pickFileB. Results without a
				// usable path are ignored, and the deck keeps whatever state it had.
				if (requestCode == 1) {
					loadTrackA(uri);
				} else if (requestCode == 2) {
					loadTrackB(uri);
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void initViews() {
		adLayout = findViewById(R.id.lvAds);

		midLayout = findViewById(R.id.midRl);
		rollWaveLayout = findViewById(R.id.rlRollWaveView);
		fullWaveLayout = findViewById(R.id.llFullWaveView);
		switchWaveSmall = findViewById(R.id.switchWaveSmall);
		switchWaveBig = findViewById(R.id.switchWaveBig);
		waveViewA = findViewById(R.id.waveViewA);
		waveViewB = findViewById(R.id.waveViewB);
		waveViewA.setWaveColor(R.color.a_main_color);
		waveViewB.setWaveColor(R.color.b_main_color);
		waveViewA.setOnTouchListener(waveTouchListener);
		waveViewB.setOnTouchListener(waveTouchListener);

		// The screen density scales the waveform labels so they keep the same physical size on
		// every display.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		float density = dm.density;
		waveViewA.setLabelScale(density);
		waveViewB.setLabelScale(density);
		rollWaveViewA = findViewById(R.id.rollWaveViewA);
		rollWaveViewB = findViewById(R.id.rollWaveViewB);
		rollWaveViewA.setWaveColor(R.color.a_main_color);
		// The two rolling waveforms share one strip. Deck A draws from the top edge and deck B
		// from the bottom.
		rollWaveViewA.setWaveOrientation(WaveformView.WaveOrientation.TOP);
		rollWaveViewB.setWaveColor(R.color.b_main_color);
		rollWaveViewB.setWaveOrientation(WaveformView.WaveOrientation.BOTTOM);

		timeTextA = findViewById(R.id.timeA);
		timeTextB = findViewById(R.id.timeB);

		loopButton = findViewById(R.id.loop);
		eqButton = findViewById(R.id.eq);
		fxButton = findViewById(R.id.fx);
		recordButton = findViewById(R.id.record);
		recordButton.setOnClickListener(this);

		addMusicButtonA = findViewById(R.id.addMusicA);
		addMusicButtonB = findViewById(R.id.addMusicB);

		cueButtonA = findViewById(R.id.cueA);
		cueButtonB = findViewById(R.id.cueB);
		titleTextA = findViewById(R.id.tvTitleA);
		titleTextB = findViewById(R.id.tvTitleB);
		// Selecting the title views lets a marquee ellipsize setting scroll long file names.
		titleTextA.setSelected(true);
		titleTextB.setSelected(true);
		syncButtonA = findViewById(R.id.syncTopA);
		syncButtonB = findViewById(R.id.syncTopB);
		playButtonA = findViewById(R.id.playBtnA);
		playButtonB = findViewById(R.id.playBtnB);
		discA = findViewById(R.id.playA);
		// Jogging stays off until LoadSuccess, because a deck with no track has no duration to map
		// degrees onto.
		discA.setCanRotate(false);
		Bitmap discBitmapA = BitmapFactory.decodeResource(getResources(), R.drawable.cd_left);
		discA.setRotatBitmap(discBitmapA);
		discA.setDegreeListener(new RotatView.DegreeListener() {
			// Disc angle at the start of the current touch. onDegreeChanged sends the jog offset
			// relative to it.
			private float jogStartA;

			@Override
			public void onDegreeBegin(float degree) {
				jogStartA = degree;
				// Stops the 100 ms position refresh for deck A, so polling does not overwrite the
				// disc angle while the user holds it.
				engine.jogTouchBegin(trackIdA, 3600, 1, 500);
				uiHandler.removeMessages(1);
			}

			@Override
			public void onDegreeChanged(float degree) {
				// Degrees turned since the touch began, truncated to an int. A start at 100.0 and
				// a current angle of 130.7 send 30.
				int offset = (int) (degree - jogStartA);
				engine.jogTick(trackIdA, offset, true, 0.3f, 2000, true);
			}

			@Override
			public void onDegreeEnd(float degree) {
				engine.jogTouchEnd(trackIdA, 1.0f, false);
				// One disc degree stands for 10 ms of audio, the same scale that LoadSuccess sets
				// with setMaxDegree(duration / 10). A release at 1800 degrees seeks to 18000
				// ms.
				double position = 10.0f * degree;
				engine.seek(trackIdA, position);
				// The seek is issued now and repeated 100 ms later by message 3. Message 3 also
				// moves both waveforms and the time text to the release point, and resumes
				// playback and polling if the deck is playing.
				Message msg = uiHandler.obtainMessage(3);
				msg.obj = position;
				uiHandler.sendMessageDelayed(msg, 100);
			}

			@Override
			public void onDegreeTap() {
				// Tapping an empty disc works like the add-music button. Once a track is loaded,
				// taps do nothing.
				if (!loadedA && !pickingA) {
					pickFileA();
				}
			}
		});
		discB = findViewById(R.id.playB);
		discB.setCanRotate(false);
		Bitmap discBitmapB = BitmapFactory.decodeResource(getResources(), R.drawable.cd_right);
		discB.setRotatBitmap(discBitmapB);
		discB.setDegreeListener(new RotatView.DegreeListener() {
			float jogStartB;

			@Override
			public void onDegreeBegin(float degree) {
				jogStartB = degree;
				engine.jogTouchBegin(trackIdB, 3600, 1, 500);
				uiHandler.removeMessages(2);
			}

			@Override
			public void onDegreeChanged(float degree) {
				int offset = (int) (degree - jogStartB);
				engine.jogTick(trackIdB, offset, true, 0.3f, 2000, true);
			}

			@Override
			public void onDegreeEnd(float degree) {
				engine.jogTouchEnd(trackIdB, 1.0f, false);
				double position = 10.0f * degree;
				engine.seek(trackIdB, position);
				Message msg = uiHandler.obtainMessage(4);
				msg.obj = position;
				uiHandler.sendMessageDelayed(msg, 100);
			}

			@Override
			public void onDegreeTap() {
				if (!loadedB && !pickingB) {
					pickFileB();
				}
			}
		});
		awardButton = findViewById(R.id.ivAward);
		settingButton = findViewById(R.id.ivSetting);
		// The crossfader and both tempo sliders share seekBarListener, which tells them apart by
		// view id.
		SeekBar crossfaderSeekBar = findViewById(R.id.volABSeekBar);
		crossfaderSeekBar.setOnSeekBarChangeListener(seekBarListener);
		tempoSeekBarA = findViewById(R.id.tempoASeekBar);
		tempoSeekBarA.setOnSeekBarChangeListener(seekBarListener);
		tempoSeekBarB = findViewById(R.id.tempoBSeekBar);
		tempoSeekBarB.setOnSeekBarChangeListener(seekBarListener);


		addMusicButtonA.setOnClickListener(this);
		addMusicButtonB.setOnClickListener(this);
		cueButtonA.setOnTouchListener(cueTouchListener);
		cueButtonB.setOnTouchListener(cueTouchListener);
		syncButtonA.setOnClickListener(this);
		syncButtonA.setOnLongClickListener(this);
		syncButtonB.setOnClickListener(this);
		syncButtonB.setOnLongClickListener(this);

		playButtonA.setOnClickListener(this);
		playButtonB.setOnClickListener(this);

		awardButton.setOnClickListener(this);
		settingButton.setOnClickListener(this);
		loopButton.setOnClickListener(this);
		eqButton.setOnClickListener(this);
		fxButton.setOnClickListener(this);

		// These fill the EQ, FX, loop and cue fields that the listeners use, so they must run
		// before any user input.
		initEqViews();
		initFxViews();
		initLoopViews();

		// Each pad view is mapped to a bundled raw sample. padViews keeps their order, and
		// padSounds keeps the source.
		View pad1 = findViewById(R.id.pad1);
		padViews.add(pad1);
		padSounds.put(pad1, R.raw.bass1);
		View pad2 = findViewById(R.id.pad2);
		padViews.add(pad2);
		padSounds.put(pad2, R.raw.drum2);
		View pad3 = findViewById(R.id.pad3);
		padViews.add(pad3);
		padSounds.put(pad3, R.raw.loop1);
		View pad4 = findViewById(R.id.pad4);
		padViews.add(pad4);
		padSounds.put(pad4, R.raw.lead4);
		View pad5 = findViewById(R.id.pad5);
		padViews.add(pad5);
		padSounds.put(pad5, R.raw.vocal0);
		View pad6 = findViewById(R.id.pad6);
		padViews.add(pad6);
		padSounds.put(pad6, R.raw.synth4);
		View pad7 = findViewById(R.id.pad7);
		padViews.add(pad7);
		padSounds.put(pad7, R.raw.bass2);
		View pad8 = findViewById(R.id.pad8);
		padViews.add(pad8);
		padSounds.put(pad8, R.raw.drum4);
		View pad9 = findViewById(R.id.pad9);
		padViews.add(pad9);
		padSounds.put(pad9, R.raw.loop4);
		View pad10 = findViewById(R.id.pad10);
		padViews.add(pad10);
		padSounds.put(pad10, R.raw.lead5);
		View pad11 = findViewById(R.id.pad11);
		padViews.add(pad11);
		padSounds.put(pad11, R.raw.vocal5);
		View pad12 = findViewById(R.id.pad12);
		padViews.add(pad12);
		padSounds.put(pad12, R.raw.synth5);

		// Loads each pad's sample into the engine pool once. The returned handle is kept in
		// padHandles for play, pause, seek and loop calls.
		for (int i = 0; i < padViews.size(); i++) {
			View pad = padViews.get(i);
			pad.setOnClickListener(padClickListener);
			pad.setOnLongClickListener(padLongClickListener);
			// A pad source may be a raw resource id or a file path string. Both kinds get a pool
			// handle, but the pad listeners only act on pads whose source is an Integer.
			if (padSounds.get(pad) instanceof Integer) {
				int resId = (int) padSounds.get(pad);
				Long soundId = engine.addToPool(resId, isRawResPlayable(resId));
				padHandles.put(pad, soundId);
			} else if (padSounds.get(pad) instanceof String) {
				Long soundId = engine.addToPool((String) padSounds.get(pad), 0, 0, false);
				padHandles.put(pad, soundId);
			}
		}

		// Badge views over four pads. hideLockViews hides them at start-up and again when a
		// broadcast asks.
		lockViews.add(findViewById(R.id.lock4));
		lockViews.add(findViewById(R.id.lock6));
		lockViews.add(findViewById(R.id.lock10));
		lockViews.add(findViewById(R.id.lock12));
		// The help button is hidden on non-overseas builds. Its click listener is still attached
		// either way.
		if(!MyApp.isOverseasBuild()){
			findViewById(R.id.ivHelp).setVisibility(View.GONE);
		}
		findViewById(R.id.ivHelp).setOnClickListener(this);
	}

	/**
	 * Returns false for every resource, so every raw pad sample is added to the pool with that
	 * flag off.
	 */
	private boolean isRawResPlayable(@RawRes int resId){
		return false;
	}

	/**
	 * Pad view to sample source, holding either an Integer raw resource id or a String path.
	 */
	private Map<View, Object> padSounds = new HashMap<>();
	/**
	 * Pad view to the engine pool handle created for it in initViews.
	 */
	private Map<View, Long> padHandles = new HashMap<>();

	// EQ effect view
	private VerticalSeekBar volSeekBarA;
	/**
	 * Deck A EQ sliders. In seekBarListener, high maps to band 3, mid to 2 and low to 1; the
	 * volume slider goes to onVol.
	 */
	private VerticalSeekBar eqHighSeekBarA;
	private VerticalSeekBar eqLowSeekBarA;
	private VerticalSeekBar eqMidSeekBarA;

	private VerticalSeekBar volSeekBarB;
	private VerticalSeekBar eqHighSeekBarB;
	private VerticalSeekBar eqLowSeekBarB;
	private VerticalSeekBar eqMidSeekBarB;

	/**
	 * Both decks include the same EQ layout, so each slider is looked up inside its own deck's
	 * container. Looking it up on the activity instead would return the first match only.
	 */
	private void initEqViews() {
		eqLayoutA = findViewById(R.id.layout_eq_a);
		volSeekBarA = eqLayoutA.findViewById(R.id.volSeekBar);
		eqHighSeekBarA = eqLayoutA.findViewById(R.id.eqHighSeekBar);
		eqLowSeekBarA = eqLayoutA.findViewById(R.id.eqLowSeekBar);
		eqMidSeekBarA = eqLayoutA.findViewById(R.id.eqMidSeekBar);
		volSeekBarA.setOnSeekBarChangeListener(seekBarListener);
		eqHighSeekBarA.setOnSeekBarChangeListener(seekBarListener);
		eqLowSeekBarA.setOnSeekBarChangeListener(seekBarListener);
		eqMidSeekBarA.setOnSeekBarChangeListener(seekBarListener);

		eqLayoutB = findViewById(R.id.layout_eq_b);
		volSeekBarB = eqLayoutB.findViewById(R.id.volSeekBar);
		eqHighSeekBarB = eqLayoutB.findViewById(R.id.eqHighSeekBar);
		eqLowSeekBarB = eqLayoutB.findViewById(R.id.eqLowSeekBar);
		eqMidSeekBarB = eqLayoutB.findViewById(R.id.eqMidSeekBar);
		volSeekBarB.setOnSeekBarChangeListener(seekBarListener);
		eqHighSeekBarB.setOnSeekBarChangeListener(seekBarListener);
		eqLowSeekBarB.setOnSeekBarChangeListener(seekBarListener);
		eqMidSeekBarB.setOnSeekBarChangeListener(seekBarListener);
	}

	// FX effect view
	private Spinner fxTypeSpinnerA;
	private Spinner fxTypeSpinnerB;
	/**
	 * Two-dimensional effect pads. Their effectListener sends the effect index and value for the
	 * touched deck.
	 */
	private EffectTouchView fxTouchViewA;
	private EffectTouchView fxTouchViewB;
	private View fxLockA;
	private View fxLockB;
	/**
	 * True while a finger is on that deck's FX pad. Releasing the lock does not switch the effect
	 * off mid-touch.
	 */
	private boolean fxTouchedA;
	private boolean fxTouchedB;

	private void initFxViews() {
		fxLayoutA = findViewById(R.id.layout_fx_a);
		fxTouchViewA = fxLayoutA.findViewById(R.id.fxValue);
		fxTypeSpinnerA = fxLayoutA.findViewById(R.id.fxType);
		fxLockA = fxLayoutA.findViewById(R.id.fx_lock);
		fxTouchViewA.setTouchViewImageResource(R.drawable.fx_left_value_point);
		fxTouchViewA.setEffectValueListener(effectListener);
		ArrayAdapter<String> fxTypeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
				getResources().getStringArray(R.array.fx_types));
		fxTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		fxTypeSpinnerA.setAdapter(fxTypeAdapter);
		fxTypeSpinnerA.setSelection(0);
		// Changing the effect type first turns off the running effect and recentres the pad, then
		// tells the engine which effect the pad now drives.
		fxTypeSpinnerA.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				engine.onFxOff(trackIdA);
				fxTouchViewA.reset();
				engine.onFxSelect(trackIdA, position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// The lock keeps an effect running after the finger lifts. Unlocking turns the effect off,
		// unless the pad is being touched at that moment.
		fxLockA.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (fxLockA.isSelected()) {
					if (!fxTouchedA) {
						engine.onFxOff(trackIdA);
						fxTouchViewA.reset();
					}
					fxLockA.setSelected(false);
				} else {
					fxLockA.setSelected(true);
				}
			}
		});

		fxLayoutB = findViewById(R.id.layout_fx_b);
		fxTouchViewB = fxLayoutB.findViewById(R.id.fxValue);
		fxTypeSpinnerB = fxLayoutB.findViewById(R.id.fxType);
		fxLockB = fxLayoutB.findViewById(R.id.fx_lock);
		fxTouchViewB.setTouchViewImageResource(R.drawable.fx_right_value_point);
		fxTouchViewB.setEffectValueListener(effectListener);
		// Deck B reuses deck A's adapter, so both spinners list the same effect types in the same
		// order.
		fxTypeSpinnerB.setAdapter(fxTypeAdapter);
		fxTypeSpinnerB.setSelection(0);
		fxTypeSpinnerB.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				engine.onFxOff(trackIdB);
				fxTouchViewB.reset();
				engine.onFxSelect(trackIdB, position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		fxLockB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (fxLockB.isSelected()) {
					if (!fxTouchedB) {
						engine.onFxOff(trackIdB);
						fxTouchViewB.reset();
					}
					fxLockB.setSelected(false);
				} else {
					fxLockB.setSelected(true);
				}
			}
		});
	}

	// Loop views

	private LinearLayout loopLayoutA;
	private LinearLayout loopLayoutB;
	private View slipLayoutA;
	private View slipButtonA;
	private View clearButtonA;
	/**
	 * Slip-loop beat views in layout order, 1/16, 1/8, 1/4, 1/2, 1 and 2. They are only used to
	 * clear the highlighted one.
	 */
	private List<View> loopBeatViewsA = new ArrayList<>();
	/**
	 * Index into Engine.LOOPBEATS for the loop button, kept between 0 and 10 by the plus and minus
	 * buttons.
	 */
	private int loopBeatIndexA = 5;
	private Button loopBpmButtonA;
	private View loopBpmAddA;
	private View loopBpmMinusA;

	private View slipLayoutB;
	private View slipButtonB;
	private View clearButtonB;
	private List<View> loopBeatViewsB = new ArrayList<>();
	private int loopBeatIndexB = 5;
	private Button loopBpmButtonB;
	private View loopBpmAddB;
	private View loopBpmMinusB;


	/**
	 * Wires both decks' loop panels, which share one layout. Each view is therefore looked up
	 * inside its own panel.
	 */
	private void initLoopViews() {
		loopLayoutA = findViewById(R.id.layout_loop_a);
		slipLayoutA = loopLayoutA.findViewById(R.id.layoutSlip);
		slipButtonA = loopLayoutA.findViewById(R.id.btnSlip);
		clearButtonA = loopLayoutA.findViewById(R.id.btnClear);
		loopBeatViewsA.add(loopLayoutA.findViewById(R.id.loopBpm1_16));
		loopBeatViewsA.add(loopLayoutA.findViewById(R.id.loopBpm1_8));
		loopBeatViewsA.add(loopLayoutA.findViewById(R.id.loopBpm1_4));
		loopBeatViewsA.add(loopLayoutA.findViewById(R.id.loopBpm1_2));
		loopBeatViewsA.add(loopLayoutA.findViewById(R.id.loopBpm1));
		loopBeatViewsA.add(loopLayoutA.findViewById(R.id.loopBpm2));
		loopBpmButtonA = loopLayoutA.findViewById(R.id.loopBpm);
		loopBpmAddA = loopLayoutA.findViewById(R.id.loopBpmAdd);
		loopBpmMinusA = loopLayoutA.findViewById(R.id.loopBpmMinus);
		cueSlotA1 = loopLayoutA.findViewById(R.id.cue1);
		cueSlotA2 = loopLayoutA.findViewById(R.id.cue2);
		cueSlotA3 = loopLayoutA.findViewById(R.id.cue3);
		cueSlotA4 = loopLayoutA.findViewById(R.id.cue4);
		cueSlotA5 = loopLayoutA.findViewById(R.id.cue5);
		cueSlotA6 = loopLayoutA.findViewById(R.id.cue6);
		cueSlotA7 = loopLayoutA.findViewById(R.id.cue7);
		cueSlotA8 = loopLayoutA.findViewById(R.id.cue8);
		cueSlotsA.add(cueSlotA1);
		cueSlotsA.add(cueSlotA2);
		cueSlotsA.add(cueSlotA3);
		cueSlotsA.add(cueSlotA4);
		cueSlotsA.add(cueSlotA5);
		cueSlotsA.add(cueSlotA6);
		cueSlotsA.add(cueSlotA7);
		cueSlotsA.add(cueSlotA8);
		// The eight cue slots share cueTouchListener with the main cue buttons. onCuePress and
		// onCueRelease tell them apart by identity.
		for (View loopSlot : cueSlotsA) {
			loopSlot.setOnTouchListener(cueTouchListener);
		}
		slipButtonA.setOnClickListener(this);
		clearButtonA.setOnClickListener(this);
		loopBpmAddA.setOnClickListener(this);
		loopBpmMinusA.setOnClickListener(this);
		loopBpmButtonA.setOnClickListener(this);
		// The slip pad reads raw touches, because one drag can move across several beat cells.
		slipLayoutA.setOnTouchListener(loopTouchListener);

		loopLayoutB = findViewById(R.id.layout_loop_b);
		slipLayoutB = loopLayoutB.findViewById(R.id.layoutSlip);
		slipButtonB = loopLayoutB.findViewById(R.id.btnSlip);
		clearButtonB = loopLayoutB.findViewById(R.id.btnClear);
		loopBeatViewsB.add(loopLayoutB.findViewById(R.id.loopBpm1_16));
		loopBeatViewsB.add(loopLayoutB.findViewById(R.id.loopBpm1_8));
		loopBeatViewsB.add(loopLayoutB.findViewById(R.id.loopBpm1_4));
		loopBeatViewsB.add(loopLayoutB.findViewById(R.id.loopBpm1_2));
		loopBeatViewsB.add(loopLayoutB.findViewById(R.id.loopBpm1));
		loopBeatViewsB.add(loopLayoutB.findViewById(R.id.loopBpm2));
		loopBpmButtonB = loopLayoutB.findViewById(R.id.loopBpm);
		loopBpmAddB = loopLayoutB.findViewById(R.id.loopBpmAdd);
		loopBpmMinusB = loopLayoutB.findViewById(R.id.loopBpmMinus);
		cueSlotB1 = loopLayoutB.findViewById(R.id.cue1);
		cueSlotB2 = loopLayoutB.findViewById(R.id.cue2);
		cueSlotB3 = loopLayoutB.findViewById(R.id.cue3);
		cueSlotB4 = loopLayoutB.findViewById(R.id.cue4);
		cueSlotB5 = loopLayoutB.findViewById(R.id.cue5);
		cueSlotB6 = loopLayoutB.findViewById(R.id.cue6);
		cueSlotB7 = loopLayoutB.findViewById(R.id.cue7);
		cueSlotB8 = loopLayoutB.findViewById(R.id.cue8);
		cueSlotsB.add(cueSlotB1);
		cueSlotsB.add(cueSlotB2);
		cueSlotsB.add(cueSlotB3);
		cueSlotsB.add(cueSlotB4);
		cueSlotsB.add(cueSlotB5);
		cueSlotsB.add(cueSlotB6);
		cueSlotsB.add(cueSlotB7);
		cueSlotsB.add(cueSlotB8);
		for (View loopSlot : cueSlotsB) {
			loopSlot.setOnTouchListener(cueTouchListener);
		}
		slipButtonB.setOnClickListener(this);
		clearButtonB.setOnClickListener(this);
		loopBpmAddB.setOnClickListener(this);
		loopBpmMinusB.setOnClickListener(this);
		loopBpmButtonB.setOnClickListener(this);
		slipLayoutB.setOnTouchListener(loopTouchListener);
	}

	private View cueSlotA1;
	private View cueSlotA2;
	private View cueSlotA3;
	private View cueSlotA4;
	private View cueSlotA5;
	private View cueSlotA6;
	private View cueSlotA7;
	private View cueSlotA8;

	private View cueSlotB1;
	private View cueSlotB2;
	private View cueSlotB3;
	private View cueSlotB4;
	private View cueSlotB5;
	private View cueSlotB6;
	private View cueSlotB7;
	private View cueSlotB8;

	@Override
	public void onClick(View v) {
		// Clicks are dispatched by id for views with unique ids. Views that repeat in both deck
		// layouts are matched by identity further down.
		if (v.getId() == R.id.playA || v.getId() == R.id.playBtnA) {
			playA(!playingA);
		} else if (v.getId() == R.id.playB || v.getId() == R.id.playBtnB) {
			playB(!playingB);
		} else if (v.getId() == R.id.eq) {
			toggleEqView();
		} else if (v.getId() == R.id.fx) {
			toggleFxView();
		} else if (v.getId() == R.id.loop) {
			toggleLoopView();
		} else if (v.getId() == R.id.record) {
			// From Android 6.0 on, storage access is requested first with code 10.
			// handlePermissionsResult then starts recording once it is granted.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
					&& checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this,
						new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 10);
			} else {
				toggleRecording();
			}
		} else if (v.getId() == R.id.syncTopA) {
			// Needs both decks analyzed. Deck A is synced to deck B's current BPM, and the button
			// then shows the BPM that A now follows.
			if (analyzedA && analyzedB) {
				engine.syncBpm(trackIdA, engine.getCurrentBpm(trackIdB));
				if (playingA || playingB) {
					// When either deck is running, A's current play state is applied again with
					// the seek flag set, so the engine picks up the new tempo.
					updatePlayA(playingA, true);
				}
				showSyncA(engine.getCurrentBpm(trackIdB));
			}
		} else if (v.getId() == R.id.syncTopB) {
			if (analyzedB && analyzedA) {
				engine.syncBpm(trackIdB, engine.getCurrentBpm(trackIdA));
				if (playingA || playingB) {
					updatePlayB(playingB, true);
				}
				showSyncB(engine.getCurrentBpm(trackIdA));
			}
		} else if (v.getId() == R.id.addMusicA) {
			pickFileA();
		} else if (v.getId() == R.id.addMusicB) {
			pickFileB();
		} else if (v.getId() == R.id.ivAward) {
			// the award button has no action
		} else if (v.getId() == R.id.ivSetting) {
			startActivity(new Intent(this, SettingActivity.class));
		} else if (v == slipButtonA) {
			// Slip mode and clear mode share one space in the panel. Showing the slip pad hides
			// the clear button, and hiding it shows the button again.
			if (slipLayoutA.getVisibility() == View.VISIBLE) {
				slipLayoutA.setVisibility(View.GONE);
				clearButtonA.setVisibility(View.VISIBLE);
				slipButtonA.setSelected(false);
			} else {
				slipLayoutA.setVisibility(View.VISIBLE);
				clearButtonA.setVisibility(View.GONE);
				slipButtonA.setSelected(true);
			}
		} else if (v == slipButtonB) {
			if (slipLayoutB.getVisibility() == View.VISIBLE) {
				slipLayoutB.setVisibility(View.GONE);
				clearButtonB.setVisibility(View.VISIBLE);
				slipButtonB.setSelected(false);
			} else {
				slipLayoutB.setVisibility(View.VISIBLE);
				clearButtonB.setVisibility(View.GONE);
				slipButtonB.setSelected(true);
			}
		} else if (v == clearButtonA) {
			// Clear mode only flips a flag. While it is on, pressing a set cue slot does nothing
			// and releasing it deletes that slot.
			if (clearButtonA.isSelected()) {
				clearButtonA.setSelected(false);
			} else {
				clearButtonA.setSelected(true);
			}
		} else if (v == clearButtonB) {
			if (clearButtonB.isSelected()) {
				clearButtonB.setSelected(false);
			} else {
				clearButtonB.setSelected(true);
			}
		} else if (v == loopBpmButtonA) {
			// Turns a beat loop on or off at the length chosen by loopBeatIndexA. It has no effect
			// before analysis.
			if (analyzedA) {
				if (v.isSelected()) {
					v.setSelected(false);
					engine.exitLoop(trackIdA, false);
				} else {
					v.setSelected(true);
					engine.loop(trackIdA, Engine.LOOPBEATS[loopBeatIndexA], true, false);
				}
			}
		} else if (v == loopBpmAddA) {
			// At the limit the index is pulled back and the label stays as it was. Otherwise
			// updateLoopLabel also resizes a running loop.
			loopBeatIndexA++;
			if (loopBeatIndexA > 10) {
				loopBeatIndexA = 10;
			} else {
				updateLoopLabel(loopBeatIndexA, loopBpmButtonA);
			}
		} else if (v == loopBpmMinusA) {
			loopBeatIndexA--;
			if (loopBeatIndexA < 0) {
				loopBeatIndexA = 0;
			} else {
				updateLoopLabel(loopBeatIndexA, loopBpmButtonA);
			}
		} else if (v == loopBpmButtonB) {
			if (analyzedB) {
				if (v.isSelected()) {
					v.setSelected(false);
					engine.exitLoop(trackIdB, false);
				} else {
					v.setSelected(true);
					engine.loop(trackIdB, Engine.LOOPBEATS[loopBeatIndexB], true, false);
				}
			}
		} else if (v == loopBpmAddB) {
			loopBeatIndexB++;
			if (loopBeatIndexB > 10) {
				loopBeatIndexB = 10;
			} else {
				updateLoopLabel(loopBeatIndexB, loopBpmButtonB);
			}
		} else if (v == loopBpmMinusB) {
			loopBeatIndexB--;
			if (loopBeatIndexB < 0) {
				loopBeatIndexB = 0;
			} else {
				updateLoopLabel(loopBeatIndexB, loopBpmButtonB);
			}
		} else if (v.getId() == R.id.ivHelp) {
			HelpLauncher.show(this, "KhNHYFfYGG8");
		}
	}

	/**
	 * True between a started and a stopped recording. It decides which branch the next
	 * toggleRecording runs.
	 */
	private boolean recording;

	private void toggleRecording() {
		// The button is disabled during the toggle and enabled again at the end, in both branches.
		recordButton.setEnabled(false);
		if (recording) {
			recording = false;
			stopRecordingAnimation();

	        // Before the recording stops, both decks are paused and every pad sample is stopped
	        // and unhighlighted.
	        updatePlayA(false, false);
			updatePlayB(false, false);
			for (View pad : padHandles.keySet()){
				engine.onPlayPause(padHandles.get(pad), false);
				pad.setSelected(false);
			}
	        stopRecording();
		} else {
			startRecordingAnimation();
			// The file is named after the app, followed by a timestamp down to the second, and
			// placed in the audio directory. No extension is added here.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);
			String fileName = MyApp.getAppContext().getString(R.string.app_name_common) + "_" + formatter.format(new Date());
			String wavFilePath = new File(StorageDirs.getAudiosDir(this), fileName).getAbsolutePath();
			engine.startRecord(wavFilePath);
			recording = true;
		}
		recordButton.setEnabled(true);
	}

	@Override
	public boolean onLongClick(View view) {
		// A long press on sync resets that deck to normal tempo 1.0 and puts its slider back in
		// the middle. It needs both decks analyzed, like the short press.
		if (view.getId() == R.id.syncTopA) {
			if (analyzedA && analyzedB) {
				engine.setTempo(trackIdA, 1.0d);
				tempoSeekBarA.setProgress(500);
			}
		} else if (view.getId() == R.id.syncTopB) {
			if (analyzedB && analyzedA) {
				engine.setTempo(trackIdB, 1.0d);
				tempoSeekBarB.setProgress(500);
			}
		}
		// Returning true consumes the long press, so no click fires after it.
		return true;
	}

	/**
	 * Negative LOOPBEATS entries stand for fractions of a beat. An entry of -4 is shown as "1/4",
	 * because File.separator is "/" on Android; 2 is shown as "2".
	 */
	private void updateLoopLabel(int position, Button loopBpmButton) {
		int beats = Engine.LOOPBEATS[position];
		String loopInfo = beats + "";
		if (beats < 0) {
			loopInfo = "1" + File.separator + (-beats);
		}
		loopBpmButton.setText(loopInfo);
		// When a loop is already running, changing its length restarts it at the new length on the
		// same deck.
		if (loopBpmButton.isSelected()) {
			engine.loop(loopBpmButton == loopBpmButtonA ? trackIdA : trackIdB, Engine.LOOPBEATS[position], true, false);
		}
	}

	private void showExitDialog() {
		new ExitDialogFragment().show(getFragmentManager(), "BottomExitDialogFragment");
	}

	private void hideAds() {
		adLayout.setVisibility(View.GONE);
	}

	private void setupAds() {
		BannerSize size = BannerSize.BANNER;
		if ("google_pro".equals("version_xiaomi_free")){
			size.setWidth(getResources().getDimensionPixelSize(R.dimen.ad_view_width));
			size.setHeight(getResources().getDimensionPixelSize(R.dimen.ad_view_height));
		}
		// The banner is added and loaded only when an adView exists.
		if (adView != null) {
			adLayout.setVisibility(View.VISIBLE);
			adLayout.addView(adView);
			adView.loadAd();
		}
	}

	private void pickFileA() {
		pickingA = true;
		Intent intent = new Intent(this, AudiosAct.class);
		intent.putExtra("EXTRA_IS_SELECT", true);
		// The deck's current file path is passed along so the picker can mark it. It is null when
		// nothing is loaded.
		intent.putExtra("EXTRA_SELECT_AUDIO_PATH", trackUriA != null ? trackUriA.getPath() : null);
		startActivityForResult(intent, 1);
	}

	private void pickFileB() {
		pickingB = true;
		Intent intent = new Intent(this, AudiosAct.class);
		intent.putExtra("EXTRA_IS_SELECT", true);
		intent.putExtra("EXTRA_SELECT_AUDIO_PATH", trackUriB != null ? trackUriB.getPath() : null);
		startActivityForResult(intent, 2);
	}

	/**
	 * The deck is reset first. The callback is registered before addToMain, so it is in place for
	 * whatever events the load produces.
	 */
	private void loadTrackA(Uri uri) {
		resetDeckA();
		engine.registerPlayerEvent(trackIdA, new Engine.PlayerCallBack() {
			@Override
			public void onPlayerEvent(long trackId, Engine.PlayerEvent event) {
				// Analysis can be reported either as an event or through onAnalyzerCompleted. Both
				// set the flag and show the BPM.
				if (event == Engine.PlayerEvent.AnalyzerCompleted) {
					analyzedA = true;
					showSyncA(engine.getCurrentBpm(trackId));
				} else if (event == Engine.PlayerEvent.LoadSuccess) {
					// From here on the disc can jog. One degree stands for 10 ms, so a 180000 ms
					// track allows 18000 degrees.
					loadedA = true;
					discA.setCanRotate(true);
					durationA = engine.getDurationMs(trackIdA);
					Logger.log("LoadSuccess durationMsA:" + durationA);
					discA.setMaxDegree(durationA / 10);
					timeTextA.setVisibility(View.VISIBLE);
					timeTextA.setText("-" + TimeFormatter.format(durationA));
				} else if (event == Engine.PlayerEvent.LoadError || event == Engine.PlayerEvent.HLSNetworkError) {
					showLoadErrorA();
				} else if (event == Engine.PlayerEvent.EOF) {
					// At end of file the deck shows stopped and parks every position display at
					// the start. The time text goes back to the full length.
					playingA = false;
					playButtonA.setImageResource(playingA ? R.drawable.pause : R.drawable.play);
					playButtonA.setSelected(false);
					// on end
					rollWaveViewA.setPlayPosition(0);
					waveViewA.setPlayPosition(0);
					discA.setDegree(0);
					timeTextA.setText("-" + TimeFormatter.format(durationA));
				}
			}

			@Override
			public void onAnalyzerCompleted(long trackId, float startMs, char[] samplesSmall, char[] samplesBig) {
				analyzedA = true;
				showSyncA(engine.getCurrentBpm(trackId));

				waveViewA.setSamples(samplesBig);
				double currentBpm = engine.getBpm(trackIdA);
				rollWaveViewA.initData(samplesSmall, samplesBig, startMs, currentBpm);
			}

			@Override
			public void onTempoChanged(long trackId, double tempo) {
				// A tempo change from the engine, for example after sync, moves the slider with
				// tempoToProgress and rescales the rolling waveform.
				tempoSeekBarA.setProgress(tempoToProgress(tempo));
				rollWaveViewA.setTempoRate(tempo);
			}

			@Override
			public void onBpmChanged(long trackId, double bpm) {
				showSyncA(bpm);
			}
		});
		// addToMain is given the deck's current id and returns the id to use from now on. Values
		// below ERRORCODE_BASE_ERROR are error codes.
		String path = uri.getPath();
		Logger.log("addToMain path：" + path);
		trackIdA = engine.addToMain(trackIdA, path);
		if (trackIdA < Engine.ERRORCODE_BASE_ERROR) {
			showLoadErrorA();
		} else {
			trackUriA = uri;
			// The URI and title are kept only when the load was accepted, so a failed pick leaves
			// the title cleared by resetDeckA.
			titleTextA.setText(new File(uri.getPath()).getName());
		}
	}

	/**
	 * The track id goes back to the fixed deck id. The dialog's only button, labelled cancel,
	 * opens the picker again.
	 */
	private void showLoadErrorA() {
		trackIdA = Engine.MainPlayerAID;
		ActionDialog ad = new ActionDialog(this);
		ad.setButton(R.string.cancel, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pickFileA();
			}
		});
		ad.setTitle(R.string.play_error);
		ad.show();
	}

	/**
	 * Returns the deck to its unloaded state: stopped, disc locked at zero, flags cleared, cue
	 * positions and loop cleared, and waveforms emptied.
	 */
	private void resetDeckA() {
		trackUriA = null;
		tempoSeekBarA.setProgress(500);
		showSyncA(-1.0);
		discA.setCanRotate(false);
		discA.setDegree(0.0f);
		discA.setMaxDegree(0.0f);
		updatePlayA(false, false);
		analyzedA = false;
		// Frees the engine player for the current id before a new load.
		engine.destroyPlayer(trackIdA);
		loadedA = false;
		cuePositionsA.clear();
		loopBpmButtonA.setSelected(false);
		for (View cueSlot : cueSlotsA) {
			cueSlot.setSelected(false);
			cueSlot.setPressed(false);
		}
		// Volume goes back to 1000 and each EQ band to 500, which is gain 1. When a value actually
		// changes, setProgress goes through seekBarListener and resets the engine too.
		volSeekBarA.setProgress(1000);
		eqHighSeekBarA.setProgress(500);
		eqMidSeekBarA.setProgress(500);
		eqLowSeekBarA.setProgress(500);
		titleTextA.setText("");
		waveViewA.reset();
		rollWaveViewA.reset();
		timeTextA.setVisibility(View.INVISIBLE);
	}

	/**
	 * Same flow as loadTrackA, applied to deck B's views and id.
	 */
	private void loadTrackB(Uri uri) {
		resetDeckB();
		engine.registerPlayerEvent(trackIdB, new Engine.PlayerCallBack() {
			@Override
			public void onPlayerEvent(long trackId, Engine.PlayerEvent event) {
				if (event == Engine.PlayerEvent.AnalyzerCompleted) {
					analyzedB = true;
					showSyncB(engine.getCurrentBpm(trackId));
				} else if (event == Engine.PlayerEvent.LoadSuccess) {
					loadedB = true;
					discB.setCanRotate(true);
					durationB = engine.getDurationMs(trackIdB);
					discB.setMaxDegree(durationB / 10);
					timeTextB.setVisibility(View.VISIBLE);
					timeTextB.setText("-" + TimeFormatter.format(durationB));
				} else if (event == Engine.PlayerEvent.LoadError || event == Engine.PlayerEvent.HLSNetworkError) {
					showLoadErrorB();
				} else if (event == Engine.PlayerEvent.EOF) {
					playingB = false;
					playButtonB.setImageResource(playingB ? R.drawable.pause : R.drawable.play);
					playButtonB.setSelected(false);
					// on end
					rollWaveViewB.setPlayPosition(0);
					waveViewB.setPlayPosition(0);
					discB.setDegree(0);
					timeTextB.setText("-" + TimeFormatter.format(durationB));
				}
			}

			@Override
			public void onAnalyzerCompleted(long trackId, float startMs, char[] samplesSmall, char[] samplesBig) {
				analyzedB = true;
				showSyncB(engine.getCurrentBpm(trackId));

				waveViewB.setSamples(samplesBig);
				double currentBpm = engine.getBpm(trackIdB);
				rollWaveViewB.initData(samplesSmall, samplesBig, startMs, currentBpm);
			}

			@Override
			public void onTempoChanged(long trackId, double tempo) {
				tempoSeekBarB.setProgress(tempoToProgress(tempo));
				rollWaveViewB.setTempoRate(tempo);
			}

			@Override
			public void onBpmChanged(long trackId, double bpm) {
				showSyncB(bpm);
			}
		});
		String path = uri.getPath();
		Logger.log("addToMain path：" + path);
		trackIdB = engine.addToMain(trackIdB, path);
		if (trackIdB < Engine.ERRORCODE_BASE_ERROR) {
			showLoadErrorB();
		} else {
			trackUriB = uri;
			titleTextB.setText(new File(uri.getPath()).getName());
		}
	}

	private void showLoadErrorB() {
		trackIdB = Engine.MainPlayerBID;
		ActionDialog ad = new ActionDialog(this);
		ad.setButton(R.string.cancel, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pickFileB();
			}
		});
		ad.setTitle(R.string.play_error);
		ad.show();
	}

	private void resetDeckB() {
		trackUriB = null;
		tempoSeekBarB.setProgress(500);
		showSyncB(-1.0);
		discB.setCanRotate(false);
		discB.setDegree(0.0f);
		discB.setMaxDegree(0.0f);
		updatePlayB(false, false);
		engine.destroyPlayer(trackIdB);
		// Deck B's fixed id is restored here, so the following addToMain always starts from it.
		trackIdB = Engine.MainPlayerBID;
		loadedB = false;
		analyzedB = false;
		cuePositionsB.clear();
		loopBpmButtonB.setSelected(false);
		for (View cueSlot : cueSlotsB) {
			cueSlot.setSelected(false);
			cueSlot.setPressed(false);
		}
		volSeekBarB.setProgress(1000);
		eqHighSeekBarB.setProgress(500);
		eqMidSeekBarB.setProgress(500);
		eqLowSeekBarB.setProgress(500);
		titleTextB.setText("");
		waveViewB.reset();
		rollWaveViewB.reset();
		timeTextB.setVisibility(View.INVISIBLE);
	}

	/**
	 * The BPM is shown to one decimal place, for example 128.04 as "128.0", above the sync label.
	 * Zero or less, such as the -1 from resetDeckA, shows the label alone.
	 */
	private void showSyncA(double syncBpm) {
		DecimalFormat df = new DecimalFormat(".0");
		if (syncBpm > 0) {
			syncButtonA.setText(df.format(syncBpm) + "\n" + getString(R.string.sync));
		} else {
			syncButtonA.setText(getString(R.string.sync));
		}
	}

	private void showSyncB(double syncBpm) {
		DecimalFormat df = new DecimalFormat(".0");
		if (syncBpm > 0) {
			syncButtonB.setText(df.format(syncBpm) + "\n" + getString(R.string.sync));
		} else {
			syncButtonB.setText(getString(R.string.sync));
		}
	}

	/**
	 * Whether the deck was playing when a cue slot was pressed. On release, the deck resumes if it
	 * was playing and pauses if it was not.
	 */
	private boolean resumeOnCueA;
	private boolean resumeOnCueB;

	// cue positions keyed by index:
	// 0: cue
	// 1-8: cue slots
	private Map<Integer, Double> cuePositionsA = new HashMap<>();
	private List<View> cueSlotsA = new ArrayList<>();
	private Map<Integer, Double> cuePositionsB = new HashMap<>();
	private List<View> cueSlotsB = new ArrayList<>();

	/**
	 * Runs on finger down for the main cue buttons and the cue slots. Stored positions are engine
	 * milliseconds, and each one also gets a waveform marker under the same index.
	 */
	private void onCuePress(View view) {
		if (view.getId() == R.id.cueA) {
			if (!loadedA) {
				pickFileA();
			} else if (playingA) {
				view.setPressed(true);
				playA(false);
				double pos = engine.getCurrentPosition(trackIdA);
				cuePositionsA.put(0, pos);
				waveViewA.addMarker(0, pos);
			} else {
				// While stopped with a cue point set, holding cue jumps there and plays.
				// onCueRelease stops it again when the finger lifts.
				if (cuePositionsA.get(0) != null) {
					view.setSelected(true);
					engine.seek(trackIdA, cuePositionsA.get(0));
					playA(true);
				} else {
					view.setPressed(true);
					double pos = engine.getCurrentPosition(trackIdA);
					cuePositionsA.put(0, pos);
					waveViewA.addMarker(0, pos);
				}
			}
		} else if (view.getId() == R.id.cueB) {
			if (!loadedB) {
				pickFileB();
			} else if (playingB) {
				playB(!playingB);
				double pos = engine.getCurrentPosition(trackIdB);
				cuePositionsB.put(0, pos);
				waveViewB.addMarker(0, pos);
			} else {
				if (cuePositionsB.get(0) != null) {
					view.setSelected(true);
					engine.seek(trackIdB, cuePositionsB.get(0));
					playB(true);
				} else {
					double pos = engine.getCurrentPosition(trackIdB);
					cuePositionsB.put(0, pos);
					waveViewB.addMarker(0, pos);
				}
			}
		} else if (view == cueSlotA1 || view == cueSlotA2 || view == cueSlotA3 || view == cueSlotA4
				|| view == cueSlotA5 || view == cueSlotA6 || view == cueSlotA7 || view == cueSlotA8) {
			if (loadedA) {
				int cueIndex = 0;
				if (view == cueSlotA1) {
					cueIndex = 1;
				} else if (view == cueSlotA2) {
					cueIndex = 2;
				} else if (view == cueSlotA3) {
					cueIndex = 3;
				} else if (view == cueSlotA4) {
					cueIndex = 4;
				} else if (view == cueSlotA5) {
					cueIndex = 5;
				} else if (view == cueSlotA6) {
					cueIndex = 6;
				} else if (view == cueSlotA7) {
					cueIndex = 7;
				} else if (view == cueSlotA8) {
					cueIndex = 8;
				}

				// In normal mode, a set slot jumps to its position and plays while held. An empty
				// slot stores the current position and becomes set.
				if (!clearButtonA.isSelected()) {
					resumeOnCueA = playingA;
					if (view.isSelected()) {
						view.setPressed(true);
						engine.seek(trackIdA, cuePositionsA.get(cueIndex));
						playA(true);
					} else {
						double pos = engine.getCurrentPosition(trackIdA);
						cuePositionsA.put(cueIndex, pos);
						waveViewA.addMarker(cueIndex, pos);
						view.setSelected(true);
					}
				}
			}
		} else if (view == cueSlotB1 || view == cueSlotB2 || view == cueSlotB3 || view == cueSlotB4
				|| view == cueSlotB5 || view == cueSlotB6 || view == cueSlotB7 || view == cueSlotB8) {
			if (loadedB) {
				int cueIndex = 0;
				if (view == cueSlotB1) {
					cueIndex = 1;
				} else if (view == cueSlotB2) {
					cueIndex = 2;
				} else if (view == cueSlotB3) {
					cueIndex = 3;
				} else if (view == cueSlotB4) {
					cueIndex = 4;
				} else if (view == cueSlotB5) {
					cueIndex = 5;
				} else if (view == cueSlotB6) {
					cueIndex = 6;
				} else if (view == cueSlotB7) {
					cueIndex = 7;
				} else if (view == cueSlotB8) {
					cueIndex = 8;
				}

				if (!clearButtonB.isSelected()) {
					resumeOnCueB = playingB;
					if (view.isSelected()) {
						view.setPressed(true);
						engine.seek(trackIdB, cuePositionsB.get(cueIndex));
						playB(true);
					} else {
						double pos = engine.getCurrentPosition(trackIdB);
						cuePositionsB.put(cueIndex, pos);
						waveViewB.addMarker(cueIndex, pos);
						view.setSelected(true);
					}
				}
			}
		}
	}

	/**
	 * Runs on finger up for the same views as onCuePress. Each press's state is undone or settled
	 * here.
	 */
	private void onCueRelease(View view) {
		if (view.getId() == R.id.cueA) {
			view.setPressed(false);
			view.setSelected(false);
			// Releasing the main cue ends a held cue preview by pausing a playing deck.
			if (loadedA && playingA) {
				playA(!playingA);
			}
		} else if (view.getId() == R.id.cueB) {
			view.setPressed(false);
			view.setSelected(false);
			if (loadedB && playingB) {
				playB(!playingB);
			}
		} else if (view == cueSlotA1 || view == cueSlotA2 || view == cueSlotA3 || view == cueSlotA4
				|| view == cueSlotA5 || view == cueSlotA6 || view == cueSlotA7 || view == cueSlotA8) {

			if (loadedA) {
				int cueIndex = 0;
				if (view == cueSlotA1) {
					cueIndex = 1;
				} else if (view == cueSlotA2) {
					cueIndex = 2;
				} else if (view == cueSlotA3) {
					cueIndex = 3;
				} else if (view == cueSlotA4) {
					cueIndex = 4;
				} else if (view == cueSlotA5) {
					cueIndex = 5;
				} else if (view == cueSlotA6) {
					cueIndex = 6;
				} else if (view == cueSlotA7) {
					cueIndex = 7;
				} else if (view == cueSlotA8) {
					cueIndex = 8;
				}
				// In clear mode, releasing a slot deletes its position and marker and returns the
				// slot to empty.
				if (clearButtonA.isSelected()) {
					cuePositionsA.remove(cueIndex);
					waveViewA.removeMarker(cueIndex);
					view.setSelected(false);
					view.setPressed(false);
				} else {
					view.setPressed(false);
					// Restores the play state from before the press. A slot tapped while stopped
					// previews only while held.
					if (resumeOnCueA) {
						playA(true);
					} else {
						playA(false);
					}
				}
			}
		} else if (view == cueSlotB1 || view == cueSlotB2 || view == cueSlotB3 || view == cueSlotB4
				|| view == cueSlotB5 || view == cueSlotB6 || view == cueSlotB7 || view == cueSlotB8) {
			if (loadedB) {
				int cueIndex = 0;
				if (view == cueSlotB1) {
					cueIndex = 1;
				} else if (view == cueSlotB2) {
					cueIndex = 2;
				} else if (view == cueSlotB3) {
					cueIndex = 3;
				} else if (view == cueSlotB4) {
					cueIndex = 4;
				} else if (view == cueSlotB5) {
					cueIndex = 5;
				} else if (view == cueSlotB6) {
					cueIndex = 6;
				} else if (view == cueSlotB7) {
					cueIndex = 7;
				} else if (view == cueSlotB8) {
					cueIndex = 8;
				}
				if (clearButtonB.isSelected()) {
					cuePositionsB.remove(cueIndex);
					waveViewB.removeMarker(cueIndex);
					view.setSelected(false);
					view.setPressed(false);
				} else {
					view.setPressed(false);
					if (resumeOnCueB) {
						playB(true);
					} else {
						playB(false);
					}
				}
			}
		}
	}

	/**
	 * Only ACTION_DOWN and ACTION_UP are acted on. Returning true keeps the whole gesture on this
	 * view.
	 */
	View.OnTouchListener cueTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				onCuePress(v);
				break;
			case MotionEvent.ACTION_UP:
				onCueRelease(v);
				break;
			default:
				break;
			}
			return true;
		}
	};


	/**
	 * The pad stays silent until its deck is analyzed, but the touch is still consumed.
	 */
	View.OnTouchListener loopTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			long trackId;
			if (v == slipLayoutB) {
				trackId = trackIdB;
				if (!analyzedB)
					return true;
			} else {
				trackId = trackIdA;
				if (!analyzedA)
					return true;
			}
			switch (event.getAction()) {
			// Lifting the finger ends the slip loop and clears the highlighted beat cell.
			case MotionEvent.ACTION_UP:
				engine.exitLoop(trackId, false);
				clearSelection((v == slipLayoutA) ? loopBeatViewsA : loopBeatViewsB);
				break;
			default:
				// Down and move events pick the cell under the finger. A loop is only restarted
				// when the cell changes, so moving inside one cell does not retrigger it.
				Object[] loopBpm = findLoopBeatView(v, event);
				if (loopBpm != null) {
					View loopView = (View) loopBpm[0];
					int beats = (int) loopBpm[1];
					if (!loopView.isSelected()) {
						List<View> loopBeatViews = (v == slipLayoutA) ? loopBeatViewsA : loopBeatViewsB;
						clearSelection(loopBeatViews);
						loopView.setSelected(true);
						engine.loop(trackId, beats, true, false);
					}
				}
				break;
			}
			return true;
		}

	};

	/**
	 * Stops at the first selected view. This listener selects at most one cell at a time.
	 */
	private void clearSelection(List<View> loopBeatViews) {
		for (View loopBpmView : loopBeatViews) {
			if (loopBpmView.isSelected()) {
				loopBpmView.setSelected(false);
				break;
			}
		}
	}

	// Find the loop beat view according to the touch coordinate
	private Object[] findLoopBeatView(View loopParent, MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		int width = loopParent.getWidth();
		int height = loopParent.getHeight();
		// Touches outside the pad, including those exactly on its edges, select no cell.
		if (!(x > 0 && x < width && y > 0 && y < height)) {
			return null;
		}
		Object[] ret = new Object[2];
		// The pad is a grid of two columns and three rows. Left cells from top to bottom are 1/16,
		// 1/8 and 1/4; right cells are 2, 1 and 1/2; fractions are returned as negative beats.
		// With a 200 by 300 pad, a touch at (50, 150) gives 1/8. A touch exactly on a row boundary
		// falls into the bottom row.
		if (x > 0 && x < width / 2) {
			if (y > 0 && y < height / 3) {
				ret[0] = loopParent.findViewById(R.id.loopBpm1_16);
				ret[1] = -16;
			} else if (y > height / 3 && y < height * 2 / 3) {
				ret[0] = loopParent.findViewById(R.id.loopBpm1_8);
				ret[1] = -8;
			} else {
				ret[0] = loopParent.findViewById(R.id.loopBpm1_4);
				ret[1] = -4;
			}
		} else {
			if (y > 0 && y < height / 3) {
				ret[0] = loopParent.findViewById(R.id.loopBpm2);
				ret[1] = 2;
			} else if (y > height / 3 && y < height * 2 / 3) {
				ret[0] = loopParent.findViewById(R.id.loopBpm1);
				ret[1] = 1;
			} else {
				ret[0] = loopParent.findViewById(R.id.loopBpm1_2);
				ret[1] = -2;
			}
		}
		return ret;
	}

	/**
	 * One listener serves both FX pads and picks the deck by comparing the view.
	 */
	EffectTouchView.EffectValueListener effectListener = new EffectTouchView.EffectValueListener() {
		@Override
		public void onTouchStart(EffectTouchView view, int fxIndex, int fxValue) {
			if (view == fxTouchViewA) {
				fxTouchedA = true;
				engine.onFxValue(trackIdA, fxIndex, fxValue);
			} else if (view == fxTouchViewB) {
				fxTouchedB = true;
				engine.onFxValue(trackIdB, fxIndex, fxValue);
			}
		}

		@Override
		public void onValueChanged(EffectTouchView view, int index, int fxValue) {
			if (view == fxTouchViewA) {
				engine.onFxValue(trackIdA, index, fxValue);
			} else if (view == fxTouchViewB) {
				engine.onFxValue(trackIdB, index, fxValue);
			}
		}

		// When the deck's lock is off, the effect stops and the method returns false. When the
		// lock is on, it returns true and the effect keeps running.
		@Override
		public boolean onTouchEnd(EffectTouchView view) {
			boolean ret = true;
			if (view == fxTouchViewA) {
				fxTouchedA = false;
				if (!fxLockA.isSelected()) {
					engine.onFxOff(trackIdA);
					ret = false;
				}
			} else {
				fxTouchedB = false;
				if (!fxLockB.isSelected()) {
					engine.onFxOff(trackIdB);
					ret = false;
				}
			}
			return ret;
		}
	};

	/**
	 * Android calls onProgressChanged for setProgress changes as well as for drags. Resets and
	 * engine tempo callbacks therefore also reach the engine through here.
	 */
	SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
									  boolean fromUser) {
			if (seekBar.getId() == R.id.tempoASeekBar) {
				setTempoFromSlider(trackIdA, progress);
			} else if (seekBar.getId() == R.id.tempoBSeekBar) {
				setTempoFromSlider(trackIdB, progress);
			} else if (seekBar.getId() == R.id.volABSeekBar) {
				// The 0 to 1000 slider range is scaled to 0 to 100 with truncation, so 537 sends
				// 53. Deck volume uses the same scaling.
				engine.onCrossfader((int) (progress * 0.1));
			} else if (seekBar == eqHighSeekBarA) {
				setEqFromSlider(trackIdA, 3, progress);
			} else if (seekBar == eqLowSeekBarA) {
				setEqFromSlider(trackIdA, 1, progress);
			} else if (seekBar == eqMidSeekBarA) {
				setEqFromSlider(trackIdA, 2, progress);
			} else if (seekBar == volSeekBarA) {
				engine.onVol(trackIdA, (int) (progress * 0.1));
			} else if (seekBar == eqHighSeekBarB) {
				setEqFromSlider(trackIdB, 3, progress);
			} else if (seekBar == eqLowSeekBarB) {
				setEqFromSlider(trackIdB, 1, progress);
			} else if (seekBar == eqMidSeekBarB) {
				setEqFromSlider(trackIdB, 2, progress);
			} else if (seekBar == volSeekBarB) {
				engine.onVol(trackIdB, (int) (progress * 0.1));
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			if (seekBar.getId() == R.id.tempoASeekBar) {

			} else if (seekBar.getId() == R.id.tempoBSeekBar) {

			} else if (seekBar.getId() == R.id.volABSeekBar) {

			}
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			if (seekBar.getId() == R.id.tempoASeekBar) {

			} else if (seekBar.getId() == R.id.tempoBSeekBar) {

			} else if (seekBar.getId() == R.id.volABSeekBar) {

			}
		}
	};

	/**
	 * Maps an engine tempo back to a slider position, the inverse of setTempoFromSlider, with 1.0
	 * at 500. Tempo 1.16 gives 750 and tempo 0.92 gives 250.
	 */
	private int tempoToProgress(double tempo) {
		if (tempo == 1.0) {
			return 500;
		}
		if (tempo > 1.0) {
			// Math.round absorbs floating-point error. A tempo of 1.08 gives 625, the same point
			// setTempoFromSlider turns back into 1.08.
			return (int) Math.round(500.0 + (tempo - 1.0) / 0.32 * 500.0);
		} else if (tempo < 1.0) {
			return (int) Math.round(500.0 - (1.0 - tempo) / 0.16 * 500.0);
		}
		return 500;
	}

	/**
	 * The upper half of the slider spans +32% and the lower half -16%, both linear. Progress 1000
	 * gives 1.32, 0 gives 0.84 and 500 gives exactly 1.0.
	 */
	private void setTempoFromSlider(long trackId, int progress) {
		double tempo = 1.0;
		if (progress != 500) {
			if (progress > 500) {
				tempo += (progress - 500) * 2 / 500.0 * 0.16;
			} else if (progress < 500) {
				tempo -= (500 - progress) / 500.0 * 0.16;
			}
		}
		engine.setTempo(trackId, tempo);
		// Any id other than deck A's current id is treated as deck B.
		if (trackId == trackIdA) {
			rollWaveViewA.setTempoRate(tempo);
		} else {
			rollWaveViewB.setTempoRate(tempo);
		}
	}

	/**
	 * Progress 500 leaves the band at gain 1. Above 500 the gain grows linearly from 1 up to 10 at
	 * 1000, and 750 gives 5.5. Below 500 it scales down, and 250 gives 0.5. Values under 0.01, including
	 * progress 0, are raised to 0.01 so the band is never set to zero gain.
	 */
	private void setEqFromSlider(long trackId, int band, int progress) {
		float gain = 1;
		if (progress > 500) {
			gain = 1 + (progress - 500) / 500.0f * 9.0f;
		} else if (progress < 500) {
			gain = progress / 500.0f;
		}
		if (gain < 0.01) {
			gain = 0.01f;
		}
		// The band numbers come from seekBarListener: 1 is low, 2 is mid and 3 is high.
		engine.onEQBand(trackId, band, gain);
	}

	/**
	 * Asking an unloaded deck to play opens the picker instead.
	 */
	private void playA(boolean play) {
		if (!loadedA) {
			pickFileA();
		} else {
			updatePlayA(play, false);
		}
	}

    /**
     * The flag is stored before the engine call, so the handler reads the new state. The seek
     * argument is passed on to onPlayPause.
     */
    private void updatePlayA(boolean play, boolean seek) {
        this.playingA = play;
		Logger.log("updatePlayOrPauseA play before seek getCurrentPosition" + this.engine.getCurrentPosition(trackIdA));
        this.engine.onPlayPause(trackIdA, this.playingA, seek);
		Logger.log("updatePlayOrPauseA play after seek getCurrentPosition" + this.engine.getCurrentPosition(trackIdA));
		playButtonA.setImageResource(playingA ? R.drawable.pause : R.drawable.play);
		playButtonA.setSelected(playingA);
		// Playing starts the 100 ms position refresh. Pausing removes any pending refresh, so the
		// displays stay on the last polled position.
		if (playingA) {
			uiHandler.sendEmptyMessageDelayed(1, 100);
		} else {
			uiHandler.removeMessages(1);
		}
	}

	private void playB(boolean play) {
		if (!loadedB) {
			pickFileB();
		} else {
			updatePlayB(play, false);
		}
	}

    private void updatePlayB(boolean play, boolean seek) {
        this.playingB = play;
        this.engine.onPlayPause(trackIdB, this.playingB, seek);
		playButtonB.setImageResource(playingB ? R.drawable.pause : R.drawable.play);
		playButtonB.setSelected(playingB);
		if (playingB) {
			uiHandler.sendEmptyMessageDelayed(2, 100);
		} else {
			uiHandler.removeMessages(2);
		}
	}

	/**
	 * The EQ, FX and loop panels exclude one another. Opening one hides the others and the middle
	 * area, and closing it shows the middle area again. If either deck's panel is hidden, the
	 * press counts as opening.
	 */
	private void toggleEqView() {
		if (eqLayoutA.getVisibility() == View.GONE || eqLayoutB.getVisibility() == View.GONE) {
			fxLayoutA.setVisibility(View.GONE);
			fxLayoutB.setVisibility(View.GONE);
			loopLayoutA.setVisibility(View.GONE);
			loopLayoutB.setVisibility(View.GONE);
			eqLayoutA.setVisibility(View.VISIBLE);
			eqLayoutB.setVisibility(View.VISIBLE);
			midLayout.setVisibility(View.GONE);
			eqButton.setSelected(true);
			loopButton.setSelected(false);
			fxButton.setSelected(false);

			// Reports the visible panel as the current screen name to analytics.
			analytics.setCurrentScreen(this, "EQView", null);
		} else {
			eqLayoutA.setVisibility(View.GONE);
			eqLayoutB.setVisibility(View.GONE);
			midLayout.setVisibility(View.VISIBLE);
			eqButton.setSelected(false);

			analytics.setCurrentScreen(this, "auto", "MainActivity");
		}
	}

	private void toggleFxView() {
		if (fxLayoutA.getVisibility() == View.GONE || fxLayoutB.getVisibility() == View.GONE) {
			eqLayoutA.setVisibility(View.GONE);
			eqLayoutB.setVisibility(View.GONE);
			loopLayoutA.setVisibility(View.GONE);
			loopLayoutB.setVisibility(View.GONE);
			fxLayoutA.setVisibility(View.VISIBLE);
			fxLayoutB.setVisibility(View.VISIBLE);
			midLayout.setVisibility(View.GONE);
			eqButton.setSelected(false);
			loopButton.setSelected(false);
			fxButton.setSelected(true);

			analytics.setCurrentScreen(this, "FXView", null);
		} else {
			fxLayoutA.setVisibility(View.GONE);
			fxLayoutB.setVisibility(View.GONE);
			midLayout.setVisibility(View.VISIBLE);
			fxButton.setSelected(false);
		}
	}

	private void toggleLoopView() {
		if (loopLayoutA.getVisibility() == View.GONE || loopLayoutB.getVisibility() == View.GONE) {
			fxLayoutA.setVisibility(View.GONE);
			fxLayoutB.setVisibility(View.GONE);
			eqLayoutA.setVisibility(View.GONE);
			eqLayoutB.setVisibility(View.GONE);
			loopLayoutA.setVisibility(View.VISIBLE);
			loopLayoutB.setVisibility(View.VISIBLE);
			midLayout.setVisibility(View.GONE);
			eqButton.setSelected(false);
			loopButton.setSelected(true);
			fxButton.setSelected(false);

			analytics.setCurrentScreen(this, "LOOPView", null);
		} else {
			loopLayoutA.setVisibility(View.GONE);
			loopLayoutB.setVisibility(View.GONE);
			midLayout.setVisibility(View.VISIBLE);
			loopButton.setSelected(false);
		}
	}

	/**
	 * Tapping or dragging a loaded full waveform scrubs that deck.
	 */
	View.OnTouchListener waveTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			boolean handled = false;
			if (view == waveViewA) {
				if (waveViewA.isLoaded()) {
					switch (event.getAction()) {
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_MOVE: {
							// getFps() is used as pixels per second of audio, so x = 300 at 50
							// gives 6000 ms.
							double position = event.getX() * 1000.0f / waveViewA.getFps();
							engine.seek(trackIdA, position);
							if (playingA) {
								// A playing deck gets play issued again after the seek.
								engine.onPlayPause(trackIdA, true);
							}
							double progress = engine.getCurrentPosition(trackIdA);
							waveViewA.setPlayPosition(progress);
							rollWaveViewA.setPlayPosition(progress);
							// The disc, both waveforms and the remaining time all follow the
							// position the engine reports after the seek.
							discA.setDegree((float) (progress / 10));
							timeTextA.setText("-" + TimeFormatter.format((long) (durationA - progress)));
							break;
						}
						default:
							break;
					}
					// The touch counts as handled only on a loaded waveform. On an empty one it is
					// left to the view.
					handled = true;
				}
			} else {
				if (waveViewB.isLoaded()) {
					switch (event.getAction()) {
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_MOVE: {
							double position = event.getX() * 1000.0f / waveViewB.getFps();
							engine.seek(trackIdB, position);
							if (playingB) {
								engine.onPlayPause(trackIdB, true);
							}
							double progress = engine.getCurrentPosition(trackIdB);
							waveViewB.setPlayPosition(progress);
							rollWaveViewB.setPlayPosition(progress);
							discB.setDegree((float) (progress / 10));
							timeTextB.setText("-" + TimeFormatter.format((long) (durationB - progress)));
							break;
						}
						default:
							break;
					}
					handled = true;
				}
			}
			return handled;
		}
	};

	/**
	 * A pad that is looping is stopped and unhighlighted. Any other pad is restarted from the
	 * beginning as a one-shot without highlighting.
	 */
	private View.OnClickListener padClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!isPadLocked(v) && padSounds.get(v) instanceof Integer) {
				Long soundId = padHandles.get(v);
				if (v.isSelected()){
					engine.setLoop(soundId, false);
					engine.onPlayPause(soundId, false);
					v.setSelected(false);
				} else {
					engine.seek(soundId, 0.0);
					engine.onPlayPause(soundId, true);
				}
			}
		}
	};

	/**
	 * A long press starts a highlighted loop from the beginning, or stops one that is already
	 * looping. Returning true keeps onClick from also firing.
	 */
	private View.OnLongClickListener padLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			if (!isPadLocked(v) && padSounds.get(v) instanceof Integer) {
				Long soundId = padHandles.get(v);
				if (v.isSelected()){
					engine.setLoop(soundId, false);
					engine.onPlayPause(soundId, false);
					v.setSelected(false);
				} else {
					engine.seek(soundId, 0.0);
					engine.setLoop(soundId, true);
					engine.onPlayPause(soundId, true);
					v.setSelected(true);
				}
			}
			return true;
		}
	};

	private List<View> padViews = new ArrayList<>();

	/**
	 * Ad and lock broadcasts from ReviewTracker arrive here and are dispatched by action.
	 */
	BroadcastReceiver trackReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ReviewTracker.ACTION_HIDE_LOCKS)) {
				hideLockViews();
			} else if (intent.getAction().equals(ReviewTracker.ACTION_HIDE_ADS)) {
				hideAds();
			}
		}
	};

	/**
	 * Swaps between the rolling waveform and the full waveform. The small switch becomes INVISIBLE
	 * rather than GONE, so it keeps its space in the layout.
	 */
	public void switchWaveView(View v){
		if(rollWaveLayout.getVisibility() == View.GONE){
			rollWaveLayout.setVisibility(View.VISIBLE);
			fullWaveLayout.setVisibility(View.GONE);

			switchWaveSmall.setVisibility(View.VISIBLE);
			switchWaveBig.setVisibility(View.GONE);

		}else {
			fullWaveLayout.setVisibility(View.VISIBLE);
			rollWaveLayout.setVisibility(View.GONE);

			switchWaveBig.setVisibility(View.VISIBLE);
			switchWaveSmall.setVisibility(View.INVISIBLE);
		}

	}

	/**
	 * Created in stopRecording and reused by the save flow. stopRecording must run before
	 * showSaveDialog can save.
	 */
	private AdProgressDialog saveProgressDialog;
	private Uri trackUriA;
	private Uri trackUriB;

	private void stopRecording() {
		if (saveProgressDialog == null) {
			saveProgressDialog = new AdProgressDialog(this);
			saveProgressDialog.setMessage(getString(R.string.saveing));
			saveProgressDialog.setCanceledOnTouchOutside(false);
			saveProgressDialog.setCancelable(false);
			saveProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
				}
			});
		}
		saveProgressDialog.setMessage(getString(R.string.in_processing));
		saveProgressDialog.setAdsEnabled(false);
		saveProgressDialog.show();
		// stopRecord is called between show and dismiss of the progress dialog, which then gives
		// way to the save dialog.
		engine.stopRecord();
		saveProgressDialog.dismiss();
		showSaveDialog();
	}

	private void showSaveDialog() {
		// Offers to save only when the engine reports a recorded file name.
		String wavFilePath = engine.getRecordFileName();
		if (!TextUtils.isEmpty(wavFilePath)) {
			SaveFileDialog saveFileDialog = new SaveFileDialog(this, this.getResources(), wavFilePath);
			saveFileDialog.setCancelable(false);
			saveFileDialog.setCanceledOnTouchOutside(false);
			saveFileDialog.setSaveFileListener(new SaveFileDialog.SaveFileListener() {

				@Override
				public void onSave(String newName, boolean addFadeInOut) {
					saveProgressDialog.setMessage(getString(R.string.saveing));
					saveProgressDialog.show();
					// The engine writes the recording under the name the user chose in the audio
					// directory, then reports the result path.
					engine.saveRecord(new Engine.RecordSaveListener() {
						@Override
						public void onSaved(String path) {
							// A missing result or file ends the save with a toast. Otherwise the
							// file is probed and added to the library.
							if (path != null && new File(path).exists()){
								convertRecording(path);
							} else {
								Toast.makeText(MainActivity.this, R.string.save_failed, Toast.LENGTH_SHORT).show();
								saveProgressDialog.dismiss();
							}
						}
					}, new File(StorageDirs.getAudiosDir(MainActivity.this), newName).getAbsolutePath());
				}

				@Override
				public void onCancel() {
					// Cancelling discards the recording. A page-switch ad follows on non-China
					// builds.
					engine.cancelRecord();

					if (!MyApp.isChinaBuild()) {
						PageSwitchAdManager.getInstance().showAd(MainActivity.this);
					}
				}

			});
			saveFileDialog.show();
		}
	}

	/**
	 * Runs off the main thread. MediaPlayer reads the saved file's duration, and the file is added
	 * to the audio library as WAV.
	 */
	private void convertRecording(final String wavFilePath){
		MyApp.getExecutorService().execute(new Runnable() {
            @Override
            public void run() {
            	MediaPlayer player = new MediaPlayer();
            	try {
            		player.setDataSource(wavFilePath);
            		player.prepare();
            		final long duration_ms = player.getDuration();

					AudioLibrary.insertAudio(new File(wavFilePath), duration_ms, AudioLibrary.AudioFormat.WAV);

            		// Dialogs may only be changed on the main thread, so the result is posted
            		// there.
            		MyApp.postToMainThread(new Runnable() {

        				@Override
        				public void run() {
        					saveProgressDialog.dismiss();
        					showRecordDialog(wavFilePath);
        				}
        			});
            	} catch (IOException e) {
            		// On a read failure the file is deleted.
            		new File(wavFilePath).delete();
            		MyApp.postToMainThread(new Runnable() {

        				@Override
        				public void run() {
        					saveProgressDialog.dismiss();
        					Toast.makeText(MainActivity.this, R.string.save_failed, Toast.LENGTH_SHORT).show();
        				}
        			});
				} finally {
					// The player is released on both success and failure.
					player.release();
				}
            }
        });
	}

	/**
	 * Shows the saved recording's details. Deleting it from there shows a toast only when the
	 * delete succeeded.
	 */
	private void showRecordDialog(final String wavFilePath){
		AudioDetailDialog dialog = new AudioDetailDialog(this, 1, wavFilePath, new AudioDetailDialog.AudioDetailListener() {
			@Override
			public void onDelete(String filePath) {
				File file = new File(filePath);
				if (file.delete()) {
					Toast.makeText(MainActivity.this, getResources().getString(R.string.delete_succeed, file.getName()), Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onComplete() {}
		});
		dialog.setCanceledOnTouchOutside(false);
		// Closing the details leads to a page-switch ad on non-China builds.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				if (!MyApp.isChinaBuild()) {
					PageSwitchAdManager.getInstance().showAd(MainActivity.this);
				}
			}
		});
		dialog.show();
	}

	private void startRecordingAnimation(){
		// The recording icon drawable is an animation list and is started here.
		// stopRecordingAnimation swaps the image back.
		recordButton.setImageResource(R.drawable.recording_icon);
		((AnimationDrawable) recordButton.getDrawable()).start();
	}

	private void stopRecordingAnimation(){
		recordButton.setImageResource(R.drawable.record);
	}

	// Messages: 1/2 refresh the position of deck A/B while playing,
	// 3/4 seek deck A/B to the position carried in obj after a jog release.
	static class MainHandler extends Handler {
		/**
		 * Holding the activity weakly keeps delayed messages from keeping a finished activity in
		 * memory.
		 */
		private final WeakReference<MainActivity> activityRef;

		public MainHandler(MainActivity activity) {
			activityRef = new WeakReference<MainActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// Messages that arrive after the activity is gone or destroyed are dropped.
			MainActivity mainActivity = activityRef.get();
			if (mainActivity == null || mainActivity.destroyed) {
				return;
			}
			// Refreshes deck A's displays and reschedules itself while playingA stays true, which
			// makes a 100 ms loop.
			if (msg.what == 1) {
				double progress = mainActivity.engine.getCurrentPosition(mainActivity.trackIdA);
				mainActivity.discA.setDegree((float) (progress / 10));
				mainActivity.waveViewA.setPlayPosition(progress);
				mainActivity.rollWaveViewA.setPlayPosition(progress);
				mainActivity.timeTextA.setText("-" + TimeFormatter.format((long) (mainActivity.durationA - progress)));
				if (mainActivity.playingA) {
					sendEmptyMessageDelayed(1, 100);
				}
			} else if (msg.what == 2) {
				double progress = mainActivity.engine.getCurrentPosition(mainActivity.trackIdB);
				mainActivity.discB.setDegree((float) (progress / 10));
				mainActivity.waveViewB.setPlayPosition(progress);
				mainActivity.rollWaveViewB.setPlayPosition(progress);
				mainActivity.timeTextB.setText("-" + TimeFormatter.format((long) (mainActivity.durationB - progress)));
				if (mainActivity.playingB) {
					sendEmptyMessageDelayed(2, 100);
				}
			} else if (msg.what == 3) {
				double position = (double) msg.obj;
				mainActivity.engine.seek(mainActivity.trackIdA, position);
				mainActivity.waveViewA.setPlayPosition(position);
				mainActivity.rollWaveViewA.setPlayPosition(position);
				mainActivity.timeTextA.setText("-" + TimeFormatter.format((long) (mainActivity.durationA - position)));
				if (mainActivity.playingA) {
					mainActivity.engine.onPlayPause(mainActivity.trackIdA, true);
					sendEmptyMessageDelayed(1, 100);
				}
			} else if (msg.what == 4) {
				double position = (double) msg.obj;
				mainActivity.engine.seek(mainActivity.trackIdB, position);
				mainActivity.waveViewB.setPlayPosition(position);
				mainActivity.rollWaveViewB.setPlayPosition(position);
				mainActivity.timeTextB.setText("-" + TimeFormatter.format((long) (mainActivity.durationB - position)));
				if (mainActivity.playingB) {
					mainActivity.engine.onPlayPause(mainActivity.trackIdB, true);
					sendEmptyMessageDelayed(2, 100);
				}
			}
		}
	}

	private List<View> lockViews = new ArrayList<>();
	/**
	 * Hides every lock badge. It runs at start-up and again on a hide-locks broadcast.
	 */
	private void hideLockViews() {
		for (View view : lockViews) {
			view.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns false, so the pad listeners treat every pad as unlocked.
	 */
	private boolean isPadLocked(View view) {
		return false;
	}

	@Override
	public boolean handlePermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The base activity gets the first chance to handle the result.
		if (super.handlePermissionsResult(requestCode, permissions, grantResults)) {
			return true;
		}
		// An empty permissions array is reported as not handled.
		if (permissions.length > 0) {
			if (requestCode == 10) {
				// A granted storage permission starts the recording the user had asked for. A
				// refusal shows an explanation dialog instead.
				if (permissions[0].equals("android.permission.WRITE_EXTERNAL_STORAGE")
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					toggleRecording();
				} else {
					showPermissionDialog(R.string.desc_write_external_storage);
				}
				return true;
			} else if (requestCode == 11) {
				// A granted location permission needs no further step. A refusal shows an
				// explanation dialog.
				if (permissions[0].equals("android.permission.ACCESS_FINE_LOCATION")
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				} else {
					showPermissionDialog(R.string.desc_access_fine_location);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * The description string resource is read as HTML, so it may carry markup.
	 */
	private void showPermissionDialog(final int description) {
		final PermissionTipDialog dialog = new PermissionTipDialog(this);
		dialog.setListener(new PermissionTipDialog.PermissionTipListener() {
			@Override
			public void onConfirm() {
				dialog.dismiss();
			}

			@Override
			public void onCancel() {
			}
		});
		dialog.setDescription(Html.fromHtml(getString(description)));
		dialog.show();
	}

	private boolean locationChecked = false;

	/**
	 * Requests location with code 11 on Android 6.0 and later when it is missing. Returns true
	 * when no request was needed.
	 */
	private boolean requestLocationPermission() {
		boolean ret = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& this.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION")
						!= PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[] { "android.permission.ACCESS_FINE_LOCATION" }, 11);
		} else {
			ret = true;
		}
		return ret;
	}
}
