/*
 * Custom ViewGroup that places three orbit-ring launcher buttons, html5, metal and extras, at
 * fixed fractions of its size, clamped inside a 10 px margin. The constructor builds the buttons
 * from the saved scores. A scored chapter shows its score with the "pop" face and no rings. In a
 * normal session with light animation enabled, the constructor hides all three buttons and
 * registers an exposition detector. onFirstExposition then schedules either a slide-in or a
 * fade-in, which reveals the buttons and any chained view and clears the deferred-animation flag.
 */
package com.sysalix.vellamo;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;

import com.sysalix.skunkworks.ui.AniUtils;
import com.sysalix.skunkworks.ui.ButtonOrbitRing;
import com.sysalix.skunkworks.ui.ExpositionDetectorView;
import com.sysalix.skunkworks.utils.Numbers;
import com.sysalix.vellamo.shared.VellamoInfo;

public class LauncherChapters extends ViewGroup implements ExpositionDetectorView.Callbacks
{
  private static final int ANIMATION_START_DELAY_MS = 20;
  private static final int BUTTONS_MARGIN_PX        = 10;

  /**
   * The three buttons are created once in the constructor and are the only children placed by
   * onLayout.
   */
  private final ButtonOrbitRing mButtonH, mButtonM, mButtonE;
  /**
   * True from the constructor until a startup animation has run. Callers read it through
   * hasDeferredAnimation to learn that the buttons are still hidden.
   */
  private       boolean         mDeferredAnimation;
  private       View            mChainedView;

  public LauncherChapters(Context context, AttributeSet attrs)
  {
    super(context, attrs);

    int html5Face = R.drawable.launcher_html5_face;
    int html5Rings = R.drawable.launcher_html5_rings;
    int metalFace = R.drawable.launcher_metal_face;
    int metalRings = R.drawable.launcher_metal_rings;
    String html5Score = null, metalScore = null;

    // A score other than -1 turns on the pop face with no rings and passes the score text to the
    // button.
    if (VellamoInfo.CHAPTER_HTML5_SCORE != -1)
    {
      html5Face = R.drawable.launcher_html5_face_pop;
      html5Rings = 0;
      html5Score = String.valueOf(VellamoInfo.CHAPTER_HTML5_SCORE);
    }
    if (VellamoInfo.CHAPTER_METAL_SCORE != -1)
    {
      metalFace = R.drawable.launcher_metal_face_pop;
      metalRings = 0;
      metalScore = String.valueOf(VellamoInfo.CHAPTER_METAL_SCORE);
    }

    mButtonH = new ButtonOrbitRing(context, html5Score, "fonts/Roboto-Light.ttf", html5Face, R.drawable.launcher_html5_label, html5Rings, R.anim.buttonorbitring_activation0, VellamoInfo.ENABLE_LIGHT_ANIM);
    mButtonM = new ButtonOrbitRing(context, metalScore, "fonts/Roboto-Light.ttf", metalFace, R.drawable.launcher_metal_label, metalRings, R.anim.buttonorbitring_activation1, VellamoInfo.ENABLE_LIGHT_ANIM);
    mButtonE = new ButtonOrbitRing(context, null, null, R.drawable.launcher_extras_face, R.drawable.launcher_extras_label, R.drawable.launcher_extras_rings, 0, VellamoInfo.ENABLE_LIGHT_ANIM);
    mButtonE.setLabelOffset(-90);
    mDeferredAnimation = false;
    mChainedView = null;
    addView(mButtonE);
    addView(mButtonM);
    // Later children are drawn on top, so this order puts html5 above metal and metal above
    // extras.
    addView(mButtonH);

    // Set up animation
    if (VellamoInfo.ENABLE_LIGHT_ANIM && (VellamoSession.sPurpose == VellamoSession.Purpose.Normal))
    {
      mDeferredAnimation = true;
      mButtonH.setVisibility(View.GONE);
      mButtonM.setVisibility(View.GONE);
      mButtonE.setVisibility(View.GONE);

      // The detector is not stored. It reaches this class only through onFirstExposition.
      new ExpositionDetectorView(this, this);
    }
  }

  public boolean hasDeferredAnimation()
  {
    return mDeferredAnimation;
  }

  public void setChainedFadeInView(View view)
  {
    mChainedView = view;
    // The view is hidden right away. revealExternalView fades it in over 1000 ms when the startup
    // animation runs. The view must not be null.
    mChainedView.setVisibility(View.INVISIBLE);
  }

  @Override
  public void onFirstExposition()
  {
    // When returning from settings the buttons fade in. Otherwise they slide in. Either way starts
    // 20 ms after the first exposition.
    postDelayed(VellamoSession.sBackFromSettings ? new StartupAnimationFadeIn() : new StartupAnimationTranslate(), ANIMATION_START_DELAY_MS);
  }

  public ButtonOrbitRing getHtml5Button()
  {
    return mButtonH;
  }

  public ButtonOrbitRing getMetalButton()
  {
    return mButtonM;
  }

  public ButtonOrbitRing getExtrasButton()
  {
    return mButtonE;
  }

  private void revealExternalView()
  {
    if (mChainedView != null)
    {
      AniUtils.animateFadeIn(mChainedView, 1000, null);
    }

    mDeferredAnimation = false;
  }

  private void translateButton(View button, double xGenPix)
  {
    // Each button gets its own duration, 700 ms plus a 400 ms share of a random sample, so the
    // three buttons arrive out of step.
    final int TRANSLATE_DURATION_MS = (int)(700.0 + Numbers.triangSample() * 400.0);
    // The button starts 600 px to the left and xGenPix pixels off vertically, then slides to its
    // laid-out spot with overshoot. It is made visible because it was GONE.
    TranslateAnimation trnsAnim = new TranslateAnimation(-600f, 0f, (float)xGenPix, 0f);
    trnsAnim.setDuration(TRANSLATE_DURATION_MS);
    trnsAnim.setInterpolator(new OvershootInterpolator());
    button.startAnimation(trnsAnim);
    button.setVisibility(View.VISIBLE);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    // Each button is measured with the parent's own specs. onLayout then reads the html5 button's
    // measured size as the size for all three.
    mButtonH.measure(widthMeasureSpec, heightMeasureSpec);
    mButtonM.measure(widthMeasureSpec, heightMeasureSpec);
    mButtonE.measure(widthMeasureSpec, heightMeasureSpec);
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b)
  {
    boolean vLand = VellamoInfo.ORIENTATION_LAND;
    int w = getWidth();
    int h = getHeight();
    int bw = mButtonH.getMeasuredWidth();
    int bh = mButtonH.getMeasuredHeight();
    float bottomMargin /* layout space */ = 0.98f;
    // In portrait, the top 5% and bottom 2% are left out. The remaining height is split into
    // sixths.
    int top = vLand ? 0 : (int)(0.05 * h);
    int bot = vLand ? h : (int)(h * bottomMargin /* we don't want to bleed out bottom */);
    int vgrid = (bot - top + 1) / 6;
    int hstep = w / 10;
    // For example, in portrait with w=1000, h=1200 and 200 px buttons: top=60, bot=1176,
    // vgrid=186, hstep=100 and midx=360. That puts html5 at (460,146), metal at (260,523) and
    // extras at (560,885).
    int midx = (int)(w * 0.46 - bw / 2);
    int y = top + vgrid - bh / 2;
    int x;

    x = vLand ? 5 : midx + hstep;
    // In landscape, html5 sits at the left edge and metal at the right edge. The margin clamp then
    // pushes both to 10 px from the edge.
    inboundsLayout(mButtonH, x, y, bw, bh, w, h);

    y += vLand ? vgrid + 5 : vgrid + vgrid + 5;
    x = vLand ? w - bw - 5 : midx - hstep;
    inboundsLayout(mButtonM, x, y, bw, bh, w, h);

    y += vLand ? vgrid * 3 - 10 : vgrid + vgrid - 10;
    x = vLand ? midx + hstep : midx + hstep * 2;
    inboundsLayout(mButtonE, x, y, bw, bh, w, h);
  }

  private void inboundsLayout(View view, int x, int y, int w, int h, int boundsWidth, int boundsHeight)
  {
    // x and y are clamped on their own into [margin, bound - margin - size]. The view keeps its
    // size and only moves.
    if (x < BUTTONS_MARGIN_PX)             x = BUTTONS_MARGIN_PX;
    else if (x + w > boundsWidth - BUTTONS_MARGIN_PX)  x = boundsWidth - BUTTONS_MARGIN_PX - w;

    if (y < BUTTONS_MARGIN_PX)             y = BUTTONS_MARGIN_PX;
    else if (y + h > boundsHeight - BUTTONS_MARGIN_PX) y = boundsHeight - BUTTONS_MARGIN_PX - h;

    view.layout(x, y, x + w, y + h);
  }

  /**
   * Slide-in start: html5 and extras get random vertical offsets of opposite sign. Metal gets a
   * smaller offset.
   */
  private class StartupAnimationTranslate implements Runnable
  {
    @Override
    public void run()
    {
      translateButton(mButtonH, 300. * Numbers.random());
      translateButton(mButtonM, 50. * Numbers.triangSample());
      translateButton(mButtonE, -300. * Numbers.random());

      revealExternalView();
    }
  }

  private class StartupAnimationFadeIn implements Runnable
  {
    @Override
    public void run()
    {
      // The fade lengths are staggered at 300, 400 and 500 ms, so the buttons finish one after
      // another.
      AniUtils.animateFadeIn(mButtonH, 300, null);
      AniUtils.animateFadeIn(mButtonM, 400, null);
      AniUtils.animateFadeIn(mButtonE, 500, null);

      revealExternalView();
    }
  }
}
