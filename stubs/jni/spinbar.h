/* A spinning barrier for the threaded stand-ins (mtlinpack, stream51): n threads meet at bar_wait. */
#ifndef SPINBAR_H
#define SPINBAR_H
#include <sched.h>

typedef struct {
	volatile int count, gen;
	int n;
} spinbar;

static void bar_wait(spinbar *b)
{
	int g = __atomic_load_n(&b->gen, __ATOMIC_ACQUIRE), spins = 0;
	if (__atomic_add_fetch(&b->count, 1, __ATOMIC_ACQ_REL) == b->n) {
		__atomic_store_n(&b->count, 0, __ATOMIC_RELAXED);
		__atomic_store_n(&b->gen, g + 1, __ATOMIC_RELEASE);
	} else
		while (__atomic_load_n(&b->gen, __ATOMIC_ACQUIRE) == g)
			if (++spins > 2000)
				sched_yield();
}

#endif
