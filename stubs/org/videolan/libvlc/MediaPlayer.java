/*
 * Stand-in for LibVLC, which no registry serves in a form that runs on the JVM. No player engine
 * is rebuilt: the player keeps its state and sends the events that its calls imply.
 */
package org.videolan.libvlc;

import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

public class MediaPlayer {
    public interface EventListener {
        void onEvent(Event event);
    }

    public static class Event {
        public static final int Opening = 1;
        public static final int Playing = 2;
        public static final int Paused = 3;
        public static final int Stopped = 4;
        public static final int EndReached = 5;
        public static final int EncounteredError = 6;
        public static final int TimeChanged = 7;
        public static final int PositionChanged = 8;
        public static final int PausableChanged = 9;
        public static final int ESAdded = 10;
        public static final int ESDeleted = 11;
        public static final int Vout = 12;

        public final int type;

        Event(int type) {
            this.type = type;
        }
    }

    private static class VLCVout implements IVLCVout {
        private final List<Callback> mCallbacks = new ArrayList<>();
        private SurfaceView mVideoView = null;
        private boolean mAttached = false;

        public void setVideoView(SurfaceView videoView) {
            mVideoView = videoView;
        }

        public void attachViews() {
            if (mVideoView == null) {
                throw new IllegalStateException("no video view set");
            }
            mAttached = true;
            for (Callback callback : mCallbacks) {
                callback.onSurfacesCreated(this);
            }
        }

        public void detachViews() {
            mAttached = false;
            for (Callback callback : mCallbacks) {
                callback.onSurfacesDestroyed(this);
            }
        }

        public boolean areViewsAttached() {
            return mAttached;
        }

        public void addCallback(Callback callback) {
            mCallbacks.add(callback);
        }
    }

    private final VLCVout mVLCVout = new VLCVout();
    private EventListener mEventListener = null;
    private Media mMedia = null;
    private boolean mPlaying = false;
    private long mTime = 0;

    public MediaPlayer(LibVLC libVLC) {
    }

    public IVLCVout getVLCVout() {
        return mVLCVout;
    }

    public void setEventListener(EventListener listener) {
        mEventListener = listener;
    }

    private void send(int type) {
        if (mEventListener != null) {
            mEventListener.onEvent(new Event(type));
        }
    }

    public void setMedia(Media media) {
        mMedia = media;
        mPlaying = false;
        mTime = 0;
    }

    public void play() {
        if (mMedia == null || mPlaying) {
            return;
        }
        // Opening and Playing are sent at once, within the call, here; LibVLC sends its events
        // later, as the media actually opens.
        send(Event.Opening);
        mPlaying = true;
        send(Event.Playing);
    }

    public void pause() {
        if (mPlaying) {
            mPlaying = false;
            send(Event.Paused);
        }
    }

    public void stop() {
        mPlaying = false;
        mTime = 0;
        send(Event.Stopped);
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    /**
     * Time only changes through setTime and is reset by setMedia and stop here, while in LibVLC it
     * advances as the media plays.
     */
    public long getTime() {
        return mTime;
    }

    /**
     * Always 0 in this stub, unlike LibVLC, which gives the media's length in milliseconds once it
     * is known.
     */
    public long getLength() {
        return 0;
    }

    public void setTime(long time) {
        mTime = time;
        send(Event.TimeChanged);
    }
}
