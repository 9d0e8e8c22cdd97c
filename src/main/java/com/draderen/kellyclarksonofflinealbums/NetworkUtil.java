/*
 * Checks connectivity by listing the network interfaces instead of asking a system service.
 */
package com.draderen.kellyclarksonofflinealbums;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Whether the device is on a network, asked without a Context.
 */
final class NetworkUtil {

    private NetworkUtil() {
    }

    /**
     * True when a network interface other than loopback is up.
     */
    static boolean isConnected() {
        try {
            // There is no reachability test, so true means a non-loopback link is up, not that a
            // server can be reached.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // A failure to list the interfaces is reported as not connected.
            e.printStackTrace();
        }
        return false;
    }
}
