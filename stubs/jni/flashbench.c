/*
 * Stands in for the app's native library "flashbench" (metal.FlashBench).
 * Measures the storage behind the file path it is given: creates the file (with O_DIRECT where the
 * file system allows it, so the page cache is bypassed; else buffered, dropping the file's cached
 * pages before each read phase), then in four phases: sequential write in 1 MiB blocks (up to
 * 32 MiB, ending with fsync), sequential read of that data, random 4 KiB writes at aligned offsets
 * in it (ending with fdatasync) and random 4 KiB reads. The Java side asks for testDurationSecs in
 * all; each phase gets a quarter of it, capped at 0.25 s so a whole run lasts about a second.
 * The file is removed at the end.
 * Returns long[10] = { errno of the first failure (0 none), sequential write KiB/s, its
 * microseconds, sequential read KiB/s, its microseconds, random write IOPS, its microseconds,
 * random read IOPS, its microseconds, 1 if O_DIRECT was used else 0 }.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define BLOCK (1024 * 1024)
#define MAX_BYTES (32L * 1024 * 1024)
#define PAGE 4096

static long now_us(void)
{
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return ts.tv_sec * 1000000L + ts.tv_nsec / 1000;
}

static int io_errno(ssize_t r)
{
	return r < 0 ? errno : ENOSPC; /* a short transfer: the device is full */
}

static void drop_cache(int fd, int direct)
{
	if (!direct)
		posix_fadvise(fd, 0, 0, POSIX_FADV_DONTNEED);
}

JNIEXPORT jlongArray JNICALL Java_com_sysalix_vellamo_benchmarks_metal_FlashBench_nativeFlashBenchExecute(JNIEnv *env, jobject self, jstring outputPath, jint testDurationSecs)
{
	jlong out[10] = { 0 };
	jlongArray arr;
	const char *path = outputPath ? (*env)->GetStringUTFChars(env, outputPath, NULL) : NULL;
	long budget = testDurationSecs > 0 ? testDurationSecs * 1000000L / 4 : 250000, t0, size = 0, ops, off;
	unsigned seed = (unsigned)now_us();
	char *buf = NULL;
	ssize_t r;
	int fd = -1, direct = 1, err = 0;

	if (budget > 250000)
		budget = 250000;
	if (!path) {
		err = EINVAL;
		goto done;
	}
	if (posix_memalign((void **)&buf, PAGE, BLOCK)) {
		err = ENOMEM;
		goto done;
	}
	memset(buf, 0x5a, BLOCK);
	fd = open(path, O_RDWR | O_CREAT | O_TRUNC | O_DIRECT, 0600);
	if (fd < 0 && errno == EINVAL) {
		direct = 0;
		fd = open(path, O_RDWR | O_CREAT | O_TRUNC, 0600);
	}
	if (fd < 0) {
		err = errno;
		goto done;
	}
	out[9] = direct;

	/* sequential write */
	t0 = now_us();
	while (size < MAX_BYTES && now_us() - t0 < budget) {
		if ((r = pwrite(fd, buf, BLOCK, size)) != BLOCK) {
			err = io_errno(r);
			goto done;
		}
		size += BLOCK;
	}
	if (fsync(fd)) {
		err = errno;
		goto done;
	}
	out[2] = now_us() - t0 > 0 ? now_us() - t0 : 1;
	out[1] = size * 1000000 / out[2] / 1024;

	/* sequential read */
	drop_cache(fd, direct);
	t0 = now_us();
	for (off = 0; off < size; off += BLOCK)
		if ((r = pread(fd, buf, BLOCK, off)) != BLOCK) {
			err = io_errno(r);
			goto done;
		}
	out[4] = now_us() - t0 > 0 ? now_us() - t0 : 1;
	out[3] = size * 1000000 / out[4] / 1024;

	/* random writes */
	t0 = now_us();
	for (ops = 0; now_us() - t0 < budget; ops++) {
		off = (long)(rand_r(&seed) % (size / PAGE)) * PAGE;
		if ((r = pwrite(fd, buf, PAGE, off)) != PAGE) {
			err = io_errno(r);
			goto done;
		}
	}
	if (fdatasync(fd)) {
		err = errno;
		goto done;
	}
	out[6] = now_us() - t0;
	out[5] = ops * 1000000 / out[6];

	/* random reads */
	drop_cache(fd, direct);
	posix_fadvise(fd, 0, 0, POSIX_FADV_RANDOM);
	t0 = now_us();
	for (ops = 0; now_us() - t0 < budget; ops++) {
		off = (long)(rand_r(&seed) % (size / PAGE)) * PAGE;
		if ((r = pread(fd, buf, PAGE, off)) != PAGE) {
			err = io_errno(r);
			goto done;
		}
	}
	out[8] = now_us() - t0;
	out[7] = ops * 1000000 / out[8];

done:
	out[0] = err;
	if (fd >= 0) {
		close(fd);
		unlink(path);
	}
	free(buf);
	if (path)
		(*env)->ReleaseStringUTFChars(env, outputPath, path);
	arr = (*env)->NewLongArray(env, 10);
	if (arr)
		(*env)->SetLongArrayRegion(env, arr, 0, 10, out);
	return arr;
}
