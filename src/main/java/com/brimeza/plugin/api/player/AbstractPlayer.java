/*
 * Base class for video players that draw into a SurfaceView placed inside a pixel rectangle
 * (Position) and report to an OnEventListener. Subclasses handle playback. When they learn the
 * stream size they store it in mVideoWidth and mVideoHeight and call updateVideoSize. That sets
 * the surface buffer size and then updateVideoAspect, which writes the FrameLayout margins and
 * size from mPosition, mAspect and the video size. A rectangle with zero width or height is
 * swapped for the full display size on the next layout pass. init chooses the subclass from a
 * decoder string, and the static helpers turn aspect codes, decoder names and the position into
 * JSON with Gson.
 */
package com.brimeza.plugin.api.player;

import android.app.Activity;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.brimeza.plugin.Constants;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public abstract class AbstractPlayer {
    /**
     * Subclasses build their own tags by appending their player name to this prefix.
     */
    public static final String TAG = Constants.PRE_TAG;
    /**
     * The aspect codes offered to callers, in the order getAspectList writes them; they are the
     * VideoAspect constants.
     */
    protected static int[] mAspectList = new int[]{
            VideoAspect.FILL,
            VideoAspect.BEST_FIT,
            VideoAspect.FORMAT_16_9,
            VideoAspect.FORMAT_4_3,
            VideoAspect.FORMAT_1_1,
            VideoAspect.FORMAT_2_21_1
    };
    /**
     * One Gson instance shared by every JSON conversion in this class.
     */
    private static final Gson GSON = new Gson();

    protected Activity mActivity;
    private final String mPlayerName;
    protected SurfaceView mSurfaceView;
    protected OnEventListener mOnEventListener;

    /**
     * Video frame size in pixels. It stays 0 until a subclass reports it, and while either value
     * is 0 the layout fills the whole rectangle whatever mAspect is.
     */
    protected int mVideoHeight;
    protected int mVideoWidth;
    protected int mAspect;
    /**
     * Target rectangle in pixels, never null after construction. resize and updateVideoAspect
     * change its fields in place.
     */
    protected Position mPosition;

    protected AbstractPlayer(Activity activity, String playerName, SurfaceView surfaceView,
                             OnEventListener onEventListener, Position position) {
        mActivity = activity;
        mPlayerName = playerName;
        mSurfaceView = surfaceView;
        mOnEventListener = onEventListener;
        // A null position becomes the all-zero rectangle, which updateVideoAspect later grows to
        // the display size.
        if (position == null) {
            position = getDefaultPosition();
        }
        mPosition = position;

        mVideoHeight = 0;
        mVideoWidth = 0;
        mAspect = VideoAspect.BEST_FIT;
    }

    public static String getAspectList() {
        // Gives a JSON array of ints, here [0,1,2,3,4,5].
        return GSON.toJson(mAspectList);
    }

    public static String getDecodersJSON() {
        // Hardware name first, then software, as a JSON string array.
        String[] result = new String[]{
                HWPlayer.DECODER_HARDWARE,
                VLCPlayer.DECODER_SOFTWARE
        };
        return GSON.toJson(result);
    }

    private Position getDefaultPosition() {
        // Zero width and height here mean "use the display size" to updateVideoAspect.
        Position position = new Position();
        position.top = 0;
        position.left = 0;
        position.height = 0;
        position.width = 0;
        return position;
    }

    public static AbstractPlayer init(Activity activity, String requestDecoder,
                                      SurfaceView surfaceView,
                                      OnEventListener onEventListener, AbstractPlayer.Position position) {
        return init(activity, requestDecoder, null, surfaceView, onEventListener, position);
    }

    /**
     * When current already uses the requested decoder it is returned as is, and the surfaceView,
     * listener and position passed here are ignored. Any other decoder string, including an
     * unknown one, builds an HWPlayer; only the software name builds a VLCPlayer. requestDecoder
     * must not be null, since equals is called on it.
     */
    public static AbstractPlayer init(Activity activity, String requestDecoder, AbstractPlayer current,
                                      SurfaceView surfaceView,
                                      OnEventListener onEventListener, AbstractPlayer.Position position) {
        AbstractPlayer player;
        if (current != null) {
            if (current.getDecoder().equals(requestDecoder)) {
                player = current;
            } else {
                if (requestDecoder.equals(VLCPlayer.DECODER_SOFTWARE)) {
                    player = new VLCPlayer(activity, surfaceView, onEventListener, position);
                } else {
                    player = new HWPlayer(activity, surfaceView, onEventListener, position);
                }
            }
        } else {
            if (requestDecoder.equals(VLCPlayer.DECODER_SOFTWARE)) {
                player = new VLCPlayer(activity, surfaceView, onEventListener, position);
            } else {
                player = new HWPlayer(activity, surfaceView, onEventListener, position);
            }
        }
        return player;
    }

    /**
     * aspect is height/width of the target shape. The box is letterboxed or pillarboxed to that
     * ratio and centered inside mPosition. Example: a 1920x1080 box with 16:9 (0.5625) gives
     * boxAspect=0.5625, which is not greater, so w=1080/0.5625=1920 and there are no bars.
     */
    private void resizeByAspect(FrameLayout.LayoutParams params, float aspect) {
        // Example with a taller target: a 1920x1080 box with 4:3 (0.75) has boxAspect 0.5625,
        // which is not greater, so w=1080/0.75=1440 and leftMargin=left+(1920-1440)/2=left+240,
        // giving side bars.
        float boxAspect = (float) mPosition.height / mPosition.width;

        // The box is taller than the target, so full width is kept and the height shrinks. For a
        // 1080x1920 portrait box with 16:9, h=(int)(1080*0.5625)=607 and
        // topMargin=top+(1920-607)/2=top+656.
        if (boxAspect > aspect) {
            int h = (int) (mPosition.width * aspect);
            params.topMargin = mPosition.top + (mPosition.height - h) / 2;
            params.height = h;
            params.width = mPosition.width;
            params.leftMargin = mPosition.left;
        } else {
            int w = (int) (mPosition.height / aspect);
            params.leftMargin = mPosition.left + (mPosition.width - w) / 2;
            params.width = w;
            params.height = mPosition.height;
            params.topMargin = mPosition.top;
        }
    }

    public int getAspect() {
        return mAspect;
    }

    public abstract long getCurrentPosition();

    public abstract String getDecoder();

    public abstract long getDuration();

    public String getPlayerName() {
        return mPlayerName;
    }

    public Position getPosition() {
        return mPosition;
    }

    public String getPositionJSON() {
        return GSON.toJson(getPosition());
    }

    public abstract boolean isPlaying();

    public abstract void pause();

    public abstract void play();

    public abstract void play(String url);

    public abstract void release();

    public void resize(int x, int y, int width, int height) {
        // Fields are overwritten in place, so a Position object obtained earlier from getPosition
        // sees the new values too. A zero width or height here makes the layout use the display
        // size.
        mPosition.left = x;
        mPosition.top = y;
        mPosition.width = width;
        mPosition.height = height;

        updateVideoAspect();
    }

    public void setAspect(int aspect) {
        // No range check is done. A code outside VideoAspect matches no switch case, so the params
        // keep their previous values unless the video size is still unknown.
        mAspect = aspect;
        updateVideoAspect();
    }

    public void setDefaultPosition() {
        setPosition(getDefaultPosition());
    }

    public abstract void setPosition(double time);

    /**
     * The given object itself is stored, so later resize and layout calls change the caller's
     * instance.
     */
    public void setPosition(Position position) {
        if (position == null) {
            mPosition = getDefaultPosition();
        } else {
            mPosition = position;
        }
        updateVideoAspect();
    }

    public void setPositionJson(String positionJson) {
        try {
            setPosition(GSON.fromJson(positionJson, Position.class));
        } catch (JsonSyntaxException e) {
            // Malformed JSON is only printed, and the current position is left unchanged.
            e.printStackTrace();
        }
    }

    public void updateVideoAspect() {
        updateVideoAspect(false);
    }

    /**
     * aspect ratio
     * <p/>
     * 0 - fill
     * 1 - fit (aspect ratio video)
     * 2 - fit 16:9
     * 3 - fit 4:3
     * 4 - fit 1:1
     * 5 - fit 2.21:1
     *
     * @param force reset the position to the full display size
     */
    public void updateVideoAspect(boolean force) {
        Display display = mActivity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        // getRealSize reports the full physical display size; older API levels fall back to
        // getSize.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            display.getRealSize(size);
        } else {
            display.getSize(size);
        }

        // Only width and height are replaced; left and top keep their values even when force is
        // set.
        if (mPosition.height == 0 || mPosition.width == 0 || force) {
            mPosition.height = size.y;
            mPosition.width = size.x;
        }

        // The SurfaceView must sit in a FrameLayout, or this cast throws ClassCastException. The
        // params object is edited in place.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)
                mSurfaceView.getLayoutParams();

        if (mVideoHeight == 0 || mVideoWidth == 0) {
            params.leftMargin = mPosition.left;
            params.width = mPosition.width;
            params.height = mPosition.height;
            params.topMargin = mPosition.top;
        } else {
            switch (mAspect) {
                case VideoAspect.FILL:
                    params.leftMargin = mPosition.left;
                    params.width = mPosition.width;
                    params.height = mPosition.height;
                    params.topMargin = mPosition.top;
                    break;
                case VideoAspect.BEST_FIT:
                    // Uses the stream's own ratio, for example 1280x720 gives 720/1280=0.5625.
                    resizeByAspect(params, (float) mVideoHeight / mVideoWidth);
                    break;
                case VideoAspect.FORMAT_16_9:
                    resizeByAspect(params, 9.0f / 16.0f);
                    break;
                case VideoAspect.FORMAT_4_3:
                    resizeByAspect(params, 3.0f / 4.0f);
                    break;
                case VideoAspect.FORMAT_1_1:
                    resizeByAspect(params, 1.0f);
                    break;
                case VideoAspect.FORMAT_2_21_1:
                    // Height over width for 2.21:1, that is 1/2.21.
                    resizeByAspect(params, 0.4524887f);
                    break;
            }
        }
        Log.d(TAG, String.format("Resize layout (%d, %d, %d, %d) video (%d, %d)", params.leftMargin,
                params.topMargin, params.width, params.height, mVideoWidth, mVideoHeight));

        // update
        mSurfaceView.requestLayout();
        mSurfaceView.invalidate();
    }

    public void updateVideoSize() {
        updateVideoSize(false);
    }

    public void updateVideoSize(boolean force) {
        // Sets the surface buffer to the video resolution, but only once both sizes are known. The
        // layout is recomputed either way.
        if (mSurfaceView.getHolder() != null && mVideoWidth > 0 && mVideoHeight > 0) {
            mSurfaceView.getHolder().setFixedSize(mVideoWidth, mVideoHeight);
        }
        updateVideoAspect(force);
    }

    /**
     * The numeric codes accepted by setAspect; they match the list in the updateVideoAspect
     * javadoc.
     */
    public static class VideoAspect {
        public static final int FILL = 0;
        public static final int BEST_FIT = 1;
        public static final int FORMAT_16_9 = 2;
        public static final int FORMAT_4_3 = 3;
        public static final int FORMAT_1_1 = 4;
        public static final int FORMAT_2_21_1 = 5;
    }

    /**
     * Gson reads and writes these field names as the JSON keys height, left, top and width.
     */
    public static class Position {
        public int height;
        public int left;
        public int top;
        public int width;
    }
}
