/*
 * Subclasses the native benchmarks activity unchanged, adding no fields or methods.
 */
package com.proxy.forward;

import com.sysalix.vellamo.benchmarks.NativeBenchmarksActivity;

public class NBA  extends NativeBenchmarksActivity {
}
