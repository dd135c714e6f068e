package com.weltero.niska2019;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Tells whether a network is up, without a Context.
 */
public class NetworkChecker {

    /**
     * True when a network interface other than loopback is up.
     */
    public static boolean isConnected() {
        try {
            for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // The first interface that is up and not loopback decides; being up does not mean
                // any host can be reached.
                if (network.isUp() && !network.isLoopback()) return true;
            }
        } catch (SocketException e) {
            // No interface can be read, so none is up.
        }
        return false;
    }

}
