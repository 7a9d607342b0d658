package com.lordavia.stubs;

import android.content.ContentValues;
import android.media.MediaFormat;
import android.net.Uri;
import android.provider.MediaStore;

import com.lordavia.common.MyApp;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

/**
 * Stand-in for what the device gives the app, installed into Robolectric before the app starts:
 * the media library (MediaLibraryProvider), MediaPlayer durations read from the WAV file as the
 * device's decoder would, an H.264 encoder that takes a whole video frame (Robolectric's own
 * pass-through codec, with frame-sized buffers), and the media scanner.
 */
public class DeviceHost {
    private static final int VIDEO_FRAME_BYTES = 320 * 240 * 3 / 2;

    public static void install() {
        Robolectric.setupContentProvider(MediaLibraryProvider.class, "media");
        ShadowMediaPlayer.setMediaInfoProvider(dataSource ->
                new ShadowMediaPlayer.MediaInfo(durationMs(new File((String) ReflectionHelpers.getField(dataSource, "dataSource"))), 0));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(VIDEO_FRAME_BYTES, VIDEO_FRAME_BYTES, (in, out) -> out.put(in)));
    }

    /** Adds an audio file to the media library, as the media scanner would. */
    public static Uri scan(File audio) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, audio.getAbsolutePath());
        values.put(MediaStore.Audio.Media.TITLE, audio.getName());
        values.put(MediaStore.Audio.Media.ARTIST, "<unknown>");
        values.put(MediaStore.Audio.Media.DURATION, durationMs(audio));
        values.put(MediaStore.Audio.Media.SIZE, audio.length());
        values.put(MediaStore.Audio.Media.IS_MUSIC, true);
        return MyApp.getAppContext().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** The length of a WAV file in ms; 0 for a file that is not one. */
    public static int durationMs(File audio) {
        try {
            AudioFileFormat format = AudioSystem.getAudioFileFormat(audio);
            return (int) (format.getFrameLength() * 1000L / (long) format.getFormat().getFrameRate());
        } catch (Exception e) {
            return 0;
        }
    }
}
