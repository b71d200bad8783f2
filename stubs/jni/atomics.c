/*
 * Stands in for the app's native library "atomics" (multi.Membench). Real POSIX threads on this
 * machine; N is the number of online cores. Error bits follow AbstractMultiBenchmark.ERROR_CODES
 * (1 malloc, 2 pthread, 0x80000000 other). Latencies are microseconds of a thread's time per
 * operation (all threads' time over all their operations); throughputs are operations per second
 * of all threads together.
 *  - membenchMutexExecute: float[14] = { errors, N }, then for none (a shared counter incremented
 *    with no lock), lock (pthread_mutex_lock/unlock around it), trylock (the same through
 *    pthread_mutex_trylock, counting the successful ones), with 1 and N threads for 30 ms each:
 *    { latency, throughput }.
 *  - membenchBarrierExecute: float[14] = { errors, N }, then for none (threads looping without
 *    meeting), spin (a spinning sense-reversing barrier), cond (a mutex and condition variable
 *    barrier), with 1 and N threads for 30 ms each: { latency, throughput } of barrier passes.
 *  - membenchCorememlatExecute: float[4] = { errors, N, latency, throughput } of a token passed
 *    around a ring of N threads through one shared cache line, for 30 ms.
 *  - membenchAtomicsExecute(threads (0 = N), trials, tasks, test, print): float[6] = { errors,
 *    median, average, stddev, min, max } over the trials of the milliseconds the threads take to
 *    perform `tasks` operations between them, the operation being a compare-and-swap increment
 *    ("atomic-CAS-gcc-intrinsic"), an atomic increment ("atomic-inc-gcc-intrinsic") or an atomic
 *    exchange ("atomic-swap-gcc-intrinsic") on one shared word, or a full memory barrier ("dmb").
 *    With print set, one line of results goes to stderr.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <sched.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define WINDOW 0.03
#define MAXT 64

#include "now.h"

static int ncores(void)
{
	int n = (int)sysconf(_SC_NPROCESSORS_ONLN);
	return n < 1 ? 1 : n > MAXT ? MAXT : n;
}

static jfloatArray to_java(JNIEnv *env, const float *v, int n)
{
	jfloatArray arr = (*env)->NewFloatArray(env, n);
	if (arr)
		(*env)->SetFloatArrayRegion(env, arr, 0, n, v);
	return arr;
}

static void spin_pause(int *spins)
{
	if (++*spins > 1000) {
		*spins = 0;
		sched_yield();
	}
}

/* shared state of one measurement */
static struct {
	volatile int gate, ready, stop, count, gen, token;
	volatile double deadline;
	double elapsed;
	pthread_mutex_t mutex;
	pthread_cond_t cond;
	volatile long counter;
	int nthreads, test, timed; /* timed: the caller stops the threads at the deadline */
	long tasks;
} sh;

typedef struct {
	long ops;
	double secs;
	int id;
	char pad[64];
} worker;

/* waits for the start signal, then until every thread of the team is running */
static void wait_gate(void)
{
	int spins = 0;
	while (!__atomic_load_n(&sh.gate, __ATOMIC_ACQUIRE))
		spin_pause(&spins);
	__atomic_add_fetch(&sh.ready, 1, __ATOMIC_ACQ_REL);
	while (__atomic_load_n(&sh.ready, __ATOMIC_ACQUIRE) < sh.nthreads)
		spin_pause(&spins);
}

/* runs fn on t threads (w[] gets each one's ops and seconds, sh.elapsed the seconds from when all
 * were running to the last join); the measuring window starts when all are running */
static int run_threads(void *(*fn)(void *), int t, worker *w)
{
	pthread_t th[MAXT];
	int i, made = 0;
	sh.gate = sh.ready = sh.stop = sh.count = sh.gen = sh.token = 0;
	sh.deadline = 1e300;
	sh.counter = 0;
	sh.nthreads = t;
	for (i = 0; i < t; i++) {
		memset(&w[i], 0, sizeof(worker));
		w[i].id = i;
		if (pthread_create(&th[i], NULL, fn, &w[i]))
			break;
		made++;
	}
	if (made < t) /* those made must not wait for the missing ones */
		sh.nthreads = made;
	__atomic_store_n(&sh.gate, 1, __ATOMIC_RELEASE);
	while (__atomic_load_n(&sh.ready, __ATOMIC_ACQUIRE) < sh.nthreads)
		usleep(100);
	sh.elapsed = now_s();
	sh.deadline = sh.elapsed + WINDOW;
	if (sh.timed) {
		while (now_s() < sh.deadline)
			usleep(1000);
		sh.stop = 1;
	}
	for (i = 0; i < made; i++)
		pthread_join(th[i], NULL);
	sh.elapsed = now_s() - sh.elapsed;
	return made < t ? 2 : 0;
}

/* fills { latency, throughput } from the workers */
static void lat_thr(const worker *w, int t, float *out)
{
	double secs = 0, thr = 0;
	long ops = 0;
	int i;
	for (i = 0; i < t; i++)
		if (w[i].ops) {
			secs += w[i].secs;
			ops += w[i].ops;
			thr += w[i].ops / w[i].secs;
		}
	out[0] = ops ? (float)(secs * 1e6 / ops) : 0;
	out[1] = (float)thr;
}

/* ---- mutex ---- */

static void *mutex_loop(void *p)
{
	worker *w = p;
	double t0;
	wait_gate();
	t0 = now_s();
	while (!sh.stop) {
		int i;
		for (i = 0; i < 64; i++)
			if (sh.test == 0) {
				sh.counter++;
				w->ops++;
			} else if (sh.test == 1) {
				pthread_mutex_lock(&sh.mutex);
				sh.counter++;
				pthread_mutex_unlock(&sh.mutex);
				w->ops++;
			} else if (pthread_mutex_trylock(&sh.mutex) == 0) {
				sh.counter++;
				pthread_mutex_unlock(&sh.mutex);
				w->ops++;
			}
	}
	w->secs = now_s() - t0;
	return NULL;
}

JNIEXPORT jfloatArray JNICALL Java_com_sysalix_vellamo_benchmarks_multi_Membench_membenchMutexExecute(JNIEnv *env, jclass cls)
{
	worker w[MAXT];
	float out[14] = { 0 };
	int n = ncores(), test, c, err = 0;
	pthread_mutex_init(&sh.mutex, NULL);
	sh.timed = 1;
	for (test = 0; test < 3; test++)
		for (c = 0; c < 2; c++) {
			int t = c ? n : 1;
			sh.test = test;
			err |= run_threads(mutex_loop, t, w);
			lat_thr(w, t, out + 2 + 4 * test + 2 * c);
		}
	pthread_mutex_destroy(&sh.mutex);
	out[0] = err;
	out[1] = n;
	return to_java(env, out, 14);
}

/* ---- barrier ---- */

/* the last thread to arrive decides for everyone whether this pass is the final one */
static int barrier_pass(int cond)
{
	int g = __atomic_load_n(&sh.gen, __ATOMIC_ACQUIRE), spins = 0;
	if (cond)
		pthread_mutex_lock(&sh.mutex);
	if (__atomic_add_fetch(&sh.count, 1, __ATOMIC_ACQ_REL) == sh.nthreads) {
		sh.count = 0;
		sh.stop = now_s() >= sh.deadline;
		__atomic_store_n(&sh.gen, g + 1, __ATOMIC_RELEASE);
		if (cond)
			pthread_cond_broadcast(&sh.cond);
	} else if (cond)
		while (sh.gen == g)
			pthread_cond_wait(&sh.cond, &sh.mutex);
	else
		while (__atomic_load_n(&sh.gen, __ATOMIC_ACQUIRE) == g)
			spin_pause(&spins);
	if (cond)
		pthread_mutex_unlock(&sh.mutex);
	return sh.stop;
}

static void *barrier_loop(void *p)
{
	worker *w = p;
	double t0;
	wait_gate();
	t0 = now_s();
	if (sh.test == 0)
		while (!sh.stop) {
			w->ops++;
			__asm__ volatile("" ::: "memory");
		}
	else
		do
			w->ops++;
		while (!barrier_pass(sh.test == 2));
	w->secs = now_s() - t0;
	return NULL;
}

JNIEXPORT jfloatArray JNICALL Java_com_sysalix_vellamo_benchmarks_multi_Membench_membenchBarrierExecute(JNIEnv *env, jclass cls)
{
	worker w[MAXT];
	float out[14] = { 0 };
	int n = ncores(), test, c, err = 0;
	pthread_mutex_init(&sh.mutex, NULL);
	pthread_cond_init(&sh.cond, NULL);
	for (test = 0; test < 3; test++)
		for (c = 0; c < 2; c++) {
			int t = c ? n : 1;
			sh.test = test;
			sh.timed = test == 0; /* barrier passes stop themselves at the deadline */
			err |= run_threads(barrier_loop, t, w);
			lat_thr(w, t, out + 2 + 4 * test + 2 * c);
		}
	pthread_cond_destroy(&sh.cond);
	pthread_mutex_destroy(&sh.mutex);
	out[0] = err;
	out[1] = n;
	return to_java(env, out, 14);
}

/* ---- core to core latency ---- */

static void *ring_loop(void *p)
{
	worker *w = p;
	int me = w->id, spins = 0, last;
	double t0;
	wait_gate();
	t0 = now_s();
	for (;;) {
		while (__atomic_load_n(&sh.token, __ATOMIC_ACQUIRE) != me)
			spin_pause(&spins);
		if (me == 0 && now_s() >= sh.deadline)
			sh.stop = 1;
		last = sh.stop;
		w->ops++;
		__atomic_store_n(&sh.token, (me + 1) % sh.nthreads, __ATOMIC_RELEASE);
		if (last)
			break;
	}
	w->secs = now_s() - t0;
	return NULL;
}

JNIEXPORT jfloatArray JNICALL Java_com_sysalix_vellamo_benchmarks_multi_Membench_membenchCorememlatExecute(JNIEnv *env, jclass cls)
{
	worker w[MAXT];
	float out[4] = { 0 };
	double secs = 0;
	long hops = 0;
	int n = ncores(), i;
	sh.test = 0;
	sh.timed = 0; /* the ring stops itself at the deadline */
	out[0] = run_threads(ring_loop, n, w);
	out[1] = n;
	for (i = 0; i < n; i++) {
		hops += w[i].ops;
		secs = w[i].secs > secs ? w[i].secs : secs;
	}
	if (hops && secs > 0) {
		out[2] = (float)(secs * 1e6 / hops);
		out[3] = (float)(hops / secs);
	}
	return to_java(env, out, 4);
}

/* ---- atomics ---- */

static volatile long shared_word;

static void *atomic_loop(void *p)
{
	worker *w = p;
	long k, n = sh.tasks / sh.nthreads + (w->id < sh.tasks % sh.nthreads);
	wait_gate();
	switch (sh.test) {
	case 0:
		for (k = 0; k < n; k++) {
			long old;
			do
				old = shared_word;
			while (!__sync_bool_compare_and_swap(&shared_word, old, old + 1));
		}
		break;
	case 1:
		for (k = 0; k < n; k++)
			__sync_fetch_and_add(&shared_word, 1);
		break;
	case 2:
		for (k = 0; k < n; k++)
			__atomic_exchange_n(&shared_word, k, __ATOMIC_SEQ_CST);
		break;
	default:
		for (k = 0; k < n; k++)
			__sync_synchronize();
	}
	w->ops = n;
	return NULL;
}

static int cmp_double(const void *a, const void *b)
{
	double x = *(const double *)a, y = *(const double *)b;
	return x < y ? -1 : x > y;
}

JNIEXPORT jfloatArray JNICALL Java_com_sysalix_vellamo_benchmarks_multi_Membench_membenchAtomicsExecute(JNIEnv *env, jclass cls,
		jlong numThreads, jlong numTrials, jlong numTasks, jstring testType, jboolean printResults)
{
	static const char *names[4] = { "atomic-CAS-gcc-intrinsic", "atomic-inc-gcc-intrinsic", "atomic-swap-gcc-intrinsic", "dmb" };
	const char *type = testType ? (*env)->GetStringUTFChars(env, testType, NULL) : NULL;
	int t = numThreads > 0 ? (numThreads > MAXT ? MAXT : (int)numThreads) : ncores(), trials = numTrials > 0 ? (int)numTrials : 1;
	int err = 0, i;
	worker w[MAXT];
	double *ms = malloc(sizeof(double) * trials), sum = 0, sq = 0;
	float out[6] = { 0 };

	for (sh.test = 0; sh.test < 4 && !(type && strcmp(type, names[sh.test]) == 0); sh.test++)
		;
	if (sh.test == 4 || numTasks < 1)
		err = (int)0x80000000;
	else if (!ms)
		err = 1;
	for (i = 0; !err && i < trials; i++) {
		shared_word = 0;
		sh.tasks = numTasks;
		sh.timed = 0;
		err |= run_threads(atomic_loop, t, w);
		ms[i] = sh.elapsed * 1000;
		sum += ms[i];
	}
	if (!err) {
		for (i = 0; i < trials; i++)
			sq += (ms[i] - sum / trials) * (ms[i] - sum / trials);
		qsort(ms, trials, sizeof(double), cmp_double);
		out[1] = (float)(trials % 2 ? ms[trials / 2] : (ms[trials / 2 - 1] + ms[trials / 2]) / 2);
		out[2] = (float)(sum / trials);
		out[3] = (float)sqrt(sq / trials);
		out[4] = (float)ms[0];
		out[5] = (float)ms[trials - 1];
	}
	out[0] = (float)err;
	if (printResults)
		fprintf(stderr, "membench %s threads=%d trials=%d tasks=%lld: errors=%d median=%.3f avg=%.3f stddev=%.3f min=%.3f max=%.3f ms\n",
				type ? type : "(null)", t, trials, (long long)numTasks, err, out[1], out[2], out[3], out[4], out[5]);
	if (type)
		(*env)->ReleaseStringUTFChars(env, testType, type);
	free(ms);
	return to_java(env, out, 6);
}
