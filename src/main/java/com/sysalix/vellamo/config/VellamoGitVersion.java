/*
 * Holds the build identifier sent as client_sha1 in submissions.
 */
package com.sysalix.vellamo.config;

public class VellamoGitVersion {
    public static final String VERSION_STRING = "28792e3"; 
}
