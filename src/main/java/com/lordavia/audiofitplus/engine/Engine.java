/*
 * Wraps a native audio engine for a multi-player audio app. The constructor reads the device
 * output sample rate and buffer size and starts the native side. Players are then created by ID
 * through addToPool or addToMain and driven through the native methods. Java helpers turn beats
 * into loop lengths, clamp tempo ratios, and report bpm or tempo changes to a callback registered
 * per player ID in mPlayerEvents. Integer event codes passed to the two private callback methods
 * are posted through a Handler and turned into PlayerCallBack calls. Recording is tracked by one
 * shared path, recordFilePath, which startRecord sets and saveRecord or cancelRecord consumes.
 */
package com.lordavia.audiofitplus.engine;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.LongSparseArray;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Engine {

    /**
     * 获取错误时，错误码的基础数
     */
    public final static int ERRORCODE_BASE_ERROR = -1000;
    /**
     * Evaluates to -1001, one below the base.
     */
    public final static int ERRORCODE_UN_OPEN_FILE = ERRORCODE_BASE_ERROR - 1;

    private static ExecutorService mThreadPool = Executors.newFixedThreadPool(4);

    private Context ctx;
    static{
        System.loadLibrary("SuperpoweredExample");
    }

    /**
     * Path of the pending recording's .wav file, or null when none is pending; only a successful
     * startRecord sets it, and saveRecord or cancelRecord clears it.
     */
    private String recordFilePath;

    public Engine(Context ctx){
        this.ctx = ctx;
        // The no-argument Handler binds to the Looper of the thread running this constructor, so
        // every PlayerCallBack method is later invoked on that thread; constructing on a thread
        // without a Looper throws.
        mHandler = new Handler();
        String samplerateString = null, buffersizeString = null;
        // The output sample-rate and buffer-size properties exist only from API 17; older devices,
        // or a null property, fall back to 44100 Hz and 512 frames.
        if (Build.VERSION.SDK_INT >= 17) {
            AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            samplerateString = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
            buffersizeString = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
        }
        if (samplerateString == null) samplerateString = "44100";
        if (buffersizeString == null) buffersizeString = "512";

        // parseInt throws NumberFormatException if a property is not a plain integer, and then the
        // native engine is not started.
        SuperpoweredExample(Integer.parseInt(samplerateString), Integer.parseInt(buffersizeString));

    }

    public native void SuperpoweredExample(int samplerate, int buffersize);

    public native long addToPool(String apkPath, int offset, int length, boolean isMono);

    public native long addToMain(long playerID, String path);

    public native void onPlayPause(long playerID, boolean play, boolean setEcho);

    public native void onCrossfader(int value);

    public native void onFxSelect(long playerID, int value);

    public native void onFxOff(long playerID);

    public native void onFxValue(long playerID, int ivalue, int value);

    public native double getBpm(long playerID);

    public native double setLoop(long playerID, boolean enableLoop);

    public native void onVol(long playerID, int volume);

    public native void onEQBand(long playerID, int band, float gain);

    public native double getCurrentBpm(long playerID);

    public native void jogTouchBegin(long playerID, int ivalue, int i, int value);

    public native void jogTick(long playerID, int degrees, boolean b, float value, int count, boolean isMoving);

    public native void jogTouchEnd(long playerID, float ivalue, boolean i);

    public native void onPitch(long playerID, int ivalue);

    public native long getDurationMs(long playerID);

    public native double getCurrentPosition(long playerID);

    public native void seek(long playerID, double percent);

    public native void release();

    public native float[] analyzerBpm(String path);

    public native void loopBetween(long playerID, double startMs, double endMs, boolean isAbsLoop, boolean playLoop);

    public native void exitLoop(long playerID, boolean b);

    public native boolean startRecord(String tempSaveFile, String fileName);

    public native void stopRecord();

    /**
     * Passed as totalBeatsOrRatio to loop(long, int, ...), -4 gives a quarter-beat loop and 4
     * gives a four-beat loop.
     */
    public static final int[] LOOPBEATS = {-32, -16, -8, -4, -2, 1, 2, 4, 8, 16, 32};

    public static final long MainPlayerAID = -1;
    public static final long MainPlayerBID = -2;

    private Handler mHandler;

    /**
     * The integer codes handed to the private callbacks are not these ordinals; postCallbackToMain
     * holds the mapping.
     */
    public static enum PlayerEvent {
        LoadSuccess, LoadError, HLSNetworkError, ProgressiveDownloadError, EOF, JogParameter, DurationChanged, LoopEnd, AnalyzerCompleted, AnalyzerFailed,
    }

    public static interface PlayerCallBack {
        /**
         * Call when bpm changed.
         */
        void onBpmChanged(long playerID, double bpm);

        /**
         * Call when tempo changed.
         */
        void onTempoChanged(long playerID, double tempo);

        /**
         * Call when player event changed.
         */
        void onPlayerEvent(long playerID, PlayerEvent event);

        void onAnalyzerCompleted(long playerID, float startMs, char[] samplesSmall, char[] samplesBig);
    }

    /**
     * Holds at most one callback per player ID, so registering again for the same ID replaces the
     * earlier callback.
     */
    private LongSparseArray<PlayerCallBack> mPlayerEvents = new LongSparseArray<PlayerCallBack>();

    public void registerPlayerEvent(long playerID, PlayerCallBack callBack) {
        mPlayerEvents.put(playerID, callBack);
    }

    public void unRegisterPlayerEvent(long playerID, PlayerCallBack callBack) {
        mPlayerEvents.remove(playerID);
    }

    /**
     * It will release the player and remove it from mPlayerEvents.
     */
    public void destroyPlayer(long playerID) {
        // The callback is removed first, so events already posted for this player find no callback
        // when they run and are dropped.
        mPlayerEvents.remove(playerID);
        releasePlayer(playerID);
    }

    private native void onTempo(long playerID, double tempo);

    /**
     * @param startMs  loop start position
     * @param lengthMs loop length
     */
    private native void loop(long playerID, double startMs, double lengthMs, boolean onBeat, boolean immediatelyBeLoop);

    private native void releasePlayer(long playerID);

    //--------------------------------------------------------------------------------------
    public long addToPool(int resid, boolean isMono) {
        // openRawResourceFd works only for resources stored uncompressed in the APK; the
        // descriptor gives the resource's byte offset and length inside the APK file.
        AssetFileDescriptor afd = ctx.getResources().openRawResourceFd(resid);
        int startOffset = (int) afd.getStartOffset();
        int fileLength = (int) afd.getLength();
        try {
            // Only the offset and length are kept, so the descriptor is closed here, and the
            // native side is given the APK path together with that byte range.
            afd.getParcelFileDescriptor().close();
        } catch (IOException e) {
            Log.d("", "Close error.");
        }

        return addToPool(ctx.getPackageResourcePath(), startOffset, fileLength, isMono);
    }

    /**
     * Changes the tempo so that the player plays at the given bpm; the rate is limited to 0.2 ~ 2.0.
     */
    public void syncBpm(long playerID, double bpm) {
        // Example: a current 100 bpm and a target of 128 give rate 1.28; a target of 300 gives
        // 3.0, clamped to 2.0; a target of 10 gives 0.1, raised to 0.2.
        double currentBpm = getBpm(playerID);
        double rate = bpm / currentBpm;
        if (rate > 2.0) rate = 2.0;
        if (rate < 0.2) rate = 0.2;
        onTempo(playerID, rate);
        // The callback receives the clamped rate, not the requested bpm.
        PlayerCallBack cb = mPlayerEvents.get(playerID);
        if (cb != null) cb.onTempoChanged(playerID, rate);
    }

    /**
     * Set tempo and report the resulting bpm.
     */
    public void setTempo(long playerID, double tempo) {
        // The reported bpm is read back through getCurrentBpm after the tempo change rather than
        // computed here.
        onTempo(playerID, tempo);
        PlayerCallBack cb = mPlayerEvents.get(playerID);
        if (cb != null) cb.onBpmChanged(playerID, getCurrentBpm(playerID));
    }

    /**
     * Loops from the current position.
     *
     * @param totalBeatsOrRatio positive: number of beats to loop; negative: loop length is one beat divided by its absolute value.
     */
    public void loop(long playerID, int totalBeatsOrRatio, boolean onBeat, boolean immediatelyBeLoop) {
        double bpm = getCurrentBpm(playerID);
        // One beat in milliseconds: at 120 bpm this is 60000 / 120 = 500 ms.
        double bpmInterval = (60 * 1000) / bpm;
        // At 120 bpm, totalBeatsOrRatio 4 gives 4 × 500 = 2000 ms, and -2 gives 500 / 2 = 250 ms.
        double ratio = totalBeatsOrRatio > 0 ? bpmInterval * totalBeatsOrRatio : bpmInterval / -totalBeatsOrRatio;
        // The loop starts at the position returned by getCurrentPosition, and its length is passed
        // in milliseconds.
        loop(playerID, getCurrentPosition(playerID), ratio, onBeat, immediatelyBeLoop);
    }

    /**
     * Forwards the code with no analysis data, so code 101 arriving here reaches listeners as a
     * plain AnalyzerCompleted event.
     */
    private void onPlayerEventCallback(final long playerID, final int value) {
        Log.d("Engine", " onPlayerEventCallback playerId:" + playerID + ",event:" + value);
        postCallbackToMain(playerID, value, 0, null, null);
    }

    /**
     * Carries analyzer output; for code 101 with a non-null samplesBig, listeners get
     * onAnalyzerCompleted with startMs and both sample arrays.
     */
    private void onPlayerDataEventCallback(final long playerID, final int value, final float startMs, final char[] samplesSmall, final char[] samplesBig) {
        Log.d("Engine", "onPlayerDataEventCallback playerId:" + playerID + ",event:" + value + ",startMs:" + startMs);
        postCallbackToMain(playerID, value, startMs, samplesSmall, samplesBig);
    }

    private void postCallbackToMain(final long playerID, final int value, final float startMs, final char[] samplesSmall, final char[] samplesBig) {
        // The callback is looked up when the Runnable runs on the Handler's thread, not when it is
        // posted, so a callback unregistered in between is not called.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                PlayerCallBack cb = mPlayerEvents.get(playerID);
                Log.d("Engine", "postCallbackToMain playerId:" + playerID + ",event:" + value);
                if (cb != null) {
                    // Codes 0 to 7 map in order to LoadSuccess through LoopEnd, 101 to analyzer
                    // completion and 102 to AnalyzerFailed; any other code is dropped silently.
                    switch (value) {
                        case 0:
                            cb.onPlayerEvent(playerID, PlayerEvent.LoadSuccess);
                            break;
                        case 1:
                            cb.onPlayerEvent(playerID, PlayerEvent.LoadError);
                            break;
                        case 2:
                            cb.onPlayerEvent(playerID, PlayerEvent.HLSNetworkError);
                            break;
                        case 3:
                            cb.onPlayerEvent(playerID, PlayerEvent.ProgressiveDownloadError);
                            break;
                        case 4:
                            cb.onPlayerEvent(playerID, PlayerEvent.EOF);
                            break;
                        case 5:
                            cb.onPlayerEvent(playerID, PlayerEvent.JogParameter);
                            break;
                        case 6:
                            cb.onPlayerEvent(playerID, PlayerEvent.DurationChanged);
                            break;
                        case 7:
                            cb.onPlayerEvent(playerID, PlayerEvent.LoopEnd);
                            break;
                        case 101:
                            // When samplesBig is present, the full analysis result is delivered.
                            // Otherwise only the completion event is sent.
                            if (samplesBig != null)
                                cb.onAnalyzerCompleted(playerID, startMs, samplesSmall, samplesBig);
                            else
                                cb.onPlayerEvent(playerID, PlayerEvent.AnalyzerCompleted);
                            break;
                        case 102:
                            cb.onPlayerEvent(playerID, PlayerEvent.AnalyzerFailed);
                            break;
                        default:
                            break;
                    }
                }
            }
        });
    }

    public boolean startRecord(String fileName) {
        // The native recorder gets a fixed temporary path plus the final name; on success
        // recordFilePath becomes fileName plus ".wav", so "/sdcard/take1" becomes
        // "/sdcard/take1.wav".
        boolean ret = startRecord("/storage/emulated/0/superpower_recordTemp.temp", fileName);
        if (ret)
            recordFilePath = fileName + ".wav";
        return ret;
    }

    public interface RecordSaveListener {
        void onSaved(String fileName);
    }

    /**
     * 外部指定好最终的录音文件名。
     */
    public void saveRecord(RecordSaveListener saveListener, String saveFilePath) {
        // Stops recording before touching the file. On every path the listener is called exactly
        // once, on the calling thread: with saveFilePath on success, or with null when no
        // recording is pending or the rename fails.
        stopRecord();
        boolean ret = false;
        if (recordFilePath != null) {
            // When the target already equals the recording path, nothing is moved; otherwise
            // renameTo is used, which returns false on failure, for example across storage
            // volumes.
            if (!recordFilePath.equals(saveFilePath)) {
                File saveFile = new File(saveFilePath);
                ret = new File(recordFilePath).renameTo(saveFile);
            } else {
                ret = true;
            }

            if (ret) {
                saveListener.onSaved(saveFilePath);
                recordFilePath = null;
            } else {
                // A failed rename deletes the recording, so recordFilePath is null after every
                // pass through this method.
                new File(recordFilePath).delete();
                recordFilePath = null;
                saveListener.onSaved(null);
            }

        } else {
            saveListener.onSaved(null);
        }
    }

    public void cancelRecord() {
        // Deletes the file at recordFilePath and clears it; does nothing when no recording is
        // pending.
        if (recordFilePath != null) {
            new File(recordFilePath).delete();
            recordFilePath = null;
        }
    }

    public String getRecordFileName() {
        if (TextUtils.isEmpty(recordFilePath))
            return null;
        else {
            // Strips the directory and everything from the first ".wav" onward, so
            // "/sdcard/take1.wav" yields "take1".
            String fileName = new File(recordFilePath).getName();
            int ix = fileName.indexOf(".wav");
            return fileName.substring(0, ix);
        }
    }

    public void onPlayPause(long playerID, boolean play) {
        // Plays or pauses with echo turned off.
        onPlayPause(playerID, play, false);
    }
}
