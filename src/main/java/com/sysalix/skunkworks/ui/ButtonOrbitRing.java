/*
 * Draws a round button from up to three stacked bitmaps (a back ring that can spin, a front image
 * and a swinging label) plus centred text, and turns touches into click and long-click callbacks.
 * onTouchEvent sets mDown and schedules the long-press runnable; ACTION_UP cancels it and calls
 * doButtonPressed, which either notifies the listener at once or starts the activation animation
 * and posts the click 400 ms later. onDraw eases the press value mAtt toward 1 while held and
 * toward 0 when released, and uses it to fade and scale the layers. onDraw keeps calling
 * invalidate while spinning is on or mAtt is still moving. The view's size is fixed by the back
 * bitmap, else the front one, else 128 px.
 */
package com.sysalix.skunkworks.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.sysalix.skunkworks.utils.Numbers;
import com.sysalix.vellamo.R;

@SuppressLint("ViewConstructor")
public class ButtonOrbitRing extends View {
    public interface ClickListener {
        /**
         * called when a ButtonOrbitRing is clicked
         */
        public void onClicked();
        
        /**
         * called when ButtonOrbitRing has been long-clicked (i.e. pressed for a long time without release)
         */
        public void onLongClicked();
    }

    // ================================================
    // Constants
    // ================================================
    private static final int DEFAULT_TEXT_COLOR = 0xffffffff;
    private static final float DEFAULT_TEXT_SIZE = 28.0f;
    /**
     * Time from ACTION_DOWN until mLongPressExpire runs, if long press is enabled.
     */
    private static final int LONG_PRESS_DELAY = 500; //msec
    private static final boolean ENABLE_COUNTER_ROTATION = false;
    /**
     * The label angle is 10*sin(phase) plus mLabelRotOffset, so with offset 0 it swings between
     * -10 and +10 degrees.
     */
    private static final double OSCILLATION_AMPLITUDE = 10.0; //degs
    /**
     * The phase grows by (PI/20)/14 = PI/280 per frame, so one full swing of 2*PI takes 560
     * frames.
     */
    private static final double OSCILLATION_PERIOD = 14.0;
    // ===========================================================
    // Fields
    // ===========================================================
    private int mFixedWidth;
    private int mFixedHeight;
    private final Matrix mMtxFront;
    private final Matrix mMtxBack;
    private final Matrix mMtxLabel;
    private Bitmap mBmpFront;
    private Bitmap mBmpBack;
    private Bitmap mBmpLabel;
    private final Paint mTextPaint;
    /**
     * One paint shared by every bitmap layer; onDraw sets its alpha before each draw and turns
     * filtering on only for the label.
     */
    private final Paint mDummyPaint;
    private boolean mSpinAnimationEnabled;
    private int mActivateAnimationResource;
    private String mText;
    private boolean mLongPressEnabled = true;;
    /**
     * Degrees; advanced by mBackRotSpeed*0.05 each frame while spinning.
     */
    private double mBackRotAngle;
    /**
     * Sign chosen at random; the magnitude (0.5 + [0,1)) * 2 lies in [1,3).
     */
    private final double mBackRotSpeed;
    private double mLabelRotPhase;
    private final double mLabelPeriod; 
    private double mLabelRotOffset;
    private float mCenterX;
    private float mCenterY;
    private final int mTextSize;
    private int mMaxAlpha = 0xff;
    /**
     * When true, the click and long-click handlers return before sound, haptics and listener; the
     * touch-down sound still plays.
     */
    private boolean mEatClicks = false;
    /**
     * True from ACTION_DOWN until release, cancel or the long press firing; onDraw eases mAtt
     * toward 1 while true and toward 0 otherwise.
     */
    private boolean mDown = false;
    /**
     * Press amount from 0 (released) to 1 (fully pressed), eased a step each frame in onDraw.
     */
    private float mAtt = 0;
    private ClickListener mClickListener;
    /**
     * While true, onDraw stops calling invalidate; the animation's end listener clears it and
     * redraws.
     */
    private boolean mInActivationAnimation = false;

    public int getFixedHeight() {
        return mFixedHeight;
    }

    public int getFixedWidth() {
        return mFixedWidth;
    }
    
    /**
     * Reads the styled attributes, decodes the bitmaps and derives size and centre from them; all
     * other state starts at its defaults.
     */
    public ButtonOrbitRing(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.ButtonOrbitRing, 0, 0);

        final int idxOuter = a.getResourceId(R.styleable.ButtonOrbitRing_srcFront, 0);
        final int idxLabel = a.getResourceId(R.styleable.ButtonOrbitRing_srcLabel, 0);
        final int idxInner = a.getResourceId(R.styleable.ButtonOrbitRing_srcBack, 0);

        mText = a.getString(R.styleable.ButtonOrbitRing_android_text);

        final int textColor = a.getColor(R.styleable.ButtonOrbitRing_android_textColor, DEFAULT_TEXT_COLOR);

        // With no android:textSize, 28 dp is converted to pixels and rounded.
        mTextSize = Math.round(a.getDimension(R.styleable
                .ButtonOrbitRing_android_textSize, DEFAULT_TEXT_SIZE * AniUtils.DP_TO_PIXEL));

        final String textFont = a.getString(R.styleable.ButtonOrbitRing_android_fontFamily);

        mSpinAnimationEnabled = a.getBoolean(R.styleable.ButtonOrbitRing_animateRing, true);
        mActivateAnimationResource = a.getResourceId(R.styleable.ButtonOrbitRing_android_animation, 0);

        a.recycle();

        final Resources resources = getResources();

        mBmpFront = BitmapFactory.decodeResource(resources, idxOuter);
        mBmpBack = (idxInner!=0 ? BitmapFactory.decodeResource(resources, idxInner) : null);
        mBmpLabel = (idxLabel!=0 ? BitmapFactory.decodeResource(resources, idxLabel) : null);
        // The back bitmap wins: back 200x200 with front 120x120 gives a 200x200 view centred at
        // (100,100).
        mFixedWidth = (mBmpBack!=null ? mBmpBack.getWidth() : (mBmpFront!=null ? mBmpFront.getWidth() : 128));
        mFixedHeight = (mBmpBack!=null ? mBmpBack.getHeight() : (mBmpFront!=null ? mBmpFront.getHeight() : 128));
        // Integer division, so a width of 129 puts the centre at 64.
        mCenterX = mFixedWidth/2;
        mCenterY = mFixedHeight/2;
        mMtxFront = new Matrix();
        mMtxLabel = new Matrix();
        mMtxBack = new Matrix();
        mDummyPaint = new Paint();
        mDummyPaint.setColor(0xffffffff);
        mDummyPaint.setFilterBitmap(false);
        
        
        mTextPaint = new Paint();
        mTextPaint.setColor(textColor);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextAlign(Paint.Align.CENTER);

        if (Build.VERSION.SDK_INT >= 16) {
        }

        if (textFont!=null) {
            Typeface tf = Typeface.create(textFont, Typeface.NORMAL);
            mTextPaint.setTypeface(tf);
        }
        
        mTextPaint.setTextSize(mTextSize);
        {
            double r = Numbers.random();
            mBackRotAngle = Numbers.random()*180.0;
            // Uses its own random r for the direction, so the direction and the start angle are
            // drawn independently.
            mBackRotSpeed = (r>0.5 ? 1.0 : -1.0) * (0.5 + Math.random()) * 2.0;
            mLabelRotPhase = 0.0;
            mLabelRotOffset = 0.0;
            mLabelPeriod = OSCILLATION_PERIOD;
        }
        
        mEatClicks = false;
        setClickable(true);
        // Long presses come from the posted mLongPressExpire runnable, not from View's own
        // long-click handling.
        setLongClickable(false); // handled by mLongPressExpire
        // sound effect is handled specially
        setSoundEffectsEnabled(true);
    }

    /**
     * A button built in code (older launcher): the text (null for none) in the font of the asset
     * fontAsset (null for the default), the front, label and back bitmaps (0 for none), the
     * activation animation (0 for none) and whether the back ring spins.
     */
    public ButtonOrbitRing(Context context, String text, String fontAsset, int idxFront, int idxLabel,
                           int idxBack, int activateAnimation, boolean animateRing) {
        // Running the attribute constructor with null attributes applies every default (white
        // text, 28 dp, spinning on); the lines below then replace text, font, bitmaps and size.
        this(context, (AttributeSet) null);
        mText = text;
        if (fontAsset != null) {
            try {
                mTextPaint.setTypeface(Typeface.createFromAsset(context.getAssets(), fontAsset));
            } catch (RuntimeException e) {
                // no such font in the assets: keep the default one
            }
        }
        final Resources resources = getResources();
        mBmpFront = (idxFront!=0 ? BitmapFactory.decodeResource(resources, idxFront) : null);
        mBmpBack = (idxBack!=0 ? BitmapFactory.decodeResource(resources, idxBack) : null);
        mBmpLabel = (idxLabel!=0 ? BitmapFactory.decodeResource(resources, idxLabel) : null);
        // Size and centre must be worked out again because the bitmaps were just replaced.
        mFixedWidth = (mBmpBack!=null ? mBmpBack.getWidth() : (mBmpFront!=null ? mBmpFront.getWidth() : 128));
        mFixedHeight = (mBmpBack!=null ? mBmpBack.getHeight() : (mBmpFront!=null ? mBmpFront.getHeight() : 128));
        mCenterX = mFixedWidth/2;
        mCenterY = mFixedHeight/2;
        mSpinAnimationEnabled = animateRing;
        mActivateAnimationResource = activateAnimation;
    }

    /**
     * Takes effect at the next ACTION_DOWN; a long press already posted still runs.
     */
    public void setLongPressEnabled(boolean enabled) {
        mLongPressEnabled = enabled;
    }
    public void setText(String text) {
        mText = text;
        invalidate();
    }

    /**
     * The alpha of nCol is replaced in onDraw, which sets the text alpha to 255 or 64; no redraw
     * is requested here.
     */
    public void setTextColor(int nCol) {
        mTextPaint.setColor(nCol);
    }

    public void setMaxAlpha(int i) {
        mMaxAlpha = i;
        invalidate();
    }

    /**
     * Degrees; only used when spinning is enabled, since the label is rotated only then.
     */
    public void setLabelOffset(int nDeg) {
        mLabelRotOffset = nDeg;
    }

    public void setClickListener(ClickListener listener) {
        mClickListener = listener;
    }

    public void setEatClicks(boolean eatThem) {
        mEatClicks = eatThem;
    }

    private final Runnable mDelayedClickActivation = new Runnable() {
        @Override
        public void run() {
            if (mClickListener!=null)
                mClickListener.onClicked();
        }
    };

    /**
     * Acts only if the finger is still down, and clears mDown so the following ACTION_UP does not
     * also fire a click.
     */
    private final Runnable mLongPressExpire = new Runnable() {
        @Override
        public void run() {
            if (mDown) {
                mDown = false;
                cancelLongPress();
                doButtonLongPressed();
            }
        }
    };

    private void doButtonPressed() {
        if (mEatClicks)
            return;

        playSoundEffect(SoundEffectConstants.CLICK);
        performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);

        if (mActivateAnimationResource != 0) {
            // start animation -- initiate click later
            performActivationAnimation();
            // The click fires after this fixed delay, whatever the animation's own duration is.
            getHandler().postDelayed(mDelayedClickActivation, 400);
        } else {
            // click immediately
            if (mClickListener!=null)
                mClickListener.onClicked();
        }
    }
    private void doButtonLongPressed() {
        if (mEatClicks)
            return;

        playSoundEffect(SoundEffectConstants.CLICK);
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        
        if (mClickListener!=null)
            mClickListener.onLongClicked();
    }
    /**
     * The canvas is moved to the view centre first, so every layer matrix positions and rotates
     * its bitmap around that centre; layers are drawn back, front, text, label.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        final boolean shouldLookCool = isEnabled();
        
        canvas.translate(mCenterX, mCenterY);
        if (mBmpBack!=null) {
            // Fully pressed (mAtt 1) the back ring is transparent and grown to 1+1/16 of its size.
            mDummyPaint.setAlpha((int)(mMaxAlpha*(1.0-mAtt)));
            mMtxBack.setTranslate(-mCenterX, -mCenterY);

            if (mSpinAnimationEnabled)
                mMtxBack.postRotate((float)mBackRotAngle);
            mMtxBack.postScale(1.0f+mAtt/16f, 1.0f+mAtt/16f);
            canvas.drawBitmap(mBmpBack, mMtxBack, mDummyPaint);
        }
        
        // The front bitmap is optional; without one only the text, back ring and label are drawn.
        if (mBmpFront!=null)
            mMtxFront.setTranslate(-mBmpFront.getWidth()/2, -mBmpFront.getHeight()/2);
        // Fully pressed, the front grows to 1.42x when a back ring exists and shrinks to 0.8x when
        // it does not.
        if (mAtt>0f) {
            if (mBmpBack!=null)
                mMtxFront.postScale(1.0f+0.42f*mAtt, 1.0f+0.42f*mAtt);
            else
                mMtxFront.postScale(1.0f-0.2f*mAtt, 1.0f-0.2f*mAtt);
        }
        
        // Disabled buttons draw bitmaps at alpha 32 and text at 64.
        mDummyPaint.setAlpha(shouldLookCool ? mMaxAlpha : 32);
        if (mBmpFront!=null)
            canvas.drawBitmap(mBmpFront, mMtxFront, mDummyPaint);

        if (mText!=null) {
            mTextPaint.setAlpha(shouldLookCool ? 255 : 64);
            // The baseline is a third of the text size below the centre (integer division: 84 px
            // gives 28) to centre the text roughly.
            canvas.drawText(mText, 0.0f, mTextSize/3, mTextPaint);
        }
        
        if (mBmpLabel!=null) {
            // Puts the label's bottom-left corner on the centre, so it swings around that corner.
            mMtxLabel.setTranslate(0, -mBmpLabel.getHeight());
            if (mSpinAnimationEnabled) {
                // label swings back and forth around its offset
                mMtxLabel.postRotate((float)(OSCILLATION_AMPLITUDE * Math.sin(mLabelRotPhase) + mLabelRotOffset));
            }
            mDummyPaint.setFilterBitmap(true);
            mDummyPaint.setAlpha(shouldLookCool ? mMaxAlpha : 32);
            canvas.drawBitmap(mBmpLabel, mMtxLabel, mDummyPaint);
            mDummyPaint.setFilterBitmap(false);
        }
        
        // Released: 1 -> 0.7 -> 0.49 -> 0.343. Pressed from 0: 0.5 -> 0.75 -> 0.875. Once float
        // rounding stops a step from changing the value, it is snapped to 0 or 1 so the draw loop
        // can end.
        final float prevAtt = mAtt;
        if (!mDown)
            mAtt = (float)(0.0-(0f-mAtt)*0.7);
        else
            mAtt = (float)(1.0-(1f-mAtt)*0.5);
        if (mAtt == prevAtt)
            mAtt = Math.round(mAtt);
        
        if (mSpinAnimationEnabled) {
            mBackRotAngle+=mBackRotSpeed*0.05;
            mLabelRotPhase+= (Math.PI/20.0)/mLabelPeriod;
        }

        // Redrawing stops only once mAtt has settled exactly at 0 or 1 with spin disabled. Float
        // decay that stops changing is snapped to 0 or 1. An activation animation also suppresses the
        // loop; its end listener restarts it.
        boolean isFullyMoved = (mAtt == 0 || mAtt == 1) && mAtt == prevAtt;
        if ((mSpinAnimationEnabled || !isFullyMoved) && !mInActivationAnimation) {
            // Keep animating..
            invalidate();
        }
        // note the finger may have left the screen and the view can still be moving
    }



    /**
     * Enabled views with no listener consume every event but do nothing with it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = true;
        if (!isEnabled()) {
            // A disabled view that is clickable still consumes the touch
            // events, it just doesn't respond to them.
            handled = super.onTouchEvent(event);
        } else if (mClickListener!=null) {
            // With spinning off the draw loop may have stopped, so a redraw is requested to ease
            // mAtt again.
            if (!mSpinAnimationEnabled)
                invalidate();
            
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                playSoundEffect(SoundEffectConstants.CLICK);
                if (mLongPressEnabled) {
                    // kick off a long press expiry
                    postDelayed(mLongPressExpire, LONG_PRESS_DELAY);
                }
                mDown = true;
                break;
                
            case MotionEvent.ACTION_UP:
                // mDown is already false after a long press fired, so no click follows it.
                if (mDown) {
                    mDown = false;
                    removeCallbacks(mLongPressExpire);

                    doButtonPressed();
                }
                break;
                
            // Moves are ignored, so lifting the finger outside the view still counts as a click.
            case MotionEvent.ACTION_MOVE:
                break;
                
            case MotionEvent.ACTION_CANCEL:
                if (mDown) {
                    mDown = false;
                    removeCallbacks(mLongPressExpire);
                }
                break;
                
            default:
                handled = super.onTouchEvent(event);
            }
        }

        return handled;
    }

    /**
     * Always the fixed bitmap size.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(mFixedWidth, mFixedHeight);
    }

    /**
     * Clears any running animation, then starts the resource animation; its start resets mAtt and
     * halts the draw loop, its end restarts it.
     */
    private void performActivationAnimation() {
        clearAnimation();

        Animation animation = AnimationUtils.loadAnimation(getContext(), mActivateAnimationResource);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mAtt = 0;
                mInActivationAnimation = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mInActivationAnimation = false;
                invalidate();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        clearAnimation();
        startAnimation(animation);
    }
}
