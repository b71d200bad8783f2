/*
 * Stands in for the app's native library "stream51" (multi.Stream).
 * The STREAM 5.x memory bandwidth kernels run by one thread per online core over three arrays of
 * 4M doubles (32 MiB each), each thread on its own slice (first-touched by that thread): copy
 * c=a, scale b=q*c, add c=a+b, triad a=b+q*c, each timed 10 times from a barrier to a barrier (the
 * first pass is a warm-up left out of the statistics); the arrays are then checked against the
 * values the kernels must produce.
 * Returns long[17] = { error bits as AbstractMultiBenchmark.ERROR_CODES (1 malloc, 2 pthread,
 * 0x10 check failed), then for copy, scale, add, triad in turn, each times 10000: best rate in
 * MB/s (1e6 bytes), average, minimum and maximum seconds of one pass }.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <sched.h>
#include <stdlib.h>
#include <time.h>
#include <unistd.h>

#define STREAM_N (4 * 1024 * 1024)
#define NTIMES 10

#include "spinbar.h"

#include "now.h"

static double *a, *b, *c, times[4][NTIMES];
static int nthreads;
static spinbar bar;
static volatile int gate; /* 0 wait, 1 go, 2 abort */

static void *worker(void *p)
{
	long tid = (long)p, lo = STREAM_N * tid / nthreads, hi = STREAM_N * (tid + 1) / nthreads, j;
	const double q = 3.0;
	int k, t;
	while (__atomic_load_n(&gate, __ATOMIC_ACQUIRE) == 0)
		sched_yield();
	if (gate == 2)
		return NULL;
	for (j = lo; j < hi; j++) {
		a[j] = 2.0; /* 1.0, doubled as STREAM's timer-granularity pass does */
		b[j] = 2.0;
		c[j] = 0.0;
	}
	for (k = 0; k < NTIMES; k++)
		for (t = 0; t < 4; t++) {
			double t0;
			bar_wait(&bar);
			t0 = now_s();
			switch (t) {
			case 0: for (j = lo; j < hi; j++) c[j] = a[j]; break;
			case 1: for (j = lo; j < hi; j++) b[j] = q * c[j]; break;
			case 2: for (j = lo; j < hi; j++) c[j] = a[j] + b[j]; break;
			default: for (j = lo; j < hi; j++) a[j] = b[j] + q * c[j]; break;
			}
			bar_wait(&bar);
			if (tid == 0)
				times[t][k] = now_s() - t0;
		}
	return NULL;
}

#include "streamcheck.h"

JNIEXPORT jlongArray JNICALL Java_com_sysalix_vellamo_benchmarks_multi_Stream_streamExecuteTests(JNIEnv *env, jclass cls)
{
	static const double words[4] = { 2, 2, 3, 3 };
	jlong out[17] = { 0 };
	jlongArray arr;
	pthread_t *th;
	long i;
	int t, k;

	nthreads = (int)sysconf(_SC_NPROCESSORS_ONLN);
	if (nthreads < 1)
		nthreads = 1;
	a = malloc(3 * sizeof(double) * STREAM_N);
	th = malloc(sizeof(pthread_t) * nthreads);
	if (!a || !th) {
		out[0] = 0x1;
		goto done;
	}
	b = a + STREAM_N;
	c = b + STREAM_N;
	bar.count = bar.gen = 0;
	bar.n = nthreads;
	gate = 0;
	for (i = 1; i < nthreads; i++)
		if (pthread_create(&th[i], NULL, worker, (void *)i)) {
			out[0] = 0x2;
			break;
		}
	__atomic_store_n(&gate, out[0] ? 2 : 1, __ATOMIC_RELEASE);
	if (!out[0])
		worker((void *)0);
	for (k = 1; k < i; k++)
		pthread_join(th[k], NULL);
	if (out[0])
		goto done;
	for (t = 0; t < 4; t++) {
		double sum = 0, mn = 1e30, mx = 0;
		for (k = 1; k < NTIMES; k++) {
			sum += times[t][k];
			mn = times[t][k] < mn ? times[t][k] : mn;
			mx = times[t][k] > mx ? times[t][k] : mx;
		}
		out[1 + 4 * t] = llround(words[t] * sizeof(double) * STREAM_N / mn / 1e6 * 10000);
		out[2 + 4 * t] = llround(sum / (NTIMES - 1) * 10000);
		out[3 + 4 * t] = llround(mn * 10000);
		out[4 + 4 * t] = llround(mx * 10000);
	}
	if (stream_check(a, b, c))
		out[0] |= 0x10;
done:
	free(a);
	free(th);
	arr = (*env)->NewLongArray(env, 17);
	if (arr)
		(*env)->SetLongArrayRegion(env, arr, 0, 17, out);
	return arr;
}
