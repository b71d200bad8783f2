/*
 * Image helpers: a color filter that draws in gray with scaled brightness and alpha, and a
 * Gaussian blur over ARGB_8888 bitmaps computed pixel by pixel in Java. timedConvolveBitmap is the
 * public blur entry. It validates the input, builds a normalized square kernel from sigma,
 * convolves every pixel into a new bitmap, and logs the thread time taken.
 */
package com.sysalix.skunkworks.ui;

import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.SystemClock;

import com.sysalix.skunkworks.utils.Logger;

class RenderUtils {
    /**
     * In the row-major 4x5 matrix, indices 0-2, 5-7 and 10-12 are the RGB weights of the red,
     * green and blue output rows. All three rows get the same weighted sum times scale, so the
     * outputs match. a[18] is the alpha row's alpha weight, so mul scales opacity. With scale 1
     * and mul 0.5, white stays white at half its alpha, since the weights sum to 1.
     */
    public static ColorFilter createGrayColorMatrix(float scale, float mul) {
        // Luminance-weighted grayscale, scaled, with scaled alpha
        ColorMatrix cm = new ColorMatrix();
        cm.reset();
        float[] a = cm.getArray();
        a[0] = a[5] = a[10] = 0.213f * scale;
        a[1] = a[6] = a[11] = 0.715f * scale;
        a[2] = a[7] = a[12] = 0.072f * scale;
        a[18] = mul;
        cm.set(a);
        return new ColorMatrixColorFilter(cm);
    }

    private static int convolvePixel2d(double[] kernel,
                                int kw,
                                int kh,
                                int x,
                                int y,
                                int[] buffer,
                                int w,
                                int h)
    {
        int rgb = 0;
        // x and y are the window's top-left corner; a window reaching outside the image yields 0,
        // which is fully transparent black, so a border about half a kernel wide comes out empty.
        if ((x < 0) || (y < 0) || (kw + x > w) || (kh + y > h)) {
            return rgb;
        }

        double r = 0;
        double g = 0;
        double b = 0;

        for (int indexY = 0; indexY < kh; indexY++) {
            int off = x + (y + indexY) * w;
            int indexKernel = indexY * kw + 0;
            for (int indexX = 0; indexX < kw; indexX++) {
                int pixel = buffer[off++];
                double kval = kernel[indexKernel++];
                // Only the RGB bytes are summed; input alpha is ignored.
                r += kval * ((pixel >> 16) & 0x000000FF);
                g += kval * ((pixel >> 8) & 0x000000FF);
                b += kval * (pixel & 0x000000FF);
            }
        }

        // Sums above 255 occur when brightness scaled the kernel past 1; all weights are positive,
        // so no lower clamp is needed.
        if (r > 255)
            r = 255;
        if (g > 255)
            g = 255;
        if (b > 255)
            b = 255;

        // Every computed pixel is made fully opaque.
        rgb = 0xFF000000 | ((int) r << 16) | ((int) g << 8) | (int) b;

        return rgb;
    }

    private static Bitmap convolveBitmap(double sigma, Bitmap bitmap, double brightness)
    {
        Bitmap result = null;
        // Blur needs sigma of at least 1; otherwise, or for a rejected bitmap, null is returned.
        if (!validateBitmap(bitmap) || sigma < 1) {
            return result;
        }

        // The square kernel's side is sigma * 2 rounded, so sigma 2 gives a 4 by 4 kernel with
        // khwh 2.
        int kwh = (int) Math.round(sigma * 2); // Kernel Width if Square
        int khwh = kwh / 2; // Kernel 1/2 width
        int kw = kwh; // Kernel Width
        int kh = kwh; // Kernel Height
        double[] kernelData = new double[kw * kh];

        double khwhf = (double) kwh / 2.0;
        // Offset that centres the samples: for width 4 the x and y offsets are -1.5, -0.5, 0.5 and
        // 1.5.
        double khwhf5 = -khwhf + 0.5;
        int indexKernel = 0;
        double kSum = 0;

        // standard deviation using Gaussian function
        double stdevPow2 = khwhf / 3; // So that 3 SD span the half kernel
        stdevPow2 *= stdevPow2;
        // stdevPow2 ends as -2 * s * s with s = half width / 3, so each weight is exp(-(dx*dx +
        // dy*dy) / (2*s*s)); for width 4, s is 2/3.
        stdevPow2 *= -2;
        for (double y = 0; y < kh; y++) {
            for (double x = 0; x < kw; x++) {
                double val = Math.exp(((x + khwhf5) * (x + khwhf5) + (y + khwhf5) * (y + khwhf5))
                        / stdevPow2);
                kernelData[indexKernel++] = val;
                kSum += val;
            }
        }

        // Scale kernel to brightness value for blurring
        if (brightness > 1) {
            // Dividing by kSum makes the weights sum to 1, or to brightness when it is above 1;
            // 1.5 raises every channel by half before clamping.
            kSum /= brightness;
        }
        for (int i = 0; i < kernelData.length; i++) {
            kernelData[i] /= kSum;
        }

        int hR = bitmap.getHeight();
        int wR = bitmap.getWidth();
        int sz = wR * hR;
        int[] pixelIn = new int[sz];
        int[] pixelOut = new int[sz];
        bitmap.getPixels(pixelIn, 0, wR, 0, 0, wR, hR);
        int index = 0;
        for (int y = 0; y < hR; y++) {
            for (int x = 0; x < wR; x++) {
                // The window for output pixel x starts khwh to its left; with an even width such
                // as 4 it covers x-2 to x+1.
                int pixel = convolvePixel2d(kernelData, kw, kh, x - khwh, y - khwh, pixelIn, wR, hR);
                pixelOut[index++] = pixel;
            }
        }

        try {
            result = Bitmap.createBitmap(wR, hR, Bitmap.Config.ARGB_8888);
            // An exception while creating or filling the result makes the method return null.
            result.setPixels(pixelOut, 0, wR, 0, 0, wR, hR);
        } catch (Exception e) {
            result = null;
        }

        return result;
    }

    public static Bitmap timedConvolveBitmap(double sigma, Bitmap bitmap, double brightness) {
        // Measures CPU time of the calling thread, not wall time, so time spent waiting is not
        // counted.
        long start = SystemClock.currentThreadTimeMillis();
        Bitmap bmp = convolveBitmap(sigma, bitmap, brightness);
        long stop = SystemClock.currentThreadTimeMillis();
        Logger.debug("timedConvolveBitmap: " + (stop - start) + "ms.");
        return bmp;
    }

    private static boolean validateBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            Logger.error("validateBitmap: null bitmap");
            return false;
        }

        // Only ARGB_8888 is accepted, matching the packed int pixels the blur reads and writes.
        Bitmap.Config inputConfig = bitmap.getConfig();
        if (inputConfig != Bitmap.Config.ARGB_8888) {
            Logger.error("validateBitmap: unsupported source bitmap format " + inputConfig);
            return false;
        }

        if (bitmap.getWidth() < 1 || bitmap.getHeight() < 1 || bitmap.isRecycled()) {
            Logger.error("validateBitmap: error in w or h or recycling");
            return false;
        }

        return true;
    }
}
