/*
 * Blurs an ARGB_8888 bitmap with a square Gaussian kernel applied directly to its pixels.
 * convolveBitmap checks the input with validateBitmap, builds and normalizes the kernel, then
 * calls convolvePixel2d once per output pixel over a copy of the source pixels and writes the
 * results into a new bitmap. timedConvolveBitmap wraps the same call and logs the thread time it
 * used.
 */
package com.sysalix.skunkworks.utils;

import android.graphics.Bitmap;
import android.os.SystemClock;

public class RenderUtils
{
	// Gaussian blur (convolution in spatial domain)

	static int convolvePixel2d(double[] kernel, int kdx, int kdy, int sdx, int sdy, int[] surface, int sw, int sh)
	{
		double gR = 0.0;
		double gG = 0.0;
		double gB = 0.0;

		// A window that would leave the surface yields 0, a fully transparent black pixel, so a
		// border about half the kernel wide comes out transparent.
		if (sdx < 0 || sdy < 0 || kdx + sdx > sw || kdy + sdy > sh)
			return 0;

		int ks = 0;
		int ss = sdx + sdy * sw;

		for (int ky = 0; ky < kdy; ++ky, ss += sw) {
			int s = ss;
			for (int kx = 0; kx < kdx; ++kx, ++s) {
				int p = surface[s];
				double k = kernel[ks++];
				gR += ((p >> 16) & 0xff) * k;
				gG += ((p >> 8) & 0xff) * k;
				gB += (p & 0xff) * k;
			}
		}

		// Only the top needs clamping, since channels and exp-based weights are never negative.
		if (gR > 0xff)
			gR = 0xff;
		if (gG > 0xff)
			gG = 0xff;
		if (gB > 0xff)
			gB = 0xff;

		int batch = ((int)gR << 16) | ((int)gG << 8) | (int)gB;
		// Output is always opaque; the source alpha is ignored.
		batch |= 0xff << 24;

		return batch;
	}

	public static Bitmap convolveBitmap(double radius, Bitmap in, double power)
	{
        if (!validateBitmap(in) || radius < 1.0)
            return null;

		// build kernel
		int kw = (int)Math.round(radius * 2.0);
		int kx = kw / 2;
		int k2 = kw * kw;
		double[] kernel = new double[k2];

		double center = (double) kw / 2.0;
		double offset = 0.5 - center; // pixel centered
		double sigma = center / 3.0;

		double r2sigma2 = -2.0 * sigma * sigma;
		double sum = 0.0;
		for (double y = 0.0, ki = 0; y < kw; y += 1.0) {
			for (double x = 0.0; x < kw; x += 1.0, ++ki) {
				double distance = (x + offset) * (x + offset) + (y + offset) * (y + offset);
				double value = Math.exp(distance / r2sigma2);
				kernel[(int)ki] = value;
				sum += value;
			}
		}

		// normalize the kernel volume, scaled up by power when above 1
		if (power > 1.0) {
			// Power 2 halves the sum, so the weights add to 2 and brightness roughly doubles
			// before clamping. Power of 1 or less keeps the total at 1.
			sum /= power;
		}
		for (int i = 0; i < k2; ++i) {
			kernel[i] /= sum;
		}

		int w = in.getWidth();
		int h = in.getHeight();
		int wXh = w * h;

		int[] psrc = new int[wXh];
		int[] pdst = new int[wXh];

		in.getPixels(psrc, 0, w, 0, 0, w, h);

		int p = 0;
		for (int y = 0; y < h; ++y) {
			for (int x = 0; x < w; ++x, ++p) {
				// The same kx shift is used on both axes because the kernel is square.
				int conv = convolvePixel2d(kernel, kw, kw, x - kx, y - kx, psrc, w, h);
				pdst[p] = conv;
			}
		}

		Bitmap out = null;
		// If creating or filling the bitmap throws an Exception, null is returned, the same as for
		// invalid input.
		try {
			out =Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			out.setPixels(pdst, 0, w, 0, 0, w, h);
		} catch (Exception e) {
			out = null;
		}

		return out;
	}

	public static Bitmap timedConvolveBitmap(double radius, Bitmap in, double power)
	{
		// Measures CPU time of this thread, not wall-clock time.
		long startTime = SystemClock.currentThreadTimeMillis();
		Bitmap bmp = convolveBitmap(radius,in,power);
		long endTime = SystemClock.currentThreadTimeMillis();

		Logger.debug("timedConvolveBitmap: " + (endTime-startTime) + "ms.");
		return bmp;
	}

	/**
	 * Rejects null, non-ARGB_8888, zero-sized or recycled bitmaps, logging the reason.
	 */
	private static boolean validateBitmap(Bitmap bmp)
	{
        boolean rc = true;

        Bitmap.Config inConfig = null;
        if (bmp == null) {
            rc = false;
            Logger.error("validateBitmap: null bitmap");
        } else if ((inConfig = bmp.getConfig()) != Bitmap.Config.ARGB_8888) {
            rc = false;
            Logger.error("validateBitmap: unsupported source bitmap format " + inConfig);
        } else if (bmp.getWidth() < 1 || bmp.getHeight() < 1 || bmp.isRecycled()) {
            rc = false;
            Logger.error("validateBitmap: error in w or h or recycling");
        }

        return rc;
	}
}
