/* The monotonic clock in seconds, for the stand-ins' timings. */
#ifndef NOW_H
#define NOW_H
#include <time.h>

static double now_s(void)
{
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return ts.tv_sec + ts.tv_nsec * 1e-9;
}
#endif
