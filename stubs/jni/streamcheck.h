/* STREAM's check of the arrays after NTIMES passes of copy, scale (by 3), add and triad over
   STREAM_N elements (both defined by the includer), with a = 1, b = 2, c = 0 at the start and a
   timing pass that doubles a: 1 if any array is off, else 0. Shared by stream and stream51. */
#ifndef STREAMCHECK_H
#define STREAMCHECK_H
#include <math.h>

static int stream_check(const double *a, const double *b, const double *c)
{
	double aj = 2.0, bj = 2.0, cj = 0.0, ea = 0, eb = 0, ec = 0;
	long j;
	int k;
	for (k = 0; k < NTIMES; k++) {
		cj = aj;
		bj = 3.0 * cj;
		cj = aj + bj;
		aj = bj + 3.0 * cj;
	}
	for (j = 0; j < STREAM_N; j++) {
		ea += fabs(a[j] - aj);
		eb += fabs(b[j] - bj);
		ec += fabs(c[j] - cj);
	}
	return ea / STREAM_N / aj > 1e-13 || eb / STREAM_N / bj > 1e-13 || ec / STREAM_N / cj > 1e-13;
}
#endif
