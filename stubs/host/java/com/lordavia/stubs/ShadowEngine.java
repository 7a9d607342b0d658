/*
 * Most native methods first call advance, which plays every playing player from the last rendered
 * frame up to Robolectric's clock, so a test that moves the clock and then reads a player sees its
 * position, loop wraps and track end as of that moment. While any player plays, tick keeps a 20 ms
 * callback posted on the main looper, so end events also arrive whenever the looper runs.
 */
package com.lordavia.stubs;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.lordavia.audiofitplus.engine.Engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Stand-in for the engine's native half (libSuperpoweredExample, which cannot be had here): a
 * Robolectric shadow of Engine's native methods; Engine's Java code runs as it is. It decodes PCM
 * WAV with javax.sound.sampled, finds the BPM and the first beat in the audio, plays each player
 * on Robolectric's clock at its tempo, and records the mix of the playing players with their
 * volume and the crossfader. EQ and effects are kept as each player's state, not rendered.
 */
@Implements(Engine.class)
public class ShadowEngine {
    /** Waveform peaks per second of audio, as the waveform views expect. */
    private static final int WAVE_FPS = 150;
    private static final int COARSE_WAVE_FPS = 15;
    private static final int TICK_MS = 20;

    @RealObject
    private Engine engine;
    private int sampleRate = 44100;
    private final Map<Long, Player> players = new HashMap<>();
    private long nextPoolId = 1;
    private int crossfader = 50;
    private long renderedFrames;
    private RandomAccessFile record;
    private int recordedBytes;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ticking;

    /** One player's audio and state. */
    public static class Player {
        final float[] samples;
        final int rate;
        final boolean main;
        double bpm;
        public double positionMs;
        public double tempo = 1;
        public boolean playing;
        boolean repeat;
        boolean looping;
        double loopStartMs;
        double loopEndMs;
        Double jogBeginMs;
        public int volume = 100;
        public final float[] eq = {1, 1, 1, 1};
        public int fxType;
        public boolean fxOn;
        public int fxX;
        public int fxY;

        Player(float[][] decoded, boolean main) {
            samples = decoded[0];
            rate = (int) decoded[1][0];
            this.main = main;
        }

        double durationMs() {
            return samples.length * 1000.0 / rate;
        }
    }

    /** The player as it is now on the clock, or null. */
    public Player player(long playerID) {
        advance();
        return players.get(playerID);
    }

    @Implementation
    protected void SuperpoweredExample(int samplerate, int buffersize) {
        sampleRate = samplerate;
        renderedFrames = SystemClock.uptimeMillis() * sampleRate / 1000;
    }

    @Implementation
    protected long addToPool(String apkPath, int offset, int length, boolean isMono) {
        advance();
        try (RandomAccessFile apk = new RandomAccessFile(apkPath, "r")) {
            byte[] bytes = new byte[length];
            apk.seek(offset);
            apk.readFully(bytes);
            players.put(nextPoolId, new Player(decode(new ByteArrayInputStream(bytes)), false));
            return nextPoolId++;
        } catch (IOException | UnsupportedAudioFileException e) {
            return Engine.ERRORCODE_UN_OPEN_FILE;
        }
    }

    @Implementation
    protected long addToMain(long playerID, String path) {
        advance();
        File file = new File(path);
        if (!file.isFile() || !file.canRead()) {
            return Engine.ERRORCODE_UN_OPEN_FILE;
        }
        Player player;
        try {
            player = new Player(decode(file), true);
        } catch (IOException | UnsupportedAudioFileException e) {
            event(playerID, 1);
            return playerID;
        }
        players.put(playerID, player);
        event(playerID, 0);
        double[] beat = findBeat(player.samples, player.rate);
        if (beat == null) {
            event(playerID, 102);
        } else {
            player.bpm = beat[0];
            ReflectionHelpers.callInstanceMethod(engine, "onPlayerDataEventCallback",
                    ClassParameter.from(long.class, playerID), ClassParameter.from(int.class, 101),
                    ClassParameter.from(float.class, (float) beat[1]),
                    ClassParameter.from(char[].class, peaks(player, COARSE_WAVE_FPS)),
                    ClassParameter.from(char[].class, peaks(player, WAVE_FPS)));
        }
        return playerID;
    }

    @Implementation
    protected float[] analyzerBpm(String path) {
        try {
            Player player = new Player(decode(new File(path)), false);
            double[] beat = findBeat(player.samples, player.rate);
            return beat == null ? null : new float[]{(float) beat[0], (float) beat[1]};
        } catch (IOException | UnsupportedAudioFileException e) {
            return null;
        }
    }

    @Implementation
    protected void onPlayPause(long playerID, boolean play, boolean setEcho) {
        Player player = player(playerID);
        if (player != null) {
            player.playing = play;
            tick();
        }
    }

    @Implementation
    protected void onCrossfader(int value) {
        advance();
        crossfader = value;
    }

    @Implementation
    protected void onFxSelect(long playerID, int value) {
        Player player = player(playerID);
        if (player != null) player.fxType = value;
    }

    @Implementation
    protected void onFxOff(long playerID) {
        Player player = player(playerID);
        if (player != null) player.fxOn = false;
    }

    @Implementation
    protected void onFxValue(long playerID, int x, int y) {
        Player player = player(playerID);
        if (player != null) {
            player.fxOn = true;
            player.fxX = x;
            player.fxY = y;
        }
    }

    @Implementation
    protected double getBpm(long playerID) {
        Player player = player(playerID);
        return player == null ? 0 : player.bpm;
    }

    @Implementation
    protected double getCurrentBpm(long playerID) {
        Player player = player(playerID);
        return player == null ? 0 : player.bpm * player.tempo;
    }

    @Implementation
    protected double setLoop(long playerID, boolean enableLoop) {
        Player player = player(playerID);
        if (player != null) player.repeat = enableLoop;
        return 0;
    }

    @Implementation
    protected void onVol(long playerID, int volume) {
        Player player = player(playerID);
        if (player != null) player.volume = volume;
    }

    @Implementation
    protected void onEQBand(long playerID, int band, float gain) {
        Player player = player(playerID);
        if (player != null) player.eq[band] = gain;
    }

    @Implementation
    protected void onTempo(long playerID, double tempo) {
        Player player = player(playerID);
        if (player != null) player.tempo = tempo;
    }

    /** The position is held where it is while the disc is touched. */
    @Implementation
    protected void jogTouchBegin(long playerID, int ivalue, int i, int value) {
        Player player = player(playerID);
        if (player != null) player.jogBeginMs = player.positionMs;
    }

    /** Each degree turned since the touch began moves the position by 10 ms. */
    @Implementation
    protected void jogTick(long playerID, int degrees, boolean b, float value, int count, boolean isMoving) {
        Player player = player(playerID);
        if (player != null && player.jogBeginMs != null) {
            player.positionMs = Math.max(0, Math.min(player.durationMs(), player.jogBeginMs + degrees * 10.0));
        }
    }

    @Implementation
    protected void jogTouchEnd(long playerID, float ivalue, boolean i) {
        Player player = player(playerID);
        if (player != null) player.jogBeginMs = null;
    }

    @Implementation
    protected long getDurationMs(long playerID) {
        Player player = player(playerID);
        return player == null ? 0 : (long) player.durationMs();
    }

    @Implementation
    protected double getCurrentPosition(long playerID) {
        Player player = player(playerID);
        return player == null ? 0 : player.positionMs;
    }

    @Implementation
    protected void seek(long playerID, double ms) {
        Player player = player(playerID);
        if (player != null) player.positionMs = Math.max(0, Math.min(player.durationMs(), ms));
    }

    @Implementation
    protected void loop(long playerID, double startMs, double lengthMs, boolean onBeat, boolean immediatelyBeLoop) {
        loopBetween(playerID, startMs, startMs + lengthMs, false, false);
    }

    @Implementation
    protected void loopBetween(long playerID, double startMs, double endMs, boolean isAbsLoop, boolean playLoop) {
        Player player = player(playerID);
        if (player != null) {
            player.looping = true;
            player.loopStartMs = startMs;
            player.loopEndMs = endMs;
            if (playLoop) player.positionMs = startMs;
        }
    }

    @Implementation
    protected void exitLoop(long playerID, boolean b) {
        Player player = player(playerID);
        if (player != null) player.looping = false;
    }

    /** Records to fileName + ".wav", 16-bit mono PCM at the engine's sample rate. */
    @Implementation
    protected boolean startRecord(String tempSaveFile, String fileName) {
        advance();
        try {
            record = new RandomAccessFile(fileName + ".wav", "rw");
            record.setLength(0);
            record.write(new byte[44]);
            recordedBytes = 0;
            return true;
        } catch (IOException e) {
            record = null;
            return false;
        }
    }

    @Implementation
    protected void stopRecord() {
        advance();
        if (record == null) {
            return;
        }
        try {
            record.seek(0);
            record.writeBytes("RIFF");
            record.writeInt(Integer.reverseBytes(36 + recordedBytes));
            record.writeBytes("WAVEfmt ");
            record.writeInt(Integer.reverseBytes(16));
            record.writeShort(Short.reverseBytes((short) 1));
            record.writeShort(Short.reverseBytes((short) 1));
            record.writeInt(Integer.reverseBytes(sampleRate));
            record.writeInt(Integer.reverseBytes(sampleRate * 2));
            record.writeShort(Short.reverseBytes((short) 2));
            record.writeShort(Short.reverseBytes((short) 16));
            record.writeBytes("data");
            record.writeInt(Integer.reverseBytes(recordedBytes));
            record.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        record = null;
    }

    @Implementation
    protected void releasePlayer(long playerID) {
        advance();
        players.remove(playerID);
    }

    @Implementation
    protected void release() {
        players.clear();
    }

    private void event(long playerID, int value) {
        ReflectionHelpers.callInstanceMethod(engine, "onPlayerEventCallback",
                ClassParameter.from(long.class, playerID), ClassParameter.from(int.class, value));
    }

    /** While anything plays, the clock is followed every TICK_MS so that ends are reported. */
    private void tick() {
        if (ticking) {
            return;
        }
        for (Player player : players.values()) {
            if (player.playing) {
                ticking = true;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ticking = false;
                        advance();
                        tick();
                    }
                }, TICK_MS);
                return;
            }
        }
    }

    /**
     * Plays every playing player from the last call up to the clock's now, frame by frame at the
     * engine's rate, and appends their mix to the recording.
     */
    private void advance() {
        long now = SystemClock.uptimeMillis() * sampleRate / 1000;
        int frames = (int) (now - renderedFrames);
        renderedFrames = now;
        if (frames <= 0) {
            return;
        }
        float[] mix = new float[frames];
        for (Map.Entry<Long, Player> entry : new ArrayList<>(players.entrySet())) {
            render(entry.getKey(), entry.getValue(), mix);
        }
        if (record != null) {
            byte[] pcm = new byte[frames * 2];
            for (int i = 0; i < frames; i++) {
                int value = (int) (Math.max(-1, Math.min(1, mix[i])) * 32767);
                pcm[2 * i] = (byte) value;
                pcm[2 * i + 1] = (byte) (value >> 8);
            }
            try {
                record.write(pcm);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            recordedBytes += pcm.length;
        }
    }

    private void render(long playerID, Player player, float[] mix) {
        if (!player.playing || player.jogBeginMs != null) {
            return;
        }
        // Crossfader 0 is deck A alone, 100 deck B alone; pads are not on it.
        double gain = player.volume / 100.0;
        if (playerID == Engine.MainPlayerAID) gain *= Math.min(1, (100 - crossfader) / 50.0);
        if (playerID == Engine.MainPlayerBID) gain *= Math.min(1, crossfader / 50.0);
        double step = 1000.0 / sampleRate * player.tempo;
        double durationMs = player.durationMs();
        for (int i = 0; i < mix.length && player.playing; i++) {
            int index = (int) (player.positionMs * player.rate / 1000);
            if (index < player.samples.length) {
                mix[i] += gain * player.samples[index];
            }
            player.positionMs += step;
            if (player.looping && player.positionMs >= player.loopEndMs && player.loopEndMs > player.loopStartMs) {
                player.positionMs = player.loopStartMs + (player.positionMs - player.loopStartMs) % (player.loopEndMs - player.loopStartMs);
            } else if (player.positionMs >= durationMs) {
                player.positionMs = 0;
                if (!player.repeat) {
                    player.playing = false;
                    if (player.main) {
                        event(playerID, 4);
                    }
                }
            }
        }
    }

    private static float[][] decode(File file) throws IOException, UnsupportedAudioFileException {
        return decode(AudioSystem.getAudioInputStream(file));
    }

    private static float[][] decode(InputStream in) throws IOException, UnsupportedAudioFileException {
        return decode(AudioSystem.getAudioInputStream(in));
    }

    /** Decodes to mono samples in -1..1: {samples, {sample rate}}. */
    private static float[][] decode(AudioInputStream source) throws IOException {
        AudioFormat format = source.getFormat();
        int channels = format.getChannels();
        AudioFormat pcm = new AudioFormat(format.getSampleRate(), 16, channels, true, false);
        byte[] bytes;
        try (AudioInputStream in = AudioSystem.getAudioInputStream(pcm, source)) {
            bytes = in.readAllBytes();
        }
        float[] samples = new float[bytes.length / 2 / channels];
        for (int i = 0; i < samples.length; i++) {
            float sum = 0;
            for (int c = 0; c < channels; c++) {
                int at = 2 * (i * channels + c);
                sum += (short) ((bytes[at] & 0xff) | (bytes[at + 1] << 8)) / 32768f;
            }
            samples[i] = sum / channels;
        }
        return new float[][]{samples, {format.getSampleRate()}};
    }

    /** Peak values 0..255, perSecond of them a second. */
    private static char[] peaks(Player player, int perSecond) {
        int window = Math.max(1, player.rate / perSecond);
        char[] peaks = new char[player.samples.length / window];
        for (int i = 0; i < peaks.length; i++) {
            float peak = 0;
            for (int k = i * window; k < (i + 1) * window; k++) {
                peak = Math.max(peak, Math.abs(player.samples[k]));
            }
            peaks[i] = (char) Math.min(255, (int) (peak * 255));
        }
        return peaks;
    }

    /**
     * {bpm, first beat ms}, or null when no beat is found. The onset strength (rise of energy in
     * steps of about a ms) is autocorrelated over 60..200 BPM for the period in whole steps; the beats are then found
     * one period apart, each the strongest onset within a quarter period of where it is due, and a
     * least-squares line through them gives the exact period and the first beat.
     */
    static double[] findBeat(float[] samples, int rate) {
        int hop = Math.max(1, rate / 1000);
        int n = Math.min(samples.length / hop, 60000);
        double[] onset = new double[n];
        double lastEnergy = 0;
        for (int i = 0; i < n; i++) {
            double energy = 0;
            for (int k = i * hop; k < (i + 1) * hop; k++) {
                energy += samples[k] * samples[k];
            }
            onset[i] = Math.max(0, energy - lastEnergy);
            lastEnergy = energy;
        }
        int period = 0;
        double best = 0;
        for (int lag = 300; lag <= 1000 && lag < n; lag++) {
            double sum = 0;
            for (int i = 0; i + lag < n; i++) {
                sum += onset[i] * onset[i + lag];
            }
            if (sum > best) {
                best = sum;
                period = lag;
            }
        }
        if (period == 0) {
            return null;
        }
        double sumK = 0, sumT = 0, sumKK = 0, sumKT = 0;
        int count = 0;
        for (int beat = strongest(onset, 0, period); ; beat = strongest(onset, beat + period - period / 4, beat + period + period / 4)) {
            sumK += count;
            sumT += beat;
            sumKK += (double) count * count;
            sumKT += (double) count * beat;
            count++;
            if (beat + period + period / 4 >= n) {
                break;
            }
        }
        if (count < 2) {
            return null;
        }
        double msPerStep = hop * 1000.0 / rate;
        double beatMs = (count * sumKT - sumK * sumT) / (count * sumKK - sumK * sumK) * msPerStep;
        double firstMs = sumT / count * msPerStep - beatMs * sumK / count;
        return new double[]{60000 / beatMs, Math.max(0, firstMs)};
    }

    private static int strongest(double[] values, int from, int to) {
        int at = from;
        for (int i = from; i < to; i++) {
            if (values[i] > values[at]) at = i;
        }
        return at;
    }
}
