/*
 * Identifies the device CPU once through a native library and exposes the result as an
 * architecture, an ABI flavor string and feature flags. The private constructor loads the
 * "cpudetection" library, asks it for the CPU family and maps that to an Arch. It then requests a
 * feature bit mask only for a known family, and derives the ABI and the NEON or SSSE3 flags from
 * it; for 32-bit ARM it also reads a CPU id. Every field is final and set once there, so the
 * getters only read what the constructor fixed. If the library fails to load, every value falls
 * back to unknown, zero or false.
 */
package com.sysalix.skunkworks.utils;

/**
 * This class must have some very safe APIs and it cannot rely on any AndroidSDK anything for those.
 * That's also the reason why the values are hardcoded instead of using their SDK constants.
 */
public class CpuDetection {

    /* const from linux HEADERS */
    private static final int ANDROID_CPU_ARM_FEATURE_ARMv7 = 0x01;
    /**
     * NEON bit in the feature mask; it is tested only for ARM64 and for 32-bit ARM once the ARMv7
     * ABI is chosen.
     */
    private static final int ANDROID_CPU_ARM_FEATURE_NEON = 0x04;

    /**
     * SSSE3 bit for x86 families; it has the same value as the ARMv7 bit, so its meaning depends
     * on the family and it is tested only in the x86 branches.
     */
    private static final int ANDROID_CPU_X86_FEATURE_SSSE3 = 0x01;

    /**
     * Family codes returned by nativeCpuFamily; the constructor switch maps each one to an Arch
     * explicitly, and any other code becomes ARCH_UNKNOWN.
     */
    private static final int ANDROID_CPU_FAMILY_UNKNOWN = 0;
    private static final int ANDROID_CPU_FAMILY_ARM = 1;
    private static final int ANDROID_CPU_FAMILY_X86 = 2;
    private static final int ANDROID_CPU_FAMILY_MIPS = 3;
    private static final int ANDROID_CPU_FAMILY_ARM64 = 4;
    private static final int ANDROID_CPU_FAMILY_X86_64 = 5;
    private static final int ANDROID_CPU_FAMILY_MIPS64 = 6;

    public enum Arch {
        ARCH_UNKNOWN,
        ARCH_ARM_32,
        ARCH_X86_32,
        ARCH_MIPS_32,
        ARCH_ARM_64,
        ARCH_X86_64,
        ARCH_MIPS_64,
    }

    /**
     * Chosen from the Arch, plus the ARMv7 feature bit on 32-bit ARM; ABI_ARMEABI_V5 is picked
     * only when that bit is clear.
     */
    private enum ABI {
        ABI_UNKNOWN,
        ABI_ARMEABI_V5,
        ABI_ARMEABI_V7A,
        ABI_ARM64_V8A,
        ABI_X86,
        ABI_X86_64,
        ABI_MIPS,
        ABI_MIPS_64,
    }

    private static CpuDetection sInstance = null;

    /**
     * Builds the instance on the first call, so that call pays for loading the library and running
     * the native queries.
     */
    public static CpuDetection getInstance() {
        if (sInstance == null) {
            sInstance = new CpuDetection();
        }
        return sInstance;
    }

    /**
     * True only when System.loadLibrary succeeded; the native methods are called only in that
     * case.
     */
    private final boolean mInitialized;

    private final Arch mCpuArch;

    private final ABI mCpuABI;

    /**
     * Nonzero only on 32-bit ARM, the one branch that calls nativeArmCpuId.
     */
    private final long mCpuId;

    private final boolean mArmHasNeon;
    private final boolean mX86HasSSE3;

    public Arch getCpuArch() {
        return mCpuArch;
    }

    public boolean getIs64Bit() {
        boolean is = false;

        switch (mCpuArch) {
        case ARCH_ARM_64:
        case ARCH_X86_64:
        case ARCH_MIPS_64:
            is = true;
            break;

        default:
        }

        return is;
    }

    public boolean getIsArmV5() {
        return mCpuABI == ABI.ABI_ARMEABI_V5;
    }

    /**
     * Maps the ABI to a flavor string, for example ABI_ARMEABI_V7A gives "armeabi-v7a"; the 64-bit
     * ABIs get a ".beta" suffix.
     */
    public String toNativeChapterFlavor() {
        String f;

        switch (mCpuABI) {
        case ABI_ARMEABI_V5:
            f = "armeabi";
            break;
        case ABI_ARMEABI_V7A:
            f = "armeabi-v7a";
            break;
        case ABI_ARM64_V8A:
            f = "arm64-v8a.beta";
            break;
          case ABI_X86:
            f = "x86";
            break;
        case ABI_X86_64:
            f = "x86_64.beta";
            break;
        case ABI_MIPS:
            f = "mips";
            break;
        case ABI_MIPS_64:
            f = "mips64.beta";
            break;
        default:
            // Falls through into ABI_UNKNOWN so that f is assigned on every path, which Java
            // requires before the return.
            Logger.apierror("unhandled case " + mCpuABI);  // intentional pass through.
        case ABI_UNKNOWN:
            f = "unknown";
        }

        return f;
    }

    public long getCpuId() {
        return mCpuId;
    }

    public boolean getArmHasNEON() {
        return mArmHasNeon;
    }

    private boolean getX86HasSSSE3() {
        return mX86HasSSE3;
    }

    public String debugPrint() {
        String s = "";

        switch (mCpuArch) {
        case ARCH_ARM_64:
        case ARCH_ARM_32:
            s += "ARM CPU";
            if (mCpuABI == ABI.ABI_ARMEABI_V7A) {
                s += " with ARM-V7A instructions";
            }

            // Added for every ARM CPU, including ARMv5 and 64-bit ARM, where the ARM-V7A phrase
            // never appears because those ABIs differ.
            s += getArmHasNEON() ? " with NEON support" : " with NO neon support";
            break;

        case ARCH_X86_64:
        case ARCH_X86_32:
            s += "X86 CPU";
            if (getX86HasSSSE3()) {
                s += " with SSSE3 instructions";
            }
            break;

        case ARCH_MIPS_64:
        case ARCH_MIPS_32:
            s += "MIPS CPU";
            break;

        case ARCH_UNKNOWN:
            s += "WARNING: UNKNOWN CPU";
            break;

        default:
        }

        Logger.debug("Detected: " + s);
        return s;
    }

    private CpuDetection() {

        boolean initialized = false;
        try {
            // A missing library raises UnsatisfiedLinkError, which is caught here so that
            // construction still completes.
            System.loadLibrary("cpudetection");
            initialized = true;
        } catch (UnsatisfiedLinkError e) {
            Logger.apierror(e.getClass().getName() + ": " + e.getMessage());
        }
        mInitialized = initialized;

        // Both branches must assign every final field exactly once.
        if (!mInitialized) {
            Logger.warn("Cannot load the identification library. Assuming Unknown ARCH and ABI.");
            mCpuArch = Arch.ARCH_UNKNOWN;
            mCpuABI = ABI.ABI_UNKNOWN;
            mCpuId = 0;
            mArmHasNeon = false;
            mX86HasSSE3 = false;
        } else {
            // first read the architecture bitness (as android would report it)
            switch (nativeCpuFamily()) {
            // Default is placed before the unknown case and falls into it, so an unexpected code,
            // for example 7, yields ARCH_UNKNOWN with a warning.
            default:
                Logger.warn("Cannot identify the CPU Architecture. Assuming unknown.");
                // fallthrough
            case ANDROID_CPU_FAMILY_UNKNOWN:
                mCpuArch = Arch.ARCH_UNKNOWN;
                break;
            case ANDROID_CPU_FAMILY_ARM:
                mCpuArch = Arch.ARCH_ARM_32;
                break;
            case ANDROID_CPU_FAMILY_X86:
                mCpuArch = Arch.ARCH_X86_32;
                break;
            case ANDROID_CPU_FAMILY_MIPS:
                mCpuArch = Arch.ARCH_MIPS_32;
                break;
            case ANDROID_CPU_FAMILY_ARM64:
                mCpuArch = Arch.ARCH_ARM_64;
                break;
            case ANDROID_CPU_FAMILY_X86_64:
                mCpuArch = Arch.ARCH_X86_64;
                break;
            case ANDROID_CPU_FAMILY_MIPS64:
                mCpuArch = Arch.ARCH_MIPS_64;
                break;
            }
            Logger.debug("mCpuArch=" + mCpuArch);

            // then read the features for that CPU arch
            long cpuId = 0;
            boolean armNeon = false;
            boolean x86SSE3 = false;

            long featuresBitMask;
            // Features are queried only for a known architecture; an unknown one keeps a zero
            // mask, so every flag stays false.
            if (mCpuArch != Arch.ARCH_UNKNOWN) {
                featuresBitMask = nativeCpuFeatures();
            } else {
                featuresBitMask = 0L;
            }
            Logger.debug("featuresBitMask=" + Long.toHexString(featuresBitMask));

            switch (mCpuArch) {
            case ARCH_ARM_64:
                mCpuABI = ABI.ABI_ARM64_V8A; // there is only one, so theoretically no selection needed
                // Mask test: a mask of 0x5 has both the 0x1 and 0x4 bits set, so NEON is true.
                armNeon = ((ANDROID_CPU_ARM_FEATURE_NEON & featuresBitMask) == ANDROID_CPU_ARM_FEATURE_NEON);
                break;
            case ARCH_X86_64:
                mCpuABI = ABI.ABI_X86_64; // there is only one, so theoretically no selection needed
                x86SSE3 = ((ANDROID_CPU_X86_FEATURE_SSSE3 & featuresBitMask) == ANDROID_CPU_X86_FEATURE_SSSE3);
                break;
            case ARCH_MIPS_64:
                mCpuABI = ABI.ABI_MIPS_64; // there is only one, so theoretically no selection needed
                break;

            case ARCH_ARM_32:
                // Example: a mask of 0x5 gives V7A and then NEON true; a mask of 0x4 gives V5, and
                // NEON is never checked, so it stays false.
                mCpuABI = ((ANDROID_CPU_ARM_FEATURE_ARMv7 & featuresBitMask) == ANDROID_CPU_ARM_FEATURE_ARMv7) ?
                        ABI.ABI_ARMEABI_V7A : ABI.ABI_ARMEABI_V5;

                if (mCpuABI == ABI.ABI_ARMEABI_V7A) {
                    armNeon = ((ANDROID_CPU_ARM_FEATURE_NEON & featuresBitMask) == ANDROID_CPU_ARM_FEATURE_NEON);
                }

                // The native int is widened to long.
                cpuId = nativeArmCpuId();
                break;

            case ARCH_X86_32:
                mCpuABI = ABI.ABI_X86; // there is only one, so theoretically no selection needed
                x86SSE3 = ((ANDROID_CPU_X86_FEATURE_SSSE3 & featuresBitMask) == ANDROID_CPU_X86_FEATURE_SSSE3);
                break;
            case ARCH_MIPS_32:
                mCpuABI = ABI.ABI_MIPS; // there is only one, so theoretically no selection needed
                break;

            // Reached only for ARCH_UNKNOWN, because every other Arch has its own case.
            default:
                mCpuABI = ABI.ABI_UNKNOWN;
            }
            // The locals collect the per-branch results so that each final field is assigned only
            // once, here.
            mCpuId = cpuId;
            mArmHasNeon = armNeon;
            mX86HasSSE3 = x86SSE3;
        }
    }

    /**
     * The native methods live in the cpudetection library, and calling them before it loads throws
     * UnsatisfiedLinkError, which is why the constructor guards every call with mInitialized.
     */
    private native int nativeCpuFamily();

    private native long nativeCpuFeatures();

    private native int nativeArmCpuId();
}
