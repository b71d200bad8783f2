/*
 * A view that shows a linear gradient by rendering it once into a bitmap and using that bitmap as
 * its background. The gradient endpoints are fractions of the view size and become pixels only
 * when setGeometry places the view. The bitmap is built only there, and setWillNotDraw(true)
 * leaves all painting to the background.
 */
package com.sysalix.skunkworks.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

@SuppressLint("ViewConstructor") // always expecting to set the colors in code
public class GradientView extends View {

    private final int mColorFrom;
    private final int mColorTo;
    /**
     * Endpoints as fractions of width and height; for example, (0,0) to (0,1) runs from top to
     * bottom.
     */
    private final float mX0, mY0, mX1, mY1;

    public GradientView(Context context, int colorFrom, int colorTo, float x0, float y0, float x1, float y1) {
        super(context);
        mColorFrom = colorFrom;
        mColorTo = colorTo;
        mX0 = x0; mY0 = y0; mX1 = x1; mY1 = y1; //save the geometry
        setWillNotDraw(true);
    }

    public void setGeometry(int l, int t, int r, int b) {
        super.layout(l, t, r, b);
        regenerateBitmap();
    }

    private void regenerateBitmap() {
        int viewWidth = getWidth(); int viewHeight = getHeight();
        // Views smaller than 2 px in either direction are skipped.
        if (viewWidth < 2 || viewHeight < 2)
            return; // not laid out, yet

        Bitmap bitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        if (bitmap != null) {
            Canvas canvas = new Canvas(bitmap);
            // Color 0 clears the bitmap to transparent before painting.
            canvas.drawColor(0);

            // For example, a width of 200 with x1 = 1 puts the end point at 200 px. CLAMP extends
            // the end colors past the endpoints.
            LinearGradient grad = new LinearGradient(
                    mX0 * viewWidth, mY0 * viewHeight, mX1 * viewWidth, mY1 * viewHeight,
                    mColorFrom,
                    mColorTo,
                    Shader.TileMode.CLAMP );

            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setShader(grad);
            canvas.drawRect(0, 0, viewWidth, viewHeight, paint);

            UiUtils.setBackground(this, new BitmapDrawable(getResources(), bitmap));
        }
    }
}
