/*
 * Stands in for the app's native library "threadbench" (multi.Threadbench and multi.Sysbench).
 * Everything runs real POSIX threads on this machine; N is the number of online cores. Error bits
 * follow AbstractMultiBenchmark.ERROR_CODES (1 malloc, 2 pthread, 4 I/O, 0x10 invalid score).
 * Threadbench:
 *  - threadbenchPthreadExecute: float[61] = three blocks, each { errors, N } then values for
 *    8, 4, 2, 1, N threads:
 *      create:     { median, average, stddev, min, max } microseconds per pthread_create, over 20
 *                  trials that each create that many threads;
 *      createjoin: the same for creating that many threads and joining them all;
 *      ctxswitch:  { average } microseconds per hand-off between the two threads of a pair
 *                  passing a byte back and forth through two pipes (1000 round trips), with that
 *                  many pairs running at once.
 *  - threadbenchSyscallExecute: float[42] = { errors, N }, then for read (1 byte of /dev/zero),
 *    write (1 byte to /dev/null), openclose (/dev/null) and gettimeofday, for 1, 2, 4, 8, N
 *    threads each calling for 20 ms: { latency in microseconds per call, throughput in calls per
 *    second of all threads together }.
 * Sysbench:
 *  - sysbenchLaunchExecute: float[18] = { errors, N }, then for 1k, 4k, 16k, 64k, 128k, 256k,
 *    1024k, 4096k iterations of a small integer loop { serial microseconds on one thread,
 *    microseconds to start N threads that share the iterations and join them } (best of 3).
 *  - sysbenchFineparExecute runs, and sysbenchFineparResults returns, float[10] = { errors, N },
 *    then for 40M and 100M loop iterations split into fine-grained phases (each of the N threads
 *    does 100k iterations, then all meet at a sleeping pthread barrier): { ideal seconds (the
 *    same work on one thread divided by N), actual seconds, millions of cycles the threads spent
 *    working, millions of cycles they spent working or waiting }. Cycles are seconds times the
 *    cores' clock: cpufreq's scaling_cur_freq, else /proc/cpuinfo "cpu MHz", else measured with
 *    a chain of dependent adds (one per cycle).
 */
#include <jni.h>
#include <fcntl.h>
#include <math.h>
#include <pthread.h>
#include <sched.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

#include "now.h"

static int ncores(void)
{
	int n = (int)sysconf(_SC_NPROCESSORS_ONLN);
	return n < 1 ? 1 : n;
}

static jfloatArray to_java(JNIEnv *env, const float *v, int n)
{
	jfloatArray arr = (*env)->NewFloatArray(env, n);
	if (arr)
		(*env)->SetFloatArrayRegion(env, arr, 0, n, v);
	return arr;
}

static int cmp_double(const void *a, const void *b)
{
	double x = *(const double *)a, y = *(const double *)b;
	return x < y ? -1 : x > y;
}

/* median, average, stddev, min, max of v[0..n) into out[0..5) */
static void stats(double *v, int n, float *out)
{
	double sum = 0, sq = 0;
	int i;
	qsort(v, n, sizeof(double), cmp_double);
	for (i = 0; i < n; i++)
		sum += v[i];
	for (i = 0; i < n; i++)
		sq += (v[i] - sum / n) * (v[i] - sum / n);
	out[0] = (float)(n % 2 ? v[n / 2] : (v[n / 2 - 1] + v[n / 2]) / 2);
	out[1] = (float)(sum / n);
	out[2] = (float)sqrt(sq / n);
	out[3] = (float)v[0];
	out[4] = (float)v[n - 1];
}

/* ---- pthread tests ---- */

static void *noop(void *arg) { return arg; }

#define TRIALS 20

/* microseconds per thread of creating (and, if join, joining) t threads; -1 on failure */
static double create_trial(int t, int join)
{
	pthread_t th[64];
	double t0 = now_s(), t1;
	int i, made = 0;
	for (i = 0; i < t; i++)
		if (!pthread_create(&th[i], NULL, noop, NULL))
			made++;
	if (join)
		for (i = 0; i < made; i++)
			pthread_join(th[i], NULL);
	t1 = now_s();
	if (!join)
		for (i = 0; i < made; i++)
			pthread_join(th[i], NULL);
	return made == t ? (t1 - t0) * 1e6 / t : -1;
}

#define ROUND_TRIPS 1000

typedef struct {
	int in, out, first;
} pinger;

static void *ping(void *p)
{
	pinger *g = p;
	char c = 0;
	int i;
	for (i = 0; i < ROUND_TRIPS; i++) {
		if (g->first && write(g->out, &c, 1) != 1)
			break;
		if (read(g->in, &c, 1) != 1)
			break;
		if (!g->first && write(g->out, &c, 1) != 1)
			break;
	}
	return NULL;
}

/* microseconds per one-way hand-off with `pairs` pairs at once; -1 on failure */
static double ctxswitch(int pairs)
{
	pthread_t th[128];
	pinger g[128];
	int fds[128][2], i, made = 0, ok = 1;
	double t0;
	for (i = 0; i < 2 * pairs; i++)
		if (pipe(fds[i])) {
			while (i-- > 0) {
				close(fds[i][0]);
				close(fds[i][1]);
			}
			return -1;
		}
	for (i = 0; i < pairs; i++) {
		g[2 * i].in = fds[2 * i][0];
		g[2 * i].out = fds[2 * i + 1][1];
		g[2 * i].first = 1;
		g[2 * i + 1].in = fds[2 * i + 1][0];
		g[2 * i + 1].out = fds[2 * i][1];
		g[2 * i + 1].first = 0;
	}
	t0 = now_s();
	for (i = 0; i < 2 * pairs; i++)
		if (!pthread_create(&th[i], NULL, ping, &g[i]))
			made++;
		else {
			ok = 0;
			break;
		}
	if (!ok) /* unblock the partner of a thread that has none */
		for (i = 0; i < 2 * pairs; i++)
			close(fds[i][1]);
	for (i = 0; i < made; i++)
		pthread_join(th[i], NULL);
	t0 = now_s() - t0;
	for (i = 0; i < 2 * pairs; i++) {
		close(fds[i][0]);
		if (ok)
			close(fds[i][1]);
	}
	return ok ? t0 * 1e6 / (2.0 * ROUND_TRIPS) : -1;
}

JNIEXPORT jfloatArray JNICALL Java_com_sysalix_vellamo_benchmarks_multi_Threadbench_threadbenchPthreadExecute(JNIEnv *env, jclass cls)
{
	int n = ncores(), counts[5] = { 8, 4, 2, 1, n > 64 ? 64 : n }, test, c, k;
	float out[61];
	double v[TRIALS];
	float *o = out;
	for (test = 0; test < 2; test++) {
		int err = 0;
		o[0] = 0;
		o[1] = n;
		for (c = 0; c < 5; c++) {
			for (k = 0; k < TRIALS; k++)
				if ((v[k] = create_trial(counts[c], test)) < 0)
					err = 2;
			stats(v, TRIALS, o + 2 + 5 * c);
		}
		o[0] = err;
		o += 27;
	}
	o[0] = 0;
	o[1] = n;
	for (c = 0; c < 5; c++)
		if ((o[2 + c] = (float)ctxswitch(counts[c])) < 0)
			o[0] = 2;
	return to_java(env, out, 61);
}

/* ---- syscall tests ---- */

typedef struct {
	int test;
	volatile int *stop;
	long calls;
	double secs;
	int err;
} caller;

static void *call_loop(void *p)
{
	caller *c = p;
	char b = 0;
	struct timeval tv;
	int fd = c->test == 0 ? open("/dev/zero", O_RDONLY) : c->test == 1 ? open("/dev/null", O_WRONLY) : -1, i;
	double t0 = now_s();
	if (c->test < 2 && fd < 0) {
		c->err = 4;
		return NULL;
	}
	while (!*c->stop) {
		for (i = 0; i < 64; i++)
			switch (c->test) {
			case 0: if (read(fd, &b, 1) != 1) c->err = 4; break;
			case 1: if (write(fd, &b, 1) != 1) c->err = 4; break;
			case 2: if ((fd = open("/dev/null", O_RDONLY)) < 0) c->err = 4; else close(fd); break;
			default: gettimeofday(&tv, NULL); break;
			}
		c->calls += 64;
	}
	c->secs = now_s() - t0;
	if (c->test < 2)
		close(fd);
	return NULL;
}

JNIEXPORT jfloatArray JNICALL Java_com_sysalix_vellamo_benchmarks_multi_Threadbench_threadbenchSyscallExecute(JNIEnv *env, jclass cls)
{
	int n = ncores(), counts[5] = { 1, 2, 4, 8, n > 64 ? 64 : n }, test, c, i;
	float out[42] = { 0 };
	out[1] = n;
	for (test = 0; test < 4; test++)
		for (c = 0; c < 5; c++) {
			pthread_t th[64];
			caller cl[64];
			volatile int stop = 0;
			int made = 0;
			double lat = 0, rate = 0;
			memset(cl, 0, sizeof cl);
			for (i = 0; i < counts[c]; i++) {
				cl[i].test = test;
				cl[i].stop = &stop;
				if (pthread_create(&th[i], NULL, call_loop, &cl[i]))
					break;
				made++;
			}
			usleep(20000);
			stop = 1;
			for (i = 0; i < made; i++) {
				pthread_join(th[i], NULL);
				if (cl[i].calls) {
					lat += cl[i].secs * 1e6 / cl[i].calls / made;
					rate += cl[i].calls / cl[i].secs;
				}
				out[0] = (int)out[0] | cl[i].err;
			}
			if (made < counts[c])
				out[0] = (int)out[0] | 2;
			out[2 + test * 10 + c * 2] = (float)lat;
			out[2 + test * 10 + c * 2 + 1] = (float)rate;
		}
	return to_java(env, out, 42);
}

/* ---- Sysbench ---- */

static __attribute__((noinline)) uint64_t spin_work(uint64_t x, long n)
{
	while (n-- > 0) {
		x = x * 6364136223846793005ULL + 1442695040888963407ULL;
		x ^= x >> 29;
	}
	return x;
}

volatile uint64_t threadbench_sink;

typedef struct {
	long iters, phases;
	pthread_barrier_t *bar;
	volatile int *gate; /* 0 wait, 1 go, 2 abort */
	double work, span;
} slice;

static void *launch_slice(void *p)
{
	threadbench_sink = spin_work((uintptr_t)p, ((slice *)p)->iters);
	return NULL;
}

JNIEXPORT jfloatArray JNICALL Java_com_sysalix_vellamo_benchmarks_multi_Sysbench_sysbenchLaunchExecute(JNIEnv *env, jclass cls)
{
	static const long loops[8] = { 1 << 10, 4 << 10, 16 << 10, 64 << 10, 128 << 10, 256 << 10, 1024 << 10, 4096 << 10 };
	int n = ncores(), l, r, i;
	float out[18] = { 0 };
	pthread_t *th = malloc(n * sizeof(pthread_t));
	slice *sl = malloc(n * sizeof(slice));
	out[1] = n;
	if (!th || !sl)
		out[0] = 1;
	else
		for (l = 0; l < 8; l++) {
			double ser = 1e30, par = 1e30, t0;
			for (r = 0; r < 3; r++) {
				int made = 0;
				t0 = now_s();
				threadbench_sink = spin_work(r, loops[l]);
				t0 = now_s() - t0;
				ser = t0 < ser ? t0 : ser;
				t0 = now_s();
				for (i = 0; i < n; i++) {
					sl[i].iters = loops[l] / n + (i < loops[l] % n);
					if (pthread_create(&th[i], NULL, launch_slice, &sl[i]))
						break;
					made++;
				}
				for (i = 0; i < made; i++)
					pthread_join(th[i], NULL);
				t0 = now_s() - t0;
				par = t0 < par ? t0 : par;
				if (made < n)
					out[0] = 2;
			}
			out[2 + 2 * l] = (float)(ser * 1e6);
			out[3 + 2 * l] = (float)(par * 1e6);
		}
	free(th);
	free(sl);
	return to_java(env, out, 18);
}

/* clock of the cores in MHz: cpufreq, else /proc/cpuinfo, else measured */
static double cpu_mhz(void)
{
	char line[256], path[96];
	double sum = 0, v;
	int c, seen = 0;
	FILE *f;
	for (c = 0; c < ncores(); c++) {
		snprintf(path, sizeof path, "/sys/devices/system/cpu/cpu%d/cpufreq/scaling_cur_freq", c);
		if ((f = fopen(path, "r"))) {
			if (fgets(line, sizeof line, f) && (v = atof(line)) > 0) {
				sum += v / 1000;
				seen++;
			}
			fclose(f);
		}
	}
	if (!seen && (f = fopen("/proc/cpuinfo", "r"))) {
		while (fgets(line, sizeof line, f))
			if (strncmp(line, "cpu MHz", 7) == 0 && strchr(line, ':') && (v = atof(strchr(line, ':') + 1)) > 0) {
				sum += v;
				seen++;
			}
		fclose(f);
	}
	if (!seen) {
		long x = 0, i, iters = 2000000;
		double t0 = now_s();
		for (i = 0; i < iters; i++) {
			x += i; __asm__ volatile("" : "+r"(x)); x += i; __asm__ volatile("" : "+r"(x));
			x += i; __asm__ volatile("" : "+r"(x)); x += i; __asm__ volatile("" : "+r"(x));
			x += i; __asm__ volatile("" : "+r"(x)); x += i; __asm__ volatile("" : "+r"(x));
			x += i; __asm__ volatile("" : "+r"(x)); x += i; __asm__ volatile("" : "+r"(x));
		}
		t0 = now_s() - t0;
		threadbench_sink = x;
		return t0 > 0 ? 8.0 * iters / t0 / 1e6 : 0;
	}
	return sum / seen;
}

#define FINE_TASK 100000

static void *fine_slice(void *p)
{
	slice *s = p;
	uint64_t x = (uintptr_t)p;
	double t0 = now_s(), t1;
	long k;
	s->work = 0;
	while (__atomic_load_n(s->gate, __ATOMIC_ACQUIRE) == 0)
		sched_yield();
	if (*s->gate == 2)
		return NULL;
	t0 = now_s();
	for (k = 0; k < s->phases; k++) {
		t1 = now_s();
		x = spin_work(x, FINE_TASK);
		s->work += now_s() - t1;
		pthread_barrier_wait(s->bar);
	}
	s->span = now_s() - t0;
	threadbench_sink = x;
	return NULL;
}

static float finepar[10];

JNIEXPORT void JNICALL Java_com_sysalix_vellamo_benchmarks_multi_Sysbench_sysbenchFineparExecute(JNIEnv *env, jclass cls)
{
	static const long sizes[2] = { 40000000, 100000000 };
	int n = ncores(), s, i, made, err = 0;
	pthread_t *th = malloc(n * sizeof(pthread_t));
	slice *sl = malloc(n * sizeof(slice));
	double mhz = cpu_mhz();
	memset(finepar, 0, sizeof finepar);
	finepar[1] = n;
	if (!th || !sl)
		err = 1;
	for (s = 0; s < 2 && !err; s++) {
		pthread_barrier_t bar;
		volatile int gate = 0;
		long phases = sizes[s] / ((long)n * FINE_TASK) > 0 ? sizes[s] / ((long)n * FINE_TASK) : 1;
		double t0 = now_s(), ideal, work = 0, span = 0;
		threadbench_sink = spin_work(s, phases * n * FINE_TASK);
		ideal = (now_s() - t0) / n;
		pthread_barrier_init(&bar, NULL, n);
		t0 = now_s();
		for (i = made = 0; i < n; i++) {
			sl[i].phases = phases;
			sl[i].bar = &bar;
			sl[i].gate = &gate;
			if (pthread_create(&th[i], NULL, fine_slice, &sl[i]))
				break;
			made++;
		}
		if (made < n) /* the barrier would never open: give up */
			err = 2;
		__atomic_store_n(&gate, err ? 2 : 1, __ATOMIC_RELEASE);
		for (i = 0; i < made; i++)
			pthread_join(th[i], NULL);
		t0 = now_s() - t0;
		pthread_barrier_destroy(&bar);
		for (i = 0; i < made; i++) {
			work += sl[i].work;
			span += sl[i].span;
		}
		finepar[2 + 4 * s] = (float)ideal;
		finepar[3 + 4 * s] = (float)t0;
		finepar[4 + 4 * s] = (float)(work * mhz);
		finepar[5 + 4 * s] = (float)(span * mhz);
	}
	if (mhz <= 0)
		err |= 0x10;
	finepar[0] = err;
	free(th);
	free(sl);
}

JNIEXPORT jfloatArray JNICALL Java_com_sysalix_vellamo_benchmarks_multi_Sysbench_sysbenchFineparResults(JNIEnv *env, jclass cls)
{
	return to_java(env, finepar, 10);
}
