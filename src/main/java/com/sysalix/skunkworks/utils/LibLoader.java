package com.sysalix.skunkworks.utils;

//helper class to load the JNI library
public class LibLoader {

    // @param armV5suffix    if not null and the cpu is ARMv5, this suffix is appended to the library name
    public static boolean loadPatchedLibrary(final String lib, final String armV5suffix) {
        // Returns true only when System.loadLibrary succeeded; a link failure is logged, not
        // thrown.
        Logger.debug("lib=" + lib + ", armV5suffix=" + armV5suffix);

        String libName = lib;
        // The suffix is appended only when it is given and the CPU detection reports ARMv5.
        if (armV5suffix != null) {
            CpuDetection cpuDetection = CpuDetection.getInstance();
            if (cpuDetection.getIsArmV5()) {
                libName += armV5suffix;
                Logger.info("Using the alt library name '" + libName + "'");
            }
        }

        boolean result;
        try {
            System.loadLibrary(libName);
            result = true;
        } catch (UnsatisfiedLinkError ex) {
            Logger.apierror(
                    "You should link the '" + libName + "' JNI library (for the current ARCH): " + ex.getMessage());
            result = false;
        }

        return result;
    }
}
