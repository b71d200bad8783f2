/*
 * Stands in for the app's native library "ramjam" (metal.RamJam).
 * Measures main memory bandwidth on one core over 32 MiB buffers: read (summing every word),
 * write (filling) and copy, 8 passes each, keeping the best pass. libType 1 (the C library set)
 * uses memset and memcpy for write and copy; the other library types (the app's hand-written ARM
 * sets, which cannot be had here) use 64-bit word loops unrolled by 8 instead. After each pass it
 * reports progress through the Java object's callback_nativeSetProgress(pass, passes).
 * Returns int[6] = { read MB/s, write MB/s, copy MB/s (MB = 1e6 bytes, copy counts the bytes
 * copied), buffer size in KiB, passes per test, total milliseconds }.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define BUF_BYTES (32 * 1024 * 1024)
#define PASSES 8

#include "now.h"

static uint64_t read_words(const uint64_t *p, size_t n)
{
	uint64_t s0 = 0, s1 = 0, s2 = 0, s3 = 0;
	size_t i;
	for (i = 0; i < n; i += 4) {
		s0 += p[i];
		s1 += p[i + 1];
		s2 += p[i + 2];
		s3 += p[i + 3];
	}
	return s0 + s1 + s2 + s3;
}

static void write_words(uint64_t *p, size_t n, uint64_t v)
{
	size_t i;
	for (i = 0; i < n; i += 8) {
		p[i] = v; p[i + 1] = v; p[i + 2] = v; p[i + 3] = v;
		p[i + 4] = v; p[i + 5] = v; p[i + 6] = v; p[i + 7] = v;
	}
}

static void copy_words(uint64_t *d, const uint64_t *s, size_t n)
{
	size_t i;
	for (i = 0; i < n; i += 8) {
		d[i] = s[i]; d[i + 1] = s[i + 1]; d[i + 2] = s[i + 2]; d[i + 3] = s[i + 3];
		d[i + 4] = s[i + 4]; d[i + 5] = s[i + 5]; d[i + 6] = s[i + 6]; d[i + 7] = s[i + 7];
	}
}

volatile uint64_t ramjam_sink;

JNIEXPORT jintArray JNICALL Java_com_sysalix_vellamo_benchmarks_metal_RamJam_nativeRamjamExecuteTests(JNIEnv *env, jobject self, jboolean isNeonizedArm, jint libType)
{
	const size_t words = BUF_BYTES / sizeof(uint64_t);
	uint64_t *src = malloc(BUF_BYTES), *dst = malloc(BUF_BYTES);
	jmethodID progress = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "callback_nativeSetProgress", "(II)V");
	double best[3] = { 1e30, 1e30, 1e30 }, start = now_s();
	jint out[6] = { 0 };
	jintArray arr;
	int pass, test;

	if (!progress)
		(*env)->ExceptionClear(env);
	if (src && dst) {
		memset(src, 1, BUF_BYTES);
		memset(dst, 2, BUF_BYTES);
		for (pass = 0; pass < PASSES; pass++) {
			for (test = 0; test < 3; test++) {
				double t = now_s();
				if (test == 0)
					ramjam_sink = read_words(src, words);
				else if (test == 1 && libType == 1)
					memset(dst, pass, BUF_BYTES);
				else if (test == 1)
					write_words(dst, words, pass);
				else if (libType == 1)
					memcpy(dst, src, BUF_BYTES);
				else
					copy_words(dst, src, words);
				t = now_s() - t;
				if (t < best[test])
					best[test] = t;
			}
			if (progress) {
				(*env)->CallVoidMethod(env, self, progress, pass + 1, PASSES);
				if ((*env)->ExceptionCheck(env)) { /* progress is advisory: stop reporting it */
					(*env)->ExceptionClear(env);
					progress = NULL;
				}
			}
		}
		for (test = 0; test < 3; test++)
			out[test] = (jint)(BUF_BYTES / best[test] / 1e6);
	}
	out[3] = BUF_BYTES / 1024;
	out[4] = PASSES;
	out[5] = (jint)((now_s() - start) * 1000);
	free(src);
	free(dst);
	arr = (*env)->NewIntArray(env, 6);
	if (arr)
		(*env)->SetIntArrayRegion(env, arr, 0, 6, out);
	return arr;
}
