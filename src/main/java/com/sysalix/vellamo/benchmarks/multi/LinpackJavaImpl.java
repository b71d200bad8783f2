package com.sysalix.vellamo.benchmarks.multi;

/**
 * Linpack in Java: each thread factors (dgefa, LU with partial pivoting) and solves (dgesl) its own
 * generated N x N system, repeatedly for about MIN_SECONDS, and checks the normalized residual of
 * its last solution. The result is the sum of the threads' rates, in KFLOPS.
 */
public class LinpackJavaImpl {

    /** Threads used by the last run of linpack_main. */
    public static int sLastMaxThreads = 0;

    private static final int N = 500;
    private static final double MIN_SECONDS = 1.0;
    /** Normalized residuals of a correct solve are of order 1; far above means a wrong solution. */
    private static final double MAX_RESIDN = 100.0;

    /**
     * Runs the benchmark on maxThreads threads (0 or less: one per available processor). Returns
     * { KFLOPS over all threads }, or null if a thread failed or computed a wrong solution.
     */
    public static double[] linpack_main(int maxThreads) {
        // Zero or a negative value means one thread per available processor.
        final int threads = maxThreads > 0 ? maxThreads : Runtime.getRuntime().availableProcessors();
        sLastMaxThreads = threads;

        final Worker[] workers = new Worker[threads];
        for (int t = 0; t < threads; t++)
            workers[t] = new Worker();
        for (Worker w : workers)
            w.start();

        double kflops = 0;
        for (Worker w : workers) {
            try {
                w.join();
            } catch (InterruptedException e) {
                return null;
            }
            // A single failed thread voids the whole result. A thread that stops on a singular
            // matrix leaves valid false.
            if (!w.valid || w.seconds <= 0)
                return null;
            // Operations per second divided by 1000. Each thread's rate uses its own time, and the
            // rates are summed. For example, two threads each doing 1e9 operations in 1 s give 2e6
            // KFLOPS.
            kflops += w.ops / w.seconds / 1000.0;
        }
        return new double[] { kflops };
    }

    private static class Worker extends Thread {
        double ops = 0;
        double seconds = 0;
        boolean valid = false;

        @Override
        public void run() {
            // Column-major, so the per-column loops of dgefa and dgesl run over one contiguous
            // inner array.
            final double[][] a = new double[N][N];   // a[column][row]
            final double[] b = new double[N];
            final int[] ipvt = new int[N];
            // About 2N³/3 for the factorization plus 2N² for the solve; for N = 500 this is
            // roughly 8.38e7.
            final double opsPerSolve = (2.0 * N * N * N) / 3.0 + 2.0 * N * N;
            long elapsed = 0;
            do {
                // Regenerated each pass because dgefa overwrites a and dgesl overwrites b.
                matgen(a, b);
                // Only the factorization and solve are timed, not the generation.
                final long t0 = System.nanoTime();
                if (dgefa(a, ipvt) != 0)
                    return;
                dgesl(a, ipvt, b);
                elapsed += System.nanoTime() - t0;
                ops += opsPerSolve;
            } while (elapsed < MIN_SECONDS * 1e9);
            seconds = elapsed / 1e9;

            // b now holds x; check A x = b' against a fresh copy of the system
            final double[] x = b.clone();
            // The fixed seed regenerates the same A and b that x was solved for.
            final double norma = matgen(a, b);
            double resid = 0, normx = 0;
            for (int i = 0; i < N; i++) {
                double r = -b[i];
                for (int j = 0; j < N; j++)
                    r += a[j][i] * x[j];
                resid = Math.max(resid, Math.abs(r));
                normx = Math.max(normx, Math.abs(x[i]));
            }
            final double eps = Math.ulp(1.0);
            // Residual scaled by the problem size, the norms and machine epsilon, so a correct
            // solve lands near 1 whatever the size.
            final double residn = resid / (N * norma * normx * eps);
            valid = !Double.isNaN(residn) && residn < MAX_RESIDN;
        }
    }

    /** Fills a with pseudo-random values in [-2, 2) and b with the row sums; returns max |a|. */
    private static double matgen(double[][] a, double[] b) {
        // A fixed seed, so every call and every thread builds the same matrix.
        int init = 1325;
        double norma = 0;
        for (int j = 0; j < N; j++) {
            for (int i = 0; i < N; i++) {
                // 3125 * 65535 is about 2.05e8, which fits in an int. init stays in [0, 65536), so
                // each entry is in [-2, 2).
                init = 3125 * init % 65536;
                a[j][i] = (init - 32768.0) / 16384.0;
                norma = Math.max(a[j][i], norma);
            }
        }
        for (int i = 0; i < N; i++)
            b[i] = 0;
        for (int j = 0; j < N; j++)
            for (int i = 0; i < N; i++)
                b[i] += a[j][i];
        return norma;
    }

    /** LU factorization with partial pivoting, in place; returns 0, or k+1 if column k is singular. */
    private static int dgefa(double[][] a, int[] ipvt) {
        int info = 0;
        for (int k = 0; k < N - 1; k++) {
            final double[] colk = a[k];
            // idamax returns an index relative to k.
            final int l = idamax(N - k, colk, k) + k;
            ipvt[k] = l;
            // A zero pivot skips elimination for this column and is reported through info.
            if (colk[l] == 0) {
                info = k + 1;
                continue;
            }
            if (l != k) {
                final double t = colk[l];
                colk[l] = colk[k];
                colk[k] = t;
            }
            // The multipliers are stored negated so that daxpy adds instead of subtracts.
            final double t = -1.0 / colk[k];
            dscal(N - (k + 1), t, colk, k + 1);
            for (int j = k + 1; j < N; j++) {
                final double[] colj = a[j];
                // Read before the swap, this is the entry in the pivot row that scales column k.
                double tj = colj[l];
                if (l != k) {
                    colj[l] = colj[k];
                    colj[k] = tj;
                }
                daxpy(N - (k + 1), tj, colk, k + 1, colj, k + 1);
            }
        }
        // The last column has nothing below it to eliminate; only its diagonal is checked.
        ipvt[N - 1] = N - 1;
        if (a[N - 1][N - 1] == 0)
            info = N;
        return info;
    }

    /** Solves A x = b with the factors from dgefa; x replaces b. */
    private static void dgesl(double[][] a, int[] ipvt, double[] b) {
        // forward: L y = b
        for (int k = 0; k < N - 1; k++) {
            final int l = ipvt[k];
            // Applies the row swaps recorded by dgefa, in the same order.
            final double t = b[l];
            if (l != k) {
                b[l] = b[k];
                b[k] = t;
            }
            daxpy(N - (k + 1), t, a[k], k + 1, b, k + 1);
        }
        // back: U x = y
        for (int k = N - 1; k >= 0; k--) {
            b[k] /= a[k][k];
            // Removes x[k]'s contribution from the rows above it.
            daxpy(k, -b[k], a[k], 0, b, 0);
        }
    }

    private static void daxpy(int n, double da, double[] dx, int dxOff, double[] dy, int dyOff) {
        // A zero multiplier would leave dy unchanged.
        if (n <= 0 || da == 0)
            return;
        for (int i = 0; i < n; i++)
            dy[i + dyOff] += da * dx[i + dxOff];
    }

    private static void dscal(int n, double da, double[] dx, int dxOff) {
        for (int i = 0; i < n; i++)
            dx[i + dxOff] *= da;
    }

    private static int idamax(int n, double[] dx, int dxOff) {
        int best = 0;
        // n must be at least 1. On ties the first index is kept.
        double max = Math.abs(dx[dxOff]);
        for (int i = 1; i < n; i++) {
            final double v = Math.abs(dx[i + dxOff]);
            if (v > max) {
                max = v;
                best = i;
            }
        }
        return best;
    }
}
