// Stand-in for ijkplayer's native player: it decodes nothing. It plays by reading its source at a
// fixed rate (128 KB a second of media) on the main looper: prepared once the source opens, the
// buffered share as it reads, completion at the source's end, an error when it can't be read.
package tv.danmaku.ijk.media.player;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class IjkMediaPlayer implements IMediaPlayer {
    private static final int BYTES_PER_SECOND = 128 * 1024;
    private static final int TICK_MS = 1000;
    private static final int MEDIA_ERROR_UNKNOWN = 1;
    private static final int MEDIA_ERROR_IO = -1004;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String path;
    private InputStream source;
    private long size;
    private long read;
    private boolean prepared;
    private boolean playing;
    private OnPreparedListener onPrepared;
    private OnCompletionListener onCompletion;
    private OnErrorListener onError;
    private OnBufferingUpdateListener onBufferingUpdate;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            try {
                byte[] chunk = new byte[BYTES_PER_SECOND * TICK_MS / 1000];
                int n = source.read(chunk);
                if (n < 0) {
                    playing = false;
                    release();
                    if (onCompletion != null) onCompletion.onCompletion(IjkMediaPlayer.this);
                    return;
                }
                read += n;
                if (onBufferingUpdate != null && size > 0) onBufferingUpdate.onBufferingUpdate(IjkMediaPlayer.this, (int) (read * 100 / size));
                handler.postDelayed(this, TICK_MS);
            } catch (IOException e) {
                fail();
            }
        }
    };

    @Override
    public void setDataSource(String path) {
        this.path = path;
    }

    @Override
    public void prepareAsync() {
        handler.post(() -> {
            try {
                if (path.contains("://")) {
                    URLConnection connection = new URL(path).openConnection();
                    source = connection.getInputStream();
                    size = connection.getContentLengthLong();
                } else {
                    source = new FileInputStream(path);
                    size = new File(path).length();
                }
                prepared = true;
                if (onPrepared != null) onPrepared.onPrepared(this);
                if (playing) handler.post(tick);
            } catch (IOException e) {
                fail();
            }
        });
    }

    private void fail() {
        release();
        if (onError != null) onError.onError(this, MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_IO);
    }

    @Override
    public void start() {
        if (!playing && prepared) handler.post(tick);
        playing = true;
    }

    @Override
    public void release() {
        handler.removeCallbacks(tick);
        try {
            if (source != null) source.close();
        } catch (IOException e) {
            // already closed
        }
    }

    @Override
    public long getDuration() {
        // Unlike ijkplayer, which reports the decoded media's length, duration here is the size at
        // 128 KB a second: 1,310,720 bytes gives 10000 ms, and an unknown length of -1 gives 0.
        return size * 1000 / BYTES_PER_SECOND;
    }

    @Override
    public long getCurrentPosition() {
        return read * 1000 / BYTES_PER_SECOND;
    }

    /** No frames are decoded, so no size is known. */
    @Override
    public int getVideoWidth() {
        return 0;
    }

    @Override
    public int getVideoHeight() {
        return 0;
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        onPrepared = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletion = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        onError = listener;
    }

    /** Nothing buffers apart from reading, so there is no info to give. */
    @Override
    public void setOnInfoListener(OnInfoListener listener) {
    }

    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        onBufferingUpdate = listener;
    }

    /** The app never seeks, so no seek completes. */
    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
    }
}
