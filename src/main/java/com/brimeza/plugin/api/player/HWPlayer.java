/*
 * Plays a URL with Android's MediaPlayer and draws into the shared SurfaceView. play(url) first
 * releases any earlier player and builds a new one. Its listeners pass info, buffering, seek,
 * size, completion and error on to OnEventListener, and then it prepares asynchronously. If the
 * surface is not valid yet, that setup is kept in mPendingStart and posted to the main thread from
 * surfaceCreated. isBuffering and mPendingStart feed isPrepared, which decides whether position
 * and duration are read from the player. Completion and error both release the player and call
 * onFinished.
 */
package com.brimeza.plugin.api.player;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class HWPlayer extends AbstractPlayer {
    /**
     * Returned by getDecoder; AbstractPlayer.init reuses this player only when the requested
     * decoder equals this string.
     */
    public static final String DECODER_HARDWARE = "hardware";
    private static final String PLAYER_NAME = "android-hw";
    private static final String TAG = AbstractPlayer.TAG + PLAYER_NAME;
    // video player
    private MediaPlayer mMediaPlayer = null;
    // true while the media is being prepared
    private boolean isBuffering = false;
    /**
     * Holds the deferred setDataSource and prepareAsync step. It is non-null only between a
     * play(url) made without a valid surface and the next surfaceCreated.
     */
    private Runnable mPendingStart = null;

    public HWPlayer(Activity activity, SurfaceView surfaceView,
                    OnEventListener onEventListener, Position position) {
        super(activity, PLAYER_NAME, surfaceView, onEventListener, position);

        if (mSurfaceView.getHolder() != null) {
            // The callback is added once per player. It reconnects the current MediaPlayer each
            // time the surface is recreated.
            mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                    Log.d(TAG, "surfaceChanged");
                }

                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    Log.d(TAG, "surfaceCreated");
                    if (mMediaPlayer != null) {
                        mMediaPlayer.setDisplay(holder);
                        if (mPendingStart != null) {
                            // Posted to the main looper instead of being run inline, then cleared
                            // so it runs only once. The posted Runnable is already captured, so
                            // nulling the field does not cancel it.
                            new Handler(Looper.getMainLooper()).
                                    post(mPendingStart);
                            mPendingStart = null;
                        }
                    }
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    Log.d(TAG, "surfaceDestroyed");
                    if (mMediaPlayer != null) {
                        // Detaches the display so the player stops drawing into the destroyed
                        // surface.
                        mMediaPlayer.setDisplay(null);
                    }
                }
            });
        }
    }

    /**
     * True while playing, and while paused once prepared; not while preparing or waiting for the
     * surface.
     */
    private boolean isPrepared() {
        // Because && binds tighter than ||, this reads isPlaying() OR (player exists AND not
        // preparing AND no deferred start).
        return isPlaying() || mMediaPlayer != null && !isBuffering && mPendingStart == null;
    }

    @Override
    public long getCurrentPosition() {
        if (isPrepared()) {
            // Milliseconds are truncated to whole seconds, so 90500 gives 90.
            return mMediaPlayer.getCurrentPosition() / 1000;
        } else {
            return 0;
        }
    }

    @Override
    public String getDecoder() {
        return DECODER_HARDWARE;
    }

    @Override
    public long getDuration() {
        if (isPrepared()) {
            return mMediaPlayer.getDuration() / 1000;
        } else {
            return 0;
        }
    }

    @Override
    public boolean isPlaying() {
        boolean result = false;
        try {
            if (mMediaPlayer != null) {
                // Any exception from MediaPlayer.isPlaying, such as an illegal state, is printed
                // and reported as not playing.
                result = mMediaPlayer.isPlaying();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    public void pause() {
        if (isPlaying()) {
            mMediaPlayer.pause();
            // The "pause" event fires only when playback was really running.
            mOnEventListener.onEvent(this, "pause");

        }
    }

    @Override
    public void play() {
        if (mMediaPlayer == null) {
            Log.w(TAG, "Resume is failed! MediaPlayer isn't initialize.");
            return;
        }

        // Skipped while buffering, because onPrepared starts playback itself. Otherwise start
        // resumes a paused player and fires "resume".
        if (!isPlaying() && !isBuffering) {
            mMediaPlayer.start();
            mOnEventListener.onEvent(this, "resume");
        }
    }

    @Override
    public void play(final String inputUrl) {
        Log.d(TAG, "Play " + inputUrl);
        try {
            // Releases the earlier instance so each HWPlayer holds at most one native player.
            release();

            mMediaPlayer = new MediaPlayer();

            mMediaPlayer.reset();
            mMediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
                    switch (what) {
                        case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                            mOnEventListener.onEvent(HWPlayer.this, "rendering_start");
                            break;
                        case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                            mOnEventListener.onEvent(HWPlayer.this, "buffering_start");
                            break;
                        case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                            mOnEventListener.onEvent(HWPlayer.this, "buffering_end");
                            break;
                    }
                    return false;
                }
            });
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // release sets mMediaPlayer to null, so later queries return 0 or false.
                    // onFinished is called before the "complete" event.
                    release();
                    mOnEventListener.onFinished();
                    mOnEventListener.onEvent(HWPlayer.this, "complete");
                }
            });
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // Playback starts automatically once prepared. Clearing isBuffering afterwards
                    // makes isPrepared true.
                    mMediaPlayer.start();
                    isBuffering = false;

                    mOnEventListener.onStart();
                    mOnEventListener.onEvent(HWPlayer.this, "prepared");
                }
            });
            mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    // Returning true marks the error handled, so MediaPlayer does not call
                    // onCompletion too.
                    release();
                    mOnEventListener.onFinished();
                    mOnEventListener.onEvent(HWPlayer.this, "error", what, extra);

                    return true;
                }
            });
            mMediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
                    // percent is the buffered share of the stream, passed as the event's single
                    // argument.
                    mOnEventListener.onEvent(HWPlayer.this, "buffering_update", percent);
                }
            });
            mMediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mediaPlayer) {
                    mOnEventListener.onEvent(HWPlayer.this, "seek_complete");
                }
            });
            mMediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
                    // The size is stored before updateVideoSize so the layout uses the new ratio.
                    // A 0 width or height makes the layout fill the box.
                    mVideoHeight = height;
                    mVideoWidth = width;
                    mOnEventListener.onEvent(HWPlayer.this, "video_size_changed", width, height);
                    updateVideoSize();
                }
            });

            // A valid surface lets preparation start at once; otherwise the same steps are
            // deferred to mPendingStart.
            if (mSurfaceView.getHolder().getSurface().isValid()) {
                Log.d(TAG, "start play");
                mMediaPlayer.setDisplay(mSurfaceView.getHolder());
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mMediaPlayer.setDataSource(inputUrl);
                // Set before prepareAsync so play() cannot call start while preparation is
                // running.
                isBuffering = true;
                mMediaPlayer.prepareAsync();
                mOnEventListener.onPrepare();
            } else {
                mPendingStart = new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "start play after surface");
                        try {
                            // Uses whatever mMediaPlayer holds when the Runnable runs, not the
                            // instance present when it was made.
                            mMediaPlayer.setDisplay(mSurfaceView.getHolder());
                            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            mMediaPlayer.setDataSource(inputUrl);
                            isBuffering = true;
                            mMediaPlayer.prepareAsync();
                            mOnEventListener.onPrepare();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
            }
        } catch (Exception e) {
            // Any failure, such as setDataSource rejecting the URL, is printed. Playback does not
            // start and onPrepare is not called.
            e.printStackTrace();
        }
    }

    @Override
    public void release() {
        Log.v(TAG, "Release");
        // Release mMediaPlayer
        if (mMediaPlayer != null) {
            try {
                // isPlaying() treats a player in its error state as not playing.
                if (isPlaying()) {
                    // stop is called only when playing.
                    mMediaPlayer.stop();
                }
                mMediaPlayer.release();
                // The field is cleared only after release succeeds; if release throws, the old
                // instance stays.
                mMediaPlayer = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setPosition(double time) {
        if (mMediaPlayer != null) {
            try {
                // Seconds are converted to milliseconds, so 12.5 gives 12500. When the seek ends,
                // onSeekComplete sends "seek_complete".
                mMediaPlayer.seekTo((int) (time * 1000));
            } catch (IllegalStateException e) {
                // Thrown when the player is not in a state that allows seeking; it is logged and
                // ignored.
                Log.w(TAG, "!!! Can't setPosition");
                e.printStackTrace();
            }
        }
    }
}
