/*
 * Stands in for the app's native library "parsec" (multi.Parsec): four small kernels in the
 * manner of the PARSEC workloads, each run on a team of 1, 2 and 4 POSIX threads (threads meet at
 * pthread barriers between phases) and timed from start to end:
 *  - blackscholes: prices 65536 European options 20 times with the Black-Scholes formula;
 *  - bodytrack: an annealed particle filter (4000 particles, 3 layers) tracking an ellipse over
 *    4 generated 320x240 frames, scoring each pose against the frame's Sobel edge map and
 *    foreground;
 *  - fluidanimate: 4 steps of smoothed-particle hydrodynamics for 4096 particles in a box
 *    (uniform grid neighbour search, density, pressure and viscosity forces, integration);
 *  - streamcluster: k-median local search over 8192 generated 32-dimensional points (200
 *    candidate centres, each opened when its gain beats the facility cost).
 * Inputs are generated; the one input file it reads, if present, is blackscholes.txt (PARSEC's
 * blackscholes format: a count line, then "S K r q v T C|P ..." lines), looked for first in the
 * optional directory (optPath) and then in the unpacked asset folder (defAssetPath).
 * Returns float[12] = seconds for blackscholes, bodytrack, fluidanimate, streamcluster, each at
 * 1, 2 and 4 threads; null if memory runs out.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <sched.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#include "now.h"

static float frand(unsigned *s) /* [0,1) */
{
	*s = *s * 1664525u + 1013904223u;
	return (*s >> 8) / 16777216.0f;
}

/* ---- thread team ---- */

typedef struct team {
	int nt;
	volatile int gate;
	pthread_barrier_t bar;
	void (*fn)(struct team *, int);
	void *data;
} team;

typedef struct {
	team *t;
	int tid;
} member;

static void *member_main(void *p)
{
	member *m = p;
	while (!__atomic_load_n(&m->t->gate, __ATOMIC_ACQUIRE))
		sched_yield();
	m->t->fn(m->t, m->tid);
	return NULL;
}

static void sync_team(team *t) { pthread_barrier_wait(&t->bar); }

/* seconds fn takes on a team of nt threads (fewer if some cannot be created) */
static double run_team(int nt, void (*fn)(team *, int), void *data)
{
	pthread_t th[4];
	member m[4];
	team t;
	int i, made = 1;
	double t0;
	t.gate = 0;
	t.fn = fn;
	t.data = data;
	for (i = 1; i < nt; i++) {
		m[i].t = &t;
		m[i].tid = i;
		if (pthread_create(&th[i], NULL, member_main, &m[i]))
			break;
		made++;
	}
	t.nt = made;
	pthread_barrier_init(&t.bar, NULL, made);
	t0 = now_s();
	__atomic_store_n(&t.gate, 1, __ATOMIC_RELEASE);
	fn(&t, 0);
	for (i = 1; i < made; i++)
		pthread_join(th[i], NULL);
	t0 = now_s() - t0;
	pthread_barrier_destroy(&t.bar);
	return t0;
}

#define LO(n, t, id) ((long)(n) * (id) / (t)->nt)
#define HI(n, t, id) ((long)(n) * ((id) + 1) / (t)->nt)

/* ---- blackscholes ---- */

typedef struct {
	int n;
	float *s, *k, *r, *v, *T, *price;
	char *call;
} options;

static double cndf(double x) { return 0.5 * erfc(-x / sqrt(2.0)); }

static void bs_kernel(team *t, int id)
{
	options *o = t->data;
	long i, run;
	for (run = 0; run < 20; run++)
		for (i = LO(o->n, t, id); i < HI(o->n, t, id); i++) {
			double sq = o->v[i] * sqrt(o->T[i]);
			double d1 = (log(o->s[i] / o->k[i]) + (o->r[i] + 0.5 * o->v[i] * o->v[i]) * o->T[i]) / sq, d2 = d1 - sq;
			double disc = o->k[i] * exp(-o->r[i] * o->T[i]);
			o->price[i] = (float)(o->call[i] ? o->s[i] * cndf(d1) - disc * cndf(d2) : disc * cndf(-d2) - o->s[i] * cndf(-d1));
		}
}

static int bs_load(options *o, const char *dir)
{
	char path[1024], type;
	float q;
	int i;
	FILE *f;
	if (!dir)
		return 0;
	snprintf(path, sizeof path, "%s/blackscholes.txt", dir);
	if (!(f = fopen(path, "r")))
		return 0;
	for (i = 0; i < o->n && fscanf(f, i ? " %f %f %f %f %f %f %c%*[^\n]" : "%*d %f %f %f %f %f %f %c%*[^\n]",
			&o->s[i], &o->k[i], &o->r[i], &q, &o->v[i], &o->T[i], &type) == 7; i++)
		o->call[i] = type == 'C';
	fclose(f);
	if (i > 0)
		o->n = i;
	return i > 0;
}

/* ---- bodytrack ---- */

#define W 320
#define H 240
#define NP 4000

typedef struct {
	float *img, *edge, p[NP][4], np[NP][4], w[NP], est[4];
	int frame;
} tracker;

static float at(const float *m, float x, float y)
{
	int ix = (int)x, iy = (int)y;
	return ix < 0 || iy < 0 || ix >= W || iy >= H ? 0 : m[iy * W + ix];
}

static void bt_kernel(team *t, int id)
{
	tracker *b = t->data;
	int f, l, k;
	long i, x, y;
	for (f = 0; f < 4; f++) {
		float cx = 120 + 20 * f, cy = 110 + 5 * f;
		for (y = LO(H, t, id); y < HI(H, t, id); y++)
			for (x = 0; x < W; x++) {
				unsigned s = (unsigned)(y * W + x + f * 7919);
				float dx = (x - cx) / 30, dy = (y - cy) / 60;
				b->img[y * W + x] = (dx * dx + dy * dy < 1 ? 0.8f : 0.2f) + 0.1f * frand(&s);
			}
		sync_team(t);
		for (y = LO(H, t, id); y < HI(H, t, id); y++)
			for (x = 0; x < W; x++) {
				const float *m = b->img;
				float gx = 0, gy = 0;
				if (x > 0 && y > 0 && x < W - 1 && y < H - 1) {
					gx = m[(y - 1) * W + x + 1] + 2 * m[y * W + x + 1] + m[(y + 1) * W + x + 1]
						- m[(y - 1) * W + x - 1] - 2 * m[y * W + x - 1] - m[(y + 1) * W + x - 1];
					gy = m[(y + 1) * W + x - 1] + 2 * m[(y + 1) * W + x] + m[(y + 1) * W + x + 1]
						- m[(y - 1) * W + x - 1] - 2 * m[(y - 1) * W + x] - m[(y - 1) * W + x + 1];
				}
				b->edge[y * W + x] = fminf(1.0f, sqrtf(gx * gx + gy * gy) / 2.4f);
			}
		sync_team(t);
		for (l = 0; l < 3; l++) {
			for (i = LO(NP, t, id); i < HI(NP, t, id); i++) {
				float *p = b->p[i], e = 0, fg = 0;
				for (k = 0; k < 64; k++) {
					float a = k * (float)(2 * M_PI / 64), c = cosf(a), s = sinf(a);
					e += at(b->edge, p[0] + p[2] * c, p[1] + p[3] * s);
					if (k % 2)
						fg += at(b->img, p[0] + 0.5f * p[2] * c, p[1] + 0.5f * p[3] * s) > 0.5f;
				}
				b->w[i] = expf(-(2 + 4 * l) * (2 - e / 64 - fg / 32));
			}
			sync_team(t);
			if (id == 0) { /* systematic resampling, then diffusion shrinking with the layer */
				double sum = 0, step, u, c = 0;
				unsigned s = 17 + f * 31 + l;
				for (i = 0; i < NP; i++)
					sum += b->w[i];
				step = sum / NP;
				u = frand(&s) * step;
				memset(b->est, 0, sizeof b->est);
				for (i = 0, k = 0; i < NP; i++) {
					for (; k < NP - 1 && c + b->w[k] < u; k++)
						c += b->w[k];
					memcpy(b->np[i], b->p[k], sizeof b->np[i]);
					u += step;
				}
				for (i = 0; i < NP; i++)
					for (k = 0; k < 4; k++) {
						b->p[i][k] = b->np[i][k] + (frand(&s) - 0.5f) * (k < 2 ? 16 : 8) / (l + 1);
						b->est[k] += b->p[i][k] / NP;
					}
			}
			sync_team(t);
		}
	}
}

/* ---- fluidanimate ---- */

#define NF 4096
#define GRID 12 /* cells per side of the unit box; the kernel radius is one cell */

typedef struct {
	float pos[NF][3], vel[NF][3], acc[NF][3], rho[NF];
	int cell_start[GRID * GRID * GRID + 1], order[NF], cell_of[NF];
} fluid;

static int cell_index(const float *p)
{
	int c[3], k;
	for (k = 0; k < 3; k++) {
		c[k] = (int)(p[k] * GRID);
		c[k] = c[k] < 0 ? 0 : c[k] >= GRID ? GRID - 1 : c[k];
	}
	return (c[2] * GRID + c[1]) * GRID + c[0];
}

/* runs the code given for every particle j within the 27 cells around particle i */
#define NEIGHBOURS(fl, i, ...) do { \
	int cc_ = (fl)->cell_of[i], cx_ = cc_ % GRID, cy_ = cc_ / GRID % GRID, cz_ = cc_ / (GRID * GRID), dx_, dy_, dz_, q_; \
	for (dz_ = -1; dz_ <= 1; dz_++) for (dy_ = -1; dy_ <= 1; dy_++) for (dx_ = -1; dx_ <= 1; dx_++) { \
		int x_ = cx_ + dx_, y_ = cy_ + dy_, z_ = cz_ + dz_, c_; \
		if (x_ < 0 || y_ < 0 || z_ < 0 || x_ >= GRID || y_ >= GRID || z_ >= GRID) continue; \
		c_ = (z_ * GRID + y_) * GRID + x_; \
		for (q_ = (fl)->cell_start[c_]; q_ < (fl)->cell_start[c_ + 1]; q_++) { int j = (fl)->order[q_]; __VA_ARGS__ } \
	} } while (0)

static void fl_kernel(team *t, int id)
{
	fluid *fl = t->data;
	const float h = 1.0f / GRID, h2 = h * h, mass = 1000 * 0.03f * 0.03f * 0.03f, dt = 0.002f;
	const float poly6 = 315 / (64 * M_PI * powf(h, 9)), spiky = -45 / (M_PI * powf(h, 6)), visc = 0.2f;
	int step, k;
	long i;
	for (step = 0; step < 4; step++) {
		if (id == 0) { /* counting sort of the particles into grid cells */
			memset(fl->cell_start, 0, sizeof fl->cell_start);
			for (i = 0; i < NF; i++)
				fl->cell_start[(fl->cell_of[i] = cell_index(fl->pos[i])) + 1]++;
			for (k = 0; k < GRID * GRID * GRID; k++)
				fl->cell_start[k + 1] += fl->cell_start[k];
			for (i = 0; i < NF; i++)
				fl->order[fl->cell_start[fl->cell_of[i]]++] = i;
			for (k = GRID * GRID * GRID; k > 0; k--)
				fl->cell_start[k] = fl->cell_start[k - 1];
			fl->cell_start[0] = 0;
		}
		sync_team(t);
		for (i = LO(NF, t, id); i < HI(NF, t, id); i++) {
			float rho = 0;
			NEIGHBOURS(fl, i, {
				float dx = fl->pos[i][0] - fl->pos[j][0], dy = fl->pos[i][1] - fl->pos[j][1], dz = fl->pos[i][2] - fl->pos[j][2];
				float r2 = dx * dx + dy * dy + dz * dz;
				if (r2 < h2)
					rho += mass * poly6 * (h2 - r2) * (h2 - r2) * (h2 - r2);
			});
			fl->rho[i] = rho;
		}
		sync_team(t);
		for (i = LO(NF, t, id); i < HI(NF, t, id); i++) {
			float a[3] = { 0, -9.8f, 0 }, pi = 3 * (fl->rho[i] - 1000);
			NEIGHBOURS(fl, i, {
				float d[3], r2 = 0, r, pj = 3 * (fl->rho[j] - 1000);
				for (k = 0; k < 3; k++) {
					d[k] = fl->pos[i][k] - fl->pos[j][k];
					r2 += d[k] * d[k];
				}
				if (j != i && r2 < h2 && r2 > 1e-12f) {
					r = sqrtf(r2);
					for (k = 0; k < 3; k++)
						a[k] += -mass * (pi + pj) / (2 * fl->rho[j]) * spiky * (h - r) * (h - r) * d[k] / r / fl->rho[i]
							+ visc * mass * (fl->vel[j][k] - fl->vel[i][k]) / fl->rho[j] * -spiky * (h - r) / fl->rho[i];
				}
			});
			memcpy(fl->acc[i], a, sizeof a);
		}
		sync_team(t);
		for (i = LO(NF, t, id); i < HI(NF, t, id); i++)
			for (k = 0; k < 3; k++) {
				fl->vel[i][k] += fl->acc[i][k] * dt;
				fl->pos[i][k] += fl->vel[i][k] * dt;
				if (fl->pos[i][k] < 0 || fl->pos[i][k] > 1) { /* bounce off the box */
					fl->pos[i][k] = fl->pos[i][k] < 0 ? 0 : 1;
					fl->vel[i][k] *= -0.5f;
				}
			}
		sync_team(t);
	}
}

/* ---- streamcluster ---- */

#define NS 8192
#define DIM 32

typedef struct {
	float pts[NS][DIM], cost[NS];
	double part[4], z;
	int candidate, open;
} cluster;

static float dist2(const float *a, const float *b)
{
	float s = 0;
	int d;
	for (d = 0; d < DIM; d++)
		s += (a[d] - b[d]) * (a[d] - b[d]);
	return s;
}

static void sc_kernel(team *t, int id)
{
	cluster *c = t->data;
	unsigned s = 4242;
	long i;
	int round;
	for (i = LO(NS, t, id); i < HI(NS, t, id); i++)
		c->cost[i] = dist2(c->pts[i], c->pts[0]);
	for (round = 0; round < 200; round++) {
		const float *x = c->pts[(int)(frand(&s) * NS)]; /* every thread draws the same candidate */
		double gain = 0;
		for (i = LO(NS, t, id); i < HI(NS, t, id); i++) {
			float d = dist2(c->pts[i], x);
			if (d < c->cost[i])
				gain += c->cost[i] - d;
		}
		c->part[id] = gain;
		sync_team(t);
		for (gain = 0, i = 0; i < t->nt; i++)
			gain += c->part[i];
		sync_team(t);
		if (gain > c->z) {
			for (i = LO(NS, t, id); i < HI(NS, t, id); i++) {
				float d = dist2(c->pts[i], x);
				if (d < c->cost[i])
					c->cost[i] = d;
			}
			if (id == 0)
				c->open++;
		}
	}
}

JNIEXPORT jfloatArray JNICALL Java_com_sysalix_vellamo_benchmarks_multi_Parsec_parsecExecute(JNIEnv *env, jclass cls,
		jstring path, jstring defAssetPath, jstring optPath)
{
	static const int threads[3] = { 1, 2, 4 };
	const char *opt = optPath ? (*env)->GetStringUTFChars(env, optPath, NULL) : NULL;
	const char *def = defAssetPath ? (*env)->GetStringUTFChars(env, defAssetPath, NULL) : NULL;
	options o = { .n = 65536 };
	tracker *b = calloc(1, sizeof(tracker));
	fluid *fl = malloc(sizeof(fluid));
	cluster *c = malloc(sizeof(cluster));
	float out[12], *obuf = malloc(65536 * 6 * sizeof(float));
	char *calls = malloc(65536);
	jfloatArray arr = NULL;
	unsigned s = 1;
	long i;
	int k, r;

	if (b && fl && c && obuf && calls && (b->img = malloc(2 * W * H * sizeof(float)))) {
		b->edge = b->img + W * H;
		o.s = obuf; o.k = o.s + 65536; o.r = o.k + 65536; o.v = o.r + 65536; o.T = o.v + 65536; o.price = o.T + 65536;
		o.call = calls;
		if (!bs_load(&o, opt) && !bs_load(&o, def))
			for (i = 0; i < o.n; i++) {
				o.s[i] = 10 + 90 * frand(&s);
				o.k[i] = o.s[i] * (0.8f + 0.4f * frand(&s));
				o.r[i] = 0.02f + 0.08f * frand(&s);
				o.v[i] = 0.1f + 0.5f * frand(&s);
				o.T[i] = 0.25f + 1.75f * frand(&s);
				o.call[i] = frand(&s) < 0.5f;
			}
		for (i = 0; i < NS; i++) /* 16 gaussian-ish blobs */
			for (k = 0; k < DIM; k++)
				c->pts[i][k] = (float)((i % 16) * ((k * 7 + i % 16) % 5)) + frand(&s) + frand(&s) + frand(&s);
		c->z = 2000;
		for (r = 0; r < 3; r++) {
			out[r] = (float)run_team(threads[r], bs_kernel, &o);
			s = 7; /* the same start for every team size */
			for (i = 0; i < NP; i++) {
				b->p[i][0] = W / 3 + 40 * frand(&s);
				b->p[i][1] = H / 2 + 40 * frand(&s);
				b->p[i][2] = 20 + 20 * frand(&s);
				b->p[i][3] = 40 + 40 * frand(&s);
			}
			out[3 + r] = (float)run_team(threads[r], bt_kernel, b);
			s = 11;
			for (i = 0; i < NF; i++) { /* a block of water (rest density 1000) in a corner of the box */
				fl->pos[i][0] = (i % 16) * 0.03f + 0.01f * frand(&s);
				fl->pos[i][1] = (i / 16 % 16) * 0.03f + 0.01f * frand(&s);
				fl->pos[i][2] = (i / 256) * 0.03f + 0.01f * frand(&s);
				fl->vel[i][0] = fl->vel[i][1] = fl->vel[i][2] = 0;
			}
			out[6 + r] = (float)run_team(threads[r], fl_kernel, fl);
			c->open = 0;
			out[9 + r] = (float)run_team(threads[r], sc_kernel, c);
		}
		if ((arr = (*env)->NewFloatArray(env, 12)))
			(*env)->SetFloatArrayRegion(env, arr, 0, 12, out);
	}
	if (b)
		free(b->img);
	free(b);
	free(fl);
	free(c);
	free(obuf);
	free(calls);
	if (opt)
		(*env)->ReleaseStringUTFChars(env, optPath, opt);
	if (def)
		(*env)->ReleaseStringUTFChars(env, defAssetPath, def);
	return arr;
}
