/*
 * Stands in for the app's native library "profiler2" (multi.AbstractMultiBenchmark's profiler).
 * Between startProfilerThread and stopProfilerThread a thread samples every core's clock every
 * 10 ms: /sys/devices/system/cpu/cpuN/cpufreq/scaling_cur_freq (kHz) where the machine exposes
 * it, else that core's "cpu MHz" line of /proc/cpuinfo, else 0 (unknown). A core's sample is kept
 * when its value changed, plus the first and the last one.
 * getProfilerData returns long[] = { number of cores, then per core: core id, count of the values
 * that follow (2 per sample), then (timestamp in microseconds, kHz) pairs }, as
 * BenchmarkResult.setMultiProfilerV2Data reads it. getProfilerEvents returns groups of 4 longs
 * { timestamp in microseconds, event, a, b }: event 1 = profiler started (a = cores, b = sampling
 * period in microseconds), event 2 = profiler stopped (a = sampling rounds, b = 0).
 * The Multi benchmarks' *DumpProfilerDataAndEvents(dataPath, eventsPath) entry points (internal
 * builds only) are here too, since the data lives here: they write both arrays as text.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define SAMPLE_US 10000
#define MAX_SAMPLES 100000

typedef struct {
	jlong *v; /* (timestamp, kHz) pairs */
	int n;
	long last;
} core_log;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_t thread;
static volatile int running;
static int ncores, rounds;
static core_log *cores;
static jlong events[8];
static int nevents;

static long now_us(void)
{
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return ts.tv_sec * 1000000L + ts.tv_nsec / 1000;
}

/* kHz of every core into khz[] */
static void read_freqs(long *khz)
{
	char path[96], line[256];
	int c, cpu = -1;
	FILE *f;
	for (c = 0; c < ncores; c++) {
		snprintf(path, sizeof path, "/sys/devices/system/cpu/cpu%d/cpufreq/scaling_cur_freq", c);
		khz[c] = -1;
		if ((f = fopen(path, "r"))) {
			if (!fgets(line, sizeof line, f) || sscanf(line, "%ld", &khz[c]) != 1)
				khz[c] = -1;
			fclose(f);
		}
	}
	for (c = 0; c < ncores && khz[c] >= 0; c++)
		;
	if (c < ncores && (f = fopen("/proc/cpuinfo", "r"))) {
		while (fgets(line, sizeof line, f)) {
			double mhz;
			char *colon = strchr(line, ':');
			if (!colon)
				continue;
			if (strncmp(line, "processor", 9) == 0)
				cpu = atoi(colon + 1);
			else if (strncmp(line, "cpu MHz", 7) == 0 && sscanf(colon + 1, "%lf", &mhz) == 1
					&& cpu >= 0 && cpu < ncores && khz[cpu] < 0)
				khz[cpu] = (long)(mhz * 1000);
		}
		fclose(f);
	}
	for (c = 0; c < ncores; c++)
		if (khz[c] < 0)
			khz[c] = 0;
}

static void sample(int force)
{
	long khz[ncores], ts;
	int c;
	read_freqs(khz);
	ts = now_us();
	pthread_mutex_lock(&lock);
	for (c = 0; c < ncores; c++) {
		core_log *l = &cores[c];
		if ((force || l->n == 0 || khz[c] != l->last) && l->n < 2 * MAX_SAMPLES) {
			l->v[l->n++] = ts;
			l->v[l->n++] = khz[c];
			l->last = khz[c];
		}
	}
	rounds++;
	pthread_mutex_unlock(&lock);
}

static void *sampler(void *arg)
{
	while (running) {
		usleep(SAMPLE_US);
		if (running)
			sample(0);
	}
	return NULL;
}

static void add_event(long type, long a, long b)
{
	if (nevents + 4 <= 8) {
		events[nevents++] = now_us();
		events[nevents++] = type;
		events[nevents++] = a;
		events[nevents++] = b;
	}
}

JNIEXPORT void JNICALL Java_com_sysalix_vellamo_benchmarks_multi_AbstractMultiBenchmark_stopProfilerThread(JNIEnv *env, jclass cls)
{
	if (!running)
		return;
	running = 0;
	pthread_join(thread, NULL);
	sample(1);
	add_event(2, rounds, 0);
}

JNIEXPORT jint JNICALL Java_com_sysalix_vellamo_benchmarks_multi_AbstractMultiBenchmark_startProfilerThread(JNIEnv *env, jclass cls)
{
	int c;
	Java_com_sysalix_vellamo_benchmarks_multi_AbstractMultiBenchmark_stopProfilerThread(env, cls);
	if (cores)
		for (c = 0; c < ncores; c++)
			free(cores[c].v);
	free(cores);
	ncores = (int)sysconf(_SC_NPROCESSORS_CONF);
	if (ncores < 1)
		ncores = 1;
	cores = calloc(ncores, sizeof(core_log));
	if (!cores)
		return -1;
	for (c = 0; c < ncores; c++)
		if (!(cores[c].v = malloc(2 * MAX_SAMPLES * sizeof(jlong))))
			return -1;
	rounds = nevents = 0;
	add_event(1, ncores, SAMPLE_US);
	sample(1);
	running = 1;
	if (pthread_create(&thread, NULL, sampler, NULL)) {
		running = 0;
		return -1;
	}
	return 0;
}

JNIEXPORT jlongArray JNICALL Java_com_sysalix_vellamo_benchmarks_multi_AbstractMultiBenchmark_getProfilerData(JNIEnv *env, jclass cls)
{
	jlongArray arr = NULL;
	jlong *buf;
	int c, n = 1, i = 0;
	pthread_mutex_lock(&lock);
	if (cores) {
		for (c = 0; c < ncores; c++)
			n += 2 + cores[c].n;
		if ((buf = malloc(n * sizeof(jlong)))) {
			buf[i++] = ncores;
			for (c = 0; c < ncores; c++) {
				buf[i++] = c;
				buf[i++] = cores[c].n;
				memcpy(buf + i, cores[c].v, cores[c].n * sizeof(jlong));
				i += cores[c].n;
			}
			if ((arr = (*env)->NewLongArray(env, n)))
				(*env)->SetLongArrayRegion(env, arr, 0, n, buf);
			free(buf);
		}
	}
	pthread_mutex_unlock(&lock);
	return arr;
}

JNIEXPORT jlongArray JNICALL Java_com_sysalix_vellamo_benchmarks_multi_AbstractMultiBenchmark_getProfilerEvents(JNIEnv *env, jclass cls)
{
	jlongArray arr = (*env)->NewLongArray(env, nevents);
	if (arr)
		(*env)->SetLongArrayRegion(env, arr, 0, nevents, events);
	return arr;
}

static void dump(JNIEnv *env, jstring dataPath, jstring eventsPath)
{
	const char *dp = dataPath ? (*env)->GetStringUTFChars(env, dataPath, NULL) : NULL;
	const char *ep = eventsPath ? (*env)->GetStringUTFChars(env, eventsPath, NULL) : NULL;
	FILE *f;
	int c, i;
	pthread_mutex_lock(&lock);
	if (dp && cores && (f = fopen(dp, "w"))) {
		fprintf(f, "# core timestamp_us khz\n");
		for (c = 0; c < ncores; c++)
			for (i = 0; i < cores[c].n; i += 2)
				fprintf(f, "%d %lld %lld\n", c, (long long)cores[c].v[i], (long long)cores[c].v[i + 1]);
		fclose(f);
	}
	pthread_mutex_unlock(&lock);
	if (ep && (f = fopen(ep, "w"))) {
		fprintf(f, "# timestamp_us event a b\n");
		for (i = 0; i < nevents; i += 4)
			fprintf(f, "%lld %lld %lld %lld\n", (long long)events[i], (long long)events[i + 1],
					(long long)events[i + 2], (long long)events[i + 3]);
		fclose(f);
	}
	if (dp)
		(*env)->ReleaseStringUTFChars(env, dataPath, dp);
	if (ep)
		(*env)->ReleaseStringUTFChars(env, eventsPath, ep);
}

#define DUMP(cls, name) JNIEXPORT void JNICALL Java_com_sysalix_vellamo_benchmarks_multi_##cls##_##name##DumpProfilerDataAndEvents( \
	JNIEnv *env, jclass c, jstring d, jstring e) { dump(env, d, e); }
DUMP(Linpack, linpack)
DUMP(Stream, stream)
DUMP(Threadbench, threadbench)
DUMP(Sysbench, sysbench)
DUMP(Membench, membench)
DUMP(Parsec, parsec)
