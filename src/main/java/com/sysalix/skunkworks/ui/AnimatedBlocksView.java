/*
 * Draws colored blocks that rise from just below the bottom edge in random grid columns, fade out
 * over their lifetime and are painted as perspective trapezoids. Each onDraw while running calls
 * updateAnimationPhysics, which may spawn one block, advances and ages visible blocks, and moves
 * expired or off-screen ones back to a fixed pool; it then paints them and calls invalidate to
 * request the next frame. Block objects move only between mRecycledBlocks and mVisibleBlocks, so
 * none are allocated after setup. A non-immediate stop stops spawning and freezes motion, and the
 * loop ends once every block has faded out.
 */
package com.sysalix.skunkworks.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.sysalix.vellamo.R;

import java.util.ArrayList;

/**
 * Class responsible for rendering a screenful of animated blocks.
 * You can toggle on/off the rendering of the blocks using start/stop methods.
 */
public class AnimatedBlocksView extends FrameLayout {
    /**
     * Selects the trapezoid path in Block.draw over a plain rectangle.
     */
    private static final boolean ENABLE_PROJECTED_PAINT = true;

    // Default values for properties
    private static final int   DEFAULT_COLOR = Color.RED;
    private static final int   DEFAULT_V_BLOCKS = 12;
    private static final int   DEFAULT_H_BLOCKS = 12;
    private static final boolean DEFAULT_AUTO_START = false;

    /**
     * Evaluated once at class initialization, so it uses whatever DP_TO_PIXEL holds at that
     * moment.
     */
    private static final int   DEFAULT_SPEED_PX = AniUtils.dp2px(12);
    /**
     * Blocks per second, used as a per-frame probability: a 16 ms frame at rate 2 spawns with
     * chance 0.032.
     */
    private static final double DEFAULT_SPAWN_RATE_B_S = 2;
    /**
     * Lifetime in seconds; alpha falls linearly to zero over it, and isVisible reports false once
     * it is reached.
     */
    private static final double DEFAULT_BLOCK_LIFE_TIME = 4;

    private boolean mRunning = false;
    /**
     * Set while winding down: no new blocks spawn and positions freeze, but ageing continues until
     * the visible list empties.
     */
    private boolean mFinishing = false;
    private ArrayList<Block> mRecycledBlocks;
    private ArrayList<Block> mVisibleBlocks;
    private int   mGridHBlocks;
    private int   mGridVBlocks;
    private int   mGridBlockColor;
    private double mGridBlockSpawnRate;
    private double mGridBlockSpeed;
    private Paint mBlocksPaint;
    private Path mBlocksPath;

    /**
     * Values of 0 or less mean no previous frame, so the next physics step uses dT 0 instead of a
     * jump.
     */
    private long mPrevTimeMillis = 0;

    private int[] mLastCols; //avoid generating succession of blocks in the same column to keep certain nice 'feel'
    private int mLastColsIdx; //try to keep track of last 'nlastcols' columns in a circular buffer with a cursor

    public AnimatedBlocksView(Context context) {
        super(context);
        init(null, 0);
    }

    public AnimatedBlocksView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }


    public AnimatedBlocksView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * Resetting the timestamp keeps time spent stopped from being applied to blocks on the first
     * new frame.
     */
    public void startBlocksAnimation() {
        mPrevTimeMillis = -1;
        mRunning = true;
        mFinishing = false;
        invalidate();
    }

    /**
     * An immediate stop leaves visible blocks in place and ends invalidation, so they stay drawn
     * as they are on any later redraw.
     */
    public void stopBlocksAnimation(boolean immediately) {
        if(immediately) {
            mFinishing = false;
            mRunning = false;
        } else {
            mFinishing = true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final int W = canvas.getWidth();
        final int H = canvas.getHeight();

        // The projection divides by the height, so a zero-sized canvas is skipped.
        if(W < 1 || H < 1) {
            // don't draw anything in this case
            return;
        }

        if(mRunning) {
            updateAnimationPhysics(W, H);
        }

        for(int i=0; i<mVisibleBlocks.size(); ++i) {
            mVisibleBlocks.get(i).draw(canvas, mBlocksPaint, mBlocksPath, W, H);
        }

        // Checked after physics and drawing, so the last faded blocks have been removed before the
        // loop stops.
        if (mFinishing) {
            if (mVisibleBlocks.isEmpty()) {
                mFinishing = false;
                mRunning = false;
            }
        }

        // Requesting another draw from inside onDraw is what keeps the animation running frame
        // after frame.
        if(mRunning) {
            invalidate();
        }
    }

    private static class Block {
        final RectF rect = new RectF();
        final int color;
        final double xSpeed, ySpeed;
        double lifeSpan;

        Block(final int color, final double xSpeed, final double ySpeed) {
            this.color = color;
            this.xSpeed = xSpeed;
            this.ySpeed = ySpeed;
            recycle();
        }

        /**
         * With updateMotion false, lifeSpan still grows, so a frozen block keeps fading.
         */
        void updateAnimation(final double dT, boolean updateMotion) {
            if(updateMotion) {
                final float dx = (float)(xSpeed * dT);
                final float dy = (float)(ySpeed * dT);

                rect.left += dx;
                rect.right += dx;
                rect.top += dy;
                rect.bottom += dy;
            }

            lifeSpan += dT;
        }

        void draw(Canvas canvas, Paint recycledPaint, Path path, int canvasWidth,
                  int canvasHeight) {
            // For example, lifeSpan 1 gives 255 * 0.75 = 191; at 4 or more the alpha is 0 or
            // negative.
            int alpha = (int)(255 * (1.0 - lifeSpan / DEFAULT_BLOCK_LIFE_TIME));

            if(alpha > 1) {
                // draw this block semi-transparent
                recycledPaint.setColor(this.color);
                recycledPaint.setAlpha(alpha);

                if (ENABLE_PROJECTED_PAINT) {
                    path.reset();

                    // Each corner is projected separately, so the rectangle becomes a trapezoid
                    // narrower toward the top.
                    float sTLeft = projectX(rect.left, rect.top, canvasWidth, canvasHeight);
                    float sBLeft = projectX(rect.left, rect.bottom, canvasWidth, canvasHeight);
                    float sTRight = projectX(rect.right, rect.top, canvasWidth, canvasHeight);
                    float sBRight = projectX(rect.right, rect.bottom, canvasWidth, canvasHeight);
                    float sTY = projectY(rect.top, canvasHeight);
                    float sBY = projectY(rect.bottom, canvasHeight);

                    path.moveTo(sBLeft, sBY);
                    path.lineTo(sTLeft, sTY);
                    path.lineTo(sTRight, sTY);
                    path.lineTo(sBRight, sBY);
                    path.close();

                    canvas.drawPath(path, recycledPaint);
                } else {
                    // draw an ordinary rectangle
                    canvas.drawRect(rect, recycledPaint);
                }
            }
        }

        /** Pseudo-projects points to paint them as a 3D surface. */
        private float projectX(float x, float y, int canvasWidth, int canvasHeight) {
            // z is 0 at the bottom edge and 1 at the top, so horizontal distance from the centre
            // shrinks by up to 1/1.5; with W=300, H=600, point (0, 0) maps to -150 / 1.5 + 150 =
            // 50.
            final double depth = 0.5;
            double z = (canvasHeight - y) / canvasHeight;
            return (x - canvasWidth/2) / (float)(1.0 + depth * z) + canvasWidth/2;
        }
        /**
         * Same depth scale for y; with H=600, y=300 gives z=0.5 and maps to 300 / 1.25 = 240.
         */
        private float projectY(float y, double canvasHeight) {
            final double depth = 0.5;
            double z = (canvasHeight - y) / canvasHeight;
            return y / (float)(1.0 + depth * z);
        }

        /**
         * Edges are inclusive, and a block still inside the bounds counts as hidden once its
         * lifetime is used up.
         */
        boolean isVisible(int l, int t, int r, int b) {
            // Rect#intersects has a 'return false' firstCheck, we want raw speed so check ourselves.
            return rect.right >= l && rect.left <= r &&
                    rect.bottom >= t && rect.top <= b &&
                    lifeSpan < DEFAULT_BLOCK_LIFE_TIME;
        }

        /**
         * Only age is reset here; newBlock sets the position.
         */
        void recycle() {
            lifeSpan = 0;
        }
    }

    private void init(AttributeSet attrs, int defStyle) {
        // A FrameLayout skips onDraw unless told it will draw.
        setWillNotDraw(false); //we want to draw sometimes!

        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.AnimatedBlocksView, defStyle, 0);

        boolean autoStart = a.getBoolean(R.styleable.AnimatedBlocksView_autoStart, DEFAULT_AUTO_START);

        // At least 2 columns, so the recent-column buffer has length 1 or more and always leaves a
        // column free.
        mGridHBlocks = Math.max(a.getInteger(R.styleable.AnimatedBlocksView_blocksHorizontal, DEFAULT_H_BLOCKS), 2);
        mGridVBlocks = Math.max(a.getInteger(R.styleable.AnimatedBlocksView_blocksVertical, DEFAULT_V_BLOCKS),2);
        mGridBlockColor = a.getColor(R.styleable.AnimatedBlocksView_blocksColor, DEFAULT_COLOR);
        // Read in pixels and multiplied by dT in seconds, so it acts as pixels per second.
        mGridBlockSpeed = a.getDimensionPixelSize(R.styleable.AnimatedBlocksView_blocksSpeed, DEFAULT_SPEED_PX);


        a.recycle();

        mGridBlockSpawnRate = DEFAULT_SPAWN_RATE_B_S;

        // Must run before an auto start, since onDraw reads the lists and paint it builds.
        setupAnimationData();

        if(autoStart) {
            startBlocksAnimation();
        }
    }

    private void setupAnimationData() {
        mBlocksPaint = new Paint();
        mBlocksPaint.setColor(mGridBlockColor);
        mBlocksPath = new Path();
        // keep at least one column free, otherwise no new column could ever be picked
        mLastCols = new int[Math.min(4, mGridHBlocks - 1)];
        for(int i=0; i<mLastCols.length; ++i) {
            mLastCols[i] = -1;
        }
        mLastColsIdx = 0;

        // Pool size, which caps visible blocks; 12 horizontal blocks give 12 * 12 / 4 = 36.
        int maxBlocks = mGridHBlocks*mGridHBlocks / 4;
        mRecycledBlocks = new ArrayList<Block>();
        for(int i=0; i<maxBlocks; ++i) {
            // Negative y speed makes each block move upward; xSpeed is 0.
            Block block = new Block(mGridBlockColor, 0, -mGridBlockSpeed);
            mRecycledBlocks.add(block);
        }
        mVisibleBlocks = new ArrayList<Block>();
    }

    private void updateAnimationPhysics(int W, int H) {
        long T = System.currentTimeMillis();
        float dT = 0;
        if (mPrevTimeMillis>0) {
            dT = (T - mPrevTimeMillis)/1000.0f;
        }
        mPrevTimeMillis = T;
        if(!mFinishing) {
            // Math.random is below 1, so once dT * rate reaches 1 a block always spawns, but never
            // more than one per frame.
            if(dT*mGridBlockSpawnRate > Math.random()) {
                newBlock(W, H);
            }
        }

        for(int i=0; i < mVisibleBlocks.size(); ++i) {
            Block block = mVisibleBlocks.get(i);
            block.updateAnimation(dT, !mFinishing);
            if(!block.isVisible(0, 0, W, H)) {
                // Decrementing i keeps the element that shifts into this slot from being skipped.
                mRecycledBlocks.add(mVisibleBlocks.remove(i));
                --i;
            }
        }
    }

    private void newBlock(int W, int H) {
        // With the pool empty no block spawns this frame.
        if(!mRecycledBlocks.isEmpty()) {
            Block block = mRecycledBlocks.remove(0);

            // randomly find a new cell that isn't among the last columns
            int col = -1;
            while(col == -1) {
                // Rounding gives 0 to mGridHBlocks-1, with the two end columns half as likely: for
                // 12 columns each end has 1/22, the others 1/11.
                col = (int)Math.round(Math.random()*(mGridHBlocks-1));
                for(int i=0; i<mLastCols.length; ++i) {
                    if(mLastCols[i] == col) {
                        col = -1;
                        break;
                    }
                }
            }
            // Overwrites the oldest entry so only the most recent columns are excluded.
            mLastCols[mLastColsIdx] = col;
            ++mLastColsIdx;
            if(mLastColsIdx>=mLastCols.length)
                mLastColsIdx=0;

            // new blocks start just below the bottom edge
            int row = mGridVBlocks;

            // Integer cell bounds; with W=300, H=600, 12 by 12 grid, col 3 gives left 75, right
            // 100, top 600, bottom 650, just below the visible area.
            int L = col*W/mGridHBlocks;
            int R = (col+1)*W/mGridHBlocks;
            int T = row*H/mGridVBlocks;
            int B = (row+1)*H/mGridVBlocks;

            block.rect.set(L,T,R,B);
            block.lifeSpan = 0;

            mVisibleBlocks.add(block);
        }
    }
}
