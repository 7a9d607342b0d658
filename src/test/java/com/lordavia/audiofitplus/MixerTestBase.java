package com.lordavia.audiofitplus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.lordavia.audiofitplus.acts.AudiosAct;
import com.lordavia.audiofitplus.acts.MainActivity;
import com.lordavia.audiofitplus.engine.Engine;
import com.lordavia.audiofitplus.model.AudioItem;
import com.lordavia.stubs.DeviceHost;
import com.lordavia.stubs.ShadowEngine;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;

/**
 * Starts the app as its launcher does, with two click tracks (120 and 128 BPM, 8 s) in the media
 * library, and drives it as a user would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public abstract class MixerTestBase {
    @Rule
    public TemporaryFolder music = new TemporaryFolder();
    protected MainActivity activity;
    protected File click120;
    protected File click128;
    private ShadowActivity.IntentForResult picking;

    @Before
    public void startApp() throws Exception {
        DeviceHost.install();
        click120 = clickTrack("click120.wav", 120, 8);
        click128 = clickTrack("click128.wav", 128, 8);
        DeviceHost.scan(click120);
        DeviceHost.scan(click128);
        // The manifest's launcher activity, with the manifest's application.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.lordavia.audiofitplus");
        activity = (MainActivity) Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        idle();
    }

    /** A mono 16-bit WAV at 44100 Hz with a 20 ms click on every beat from 0. */
    protected File clickTrack(String name, double bpm, int seconds) throws IOException {
        int rate = 44100;
        short[] pcm = new short[rate * seconds];
        for (double beat = 0; beat < pcm.length; beat += rate * 60 / bpm) {
            for (int i = 0; i < rate / 50 && (int) beat + i < pcm.length; i++) {
                pcm[(int) beat + i] = (short) (20000 * Math.sin(2 * Math.PI * 1000 * i / rate) * (1 - i / (rate / 50.0)));
            }
        }
        ByteBuffer wav = ByteBuffer.allocate(44 + pcm.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + pcm.length * 2).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2)
                .putShort((short) 16).put("data".getBytes()).putInt(pcm.length * 2);
        wav.asShortBuffer().put(pcm);
        File file = new File(music.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(wav.array());
        }
        return file;
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the clock run on, with everything due on the main thread on the way. */
    protected void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    protected ShadowEngine engine() {
        Engine engine = ReflectionHelpers.getField(activity, "engine");
        return Shadow.extract(engine);
    }

    protected <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    /** Taps the deck's empty disc and picks the file in the picker that opens. */
    protected void load(int disc, File file) {
        touch(view(disc), MotionEvent.ACTION_DOWN, 10, 10);
        touch(view(disc), MotionEvent.ACTION_UP, 10, 10);
        pick(file);
    }

    /** Opens the picker that the mixer has just asked for. */
    protected AudiosAct openPicker() {
        picking = shadowOf(activity).getNextStartedActivityForResult();
        return Robolectric.buildActivity(AudiosAct.class, picking.intent).setup().get();
    }

    /** Hands the picker's result back to the mixer. */
    protected void returnFrom(AudiosAct picker) {
        shadowOf(activity).receiveResult(picking.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
    }

    /** The picker's position of the file, or -1. */
    protected static int position(AudiosAct picker, File file) {
        ListView list = picker.findViewById(R.id.lvAudios);
        for (int i = 0; i < list.getCount(); i++) {
            if (file.getName().equals(((AudioItem) list.getItemAtPosition(i)).getTitle())) {
                return i;
            }
        }
        return -1;
    }

    protected static View row(AudiosAct picker, int position) {
        ListView list = picker.findViewById(R.id.lvAudios);
        return list.getAdapter().getView(position, null, list);
    }

    /** Picks the file in the picker that the mixer has just opened. */
    protected void pick(File file) {
        AudiosAct picker = openPicker();
        int position = position(picker, file);
        ((ListView) picker.findViewById(R.id.lvAudios)).performItemClick(row(picker, position), position, position);
        returnFrom(picker);
    }

    /** Drags a vertical slider through the window, from and to a share of its height (0 the bottom). */
    protected void drag(View slider, float from, float to) {
        idle();
        View wrapper = (View) slider.getParent();
        int[] at = new int[2];
        wrapper.getLocationInWindow(at);
        View window = activity.getWindow().getDecorView();
        float x = at[0] + wrapper.getWidth() / 2f;
        touch(window, MotionEvent.ACTION_DOWN, x, at[1] + wrapper.getHeight() * (1 - from));
        for (int step = 1; step <= 4; step++) {
            float share = from + (to - from) * step / 4;
            touch(window, step < 4 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, x, at[1] + wrapper.getHeight() * (1 - share));
        }
        idle();
    }

    /** Runs the main thread until the condition holds, while work goes on off it; 10 s at most. */
    protected void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    protected static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }
}
