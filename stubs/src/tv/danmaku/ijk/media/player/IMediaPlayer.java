// Stand-in for ijkplayer's IMediaPlayer (not served): the listener interfaces, constants and
// player calls that the app and its IjkVideoView use, in the library's own signatures.
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.net.Uri;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.Map;

public interface IMediaPlayer {

    int MEDIA_ERROR_UNKNOWN = 1;

    int MEDIA_INFO_BUFFERING_START = 701;
    int MEDIA_INFO_BUFFERING_END = 702;
    int MEDIA_INFO_AUDIO_RENDERING_START = 10002;

    void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException;

    void setDisplay(SurfaceHolder holder);

    void prepareAsync();

    void start();

    void pause();

    void stop();

    void seekTo(long msec);

    long getCurrentPosition();

    long getDuration();

    boolean isPlaying();

    int getVideoWidth();

    int getVideoHeight();

    void release();

    void setOnPreparedListener(OnPreparedListener listener);

    void setOnCompletionListener(OnCompletionListener listener);

    void setOnBufferingUpdateListener(OnBufferingUpdateListener listener);

    void setOnErrorListener(OnErrorListener listener);

    void setOnInfoListener(OnInfoListener listener);

    void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener);

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }

    interface OnBufferingUpdateListener {
        void onBufferingUpdate(IMediaPlayer mp, int percent);
    }

    interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra);
    }

    interface OnInfoListener {
        boolean onInfo(IMediaPlayer mp, int what, int extra);
    }

    interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sar_num, int sar_den);
    }
}
