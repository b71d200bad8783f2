/*
 * Stands in for the app's native library "linpack" (metal.Linpack).
 * Classic LINPACK 100 in double precision on one core: generate a random 100x100 system (matgen),
 * factor it by Gaussian elimination with partial pivoting (dgefa) and solve it (dgesl), repeating
 * until the repetitions last about half a second, then checks the solution's residual.
 * Returns float[6] = { repetitions, total seconds, percent of time in dgefa, percent in dgesl,
 * percent overhead (matrix generation), KFLOPS (MFLOPS*1000) of dgefa+dgesl; 0 if the residual
 * shows a wrong solution }.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <time.h>

#define N 100
#define LDA (N + 1)

#include "now.h"

/* column-major a[j*LDA+i]; b is the right hand side A*ones */
static void matgen(double *a, double *b, unsigned *seed)
{
	int i, j;
	for (j = 0; j < N; j++)
		for (i = 0; i < N; i++) {
			*seed = *seed * 1103515245u + 12345u;
			a[j * LDA + i] = ((*seed >> 8) & 0xffff) / 32768.0 - 1.0;
		}
	for (i = 0; i < N; i++)
		b[i] = 0;
	for (j = 0; j < N; j++)
		for (i = 0; i < N; i++)
			b[i] += a[j * LDA + i];
}

static void daxpy(int n, double da, const double *dx, double *dy)
{
	int i;
	for (i = 0; i < n; i++)
		dy[i] += da * dx[i];
}

static int dgefa(double *a, int *ipvt)
{
	int info = 0, j, k, l, i;
	for (k = 0; k < N - 1; k++) {
		double *col = a + k * LDA, t, dmax = fabs(col[k]);
		l = k;
		for (i = k + 1; i < N; i++)
			if (fabs(col[i]) > dmax) {
				dmax = fabs(col[i]);
				l = i;
			}
		ipvt[k] = l;
		if (col[l] == 0) {
			info = k + 1;
			continue;
		}
		if (l != k) {
			t = col[l];
			col[l] = col[k];
			col[k] = t;
		}
		t = -1.0 / col[k];
		for (i = k + 1; i < N; i++)
			col[i] *= t;
		for (j = k + 1; j < N; j++) {
			double *cj = a + j * LDA;
			t = cj[l];
			if (l != k) {
				cj[l] = cj[k];
				cj[k] = t;
			}
			daxpy(N - k - 1, t, col + k + 1, cj + k + 1);
		}
	}
	ipvt[N - 1] = N - 1;
	if (a[(N - 1) * LDA + N - 1] == 0)
		info = N;
	return info;
}

static void dgesl(const double *a, const int *ipvt, double *b)
{
	int k, l;
	double t;
	for (k = 0; k < N - 1; k++) {
		l = ipvt[k];
		t = b[l];
		if (l != k) {
			b[l] = b[k];
			b[k] = t;
		}
		daxpy(N - k - 1, t, a + k * LDA + k + 1, b + k + 1);
	}
	for (k = N - 1; k >= 0; k--) {
		b[k] /= a[k * LDA + k];
		daxpy(k, -b[k], a + k * LDA, b);
	}
}

JNIEXPORT jfloatArray JNICALL Java_com_sysalix_vellamo_benchmarks_metal_Linpack_nativeLinpackExecute(JNIEnv *env, jclass cls)
{
	static double a[N * LDA], a2[N * LDA], b[N], x[N];
	int ipvt[N], i, r, reps = 1, info = 0;
	unsigned seed = 1325;
	double t0, tfa, tsl, total, resid = 0, normx = 0, norma = 0;
	jfloat out[6];
	jfloatArray arr;

	for (;;) {
		tfa = tsl = 0;
		t0 = now_s();
		for (r = 0; r < reps; r++) {
			double t2, t3;
			matgen(a, b, &seed);
			t2 = now_s();
			info |= dgefa(a, ipvt);
			t3 = now_s();
			dgesl(a, ipvt, b);
			tsl += now_s() - t3;
			tfa += t3 - t2;
		}
		total = now_s() - t0;
		if (total >= 0.4 || reps >= (1 << 24))
			break;
		/* grow the repetitions until a run lasts 50 ms, then aim at about half a second */
		reps = total < 0.05 ? reps * 8 : (int)(reps * 0.5 / total) + 1;
	}

	/* residual check: solve a fresh system A*x = A*ones once more and measure |A*x - b| */
	matgen(a, b, &seed);
	for (i = 0; i < N * LDA; i++)
		a2[i] = a[i];
	for (i = 0; i < N; i++)
		x[i] = b[i];
	info |= dgefa(a2, ipvt);
	dgesl(a2, ipvt, x);
	for (i = 0; i < N; i++) {
		int j;
		double s = -b[i];
		for (j = 0; j < N; j++) {
			s += a[j * LDA + i] * x[j];
			if (fabs(a[j * LDA + i]) > norma)
				norma = fabs(a[j * LDA + i]);
		}
		if (fabs(s) > resid)
			resid = fabs(s);
		if (fabs(x[i]) > normx)
			normx = fabs(x[i]);
	}

	out[0] = reps;
	out[1] = (float)total;
	out[2] = (float)(100 * tfa / total);
	out[3] = (float)(100 * tsl / total);
	out[4] = (float)(100 * (total - tfa - tsl) / total);
	out[5] = (info == 0 && resid / (N * norma * normx * 2.2e-16) < 100)
		? (float)(reps * (2.0 * N * N * N / 3.0 + 2.0 * N * N) / (tfa + tsl) / 1000.0) : 0;
	arr = (*env)->NewFloatArray(env, 6);
	if (arr)
		(*env)->SetFloatArrayRegion(env, arr, 0, 6, out);
	return arr;
}
