/*
 * Stands in for the app's native library "cpudetection" (used by skunkworks.utils.CpuDetection).
 * Reports what this machine is: the CPU family this library was built for (the ABI the process
 * runs), its feature bits as CpuDetection reads them (ARM: bit0 ARMv7, bit2 NEON; x86: bit0 SSSE3),
 * read from the kernel's hardware capabilities or CPUID, and the ARM main ID (MIDR) taken from
 * /proc/cpuinfo.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <stdlib.h>
#if defined(__arm__) || defined(__aarch64__)
#include <sys/auxv.h>
#endif

JNIEXPORT jint JNICALL Java_com_sysalix_skunkworks_utils_CpuDetection_nativeCpuFamily(JNIEnv *env, jobject self)
{
#if defined(__aarch64__)
	return 4;
#elif defined(__arm__)
	return 1;
#elif defined(__x86_64__)
	return 5;
#elif defined(__i386__)
	return 2;
#elif defined(__mips64)
	return 6;
#elif defined(__mips__)
	return 3;
#else
	return 0;
#endif
}

/* Value of the first "key : value" line of /proc/cpuinfo whose key starts with key, or -1. */
static long cpuinfo_value(const char *key)
{
	char line[512];
	long v = -1;
	FILE *f = fopen("/proc/cpuinfo", "r");
	if (!f)
		return -1;
	while (fgets(line, sizeof line, f)) {
		char *colon = strchr(line, ':');
		if (colon && strncmp(line, key, strlen(key)) == 0) {
			v = strtol(colon + 1, NULL, 0);
			break;
		}
	}
	fclose(f);
	return v;
}

JNIEXPORT jlong JNICALL Java_com_sysalix_skunkworks_utils_CpuDetection_nativeCpuFeatures(JNIEnv *env, jobject self)
{
	jlong features = 0;
#if defined(__aarch64__)
	if (getauxval(AT_HWCAP) & (1 << 1)) /* HWCAP_ASIMD */
		features |= 0x04;
#elif defined(__arm__)
	const char *platform = (const char *)getauxval(AT_PLATFORM);
	if ((platform && (strncmp(platform, "v7", 2) == 0 || strncmp(platform, "v8", 2) == 0))
			|| cpuinfo_value("CPU architecture") >= 7)
		features |= 0x01;
	if (getauxval(AT_HWCAP) & (1 << 12)) /* HWCAP_NEON */
		features |= 0x04;
#elif defined(__x86_64__) || defined(__i386__)
	__builtin_cpu_init();
	if (__builtin_cpu_supports("ssse3"))
		features |= 0x01;
#endif
	return features;
}

JNIEXPORT jint JNICALL Java_com_sysalix_skunkworks_utils_CpuDetection_nativeArmCpuId(JNIEnv *env, jobject self)
{
	long implementer = cpuinfo_value("CPU implementer");
	long variant = cpuinfo_value("CPU variant");
	long part = cpuinfo_value("CPU part");
	long revision = cpuinfo_value("CPU revision");
	if (implementer < 0 || part < 0)
		return 0;
	/* MIDR layout: implementer[31:24] variant[23:20] architecture[19:16] part[15:4] revision[3:0] */
	return (jint)(((implementer & 0xff) << 24) | ((variant < 0 ? 0 : variant & 0xf) << 20) | (0xf << 16)
			| ((part & 0xfff) << 4) | (revision < 0 ? 0 : revision & 0xf));
}
