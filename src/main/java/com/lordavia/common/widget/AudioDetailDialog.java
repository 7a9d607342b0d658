/*
 * Shows a finished or edited audio file in a dialog, plays it with a seek bar and
 * elapsed/remaining time, and offers set-as-ringtone, share, save-as-video and delete actions. The
 * constructor registers the dialog with the hosting PageActivity for permission results, then
 * initViews builds the views and a DefaultAudioPlayer whose state and progress callbacks drive the
 * play icon, seek bar and time texts. onStop releases the player, so a stopped dialog cannot play
 * again. Ringtone, delete and API 18+ share actions hand control back through AudioDetailListener
 * or to AudioToMVActivity.
 */
package com.lordavia.common.widget;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lordavia.audiofitplus.R;
import com.lordavia.audiofitplus.acts.AudioToMVActivity;
import com.lordavia.audiofitplus.player.AudioPlayer;
import com.lordavia.audiofitplus.player.impl.DefaultAudioPlayer;
import com.lordavia.audiofitplus.player.model.PlayState;
import com.lordavia.common.MyApp;
import com.lordavia.common.act.PageActivity;
import com.lordavia.common.util.StoreHelper;
import com.lordavia.core.util.format.TimeFormatUtil;

import java.io.File;

/**
 * 音频详细界面
 */
public class AudioDetailDialog extends Dialog implements View.OnClickListener, PageActivity.PermissionResultListener {

    /**
     * Mode 2 hides the success text and the play controls; any other value shows both.
     */
    private int mode = 1;//1:生成成功详细  2:编辑时界面
    private TextView fileNameText;
    private TextView saveSucceedText;
    private ImageButton playButton;
    private TextView currentTimeText;
    private TextView audioTimeText;
    private Button setRingingButton;
    private Button shareButton;
    private Button deleteButton;
    private SeekBar progressBar;

    private PageActivity activity;
    private AudioPlayer player;
    /**
     * Starts at -1 and is filled from player.getDuration() on the first progress tick.
     * setAsRingtone writes it into the DURATION column, so it is still -1 there if playback never
     * produced a tick.
     */
    private int duration = -1;//音频总时长
    private String audioPath;
    private View playLayout;
    private AudioDetailListener listener;


    /**
     * Registers for permission results before building views so that onPermissionResult can reach
     * this dialog's audioPath and listener.
     */
    public AudioDetailDialog(PageActivity activity, int themeResId, int mode, String audioPath, AudioDetailListener listener) {
        super(activity,themeResId);
        this.activity = activity;
        this.activity.registerPermissionResultListener(this);
        this.mode = mode;
        this.audioPath = audioPath;
        this.listener = listener;
        initViews();
    }

    /**
     * Uses R.style.default_dialog as the theme and otherwise relies on the main constructor.
     */
    public AudioDetailDialog(PageActivity activity, int mode, String audioPath, AudioDetailListener listener) {
       this(activity, R.style.default_dialog,mode,audioPath,listener);
        this.activity = activity;
        this.activity.registerPermissionResultListener(this);
    }

    public interface AudioDetailListener{
        void onComplete();
        void onDelete(String audioPath);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The progress listener is cleared before release so that no further UI updates arrive
        // from a released player.
        player.setOnProgressListener(null);
        player.release();
    }

    private void initViews() {
        setContentView(R.layout.dialog_audio_detail_layout);
        playLayout = findViewById(R.id.playLL);
        saveSucceedText = findViewById(R.id.tvSaveSucceed);//保存成功文字
        fileNameText = findViewById(R.id.tvFileName);//文件名称
        //播放
        audioTimeText = findViewById(R.id.tvAudioTime);//音频总时长
        currentTimeText = findViewById(R.id.tvCurrentTime);//当前进度时间
        playButton = findViewById(R.id.ibPlay);//播放、暂停 按钮
        setRingingButton = findViewById(R.id.butSetPhoneRinging);//设置为手机铃声 按钮
        shareButton = findViewById(R.id.butShare);//分享按钮
        deleteButton = findViewById(R.id.btnDelete);//删除按钮
        progressBar = findViewById(R.id.sbProgress);//音频播放进度条

        // The seek bar works on a 0..1000 scale, which the progress and COMPLETED handlers also
        // use.
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {//进度调整
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Maps the 0..1000 bar position to a time, e.g. duration 240000 and progress 250
                // give 240000*250/1000 = 60000.
                int time = (int) (player.getDuration() * seekBar.getProgress() / 1000);
                player.seekTo(time);
            }
        });
        playButton.setOnClickListener(this);
        setRingingButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        findViewById(R.id.butSaveAsVideo).setOnClickListener(this);
        // Below API 18 save-as-video is hidden; the share branch likewise uses AudioToMVActivity
        // only from API 18.
        if(Build.VERSION.SDK_INT<18){
            findViewById(R.id.butSaveAsVideo).setVisibility(View.GONE);
        }
        player = new DefaultAudioPlayer();

        player.setOnStateChangedListener(new AudioPlayer.OnStateChangedListener() {//设置播放状态
            @Override
            public void onStateChanged(PlayState state) {
                // Any state other than PLAYING shows the play icon.
                if (state.getState() == PlayState.PLAYING) {//播放中
                    playButton.setImageResource(android.R.drawable.ic_media_pause);
                } else {//暂停或停止
                    playButton.setImageResource(android.R.drawable.ic_media_play);
                }
                // PREPARED is the first point where the total time is shown, as a negative
                // remaining time.
                if (state.getState() == PlayState.PREPARED) {
                    audioTimeText.setText("-" + TimeFormatUtil.formatTime(player.getDuration()));
                }
                // On COMPLETED the bar is pinned to its end, and the cached duration is shown as
                // elapsed time; that value stays -1 if no progress tick arrived.
                if (state.getState() == PlayState.COMPLETED) {
                    progressBar.setProgress(1000);
                    currentTimeText.setText(TimeFormatUtil.formatTime(duration));
                    audioTimeText.setText("-00:00");
                }
            }
        });

        player.setOnProgressListener(new AudioPlayer.OnProgressListener() {//计时器，设置进度时间
            @Override
            public void onProgress(int currentPosition) {
                if(duration==-1){
                    duration = player.getDuration();
                }
                // Example: position 30000 of duration 120000 gives (0.25)*1000 = 250 on the bar.
                progressBar.setProgress((int) (((float) currentPosition / (float) duration) * 1000));
                currentTimeText.setText(TimeFormatUtil.formatTime(currentPosition));//当前播放时间
                audioTimeText.setText("-" + TimeFormatUtil.formatTime(duration - currentPosition));//-剩余播放时间
            }
        });

        // Listeners are attached before the data source is set.
        player.setDataSource(audioPath);
        if(mode == 2){
            saveSucceedText.setVisibility(View.GONE);
            fileNameText.setText(audioPath);
            playLayout.setVisibility(View.GONE);
        }else {
            saveSucceedText.setVisibility(View.VISIBLE);
            playLayout.setVisibility(View.VISIBLE);
            fileNameText.setText(audioPath);
        }
    }


    @Override
    public boolean onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 30 is always consumed here, granted or not; only the first permission and result
        // entries are checked. Other codes return false for other listeners.
        if(requestCode==30){
            if(permissions[0].equals(Manifest.permission.WRITE_SETTINGS)&&grantResults[0]== PackageManager.PERMISSION_GRANTED){
                setAsRingtone(audioPath);
                if(listener!=null){
                    listener.onComplete();
                }
                dismiss();
            }
            return true;
        }
        return false;
    }

    public void onClick(View view) {
        if (view.getId() == R.id.ibPlay) {//点击播放、暂停按钮
            // The icon is also set here directly, as well as by the state listener.
            if (player.isPlaying()) {//播放中
                player.pause();
                playButton.setImageResource(android.R.drawable.ic_media_play);
            } else {//暂停或停止状态
                player.play();
                playButton.setImageResource(android.R.drawable.ic_media_pause);
            }
        } else if (view.getId() == R.id.butSetPhoneRinging) {//点击设为铃声按钮
            // From API 23 writing the ringtone setting needs Settings.System.canWrite. Without it
            // the user is sent to this package's write-settings screen and the method returns
            // without dismissing, so the button must be tapped again after granting.
            if (Build.VERSION.SDK_INT >= 23) {
                if(!Settings.System.canWrite(getContext())){
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:" + activity.getPackageName()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                    return;
                }
            }
            // The dialog closes first, then the ringtone is written and the listener told the
            // action is done.
            dismiss();
            setAsRingtone(audioPath);
            if(listener!=null){
                listener.onComplete();
            }
        }  else if (view.getId() == R.id.butSaveAsVideo) {//生成视频
            // Playback is paused so it does not keep running behind the launched activity.
            if (player.isPlaying()) {//播放状态
                player.pause();
                playButton.setImageResource(android.R.drawable.ic_media_play);
            }
            Intent intent = new Intent(getContext(),AudioToMVActivity.class);
            // true asks AudioToMVActivity to save a video; the share branch passes false for the
            // same screen.
            intent.putExtra("EXTRA_IS_SAVE_AS_VIDEO",true);
            intent.putExtra("EXTRA_AUDIO_PATH",audioPath);
            getContext().startActivity(intent);
        } else if (view.getId() == R.id.butShare) {//点击分享按钮
            if(Build.VERSION.SDK_INT>=18){
                if (player.isPlaying()) {//播放状态
                    player.pause();
                    playButton.setImageResource(android.R.drawable.ic_media_play);
                }
             Intent intent = new Intent(getContext(),AudioToMVActivity.class);
             intent.putExtra("EXTRA_IS_SAVE_AS_VIDEO",false);
             intent.putExtra("EXTRA_AUDIO_PATH",audioPath);
             getContext().startActivity(intent);
            }else {
                // Below API 18 the file itself is sent through a system chooser titled with the
                // file name.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("audio/*");
                File shareFile = new File(audioPath);
                Uri audioUri;
                // From API 24 a plain file URI cannot be handed to other apps, so a FileProvider
                // content URI is built; the authority must match a provider the app declares.
                if (Build.VERSION.SDK_INT >= 24) {
                    audioUri = FileProvider.getUriForFile(MyApp.getAppContext(), "com.lordavia.djmixerstudio.pro2.minions.fileProvider", shareFile);
                } else {
                    audioUri = Uri.fromFile(shareFile);
                }
                intent.putExtra(Intent.EXTRA_STREAM,audioUri);
                intent.putExtra(Intent.EXTRA_TEXT,getContext().getResources().getString(R.string.share_content,StoreHelper.getStoreUrl(getContext())));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(Intent.createChooser(intent,shareFile.getName()));
            }
        } else if(view.getId()==R.id.btnDelete){
            // Only dismisses and hands the path to the listener; removing the file is left to the
            // listener.
            dismiss();
            if(listener!=null){
                listener.onDelete(audioPath);
            }
        }
    }

    /**
     * Picks a MIME type from the extension, replaces any MediaStore row for the same path with a
     * new row flagged as a ringtone, and makes it the default ringtone. Paths not ending in .m4a,
     * .wav or .mp3 return silently with no toast.
     */
    public void setAsRingtone(String filePath) {
        File file = new File(filePath);
        String mimeType = "audio/wav";
        String ext = ".wav";
        if(filePath.endsWith(".m4a")){
            mimeType = "audio/mp4a-latm";
            ext = ".m4a";
        }else if(filePath.endsWith(".wav")){
            mimeType = "audio/wav";
            ext = ".wav";
        }else if(filePath.endsWith(".mp3")){
            mimeType = "audio/mp3";
            ext = ".mp3";
        }else
            return;
        String author = ""+getContext().getResources().getText(R.string.app_name_common);//作者
        // Runs from the last separator up to the first occurrence of the extension, so
        // "/music/song.mp3" gives "/song", with the leading separator kept.
        CharSequence title = filePath.substring(filePath.lastIndexOf(File.separator), filePath.indexOf(ext));//标题

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, title.toString());
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.Audio.Media.ARTIST, author);
        values.put(MediaStore.Audio.Media.DURATION, duration);
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
        values.put(MediaStore.Audio.Media.IS_ALARM, false);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        // The content URI for this path decides which MediaStore volume receives the row.
        final Uri uri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
        // Deleting rows with the same DATA path first keeps repeated calls from leaving duplicate
        // entries.
        getContext().getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
        Uri newUri = getContext().getContentResolver().insert(uri, values);
        RingtoneManager.setActualDefaultRingtoneUri(getContext(), RingtoneManager.TYPE_RINGTONE, newUri);
        Toast.makeText(getContext(), R.string.set_phone_ringing_succeed, Toast.LENGTH_SHORT).show();
    }
}
