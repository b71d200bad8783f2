/*
 * Static bridge that hands web-server event messages to the most recently registered
 * WebServerManager. A message that arrives before any manager is set is logged and dropped.
 */
package com.sysalix.vellamo.service;

import com.sysalix.skunkworks.utils.Logger;

public class MongooseListener {

    private static WebServerManager sManager;

    /**
     * Forwards a web server event message to the current manager.
     */
    public static void event(String message) {
        Logger.debug("message=" + message);
        if (sManager == null) {
            Logger.apierror("Can't reply to a null Web Server Mangager");
        } else {
            sManager.onWebServerMessage(message);
        }
    }

    public static void setManager(WebServerManager manager) {
        sManager = manager;
    }
}
