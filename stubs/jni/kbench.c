/*
 * Stands in for the app's native library "kbench" (metal.Kbench).
 * Measures two things on this CPU:
 *  - virtual function calls: calls through per-class method tables (what a C++ virtual call
 *    compiles to) over an array of objects of four classes mixed at random, so every call is an
 *    indirect one the compiler cannot resolve;
 *  - memory accesses: a dependent pointer chase through a 32 MiB buffer linked in one random
 *    cycle, so each access waits for the previous one and mostly misses the caches.
 * Each test runs for about 0.3 s. Returns long[4] = { virtual calls made, their time in
 * microseconds, memory accesses made, their time in microseconds } (each at least 1).
 */
#include <jni.h>
#include <stdlib.h>
#include <time.h>

typedef struct object object;
typedef struct {
	long (*step)(object *, long);
} vtable;
struct object {
	const vtable *vt;
	long state;
};

static long step_add(object *o, long x) { return o->state += x; }
static long step_xor(object *o, long x) { return o->state ^= x + 1; }
static long step_mul(object *o, long x) { return o->state = o->state * 3 + x; }
static long step_sub(object *o, long x) { return o->state -= x >> 1; }
static const vtable classes[4] = { { step_add }, { step_xor }, { step_mul }, { step_sub } };

static long now_us(void)
{
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return ts.tv_sec * 1000000L + ts.tv_nsec / 1000;
}

#define OBJECTS 1024
#define CHASE_WORDS (32 * 1024 * 1024 / sizeof(size_t))
#define TEST_US 300000

volatile long kbench_sink;

JNIEXPORT jlongArray JNICALL Java_com_sysalix_vellamo_benchmarks_metal_Kbench_nativeKbenchExecuteTests(JNIEnv *env, jobject self)
{
	static object objs[OBJECTS];
	jlong out[4] = { 0, 0, 0, 0 };
	jlongArray arr;
	unsigned seed = (unsigned)now_us();
	size_t *chase, i, j, p = 0;
	long t0, acc = 0;
	int k;

	for (k = 0; k < OBJECTS; k++) {
		objs[k].vt = &classes[rand_r(&seed) & 3];
		objs[k].state = k;
	}
	t0 = now_us();
	do {
		for (k = 0; k < OBJECTS; k++)
			acc = objs[k].vt->step(&objs[k], acc);
		out[0] += OBJECTS;
	} while (now_us() - t0 < TEST_US);
	out[1] = now_us() - t0;
	kbench_sink = acc;

	chase = malloc(CHASE_WORDS * sizeof(size_t));
	if (chase) {
		/* Sattolo's shuffle: one cycle through every word */
		for (i = 0; i < CHASE_WORDS; i++)
			chase[i] = i;
		for (i = CHASE_WORDS - 1; i > 0; i--) {
			size_t t;
			j = ((size_t)rand_r(&seed) << 16 ^ (size_t)rand_r(&seed)) % i;
			t = chase[i];
			chase[i] = chase[j];
			chase[j] = t;
		}
		t0 = now_us();
		do {
			for (k = 0; k < 4096; k++)
				p = chase[p];
			out[2] += 4096;
		} while (now_us() - t0 < TEST_US);
		out[3] = now_us() - t0;
		kbench_sink = (long)p;
		free(chase);
	}

	arr = (*env)->NewLongArray(env, 4);
	if (arr)
		(*env)->SetLongArrayRegion(env, arr, 0, 4, out);
	return arr;
}
