/*
 * Finds the IPv4 address a peer should use to reach this device's hotspot. resolve takes a
 * snapshot of every network interface and its addresses, reads the address of the current Wi-Fi
 * client connection from DHCP, and hands both to HotspotAddressSelector, which skips that client
 * address. A failure to list interfaces yields null, and each step of the Wi-Fi lookup turns into
 * null rather than throwing.
 */
package com.share.anyshare.it.invite.hotspot;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

final class HotspotAddressResolver {

    private HotspotAddressResolver() {
    }

    static String resolve(Context context) {
        List<HotspotAddressSelector.NetworkInterfaceAddresses> snapshot;
        try {
            snapshot = enumerate();
        } catch (SocketException | SecurityException unavailable) {
            return null;
        }
        return HotspotAddressSelector.select(snapshot, currentWifiAddress(context));
    }

    /**
     * Copies each interface into plain selector values so the selection logic runs on data alone;
     * a null enumeration gives an empty list, which the selector turns into null.
     */
    private static List<HotspotAddressSelector.NetworkInterfaceAddresses> enumerate() throws SocketException {
        List<HotspotAddressSelector.NetworkInterfaceAddresses> snapshot = new ArrayList<>();
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        if (interfaces == null) {
            return snapshot;
        }
        while (interfaces.hasMoreElements()) {
            NetworkInterface candidateInterface = interfaces.nextElement();
            if (candidateInterface == null) {
                continue;
            }
            List<HotspotAddressSelector.Address> addresses = new ArrayList<>();
            Enumeration<InetAddress> networkAddresses = candidateInterface.getInetAddresses();
            while (networkAddresses.hasMoreElements()) {
                InetAddress address = networkAddresses.nextElement();
                addresses.add(new HotspotAddressSelector.Address(
                        address.getHostAddress(),
                        address instanceof Inet4Address,
                        address.isLoopbackAddress(),
                        address.isLinkLocalAddress()));
            }
            snapshot.add(new HotspotAddressSelector.NetworkInterfaceAddresses(candidateInterface.getName(), addresses));
        }
        return snapshot;
    }

    private static String currentWifiAddress(Context context) {
        if (context == null) {
            return null;
        }
        // Below API 29 the DHCP address is read only when the active network is a connected Wi-Fi
        // one; from API 29 on it is read without that check.
        if (Build.VERSION.SDK_INT < 29 && !wifiConnected(context)) {
            return null;
        }
        WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (manager == null) {
            return null;
        }
        try {
            DhcpInfo dhcp = manager.getDhcpInfo();
            return dhcp == null ? null : littleEndianIpv4(dhcp.ipAddress);
        } catch (RuntimeException unavailable) {
            return null;
        }
    }

    private static boolean wifiConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        try {
            NetworkInfo info = manager.getActiveNetworkInfo();
            return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
        } catch (SecurityException unavailable) {
            return false;
        }
    }

    /**
     * DhcpInfo packs the address with its first octet in the low byte. Example: 0x0101A8C0 gives
     * 0xC0=192, 0xA8=168, 0x01=1 and 0x01=1, so 192.168.1.1. Zero means no address and returns
     * null.
     */
    private static String littleEndianIpv4(int address) {
        if (address == 0) {
            return null;
        }
        return (address & 0xff) + "." + ((address >>> 8) & 0xff) + "."
                + ((address >>> 16) & 0xff) + "." + ((address >>> 24) & 0xff);
    }
}
