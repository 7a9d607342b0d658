/*
 * Turns a WAV recording into an MP4 on a worker thread, then reports back on the main thread.
 * onCreate reads the audio path and the save-or-share flag from the intent, runs makeVideo on the
 * app's executor and posts the outcome to onVideoMade. makeVideo feeds two MediaCodec encoders in
 * one loop, and drain moves their output into a MediaMuxer. The fields trackIndexes and
 * muxerStarted are shared by both drain calls, because the muxer can start only after both
 * encoders have reported their output format. The share buttons act on videoPath, which
 * onVideoMade sets only when the video was made.
 */
package com.lordavia.audiofitplus.acts;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lordavia.audiofitplus.R;
import com.lordavia.common.MyApp;
import com.lordavia.common.ShareUtils;
import com.lordavia.common.StorageDirs;
import com.lordavia.common.act.PageActivity;
import com.lordavia.core.util.LogUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Makes a music video of a recording: one still picture for the audio's whole length, AAC audio
 * and H.264 video in an MP4 in the Videos folder. Then it shows where the video was saved, or
 * offers the platforms to share it to.
 */
public class AudioToMVActivity extends PageActivity implements View.OnClickListener {
	/**
	 * The picture buffer is sized from these: 320 × 240 luma bytes plus half as much chroma,
	 * 115,200 bytes in all.
	 */
	private static final int VIDEO_WIDTH = 320;
	private static final int VIDEO_HEIGHT = 240;
	/**
	 * pictureUs advances by 1,000,000 / FRAME_RATE per queued frame, so a 10.5 s recording gets
	 * frames at 0 through 10 s plus a last one stamped 10.5 s.
	 */
	private static final int FRAME_RATE = 1;
	/**
	 * How long each dequeueInputBuffer call waits, in microseconds (10 ms), so the loop keeps
	 * turning to drain output when no input buffer is free.
	 */
	private static final long TIMEOUT_US = 10000;

	private TextView messageText;
	private String videoPath;
	/**
	 * Muxer track of the audio encoder (slot 0) and the video encoder (slot 1); -1 until that
	 * encoder reports its output format.
	 */
	private final int[] trackIndexes = {-1, -1};
	/**
	 * Set once both tracks are added and the muxer has started; until then no samples are written.
	 */
	private boolean muxerStarted;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_audio_to_mv);
		setupPage();
		messageText = findViewById(R.id.tvMessage);
		messageText.setText(R.string.in_processing);
		findViewById(R.id.butYoutube).setOnClickListener(this);
		findViewById(R.id.butFacebook).setOnClickListener(this);
		findViewById(R.id.butInstagram).setOnClickListener(this);
		findViewById(R.id.butOther).setOnClickListener(this);

		// The video is named after the audio file plus .mp4, so making a video of the same
		// recording again targets the same path.
		final String audioPath = getIntent().getStringExtra("EXTRA_AUDIO_PATH");
		// Defaults to true when the extra is missing; false also shows the share buttons once the
		// video is ready.
		final boolean saveAsVideo = getIntent().getBooleanExtra("EXTRA_IS_SAVE_AS_VIDEO", true);
		final File videoFile = new File(StorageDirs.getVideosDir(this), new File(audioPath).getName() + ".mp4");
		// Encoding runs off the main thread, and only the result is posted back, because views may
		// be touched only on the main thread.
		MyApp.getExecutorService().execute(new Runnable() {
			@Override
			public void run() {
				boolean made = false;
				try {
					makeVideo(audioPath, videoFile.getAbsolutePath());
					made = true;
				} catch (IOException | RuntimeException e) {
					LogUtil.error("makeVideo " + audioPath, e);
				}
				// Copied to a final local so that the inner Runnable can read it.
				final boolean succeeded = made;
				MyApp.postToMainThread(new Runnable() {
					@Override
					public void run() {
						onVideoMade(succeeded ? videoFile.getAbsolutePath() : null, saveAsVideo);
					}
				});
			}
		});
	}

	/**
	 * A null path means encoding failed, so a toast is shown and the page closes.
	 */
	private void onVideoMade(String path, boolean saveAsVideo) {
		if (path == null) {
			Toast.makeText(this, R.string.save_failed, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		videoPath = path;
		findViewById(R.id.pbProgress).setVisibility(View.GONE);
		messageText.setText(getString(R.string.video_saved, path));
		if (!saveAsVideo) {
			findViewById(R.id.llSharePlatforms).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		// Each button shares the saved video to its platform; clicks from other views are ignored.
		if (v.getId() == R.id.butYoutube) {
			ShareUtils.shareVideo(this, ShareUtils.SharePlatform.YOUTUBE, videoPath);
		} else if (v.getId() == R.id.butFacebook) {
			ShareUtils.shareVideo(this, ShareUtils.SharePlatform.FACEBOOK, videoPath);
		} else if (v.getId() == R.id.butInstagram) {
			ShareUtils.shareVideo(this, ShareUtils.SharePlatform.INSTAGRAM, videoPath);
		} else if (v.getId() == R.id.butOther) {
			ShareUtils.shareVideo(this, ShareUtils.SharePlatform.OTHER, videoPath);
		}
	}

	/**
	 * Encodes the 16-bit PCM of a WAV file as AAC, and one frame a second of a plain picture as
	 * H.264, into one MP4.
	 */
	private void makeVideo(String audioPath, String videoPath) throws IOException {
		// The whole WAV is read into memory, and its length is cast to int, so the file must fit
		// in an int-sized array.
		RandomAccessFile file = new RandomAccessFile(audioPath, "r");
		byte[] wav = new byte[(int) file.length()];
		file.readFully(wav);
		file.close();
		// Little-endian view for reading header fields at absolute offsets; absolute reads leave
		// the buffer position untouched.
		ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
		// Requires at least 12 bytes and the two tags a WAV file carries at offsets 0 and 8.
		if (wav.length < 12 || header.getInt(0) != 0x46464952 || header.getInt(8) != 0x45564157) {
			throw new IOException("not a WAV file: " + audioPath);
		}
		// Walks the chunks to "fmt " (channels, sample rate) and "data" (the samples).
		int channels = 0, sampleRate = 0, dataStart = -1, dataSize = 0;
		// Each chunk is an 8-byte header (id, then body size) followed by its body, so the next
		// chunk starts 8 + size bytes on: a 16-byte fmt chunk at 12 moves pos to 36. The walk
		// stops at the first data chunk or when fewer than 8 bytes remain.
		for (int pos = 12; pos + 8 <= wav.length && dataStart < 0; pos += 8 + header.getInt(pos + 4)) {
			if (header.getInt(pos) == 0x20746d66) {
				// Channels sit 10 bytes into the fmt chunk (2 past its body start), and the sample
				// rate sits 12 bytes in.
				channels = header.getShort(pos + 10);
				sampleRate = header.getInt(pos + 12);
			} else if (header.getInt(pos) == 0x61746164) {
				dataStart = pos + 8;
				// Clamped to the bytes actually present, so a declared size that runs past the end
				// of the file is cut short.
				dataSize = Math.min(header.getInt(pos + 4), wav.length - dataStart);
			}
		}
		// A file with no fmt chunk, no data chunk, or a zero channel count or rate is rejected
		// before any codec is created.
		if (channels <= 0 || sampleRate <= 0 || dataStart < 0) {
			throw new IOException("no PCM data in " + audioPath);
		}
		// Bytes per sample frame, taking samples as 16-bit; stereo gives 4.
		int frameBytes = 2 * channels;
		// Converts whole frames to microseconds: 441,000 bytes of 44.1 kHz stereo is 110,250
		// frames, or 2,500,000 µs.
		long durationUs = (long) dataSize / frameBytes * 1000000L / sampleRate;

		MediaFormat audioFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels);
		audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
		audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, 128000);
		MediaCodec audioEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
		audioEncoder.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		MediaFormat videoFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, VIDEO_WIDTH, VIDEO_HEIGHT);
		// Flexible YUV 4:2:0 lets the codec pick a planar or semi-planar layout; the picture below
		// is built to look the same in either.
		videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
		videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, 500000);
		videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
		videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
		MediaCodec videoEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
		videoEncoder.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		// Tracks must be added before start(); drain adds them as each encoder reports its format.
		MediaMuxer muxer = new MediaMuxer(videoPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
		audioEncoder.start();
		videoEncoder.start();

		// The picture: a plain colour whose two chroma values are equal, so that planar and
		// semi-planar YUV 4:2:0 read it alike.
		byte[] picture = new byte[VIDEO_WIDTH * VIDEO_HEIGHT * 3 / 2];
		// The first width × height bytes are luma (80) and the rest are chroma (160): 76,800 luma
		// bytes, then 38,400 chroma bytes.
		for (int i = 0; i < picture.length; i++) {
			picture[i] = (byte) (i < VIDEO_WIDTH * VIDEO_HEIGHT ? 80 : 160);
		}
		// pcmOffset counts the PCM bytes already queued, audioUs is the start time of the latest
		// audio buffer, and pictureUs is the time of the next picture frame.
		int pcmOffset = 0;
		long audioUs = 0;
		long pictureUs = 0;
		boolean audioQueued = false, pictureQueued = false, audioDone = false, videoDone = false;
		// One loop feeds and drains both encoders in turn, so neither stalls while waiting for the
		// other's track. The loop ends when each encoder has passed its end-of-stream buffer.
		while (!audioDone || !videoDone) {
			if (!audioQueued) {
				int index = audioEncoder.dequeueInputBuffer(TIMEOUT_US);
				if (index >= 0) {
					ByteBuffer input = audioEncoder.getInputBuffer(index);
					// Only whole sample frames go in, so no frame is split across buffers, and
					// never more than what is left: a 4,098-byte buffer in stereo takes 4,098 / 4
					// × 4 = 4,096 bytes.
					int size = Math.min(input.remaining() / frameBytes * frameBytes, dataSize - pcmOffset);
					input.put(wav, dataStart + pcmOffset, size);
					// Computed from the offset before this buffer, so each buffer is stamped with
					// the time of its first sample.
					audioUs = (long) pcmOffset / frameBytes * 1000000L / sampleRate;
					pcmOffset += size;
					// The buffer that reaches the end of the data carries END_OF_STREAM; with a
					// data size of 0, the first buffer is empty and ends the stream at once.
					audioQueued = pcmOffset >= dataSize;
					audioEncoder.queueInputBuffer(index, 0, size, audioUs, audioQueued ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
				}
			}
			// The picture follows the audio, one frame a second, the last one at its end.
			if (!pictureQueued && (pictureUs <= audioUs || audioQueued)) {
				int index = videoEncoder.dequeueInputBuffer(TIMEOUT_US);
				if (index >= 0) {
					videoEncoder.getInputBuffer(index).put(picture);
					// The frame at or past the duration is the last one, and its time is clamped
					// to the duration so the video ends with the audio.
					pictureQueued = pictureUs >= durationUs;
					videoEncoder.queueInputBuffer(index, 0, picture.length, Math.min(pictureUs, durationUs),
							pictureQueued ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
					pictureUs += 1000000L / FRAME_RATE;
				}
			}
			// Once an encoder has ended, the short-circuit skips drain for it on every later pass.
			audioDone = audioDone || drain(audioEncoder, muxer, 0);
			videoDone = videoDone || drain(videoEncoder, muxer, 1);
		}
		// Both encoders stop before the muxer, after both streams have ended.
		audioEncoder.stop();
		audioEncoder.release();
		videoEncoder.stop();
		videoEncoder.release();
		muxer.stop();
		muxer.release();
	}

	/**
	 * Moves what the encoder has written into the muxer; true once the encoder has ended. Once its
	 * track is added, an encoder waits until the other's is added too and the muxer has started.
	 */
	private boolean drain(MediaCodec encoder, MediaMuxer muxer, int track) {
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		// Keeps draining while samples can be written or while this track is not yet added. Once
		// its track is added but the muxer is not started, output stays in the encoder until the
		// other track joins.
		while (muxerStarted || trackIndexes[track] < 0) {
			// A zero timeout returns at once when no output is ready.
			int index = encoder.dequeueOutputBuffer(info, 0);
			if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
				break;
			} else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				// This encoder's output format becomes its track; the second track to arrive
				// starts the muxer.
				trackIndexes[track] = muxer.addTrack(encoder.getOutputFormat());
				if (trackIndexes[0] >= 0 && trackIndexes[1] >= 0) {
					muxer.start();
					muxerStarted = true;
				}
			} else if (index >= 0) {
				// Codec-config buffers are skipped because the track format already carries that
				// data, and empty buffers are skipped as well.
				if (muxerStarted && info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
					muxer.writeSampleData(trackIndexes[track], encoder.getOutputBuffer(index), info);
				}
				// Every dequeued buffer goes back to the encoder, written or not, so that the
				// encoder keeps having output buffers to fill.
				encoder.releaseOutputBuffer(index, false);
				if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
					return true;
				}
			}
		}
		return false;
	}
}
