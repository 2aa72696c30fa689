/*
 * Plays a cloud-stored video full screen with the IJK player, overlaying timed barrage comments, a
 * speed control, a progress bar and a status line of clock, network and battery. onCreate reads
 * the FileInfo passed as JSON by createIntent, wires the video view's listeners, starts a polling
 * thread and finally calls startPlayback, which builds the streaming URL and request headers from
 * the current account. The polling thread and the seek-bar listener share the seeking flag, and
 * the thread also reads playSpeed and batteryPercent, which the click handlers and the battery
 * receiver write. Remote-control keys in onKeyDown reuse onClick, and a key lock toggled by Menu,
 * and also cleared by Back, blocks them.
 */
package com.pelririo.tv.baiduyundownload.player;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelririo.tv.baiduyundownload.R;
import com.pelririo.tv.baiduyundownload.commen.BaseActivity;
import com.pelririo.tv.baiduyundownload.commen.BaseConnect;
import com.pelririo.tv.baiduyundownload.commen.Callback;
import com.pelririo.tv.baiduyundownload.home.account.SettingsStore;
import com.pelririo.tv.baiduyundownload.home.model.FileInfo;
import com.pelririo.tv.baiduyundownload.home.model.UserInfo;
import com.pelririo.tv.baiduyundownload.player.barrage.BarrageApi;
import com.pelririo.tv.baiduyundownload.player.barrage.BarrageItem;
import com.pelririo.tv.baiduyundownload.player.barrage.BarrageView;
import com.pelririo.tv.baiduyundownload.player.views.IjkVideoView;
import com.pelririo.tv.baiduyundownload.player.views.MediaController;
import com.pelririo.tv.baiduyundownload.player.views.TimeFormatter;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Full-screen player screen; it must be started with the intent from createIntent, or onCreate
 * finishes it right away.
 */
public class PlayVideoActivity extends BaseActivity {

    /**
     * Set only in onCreate from the "file" extra; startPlayback and the barrage load both depend
     * on it being non-null.
     */
    private FileInfo videoFile;

    /**
     * video view
     */
    private IjkVideoView videoView;

    /**
     * dialog that is displayed while buffering
     */
    private ProgressDialog progressDialog;

    /**
     * video info text view
     */
    private TextView debugOutput;

    /**
     * Current playback rate, kept between about 0.5 and 2 by onClick; the polling thread also
     * divides by it to set its tick interval.
     */
    private float playSpeed = 1f;

    private View leftContainer, bottomContainer;
    private TextView titleText;
    private ImageView playButton;

    private BarrageView barrageView;
    private TextView speedText, danmuSwitchText;
    private ImageView danmuSwitchIcon;

    /**
     * Barrages grouped by whole playback second; stays null until BarrageApi reports success, and
     * the polling thread shows nothing while it is null.
     */
    private HashMap<Integer, List<BarrageItem>> barrageMap;

    private AppCompatSeekBar progressSeekBar;

    /**
     * True while the user drags the seek bar, so the polling thread stops overwriting the thumb
     * position mid-drag.
     */
    private boolean seeking = false;

    /**
     * When true, onKeyDown swallows the playback keys; Menu toggles it and Back clears it without
     * leaving the screen.
     */
    private boolean keysLocked = false;

    private TextView batteryText;

    /**
     * Last battery level in percent, written by batteryReceiver and only read for the status text,
     * so it reads 0 until the first broadcast arrives.
     */
    private int batteryPercent = 0;

    /**
     * The FileInfo travels as its toString output and is parsed back with new JSONObject in
     * onCreate, so toString has to produce JSON that the FileInfo(JSONObject) constructor accepts.
     */
    public static Intent createIntent(Context context, FileInfo fileInfo){
        Intent intent = new Intent(context, PlayVideoActivity.class);
        intent.putExtra("file", fileInfo.toString());
        return intent;
    }

    /**
     * Registered in onCreate for ACTION_BATTERY_CHANGED and unregistered in onDestroy; it only
     * stores the percentage for the next status refresh.
     */
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //获取当前电量
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            //电量的总刻度
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
            //把它转成百分比
            batteryPercent = ((level * 100) / scale);
        }
    };

    private void bindViews(){
        danmuSwitchIcon = findViewById(R.id.video_danmu_switch_iv);
        danmuSwitchText = findViewById(R.id.video_danmu_switch_tv);
        speedText = findViewById(R.id.speed_tv);
        barrageView = findViewById(R.id.video_barrage_view);
        videoView = findViewById(R.id.video_view);
        progressSeekBar = findViewById(R.id.progress_seek_bar);
        debugOutput = findViewById(R.id.debug_output);
        playButton = findViewById(R.id.play_button);
        leftContainer = findViewById(R.id.left_container);
        bottomContainer = findViewById(R.id.bottom_container);
        batteryText = findViewById(R.id.video_battery_tv);
        titleText = findViewById(R.id.video_title_tv);
    }

    /**
     * Must run after videoFile is set; without a logged-in account it shows a toast and closes the
     * screen instead of playing.
     */
    private void startPlayback(){
        // 获取用户信息
        SettingsStore settingsStore = new SettingsStore(this);
        UserInfo userInfo = settingsStore.getCurrentAccount();
        if(userInfo == null){
            Toast.makeText(this, "未登录", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // 准备参数 请求header和视频uri
        HashMap<String, String> headers = new HashMap<>();
        // The account's getBduss value is sent as the Cookie header, with a leading space kept
        // exactly as written.
        headers.put("Cookie", " " + userInfo.getBduss());
        headers.put("User-Agent", " netdisk;7.8.1;Redmi;android-android;5.1.1");
        // The request goes to the streaming endpoint with the file path from getPathKey(true) and
        // an M3U8 type, and the headers travel with the URI to the video view.
        String videoPath = videoFile.getPathKey(true);
        String videoUrl = "https://pcs.baidu.com/rest/2.0/pcs/file?method=streaming&app_id=YOUR_APP_ID&type=M3U8_AUTO_480&path="+videoPath+"&devuid=YOUR_DEVICE_ID&a=1.flv";

        // 设置
        videoView.setVideoUri(Uri.parse(videoUrl), headers);
    }

    /**
     * Reads the barrage setting fresh from SettingsStore each call, so the label and icon always
     * match what is stored.
     */
    private void updateDanmakuState(){
        boolean isDanmuEnabled = new SettingsStore(this).isDanmuEnabled();
        danmuSwitchText.setText(isDanmuEnabled ? "弹幕开" : "弹幕关");
        danmuSwitchIcon.setImageResource(isDanmuEnabled ? R.drawable.bili_player_danmaku_is_open : R.drawable.bili_player_danmaku_is_closed);
    }

    @Override
    public void onBackPressed(){
        // While keys are locked, the first Back press only unlocks; a second one is needed to
        // leave.
        if(keysLocked){
            keysLocked = false;
            Toast.makeText(this, "已解锁按键", Toast.LENGTH_SHORT).show();
            return;
        }
        super.onBackPressed();
    }

    /**
     * Shared handler for the on-screen buttons; onKeyDown also calls it with the same views so
     * remote keys get identical behaviour and icon updates.
     */
    public void onClick(View view){
        switch (view.getId()){
            case R.id.speed_up:
                // The bound is checked before stepping by 0.1, so from 1.0 about ten presses reach
                // 2 and the next one is refused; the label shows one decimal, for example 1.1.
                if(playSpeed >= 2){
                    Toast.makeText(this, "不能再快了", Toast.LENGTH_SHORT).show();
                }else{
                    playSpeed += 0.1f;
                    videoView.setPlaySpeed(playSpeed);
                    DecimalFormat df2 = new DecimalFormat("0.0");
                    speedText.setText(df2.format(playSpeed));
                }
                break;

            case R.id.speed_down:
                // Mirror of the upper bound: from 1.0, five presses down reach about 0.5, after
                // which further presses only show the toast.
                if(playSpeed <= 0.5){
                    Toast.makeText(this, "不能再慢了", Toast.LENGTH_SHORT).show();
                }else{
                    playSpeed -= 0.1f;
                    videoView.setPlaySpeed(playSpeed);
                    DecimalFormat df2 = new DecimalFormat("0.0");
                    speedText.setText(df2.format(playSpeed));
                }
                break;

            case R.id.video_danmu_switch:
                // Flips the stored setting; the polling thread reads it on each tick, so barrages
                // stop or resume without restarting playback.
                SettingsStore settingsStore = new SettingsStore(this);
                settingsStore.setDanmuEnabled(!settingsStore.isDanmuEnabled());
                updateDanmakuState();
                break;

            case R.id.play_button:
                // The button icon is set to the action the next tap will take: a play icon after
                // pausing, a pause icon after starting.
                if(videoView.isPlaying()){
                    videoView.pause();
                    playButton.setImageResource(R.drawable.icon_play_button);
                }else{
                    videoView.start();
                    playButton.setImageResource(R.drawable.icon_pause_button);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, or the window rejects it.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_play_video);

        Toolbar toolbar = findViewById(R.id.toolBar);
        setToolbar(toolbar);
        if(getSupportActionBar() != null){
            // 对于标题栏
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        // filter 图标颜色
        if(toolbar.getNavigationIcon() != null){
            toolbar.getNavigationIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        }

        bindViews();

        // init player
        IjkMediaPlayer.loadLibrariesOnce(null);
        IjkMediaPlayer.native_profileBegin("libijkplayer.so");

        // 参数传递 init playback
        if(getIntent() == null){
            finish();
            return;
        }else{
            try{
                videoFile = new FileInfo(new JSONObject(getIntent().getStringExtra("file")));
            }catch (Exception e){
                Toast.makeText(this, "参数有误", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
        }

        // load barrages
        BarrageApi.loadBarrages(this, videoFile.getMd5(), new Callback<HashMap<Integer, List<BarrageItem>>>() {
            @Override
            public void onSuccess(HashMap<Integer, List<BarrageItem>> barrage) {
                barrageMap = barrage;
            }

            @Override
            public void onFailure(String errorMsg) {

            }
        });

        // init title
        titleText.setText(videoFile.getDisplayName());

        // init media controller
        MediaController mediaController = new MediaController(leftContainer, bottomContainer, getSupportActionBar(), new MediaController.ControllerCallback() {
            @Override
            public void onHide() {
                // hide system in fullscreen mode
                hideSystemUi();
            }
        });
        videoView.setMediaController(mediaController);

        videoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            // Reaching the end of the video closes the screen instead of leaving a stopped frame.
            public void onCompletion(IMediaPlayer mp) {
                // 播放器播放完毕自动关闭Activity
                finish();
            }
        });

        // init danmaku
        updateDanmakuState();

        // progress bar logic
        progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The seek bar's max is set to the duration in milliseconds by the polling thread,
                // so its progress can be passed straight to seekTo.
                videoView.seekTo(seekBar.getProgress());
                seeking = false;
            }
        });
        videoView.setOnBufferingUpdateListener(new IMediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(IMediaPlayer iMediaPlayer, int i) {
                // Maps the buffered percentage onto the bar's millisecond scale, for example a max
                // of 600000 and 25 percent gives a secondary progress of 150000.
                progressSeekBar.setSecondaryProgress(progressSeekBar.getMax() * i / 100);
            }
        });

        // error
        videoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            // Shows the generic error text with both error codes in a dialog that cannot be
            // cancelled, so the only way out is its button, which closes the screen; returning
            // true marks the error as handled.
            public boolean onError(IMediaPlayer mp, int framework_err, int impl_err) {
                Resources resources = getResources();

                String message = resources.getString(R.string.VideoView_error_text_unknown);

                new AlertDialog.Builder(PlayVideoActivity.this)
                        .setMessage(message+"\r\n错误码："+framework_err+","+impl_err)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {//添加确定按钮
                            @Override
                            public void onClick(DialogInterface dialog, int which) {//确定按钮的响应事件
                                finish();
                            }
                        })
                        .setCancelable(false)
                        .show();//使其生效
                return true;
            }
        });

        videoView.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
            public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extraI) {
                switch (what) {
                    // Each buffering start opens a modal dialog whose button lets the user stop
                    // waiting and leave.
                    case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                        progressDialog= new ProgressDialog(PlayVideoActivity.this);
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.setCancelable(false);
                        progressDialog.setMessage("正在缓存，请稍候...");
                        progressDialog.setButton(DialogInterface.BUTTON_POSITIVE,"结束播放并退出", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                progressDialog.dismiss();
                                finish();
                            }
                        });
                        progressDialog.show();
                        break;
                    // This case has no break, so it falls into the next ones; since progressDialog
                    // is already null afterwards, those later null checks do nothing.
                    case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                        if(progressDialog != null){
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                    case IMediaPlayer.MEDIA_INFO_AUDIO_RENDERING_START:
                        if(progressDialog != null){
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                    // While the buffering dialog is still open, any other info event replaces its
                    // message with the raw what and extra codes.
                    default:
                        if(progressDialog != null){
                            progressDialog.setMessage(what+"|"+extraI);
                        }
                        break;
                }
                // Returning false leaves every info event to any further handling as well.
                return false;
            }
        });

        // 电池
        IntentFilter batteryFilter = new IntentFilter();
        batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(batteryReceiver, batteryFilter);

        // debug and barrage info sync handler
        new Thread() {
            @Override
            public void run() {
                try {
                    while (!isFinishing()){
                        // 间隔时间随播放速度调整
                        Thread.sleep((long) (1000 / playSpeed));
                        // Checked again after the sleep so no update is posted to an activity that
                        // began finishing while the thread waited.
                        if(isFinishing()){
                            break;
                        }
                        // 拖动进度条时不更新界面
                        if(seeking){
                            continue;
                        }
                        // View updates have to happen on the UI thread, so each tick posts this
                        // runnable rather than touching the views from the worker thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                int position = videoView.getCurrentPosition();
                                int duration = videoView.getDuration();
                                debugOutput.setText(TimeFormatter.formatTime(position / 1000) + "/" + TimeFormatter.formatTime(duration / 1000));
                                // Progress and max are both in milliseconds, matching what
                                // onStopTrackingTouch hands to seekTo.
                                progressSeekBar.setProgress(position);
                                progressSeekBar.setMax(duration);
                                // Barrages are only added while playing, so pausing stops new
                                // comments from flowing while the picture is still.
                                if(videoView.isPlaying()){
                                    // show barrage
                                    boolean show = new SettingsStore(PlayVideoActivity.this).isDanmuEnabled();
                                    if(show && barrageMap != null){
                                        // Whole seconds index barrageMap, for example a position
                                        // of 83450 ms looks up key 83.
                                        int currentSecond = videoView.getCurrentPosition() / 1000;
                                        List<BarrageItem> items = barrageMap.get(currentSecond);
                                        if(items != null){
                                            for(BarrageItem item : items){
                                                barrageView.addBarrage(item.getContent());
                                            }
                                        }
                                    }
                                }
                                // display battery, network, time, etc.
                                // get time
                                SimpleDateFormat sDateFormat = new SimpleDateFormat("HH:mm");
                                String nowTime = sDateFormat.format(System.currentTimeMillis());
                                // Status line shows the time as HH:mm, WIFI or mobile data, and
                                // the last battery percentage from the receiver.
                                batteryText.setText(nowTime + "  " + (BaseConnect.isWifiConnected(PlayVideoActivity.this) ? "WIFI" : "流量") + "  " + batteryPercent + "%电量");
                            }
                        });
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();


        startPlayback();
    }


    @Override
    protected void onDestroy() {
        // Releases what onCreate set up: the battery receiver, the player and the native profiling
        // session.
        super.onDestroy();

        try{
            // Throws IllegalArgumentException when onCreate finished early before registering,
            // which is caught and ignored here.
            unregisterReceiver(batteryReceiver);
        }catch (IllegalArgumentException e){
            // 参数有误时提前退出，接收器尚未注册
        }
        if(videoView != null){
            videoView.stopPlayback();
            videoView.release(true);
        }
        IjkMediaPlayer.native_profileEnd();
    }

    /**
     * 标题栏（support action bar）会拦下所有 Menu 键去开菜单，这里让 Menu 键照常交给 onKeyDown 锁定按键
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Menu key events are handed straight to this activity's own key callbacks, so onKeyDown
        // can use Menu to toggle the key lock.
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            return event.dispatch(this, getWindow().getDecorView().getKeyDispatcherState(), this);
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back, volume and call keys are excluded so they always fall through to the default
        // handling, even while keys are locked.
        boolean isKeyCodeSupport = keyCode != KeyEvent.KEYCODE_BACK &&
                keyCode != KeyEvent.KEYCODE_VOLUME_UP &&
                keyCode != KeyEvent.KEYCODE_VOLUME_DOWN &&
                keyCode != KeyEvent.KEYCODE_VOLUME_MUTE &&
                keyCode != KeyEvent.KEYCODE_CALL &&
                keyCode != KeyEvent.KEYCODE_ENDCALL;
        // Remote-control keys are only taken over once the video is in a playback state; before
        // that they go to the default handling.
        if (isKeyCodeSupport && videoView.isInPlaybackState()) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_NUMPAD_ENTER:
                    if(keysLocked){
                        Toast.makeText(this, "按Menu键(菜单键)解锁", Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    // Center or Enter cycles the video's aspect ratio.
                    videoView.toggleAspectRatio();
                    return true;
                case KeyEvent.KEYCODE_MENU: // 锁定
                case KeyEvent.KEYCODE_MEDIA_TOP_MENU:
                case KeyEvent.KEYCODE_TV_CONTENTS_MENU:
                case KeyEvent.KEYCODE_TV_MEDIA_CONTEXT_MENU:
                    keysLocked = !keysLocked;
                    Toast.makeText(this, keysLocked ? "已锁定按键" : "已解锁按键", Toast.LENGTH_SHORT).show();
                    return true;
                case KeyEvent.KEYCODE_DPAD_UP:
                    if(keysLocked){
                        Toast.makeText(this, "按Menu键(菜单键)解锁", Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    // Reuses the on-screen speed buttons, so the speed limits and speed label
                    // apply to remote keys too.
                    onClick(findViewById(R.id.speed_up));
                    Toast.makeText(this, "已加快播放速度", Toast.LENGTH_SHORT).show();
                    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if(keysLocked){
                        Toast.makeText(this, "按Menu键(菜单键)解锁", Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    onClick(findViewById(R.id.speed_down));
                    Toast.makeText(this, "已减慢播放速度", Toast.LENGTH_SHORT).show();
                    return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if(keysLocked){
                        Toast.makeText(this, "按Menu键(菜单键)解锁", Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    // Left only pauses and Right only resumes, each going through onClick so the
                    // play button icon stays in step.
                    if(videoView.isPlaying()){
                        onClick(playButton);
                        Toast.makeText(this, "已暂停", Toast.LENGTH_SHORT).show();
                    }
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if(keysLocked){
                        Toast.makeText(this, "按Menu键(菜单键)解锁", Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    if(!videoView.isPlaying()){
                        onClick(playButton);
                        Toast.makeText(this, "已继续", Toast.LENGTH_SHORT).show();
                    }
                    return true;
                default:
                    break;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            // The toolbar's up arrow closes the player; every item is reported handled by
            // returning true.
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    /**
     * 切到后台时暂停播放
     */
    @Override
    protected void onPause() {
        // Pausing on leaving the foreground keeps audio from playing while the screen is hidden.
        super.onPause();

        if(videoView != null){
            videoView.pause();
        }
    }

    /**
     * 回到前台时继续播放
     */
    @Override
    protected void onResume() {
        super.onResume();

        // onResume also runs right after onCreate, so this start call comes after startPlayback
        // has already set the URI.
        if(videoView != null){
            videoView.start();
        }
    }

    @Override
    protected void onStop() {
        // Nothing extra is stopped here; playback pauses in onPause and is released in onDestroy.
        super.onStop();
    }

    /**
     * hide system ui when application is in full screen mode
     */
    protected void hideSystemUi(){
        // Any exception from changing system UI visibility is swallowed, so a failure only leaves
        // the bars visible.
        try
        {
            // API levels 12 to 18 get fullscreen plus hidden navigation; 19 and later also add
            // immersive sticky, so swiped-in bars hide themselves again, and level 11 and below
            // change nothing.
            if (Build.VERSION.SDK_INT > 11 && Build.VERSION.SDK_INT < 19) {
                View v = this.getWindow().getDecorView();
                v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            } else if (Build.VERSION.SDK_INT >= 19) {
                //for new api versions.
                View decorView = getWindow().getDecorView();
                int uiOptions =
                            View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    ;
                decorView.setSystemUiVisibility(uiOptions);
            }
        }
        catch(Exception e)
        {
        }
    }
}
