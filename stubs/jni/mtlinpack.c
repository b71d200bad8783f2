/*
 * Stands in for the app's native library "mtlinpack" (multi.Linpack).
 * Multi-threaded LINPACK: a random 600x600 double system is factored by Gaussian elimination
 * with partial pivoting on one thread per online core (panels of 32 steps: one thread factors the
 * panel, then each thread applies it to its share of the later columns; the threads meet at a
 * spinning barrier between the two),
 * then solved; repeated until about half a second has passed, then the last solution is checked
 * by its residual.
 * Returns float[3] = { error bits as AbstractMultiBenchmark.ERROR_CODES (1 malloc, 2 pthread,
 * 0x10 residual too large: invalid score), number of threads (online cores), KFLOPS of
 * factor+solve counted as 2/3 n^3 + 2 n^2 per system }.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <sched.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define N 600
#define LDA N
#define NB 32

#include "spinbar.h"

typedef struct {
	double *a;
	int *ipvt, nt;
	volatile int gate; /* 0 wait, 1 go, 2 abort */
	spinbar bar;
} lu_job;

typedef struct {
	lu_job *job;
	int tid;
} lu_arg;

/* applies elimination steps k0..k1-1 (row swap, then column update) to column j, in order */
static void eliminate(double *a, const int *ipvt, int j, int k0, int k1)
{
	double *cj = a + (long)j * LDA;
	int i, k;
	for (k = k0; k < k1; k++) {
		const double *col = a + (long)k * LDA;
		int l = ipvt[k];
		double t = cj[l];
		if (col[k] == 0)
			continue;
		cj[l] = cj[k];
		cj[k] = t;
		for (i = k + 1; i < N; i++)
			cj[i] += t * col[i];
	}
}

/* Blocked by panels of NB steps: thread 0 factors the panel's columns (delayed updates within
 * the panel), then every thread applies the panel's NB steps to its share of the later columns.
 * Each column gets the same operations in the same order as LINPACK's dgefa. */
static void *lu_worker(void *p)
{
	lu_job *job = ((lu_arg *)p)->job;
	int tid = ((lu_arg *)p)->tid, nt = job->nt, i, j, k, k0, k1, l;
	double *a = job->a;
	while (__atomic_load_n(&job->gate, __ATOMIC_ACQUIRE) == 0)
		sched_yield();
	if (job->gate == 2)
		return NULL;
	for (k0 = 0; k0 < N - 1; k0 = k1) {
		k1 = k0 + NB < N - 1 ? k0 + NB : N - 1;
		if (tid == 0)
			for (k = k0; k < k1; k++) {
				double *col = a + (long)k * LDA, dmax, t;
				eliminate(a, job->ipvt, k, k0, k);
				for (dmax = fabs(col[k]), l = k, i = k + 1; i < N; i++)
					if (fabs(col[i]) > dmax) {
						dmax = fabs(col[i]);
						l = i;
					}
				job->ipvt[k] = l;
				t = col[l];
				col[l] = col[k];
				col[k] = t;
				if (t != 0)
					for (t = -1.0 / t, i = k + 1; i < N; i++)
						col[i] *= t;
			}
		bar_wait(&job->bar);
		for (j = k1; j < N; j++)
			if (j % nt == tid)
				eliminate(a, job->ipvt, j, k0, k1);
		bar_wait(&job->bar);
	}
	job->ipvt[N - 1] = N - 1;
	return NULL;
}

static void dgesl(const double *a, const int *ipvt, double *b)
{
	int i, k, l;
	double t;
	for (k = 0; k < N - 1; k++) {
		l = ipvt[k];
		t = b[l];
		b[l] = b[k];
		b[k] = t;
		for (i = k + 1; i < N; i++)
			b[i] += t * a[(long)k * LDA + i];
	}
	for (k = N - 1; k >= 0; k--) {
		b[k] /= a[(long)k * LDA + k];
		for (i = 0; i < k; i++)
			b[i] -= b[k] * a[(long)k * LDA + i];
	}
}

#include "now.h"

JNIEXPORT jfloatArray JNICALL Java_com_sysalix_vellamo_benchmarks_multi_Linpack_linpackExecute(JNIEnv *env, jclass cls)
{
	int nt = (int)sysconf(_SC_NPROCESSORS_ONLN), err = 0, reps = 0, i, j;
	double *a0 = malloc(sizeof(double) * N * LDA), *a = malloc(sizeof(double) * N * LDA);
	double *b = malloc(sizeof(double) * N), *x = malloc(sizeof(double) * N), busy = 0, start;
	int *ipvt = malloc(sizeof(int) * N);
	pthread_t *th = NULL;
	lu_arg *args = NULL;
	lu_job job;
	jfloat out[3];
	jfloatArray arr;
	unsigned seed = 1325;

	if (nt < 1)
		nt = 1;
	th = malloc(sizeof(pthread_t) * nt);
	args = malloc(sizeof(lu_arg) * nt);
	if (!a0 || !a || !b || !x || !ipvt || !th || !args) {
		err |= 0x1;
		goto done;
	}
	for (i = 0; i < N * LDA; i++) {
		seed = seed * 1103515245u + 12345u;
		a0[i] = ((seed >> 8) & 0xffff) / 32768.0 - 1.0;
	}
	for (i = 0; i < N; i++)
		b[i] = 0;
	for (j = 0; j < N; j++)
		for (i = 0; i < N; i++)
			b[i] += a0[(long)j * LDA + i];
	start = now_s();
	do {
		double t0;
		memcpy(a, a0, sizeof(double) * N * LDA);
		memcpy(x, b, sizeof(double) * N);
		t0 = now_s();
		job.a = a;
		job.ipvt = ipvt;
		job.nt = nt;
		job.bar.count = job.bar.gen = 0;
		job.bar.n = nt;
		job.gate = 0;
		for (i = 0; i < nt; i++) {
			args[i].job = &job;
			args[i].tid = i;
			if (i > 0 && pthread_create(&th[i], NULL, lu_worker, &args[i])) {
				err |= 0x2;
				break;
			}
		}
		__atomic_store_n(&job.gate, err ? 2 : 1, __ATOMIC_RELEASE);
		if (!err)
			lu_worker(&args[0]);
		for (j = 1; j < i; j++)
			pthread_join(th[j], NULL);
		if (err)
			goto done;
		dgesl(a, ipvt, x);
		busy += now_s() - t0;
		reps++;
	} while (now_s() - start < 0.5);

	/* A*x must equal b (x = ones): scaled residual as LINPACK reports it */
	{
		double resid = 0, normx = 0;
		for (i = 0; i < N; i++) {
			double s = -b[i];
			for (j = 0; j < N; j++)
				s += a0[(long)j * LDA + i] * x[j];
			resid = fabs(s) > resid ? fabs(s) : resid;
			normx = fabs(x[i]) > normx ? fabs(x[i]) : normx;
		}
		if (!(resid / (N * normx * 2.2e-16) < 100))
			err |= 0x10;
	}
done:
	out[0] = err;
	out[1] = nt;
	out[2] = err || !reps ? 0 : (float)(reps * (2.0 * N * N * N / 3.0 + 2.0 * N * N) / busy / 1000.0);
	free(a0);
	free(a);
	free(b);
	free(x);
	free(ipvt);
	free(th);
	free(args);
	arr = (*env)->NewFloatArray(env, 3);
	if (arr)
		(*env)->SetFloatArrayRegion(env, arr, 0, 3, out);
	return arr;
}
