/*
 * Hands out colors in a repeating cycle from a list built by one of the factories: the default
 * palette, a single color, hue steps from a base color, or byte rotations of a base color. next
 * advances a counter shared by all callers of the instance, and reset restarts the cycle.
 */
package com.sysalix.skunkworks.ui.charts;

import android.graphics.Color;

import java.util.ArrayList;

public class ColorProvider {

    public static final ColorProvider DEFAULT =
            new ColorProvider(new int[]{0xff8f297c, 0xffe2231a, 0xfff38b00, 0xffe1b700, 0xff0096a9, 0xff007581, 0xff0d246a});

    private final ArrayList<Integer> mColors = new ArrayList<Integer>();
    private int mCounter = 0;

    private ColorProvider()
    {
    }

    private ColorProvider(final int[] in_BaseColors)
    {
        for (int i = 0; i < in_BaseColors.length; i++) {
            add(in_BaseColors[i]);
        }
    }

    public int next()
    {
        // Wraps with a modulo, so with 7 colors the 8th call returns the first again. The list
        // needs at least one color; with none, the modulo divides by zero and throws
        // ArithmeticException.
        return mColors.get(mCounter++ % mColors.size());
    }

    public void reset() {
        mCounter = 0;
    }

    public static ColorProvider fromSingleColor(int singleColor) {
        ColorProvider ncp = new ColorProvider();
        ncp.add(singleColor);
        return ncp;
    }

    public static ColorProvider fromBaseColor(
            final int in_BaseColor,
            final int in_NColorsAdditional,
            final int in_HueStepPerColor,
            final boolean randomizeSat,
            final boolean randomizeBri) {
        ColorProvider ncp = new ColorProvider();

        float[] baseColorHsv = new float[3];
        Color.colorToHSV(in_BaseColor, baseColorHsv);
        // Deduct one step so we "start" on our base hue:
        float[] hsv = new float[] { baseColorHsv[0] - in_HueStepPerColor, baseColorHsv[1], baseColorHsv[2] };

        // Produces in_NColorsAdditional colors in total, with the base hue included as the first.
        for (int i = 0; i < in_NColorsAdditional; i++) {
            hsv[0] += in_HueStepPerColor;
            if (hsv[0] >= 360) {
                hsv[0] -= 360;
            }

            if (randomizeSat) {
                // Random saturation and brightness fall between 0.5 and 1.0.
                hsv[1] = (float)(0.5f + 0.5f * Math.random());
            }
            if (randomizeBri) {
                hsv[2] = (float)(0.5f + 0.5f * Math.random());
            }

            int newc = Color.HSVToColor(hsv);
            ncp.add(newc);
        }

        return ncp;
    }

    public static ColorProvider fromPermutation(
            final int in_BaseColor,
            final int in_NColorsAdditional)
    {
        ColorProvider ncp = new ColorProvider();
        int c = in_BaseColor;

        // Add the primary colors
        for (int i = 0; i < 3 && i < in_NColorsAdditional; i++) {
            ncp.add(c);

            // Shift bytes
            int rgb = (c & 0x00ffffff);
            // Rotates the RGB bytes right by one and keeps alpha, so 0xff102030 becomes
            // 0xff301020. Three rotations return to the starting color.
            c = (c & 0xff000000) | (rgb >> 8) | ((c & 0x000000ff) << 16);
        }

        // Add black
        for (int i = 3; i < in_NColorsAdditional; i++) {
            ncp.add(0xff000000);
        }

        return ncp;
    }

    private void add(final int in_Color) {
        mColors.add(in_Color);
    }
}
