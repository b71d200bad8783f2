/*
 * Runs a sprite-drawing benchmark on a plain Android view. Each onDraw moves and paints a
 * population of fish sprites onto an offscreen bitmap, composites that bitmap over a scaled
 * background, and invalidates again to drive the next frame. The inner Impl owns the bitmaps and
 * the sprite list, and each frame it adjusts the number of live sprites so that drawing time
 * approaches the per-frame target. Once a frame hits the target, a countdown runs, then a fixed
 * window of frames is measured and sprites per second are reported through JavaAquariumCallback.
 * Sprites are only drawn after startTesting has been called and the view has been sized.
 */
package com.sysalix.vellamo.benchmarks.html5;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.vellamo.R;
import com.sysalix.vellamo.benchmarks.BenchmarkResult;

import java.util.ArrayList;

/** Implementation of the aquarium benchmark using java drawing directly to a Canvas view */
@SuppressLint("ViewConstructor")
public class CanvasAquariumNative extends View {

    /**
     * TARGET_TIME is 1000 / 30 = 33 ms by integer division, and COUNTDOWN_FRAMES and
     * MEASURE_FRAMES are both 60 frames.
     */
    private static final int TARGET_FPS = 30;
    private static final int TARGET_TIME = 1000 / TARGET_FPS;
    private static final int COUNTDOWN_FRAMES = TARGET_FPS * 2;
    private static final int MEASURE_FRAMES = TARGET_FPS * 2;
    private static final boolean DEBUG = false;
    /**
     * Multiplies each sprite's own random scale, so the drawn size is 0.3 times that factor.
     */
    private static final float BASE_FISH_SCALE = 0.3f;

    private Paint mSmoothScalePaint;
    private Paint mTextPaint;

    /**
     * Receives the outcome: a failure code and message when bitmaps cannot be allocated, or the
     * measured sprites per second (passed as the parameter named fps) when measurement completes.
     */
    public interface JavaAquariumCallback {
        public void onJavaAquariumFailed(int ecode, String emsg);
        public void onJavaAquariumEnded(double fps);
    }

    private AbstractHTML5Benchmark mTest;
    private JavaAquariumCallback mAquariumNativeCallback;

    /**
     * Set by startTesting and cleared when the result is delivered. While it is false, onDraw does
     * nothing, which also stops the invalidate loop.
     */
    private boolean mTesting;
    private boolean mFilterSprites;
    private boolean mRotateSprites;
    /**
     * The countdown and measurement state, all reset by startTesting. The measure fields add up
     * the frame count, the milliseconds and the live sprite counts over the measured frames.
     */
    private int mCountdownFrameCounter;
    private boolean mCountdownStarted;
    private int mMeasureCounter;
    private boolean mMeasureStarted;
    private double mMeasureTime;
    private int mMeasureSprites;
    private Impl mAquarium;
    /**
     * Set by releaseMemory. Once it is true, onDraw, Resize, UpdateFishics, ControlPopulation and
     * Draw all stop using the bitmaps, since those may have been recycled.
     */
    private boolean mReleasedMemory = false;
    private Drawable mTitleShadow;

    /**
     * Decodes the background and the sprite strip immediately through Impl.Init, and lowmem
     * selects the smaller strip asset. A decode failure does not throw here; startTesting reports
     * it later.
     */
    public CanvasAquariumNative(AbstractHTML5Benchmark test, Context context, boolean lowmem) {
        super(context);
        mTesting = false;
        mFilterSprites = false;
        mRotateSprites = false;
        mTest = test;

        mTextPaint = new Paint();
        mTextPaint.setColor(0xFFFFFFFF);
        mTextPaint.setAntiAlias(true);

        mSmoothScalePaint = new Paint();
        mSmoothScalePaint.setFilterBitmap(true);
        mTitleShadow = this.getResources().getDrawable(R.drawable.design_topshadow);
        mAquarium = new Impl();
        mAquarium.Init(lowmem);
    }

    /**
     * Reports an out-of-memory failure if either source bitmap failed to decode. Otherwise it
     * resets every counter, sets the live sprite count to zero and requests the first frame, which
     * starts the onDraw loop.
     */
    public void startTesting(boolean filterSprites, boolean rotateSprites) {
        if (mAquarium.InitMemoryError()) {
            if (mAquariumNativeCallback != null) {
                mAquariumNativeCallback.onJavaAquariumFailed(BenchmarkResult.FC_ENV_NOMEM, "Out of Memory (init)");
            }
        } else {
            mTesting = true;
            mFilterSprites = filterSprites;
            mRotateSprites = rotateSprites;
            mCountdownStarted = false;
            mCountdownFrameCounter = 0;
            mMeasureStarted = false;
            mMeasureCounter = 0;
            mMeasureTime = 0;
            mMeasureSprites = 0;
            mAquarium.resetPopulation();
            postInvalidate();
        }
    }

    public void releaseMemory() {
        if (mAquarium != null) {
            mAquarium.FreeMem();
        }
        mReleasedMemory = true;
    }

    public void setJavaAquariumCallback(JavaAquariumCallback cb) {
        mAquariumNativeCallback = cb;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Runs one benchmark frame: the physics and offscreen drawing are timed, the result is
        // composited, and the population is adjusted from that time. The live count is read before
        // ControlPopulation changes it, so the sprite count matches the time measured for the same
        // frame.
        if (mTesting && !mReleasedMemory) {
            double actualTime = mAquarium.UpdateFishics();
            int actualFixels = mAquarium.getCurrentFixels();
            mAquarium.Draw(canvas);
            canvas.drawText("Native Aquarium", 10f, 20f, mTextPaint);
            mAquarium.ControlPopulation(TARGET_TIME, actualTime);
            // Frame times are whole milliseconds, so this holds only when a frame took exactly 33
            // ms. Once set, the flag stays set for the rest of the run.
            if (Math.abs(TARGET_TIME - actualTime) < 1) {
                mCountdownStarted = true;
            }
            if (mCountdownStarted) {
                mCountdownFrameCounter += 1;
                // The 61st countdown frame sets the flag and is itself the first measured frame,
                // because the check below runs in the same pass.
                if (mCountdownFrameCounter > COUNTDOWN_FRAMES) {
                    mMeasureStarted = true;
                }
            }
            if (mMeasureStarted) {
                mMeasureCounter += 1;
                mMeasureTime += actualTime;
                mMeasureSprites += actualFixels;
                if (mMeasureCounter == MEASURE_FRAMES) {
                    // Divides total sprites drawn by total milliseconds and scales to seconds. For
                    // example, 60 frames of 100 sprites at 33 ms each give 6000 * 1000 / 1980,
                    // about 3030.
                    double averageSpritesPerSecond = mMeasureSprites * 1000 / mMeasureTime;
                    // The result is delivered and the loop stopped only when a callback is set.
                    // Returning here skips the shadow and the next postInvalidate.
                    if (mAquariumNativeCallback != null) {
                        mTesting = false;
                        mAquariumNativeCallback.onJavaAquariumEnded(averageSpritesPerSecond);
                        return;
                    }
                }
            }
            if (mTitleShadow != null) {
                // Draws a 5 dp band at the current scroll offset, so the shadow sits at the
                // visible top edge.
                int shadowHeight = (int) (5.0f * getResources().getDisplayMetrics().density);
                int left = getScrollX();
                int top = getScrollY();
                int right = left + getWidth();
                int bottom = top + shadowHeight;
                mTitleShadow.setBounds(left, top, right, bottom);
                mTitleShadow.draw(canvas);
            }
            postInvalidate();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (w < 10 || h < 10) {
            // protect against uninitialized View.onSizeChanged callbacks.
            Logger.apierror("CanvasAquariumNative.onSizeChanged: zero sized view.. skipping Resize");
        } else {
            mAquarium.Resize(w, h);
        }
    }

    /**
     * Owns the bitmaps and the sprite list. mFixels only ever grows; mUsedFixels counts how many
     * entries from its start are live, so shrinking keeps the objects for reuse.
     */
    private class Impl {
        /**
         * FW by FH is the size of one cell in the sprite strip. The margins are the distance from
         * each edge at which sprites turn around, and they also bound where sprites are placed.
         */
        private final int FW = 307;
        private final int FH = 317;
        private final int MARGINW = 39;
        private final int MARGINH = 41;
        private int WIDTH = 100;
        private int HEIGHT = 100;
        private int mUsedFixels;
        private boolean mStripLowMemory;
        private Bitmap mStrip;
        private Bitmap mBgImage;
        private Bitmap mFishImage;
        private Bitmap mOriginalBg;
        private Canvas mFishContext;
        private ArrayList<Fixel> mFixels;

        /**
         * Catching Error means an out-of-memory failure during decode leaves the field null
         * instead of crashing, and InitMemoryError then reports it.
         */
        private void Init(boolean lowmem) {
            try {
                mOriginalBg = BitmapFactory.decodeFile(mTest.unpackedAssetLocalFile("0006/bg.jpg"));
            } catch (Error e) {
                mOriginalBg = null;
            }
            mStripLowMemory = lowmem;
            String stripAsset = mStripLowMemory ? "0006/gridlowmem.png" : "0006/grid.png";
            try {
                mStrip = BitmapFactory.decodeFile(mTest.unpackedAssetLocalFile(stripAsset));
            } catch (Error e) {
                mStrip = null;
            }
            mBgImage = null;
            mFixels = new ArrayList<Fixel>();
            mUsedFixels = 0;
        }

        private boolean InitMemoryError() {
            return mStrip == null || mOriginalBg == null;
        }

        private void FreeMem() {
            if (mOriginalBg != null) {
                mOriginalBg.recycle();
            }
            if (mStrip != null) {
                mStrip.recycle();
            }
            if (mBgImage != null) {
                mBgImage.recycle();
            }
            if (mFishImage != null) {
                mFishImage.recycle();
            }
        }

        public int getCurrentFixels() {
            return mUsedFixels;
        }

        public void resetPopulation() {
            mUsedFixels = 0;
        }

        /**
         * Scales the original background once into a view-sized bitmap, so Draw can copy it each
         * frame without scaling, and allocates a view-sized layer for the sprites. Old bitmaps are
         * recycled before reallocating. An allocation failure reports out of memory and leaves
         * that field null, which UpdateFishics and Draw check.
         */
        private void Resize(int w, int h) {
            if (!mReleasedMemory && mOriginalBg != null) {
                WIDTH = w;
                HEIGHT = h;

                if (mBgImage != null) {
                    mBgImage.recycle();
                }
                try {
                    mBgImage = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                } catch (Error e) {
                    if (mAquariumNativeCallback != null) {
                        mAquariumNativeCallback.onJavaAquariumFailed(BenchmarkResult.FC_ENV_NOMEM, "Out of Memory (background)");
                    }
                    mBgImage = null;
                    return;
                }
                Canvas bgContext = new Canvas(mBgImage);

                bgContext.drawBitmap(
                        mOriginalBg,
                        new Rect(0, 0, mOriginalBg.getWidth(), mOriginalBg.getHeight()),
                        new Rect(0, 0, w, h),
                        mSmoothScalePaint);
                if (mFishImage != null) {
                    mFishImage.recycle();
                }
                try {
                    mFishImage = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                } catch (Error e) {
                    if (mAquariumNativeCallback != null) {
                        mAquariumNativeCallback.onJavaAquariumFailed(BenchmarkResult.FC_ENV_NOMEM, "Out of Memory (fish)");
                    }
                    // mFishImage still refers to a recycled bitmap here, so it is cleared.
                    mFishImage = null;
                    return;
                }
                mFishContext = new Canvas(mFishImage);
            }
        }

        /**
         * Moves every live sprite one step, redraws the sprite layer and returns the elapsed
         * wall-clock milliseconds. It returns 0 when there is nothing to draw into.
         */
        private double UpdateFishics() {
            if (mFishImage == null || mReleasedMemory || mStrip == null || mStrip.isRecycled()) {
                return 0;
            }
            long startTime = System.currentTimeMillis();
            // SRC mode replaces pixels rather than blending, so the layer becomes fully
            // transparent and the previous frame's sprites disappear.
            mFishContext.drawColor(0, PorterDuff.Mode.SRC);
            Rect srcRect = new Rect();
            // The destination is centred on the origin, so the translate, scale and rotate below
            // act about the sprite's centre.
            Rect dstRect = new Rect(-FW / 2, -FH / 2, FW / 2, FH / 2);
            Fixel f;
            for (int fIdx = 0; fIdx < mUsedFixels; fIdx++) {
                f = mFixels.get(fIdx);
                f.updateFishics(0.033, WIDTH, HEIGHT);

                float fScale = BASE_FISH_SCALE * (float) f.scale;
                // A sprite moving left is mirrored horizontally unless rotation is on, since the
                // rotated heading already turns it.
                float fInversion = (float) (f.vx < 0 && !mRotateSprites ? -1 : 1);
                if (!mStripLowMemory) {
                    // The column is the animation frame and the row is the kind. For example,
                    // frame 3 of kind 1 starts at (921, 317).
                    srcRect.set(f.animFrame * FW, f.kind * FH, f.animFrame * FW + FW - 1, f.kind * FH + FH - 1);
                } else {
                    // The low-memory strip uses one fixed source rectangle for every sprite,
                    // whatever its frame or kind.
                    srcRect.set(FW / 2, FH / 2, FW / 2 + FW, FH / 2 + FH);
                }

                mFishContext.save();
                mFishContext.translate((float) f.x, (float) f.y);
                mFishContext.scale(fInversion * fScale, fScale);
                if (mRotateSprites) {
                    mFishContext.rotate((float) f.angle);
                }
                mFishContext.drawBitmap(mStrip, srcRect, dstRect, mFilterSprites ? mSmoothScalePaint : null);
                mFishContext.restore();
            }
            return (double) (System.currentTimeMillis() - startTime);
        }

        /**
         * Steps the live count toward the frame-time target, where a positive timeError means
         * spare time. More than 10 ms spare adds 5 sprites, and more than 10 ms over removes 2.
         * Otherwise the error is halved when positive or quartered when not, then rounded: 33 - 26
         * = 7 gives round(3.5) = 4, and 33 - 39 = -6 gives round(-1.5) = -1.
         */
        private void ControlPopulation(double targetTime, double actualTime) {
            if (mFishImage == null || mReleasedMemory) { return; }
            double timeError = targetTime - actualTime;
            int fixelDelta = 0;
            if (timeError > 10) {
                fixelDelta = 5;
            } else if (timeError < -10) {
                fixelDelta = -2;
            } else if (timeError > 0) {
                fixelDelta = (int) Math.round(timeError / 2);
            } else {
                fixelDelta = (int) Math.round(timeError / 4);
            }

            if (fixelDelta > 0) {
                // Growth reuses stored sprites first, giving each a fresh random position, and
                // only the shortfall is allocated. For example, with 10 live and 12 stored and a
                // delta of 5, indices 10 and 11 are repositioned, 3 new sprites are added, and 15
                // are live.
                int realMissing = mUsedFixels + fixelDelta - mFixels.size();
                int i;
                for (i = mUsedFixels; i < mFixels.size(); i++) {
                    mFixels.get(i).reposition(WIDTH, HEIGHT);
                }
                for (i = 0; i < realMissing; i++) {
                    mFixels.add(new Fixel(WIDTH, HEIGHT));
                }
                mUsedFixels += fixelDelta;
            }

            if (fixelDelta < 0) {
                mUsedFixels += fixelDelta;
                // The count never drops below one live sprite while any sprite exists.
                if (mUsedFixels < 1) {
                    mUsedFixels = mFixels.size() > 0 ? 1 : 0;
                }
            }
        }

        /**
         * Draws the background and then the sprite layer at the origin, skipping any bitmap that
         * has been recycled.
         */
        private void Draw(Canvas canvas) {
            if (mReleasedMemory) { return; }
            if (mBgImage != null && !mBgImage.isRecycled()) {
                canvas.drawBitmap(mBgImage, (float) 0, (float) 0, null);
            }
            if (mFishImage != null && !mFishImage.isRecycled()) {
                canvas.drawBitmap(mFishImage, (float) 0, (float) 0, null);
            }
        }

        /**
         * Holds one sprite: its position in pixels, its velocity as a fraction of the area size
         * per unit of dT, its heading in degrees, a size factor, and an animation frame.
         */
        private class Fixel {
            double x;
            double y;
            double vx;
            double vy;
            double angle;
            double scale;
            int animFrames;
            int animFrame;
            int kind;

            /**
             * Speed is the mean of two uniform values, so it clusters near 0.5, and the vertical
             * component is halved again relative to the horizontal. scale is a ratio of two values
             * in [2, 3), so it lies between 2/3 and 1.5. About 30% of sprites get kind 1.
             */
            public Fixel(int max_x, int max_y) {
                reposition(max_x, max_y);
                double speed = (Math.random() + Math.random()) / 2;
                double wa = Math.random() * (double) 2 * Math.PI;
                vx = Math.cos(wa) * speed / 2;
                vy = Math.sin(wa) * speed / 4;
                angle = wa * 180 / Math.PI;
                scale = (Math.random() + 2) / (Math.random() + 2);
                scale *= 1.0; // scale coefficient
                animFrames = 16;
                animFrame = (int) (Math.random() * 1000) % animFrames;
                kind = Math.random() < 0.3 ? 1 : 0;
            }

            /**
             * Position advances by velocity times dT times the area size, clamped to the area. For
             * example, vx 0.25 at dT 0.033 in an 800-pixel-wide view moves 6.6 pixels.
             */
            public void updateFishics(double dT, int max_x, int max_y) {
                x = Math.max(0, Math.min(max_x, x + vx * dT * max_x));
                y = Math.max(0, Math.min(max_y, y + vy * dT * max_y));

                // The sprite turns only inside a margin while still heading outward, so a sprite
                // already returning is not flipped again. 180 - angle mirrors the heading
                // horizontally and -angle mirrors it vertically.
                if ((x >= max_x - MARGINW && vx > 0) || (x <= MARGINW && vx < 0)) {
                    vx = -vx;
                    angle = 180 - angle;
                }

                if ((y >= max_y - MARGINH && vy > 0) || (y <= MARGINH && vy < 0)) {
                    vy = -vy;
                    angle = -angle;
                }

                // Cycles the frame through 0 to 15.
                animFrame += 1;

                if (animFrame >= animFrames) {
                    animFrame = 0;
                }
            }

            public void reposition(int max_x, int max_y) {
                x = MARGINW + Math.random() * (max_x - 2 * MARGINW);
                y = MARGINH + Math.random() * (max_y - 2 * MARGINH);
            }
        }
    }
}
