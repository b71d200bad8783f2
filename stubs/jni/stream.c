/*
 * Stands in for the app's native library "stream" (metal.Stream).
 * The STREAM memory bandwidth kernels on one core over three arrays of 2M doubles (16 MiB each):
 * copy c=a, scale b=q*c, add c=a+b, triad a=b+q*c, each timed 10 times (the first pass is a
 * warm-up left out of the statistics), then the arrays are checked against the values the kernels
 * must produce. Returns long[17], each value times 10000: for copy, scale, add, triad in turn the
 * best rate in MB/s (1e6 bytes) and the average, minimum and maximum time of one pass in seconds;
 * then [16] = 1 if the check failed (results invalid), else 0.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <time.h>

#define STREAM_N (2 * 1024 * 1024)
#define NTIMES 10

#include "now.h"

#include "streamcheck.h"

JNIEXPORT jlongArray JNICALL Java_com_sysalix_vellamo_benchmarks_metal_Stream_nativeStreamExecuteTests(JNIEnv *env, jobject self)
{
	static const double bytes[4] = { 2 * sizeof(double) * (double)STREAM_N, 2 * sizeof(double) * (double)STREAM_N,
		3 * sizeof(double) * (double)STREAM_N, 3 * sizeof(double) * (double)STREAM_N };
	double *a = malloc(3 * sizeof(double) * STREAM_N), *b, *c;
	double times[4][NTIMES], q = 3.0;
	jlong out[17] = { 0 };
	jlongArray arr;
	long j;
	int k, t;

	if (a) {
		b = a + STREAM_N;
		c = b + STREAM_N;
		for (j = 0; j < STREAM_N; j++) {
			a[j] = 1.0;
			b[j] = 2.0;
			c[j] = 0.0;
		}
		for (j = 0; j < STREAM_N; j++)
			a[j] = 2.0 * a[j];
		for (k = 0; k < NTIMES; k++) {
			times[0][k] = now_s();
			for (j = 0; j < STREAM_N; j++)
				c[j] = a[j];
			times[0][k] = now_s() - times[0][k];
			times[1][k] = now_s();
			for (j = 0; j < STREAM_N; j++)
				b[j] = q * c[j];
			times[1][k] = now_s() - times[1][k];
			times[2][k] = now_s();
			for (j = 0; j < STREAM_N; j++)
				c[j] = a[j] + b[j];
			times[2][k] = now_s() - times[2][k];
			times[3][k] = now_s();
			for (j = 0; j < STREAM_N; j++)
				a[j] = b[j] + q * c[j];
			times[3][k] = now_s() - times[3][k];
		}
		for (t = 0; t < 4; t++) {
			double sum = 0, mn = 1e30, mx = 0;
			for (k = 1; k < NTIMES; k++) {
				sum += times[t][k];
				mn = times[t][k] < mn ? times[t][k] : mn;
				mx = times[t][k] > mx ? times[t][k] : mx;
			}
			out[4 * t] = llround(bytes[t] / mn / 1e6 * 10000);
			out[4 * t + 1] = llround(sum / (NTIMES - 1) * 10000);
			out[4 * t + 2] = llround(mn * 10000);
			out[4 * t + 3] = llround(mx * 10000);
		}
		out[16] = stream_check(a, b, c);
		free(a);
	} else
		out[16] = 1;
	arr = (*env)->NewLongArray(env, 17);
	if (arr)
		(*env)->SetLongArrayRegion(env, arr, 0, 17, out);
	return arr;
}
