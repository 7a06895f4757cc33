/*
 * Plays a URL through libVLC and draws into the SurfaceView through libVLC's video output. The
 * LibVLC instance and its MediaPlayer are created on the first play(url) and reused later; release
 * only stops playback. mEventHandler turns native events into named OnEventListener events. It
 * calls onStart on Playing and onFinished on stop, end and error. onNewLayout stores the video
 * size and starts the base layout, and the Playing event applies it again. Surface callbacks
 * attach and detach the output views as the surface appears and disappears.
 */
package com.brimeza.plugin.api.player;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

public class VLCPlayer extends AbstractPlayer {
    /**
     * Returned by getDecoder; init builds this class only when the request equals this string.
     */
    public static final String DECODER_SOFTWARE = "software";
    private static final String PLAYER_NAME = "android-vlc";
    private static final String TAG = AbstractPlayer.TAG + PLAYER_NAME;
    private LibVLC mLibVLC = null;
    private MediaPlayer mMediaPlayer = null;
    /**
     * One listener reused for every media item. play(url) installs it and release removes it
     * before stopping.
     */
    private final MediaPlayer.EventListener mEventHandler = new MediaPlayer.EventListener() {
        @Override
        public void onEvent(MediaPlayer.Event event) {
            switch (event.type) {
                case MediaPlayer.Event.PausableChanged:
                    mOnEventListener.onEvent(VLCPlayer.this, "pausable_changed");
                    break;
                case MediaPlayer.Event.Opening:
                    mOnEventListener.onEvent(VLCPlayer.this, "opening");
                    break;
                case MediaPlayer.Event.TimeChanged:
                    mOnEventListener.onEvent(VLCPlayer.this, "time_changed");
                    break;
                case MediaPlayer.Event.PositionChanged:
                    mOnEventListener.onEvent(VLCPlayer.this, "position_changed");
                    break;
                case MediaPlayer.Event.Playing:
                    // Applies the layout again when playback begins, using the size onNewLayout
                    // has stored by then.
                    updateVideoSize();
                    mOnEventListener.onStart();
                    mOnEventListener.onEvent(VLCPlayer.this, "playing");
                    break;
                case MediaPlayer.Event.Paused:
                    mOnEventListener.onEvent(VLCPlayer.this, "paused");
                    break;
                case MediaPlayer.Event.Stopped:
                    Log.i(TAG, "MediaPlayerStopped");
                    // Stop, end and error each call onFinished before sending their named event.
                    mOnEventListener.onFinished();
                    mOnEventListener.onEvent(VLCPlayer.this, "stopped");
                    break;
                case MediaPlayer.Event.EndReached:
                    Log.i(TAG, "MediaPlayerEndReached");
                    mOnEventListener.onFinished();
                    mOnEventListener.onEvent(VLCPlayer.this, "end_reached");
                    break;
                case MediaPlayer.Event.EncounteredError:
                    Log.i(TAG, "MediaPlayerEncounteredError");
                    mOnEventListener.onFinished();
                    mOnEventListener.onEvent(VLCPlayer.this, "encountered_error");
                    break;
                case MediaPlayer.Event.ESAdded:
                    mOnEventListener.onEvent(VLCPlayer.this, "es_added");
                    break;
                case MediaPlayer.Event.ESDeleted:
                    mOnEventListener.onEvent(VLCPlayer.this, "es_deleted");
                    break;
                // Vout events are dropped quietly; any type not listed here is logged in hex.
                case MediaPlayer.Event.Vout:
                    break;
                default:
                    Log.w(TAG, String.format("Unknown event (0x%x)", event.type));
                    break;
            }
        }
    };

    public VLCPlayer(Activity activity, SurfaceView surfaceView,
                     OnEventListener onEventListener, Position position) {
        super(activity, PLAYER_NAME, surfaceView, onEventListener, position);

        // surfaceCreated attaches only when the views are not already attached, for example right
        // after play(url) attached them.
        if (mSurfaceView.getHolder() != null) {
            mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                    Log.d(TAG, String.format("surfaceChanged (format %s, %d, %d)",
                            pixelFormat(format), width, height));
                }

                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    Log.d(TAG, "surfaceCreated");
                    if (mMediaPlayer != null &&
                            !mMediaPlayer.getVLCVout().areViewsAttached()) {
                        try {
                            mMediaPlayer.getVLCVout().attachViews();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    Log.d(TAG, "surfaceDestroyed");
                    if (mMediaPlayer != null) {
                        mMediaPlayer.getVLCVout().detachViews();
                    }
                }
            });
        }
    }

    /**
     * Names four common formats and prints any other code as UNKNOWN with its number; it is used
     * only for logging.
     */
    private String pixelFormat(int format) {
        String result = null;
        switch (format) {
            case PixelFormat.RGBA_8888:
                result = "RGBA_8888";
                break;
            case PixelFormat.RGBX_8888:
                result = "RGBX_8888";
                break;
            case PixelFormat.RGB_888:
                result = "RGB_888";
                break;
            case PixelFormat.RGB_565:
                result = "RGB_565";
                break;
            default:
                result = String.format("UNKNOWN (%d)", format);
                break;
        }
        return result;
    }

    @Override
    public long getCurrentPosition() {
        // Also while paused; 0 before the first play(url).
        if (mMediaPlayer != null) {
            // libVLC time is in milliseconds and is truncated to seconds, so 61999 gives 61.
            return mMediaPlayer.getTime() / 1000L;
        } else {
            return 0L;
        }
    }

    @Override
    public String getDecoder() {
        return DECODER_SOFTWARE;
    }

    @Override
    public long getDuration() {
        if (mMediaPlayer != null) {
            // Length is converted from milliseconds to whole seconds in the same way.
            return mMediaPlayer.getLength() / 1000L;
        } else {
            return 0L;
        }
    }

    @Override
    public boolean isPlaying() {
        return mMediaPlayer != null ? mMediaPlayer.isPlaying() : false;
    }

    @Override
    public void pause() {
        if (isPlaying()) {
            // No event is sent here; libVLC's Paused event reaches the listener through
            // mEventHandler.
            mMediaPlayer.pause();
        }
    }

    @Override
    public void play() {
        if (mMediaPlayer != null) {
            // Resumes the media already set; does nothing before the first play(url).
            mMediaPlayer.play();
        }
    }

    @Override
    public void play(final String inputUrl) {
        try {
            if (mLibVLC == null) {
                // Sends audio through Android AudioTrack and adds volume normalization with a
                // maximum level of 3. The native crash listener is static and is set together with
                // the first LibVLC.
                ArrayList<String> options = new ArrayList<>();
                options.add("--aout=android_audiotrack");
                options.add("--audio-filter=normvol");
                options.add("--norm-max-level=3.000000");

                mLibVLC = new LibVLC(options);
                LibVLC.setOnNativeCrashListener(new LibVLC.OnNativeCrashListener() {
                    @Override
                    public void onNativeCrash() {
                        Log.w(TAG, "NativeCrash");
                    }
                });
            }
            if (mMediaPlayer == null) {
                mMediaPlayer = new MediaPlayer(mLibVLC);
                // The views are attached at once so output uses the current surface; later
                // reattachment is left to surfaceCreated.
                mMediaPlayer.getVLCVout().setVideoView(mSurfaceView);
                mMediaPlayer.getVLCVout().attachViews();
                mMediaPlayer.getVLCVout().addCallback(new IVLCVout.Callback() {
                    @Override
                    public void onSurfacesCreated(IVLCVout ivlcVout) {
                        Log.d(TAG, "surfaceCreated");
                    }

                    @Override
                    public void onSurfacesDestroyed(IVLCVout ivlcVout) {
                        Log.d(TAG, "surfaceDestroyed");
                    }

                    @Override
                    public void onNewLayout(IVLCVout ivlcVout, int width, int height,
                                            int visibleWidth, int visibleHeight,
                                            int sarNum, int sarDen) {
                        // Only the frame width and height are used; the visible size and the
                        // sample aspect ratio are ignored.
                        mVideoWidth = width;
                        mVideoHeight = height;
                        updateVideoSize();
                    }
                });
            }
            mSurfaceView.getHolder().setKeepScreenOn(true);
            // Installed again on every call because release clears it.
            mMediaPlayer.setEventListener(mEventHandler);
            if (inputUrl.contains("udp://") && !inputUrl.contains("@")) {
                final String url = inputUrl.replace("udp://", "udp://@");
                Log.v(TAG, "Set media for VLC : " + url);
                final Media m = new Media(mLibVLC, Uri.parse(url));
                // Hardware decoding is enabled but not forced, so libVLC can still fall back to
                // software.
                m.setHWDecoderEnabled(true, false);
                mMediaPlayer.setMedia(m);
                // The player keeps the media; this reference is no longer needed.
                m.release();
                mMediaPlayer.play();
                // onPrepare fires right after play is requested; onStart follows later from the
                // Playing event.
                mOnEventListener.onPrepare();
                return;
            }

            Log.v(TAG, "Set media for VLC : " + inputUrl);
            final Media m = new Media(mLibVLC, Uri.parse(inputUrl));
            m.setHWDecoderEnabled(true, false);
            mMediaPlayer.setMedia(m);
            m.release();
            mMediaPlayer.play();
            mOnEventListener.onPrepare();
        } catch (Exception e) {
            // Any failure is printed and onPrepare is not called.
            e.printStackTrace();
        }
    }

    @Override
    public void release() {
        Log.v(TAG, "Release");
        // Release mMediaPlayer
        if (mMediaPlayer != null) {
            // The listener is removed first, so the pause and stop below are not passed on as
            // events. The player and LibVLC stay for reuse by the next play(url).
            mMediaPlayer.setEventListener(null);
            Log.v(TAG, "pause");
            mMediaPlayer.pause();
            Log.v(TAG, "stop");
            mMediaPlayer.stop();
        }
    }

    @Override
    public void setPosition(double time) {
        if (mMediaPlayer != null) {
            // Seconds are converted to milliseconds, so 12.5 gives 12500. The call is ignored
            // before the first play(url).
            mMediaPlayer.setTime((long) (time * 1000));
        }
    }
}
