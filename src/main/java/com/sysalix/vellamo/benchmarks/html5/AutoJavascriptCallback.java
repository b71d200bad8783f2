package com.sysalix.vellamo.benchmarks.html5;

/** A placeholder interface for Javascript callbacks.
 */
public interface AutoJavascriptCallback {
}
