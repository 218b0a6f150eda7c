/*
 * Finds a hardware address by walking the platform's network interfaces, taking either the one
 * with the given name or the first that reports a non-empty address, and formats it as
 * colon-separated upper-case hex.
 */
package com.cylefen.chat;

import java.net.NetworkInterface;
import java.util.Collections;

/**
 * The Class DeviceIds.
 */
public class DeviceIds {

    /**
     * Gets the hardware address of a network interface.
     *
     * @param interfaceName the interface's name, or null for the first interface that has an address
     * @return the address as upper-case hex pairs joined by ':', or "" when there is none
     */
    public static String getMacAddress(String interfaceName) {
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Matching ignores case, and a null name lets every interface through.
                if (interfaceName != null && !intf.getName().equalsIgnoreCase(interfaceName)) {
                    continue;
                }
                byte[] mac = intf.getHardwareAddress();
                if (mac == null || mac.length == 0) {
                    continue;
                }
                StringBuilder buf = new StringBuilder();
                for (byte b : mac) {
                    if (buf.length() > 0) {
                        buf.append(':');
                    }
                    // %02X pads each byte to two digits and prints a negative byte as its unsigned
                    // value, e.g. -1 gives FF.
                    buf.append(String.format("%02X", b));
                }
                return buf.toString();
            }
        } catch (Exception ex) {
            // no interface to read an address from
        }
        // Reached both when nothing matches and when the lookup throws.
        return "";
    }
}
