/*
 * Video view that owns one IjkMediaPlayer at a time and draws into a child SurfaceView. Two state
 * fields separate what the player has reached from what the caller wants. start or pause before
 * preparation only records the wish, and onPrepared acts on it. The surface is attached whenever
 * it exists, whether before or after preparation. Internal listeners update the state first and
 * then forward to the optional outside listeners. onMeasure sizes the SurfaceView to the chosen
 * aspect mode, and the centered layout keeps it in the middle.
 */
package com.pelririo.tv.baiduyundownload.player.views;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.util.Map;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * 视频播放控件：持有一个 IjkMediaPlayer，画面显示在子 SurfaceView 中
 */
public class IjkVideoView extends FrameLayout {

    /**
     * currentState and targetState both take these values.
     */
    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_PLAYBACK_COMPLETED = 5;

    // 画面比例，toggleAspectRatio 依次切换
    private static final int RATIO_FIT = 0;
    private static final int RATIO_FILL = 1;
    private static final int RATIO_16_9 = 2;
    private static final int RATIO_4_3 = 3;

    private Uri uri;
    private Map<String, String> headers;

    private IjkMediaPlayer player;
    /**
     * currentState is what the player has reached; targetState is what the caller last asked for.
     */
    private int currentState = STATE_IDLE;
    private int targetState = STATE_IDLE;

    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    /**
     * Zero until onPrepared or a size change reports them, so until then RATIO_FIT fills the whole
     * view.
     */
    private int videoWidth, videoHeight;
    private int aspectRatio = RATIO_FIT;
    /**
     * Kept here so each new player from openVideo starts at the same speed.
     */
    private float playSpeed = 1f;

    private MediaController mediaController;

    private IMediaPlayer.OnCompletionListener onCompletionListener;
    private IMediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener;
    private IMediaPlayer.OnErrorListener onErrorListener;
    private IMediaPlayer.OnInfoListener onInfoListener;

    public IjkVideoView(Context context) {
        super(context);
        initView(context);
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        surfaceView = new SurfaceView(context);
        // CENTER places the surface in the middle when onMeasure makes it smaller than the view.
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        // surface 可能一直不来，准备播放不依赖它，来了再设置
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // Stored so a player created later can attach to it in openVideo.
                surfaceHolder = holder;
                if (player != null) {
                    player.setDisplay(holder);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                surfaceHolder = null;
                if (player != null) {
                    // Detaches the player so it stops drawing to a surface that is gone.
                    player.setDisplay(null);
                }
            }
        });
    }

    /**
     * 打开视频，请求时带上 headers；准备好后自动开始播放
     */
    public void setVideoUri(Uri uri, Map<String, String> headers) {
        this.uri = uri;
        this.headers = headers;
        // Set before opening so onPrepared starts playback on its own.
        targetState = STATE_PLAYING;
        openVideo();
    }

    private void openVideo() {
        // Passing false keeps the PLAYING target the caller just set.
        release(false);
        player = new IjkMediaPlayer();
        player.setOnPreparedListener(preparedListener);
        player.setOnVideoSizeChangedListener(sizeChangedListener);
        player.setOnCompletionListener(completionListener);
        player.setOnBufferingUpdateListener(bufferingUpdateListener);
        player.setOnErrorListener(errorListener);
        player.setOnInfoListener(infoListener);
        player.setSpeed(playSpeed);
        try {
            player.setDataSource(getContext(), uri, headers);
            if (surfaceHolder != null) {
                player.setDisplay(surfaceHolder);
            }
            // Returns at once; the result arrives later through preparedListener or errorListener.
            player.prepareAsync();
            currentState = STATE_PREPARING;
        } catch (Exception e) {
            e.printStackTrace();
            // A setup failure goes through the same error path: both states become ERROR and any
            // outside listener is told.
            errorListener.onError(player, IMediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private IMediaPlayer.OnPreparedListener preparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer mp) {
            currentState = STATE_PREPARED;
            videoWidth = mp.getVideoWidth();
            videoHeight = mp.getVideoHeight();
            // Asks for a new measure pass so onMeasure uses the real video size.
            requestLayout();
            // Starts only if the caller still wants playback; a pause() during preparation leaves
            // it paused.
            if (targetState == STATE_PLAYING) {
                start();
            }
        }
    };

    private IMediaPlayer.OnVideoSizeChangedListener sizeChangedListener = new IMediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sar_num, int sar_den) {
            videoWidth = width;
            videoHeight = height;
            requestLayout();
        }
    };

    private IMediaPlayer.OnCompletionListener completionListener = new IMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(IMediaPlayer mp) {
            currentState = STATE_PLAYBACK_COMPLETED;
            // The target changes too, so nothing starts again by itself after the end.
            targetState = STATE_PLAYBACK_COMPLETED;
            if (onCompletionListener != null) {
                onCompletionListener.onCompletion(mp);
            }
        }
    };

    private IMediaPlayer.OnBufferingUpdateListener bufferingUpdateListener = new IMediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(IMediaPlayer mp, int percent) {
            if (onBufferingUpdateListener != null) {
                onBufferingUpdateListener.onBufferingUpdate(mp, percent);
            }
        }
    };

    private IMediaPlayer.OnErrorListener errorListener = new IMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IMediaPlayer mp, int what, int extra) {
            currentState = STATE_ERROR;
            targetState = STATE_ERROR;
            // Returns true only when an outside listener handled the error.
            return onErrorListener != null && onErrorListener.onError(mp, what, extra);
        }
    };

    private IMediaPlayer.OnInfoListener infoListener = new IMediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(IMediaPlayer mp, int what, int extra) {
            return onInfoListener != null && onInfoListener.onInfo(mp, what, extra);
        }
    };

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnBufferingUpdateListener(IMediaPlayer.OnBufferingUpdateListener listener) {
        onBufferingUpdateListener = listener;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener listener) {
        onInfoListener = listener;
    }

    public void setMediaController(MediaController controller) {
        mediaController = controller;
    }

    /**
     * 未准备好时只记下意图，准备好后开始
     */
    public void start() {
        // Before preparation only targetState changes; onPrepared then calls this again.
        if (isInPlaybackState()) {
            player.start();
            currentState = STATE_PLAYING;
            if (mediaController != null) {
                mediaController.show();
            }
        }
        targetState = STATE_PLAYING;
    }

    public void pause() {
        // The target is recorded even when nothing is playing, which cancels a pending start.
        if (isInPlaybackState() && player.isPlaying()) {
            player.pause();
            currentState = STATE_PAUSED;
        }
        targetState = STATE_PAUSED;
    }

    public boolean isPlaying() {
        return isInPlaybackState() && player.isPlaying();
    }

    public void seekTo(int msec) {
        if (isInPlaybackState()) {
            player.seekTo(msec);
        }
    }

    public int getCurrentPosition() {
        // 0 while not in a playback state. The cast to int holds positions up to 2,147,483,647 ms,
        // about 24.8 days.
        return isInPlaybackState() ? (int) player.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return isInPlaybackState() ? (int) player.getDuration() : 0;
    }

    /**
     * True in PREPARED, PLAYING, PAUSED and PLAYBACK_COMPLETED.
     */
    public boolean isInPlaybackState() {
        return player != null &&
                currentState != STATE_ERROR &&
                currentState != STATE_IDLE &&
                currentState != STATE_PREPARING;
    }

    public void setPlaySpeed(float speed) {
        playSpeed = speed;
        // With no player yet, the speed is applied by the next openVideo.
        if (player != null) {
            player.setSpeed(speed);
        }
    }

    /**
     * 切换画面比例：适应 / 填充 / 16:9 / 4:3
     */
    public void toggleAspectRatio() {
        // Cycles FIT, FILL, 16:9, 4:3 and back to FIT: 3 + 1 = 4, and 4 % 4 = 0.
        aspectRatio = (aspectRatio + 1) % 4;
        requestLayout();
    }

    public void stopPlayback() {
        if (player != null) {
            // stop() runs only once prepared, but release() runs in every state.
            if (isInPlaybackState()) {
                player.stop();
            }
            player.release();
            player = null;
            currentState = STATE_IDLE;
            targetState = STATE_IDLE;
        }
    }

    /**
     * release(true) also clears the target so nothing starts automatically; openVideo passes
     * false.
     */
    public void release(boolean clearTargetState) {
        if (player != null) {
            player.release();
            player = null;
            currentState = STATE_IDLE;
            if (clearTargetState) {
                targetState = STATE_IDLE;
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && mediaController != null) {
            mediaController.show();
        }
        // Consuming every touch keeps the later move and up events coming to this view.
        return true;
    }

    /**
     * 按当前比例给 SurfaceView 定尺寸，居中显示
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent measures first; the SurfaceView is then measured again below with exact
        // sizes.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        float ratio = 0;
        switch (aspectRatio) {
            case RATIO_FIT:
                // Without a known video size, ratio stays 0 and the surface fills the view.
                if (videoWidth > 0 && videoHeight > 0) {
                    ratio = (float) videoWidth / videoHeight;
                }
                break;
            case RATIO_FILL:
                // 拉伸铺满，不限比例
                break;
            case RATIO_16_9:
                ratio = 16f / 9f;
                break;
            case RATIO_4_3:
                ratio = 4f / 3f;
                break;
        }
        // 1920x1080 with 4:3: 1920 > 1080 * 1.333 = 1440, so width becomes 1440. 1000x1000 with
        // 16:9: height becomes 1000 / 1.778 = 562.
        if (ratio > 0 && height > 0) {
            if (width > height * ratio) {
                width = (int) (height * ratio);
            } else {
                height = (int) (width / ratio);
            }
        }
        surfaceView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
