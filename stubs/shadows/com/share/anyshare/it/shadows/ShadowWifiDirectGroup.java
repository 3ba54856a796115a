package com.share.anyshare.it.shadows;

import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pServiceInfo;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stands in for the Wi-Fi Direct radio, whose groups Robolectric's ShadowWifiP2pManager only
 * reports when told: createGroup forms a group owned by this device on the interface wlan0, with
 * the owner address read from wlan0 at run time (the test JVM's namespace holds it), a DIRECT-
 * name and a passphrase (those of the config when one is given); group and connection info report
 * it until removeGroup. connect joins the group a config names as a client: its owner is the other
 * phone on wlan0's address, and this device's address on the group is the next one (the test
 * namespace delivers it locally but no interface holds it, so the other phone, in the same JVM,
 * does not take it for its own), reported as a ConnectivityManager network on the group interface.
 * A second group is refused as BUSY, and no group forms without an IPv4 address on wlan0. DNS-SD
 * services are registered and removed. Replies come on the main looper.
 */
@Implements(WifiP2pManager.class)
public class ShadowWifiDirectGroup extends ShadowWifiP2pManager {
    private static final String INTERFACE = "wlan0";
    private static final String CLIENT_INTERFACE = "p2p-wlan0-0";
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<WifiP2pServiceInfo> services = new ArrayList<>();
    private WifiP2pGroup group;
    private InetAddress ownerAddress;
    private Network clientNetwork;

    public List<WifiP2pServiceInfo> localServices() {
        return Collections.unmodifiableList(services);
    }

    @Implementation
    protected void createGroup(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        createGroup(channel, null, listener);
    }

    @Implementation
    protected void createGroup(WifiP2pManager.Channel channel, WifiP2pConfig config,
                               WifiP2pManager.ActionListener listener) {
        InetAddress address = wlanAddress();
        if (group != null || address == null) {
            reply(listener, group != null ? WifiP2pManager.BUSY : WifiP2pManager.ERROR);
            return;
        }
        SecureRandom random = new SecureRandom();
        WifiP2pGroup formed = new WifiP2pGroup();
        formed.setNetworkName(config != null ? config.getNetworkName()
                : "DIRECT-" + randomText(random, 2) + "-Android");
        formed.setPassphrase(config != null ? config.getPassphrase()
                : randomText(random, 8));
        formed.setInterface(INTERFACE);
        formed.setIsGroupOwner(true);
        formed.setNetworkId(7);
        WifiP2pDevice owner = new WifiP2pDevice();
        owner.deviceAddress = "02:77:00:00:00:01";
        formed.setOwner(owner);
        group = formed;
        ownerAddress = address;
        reply(listener, -1);
    }

    @Implementation
    protected void connect(WifiP2pManager.Channel channel, WifiP2pConfig config,
                           WifiP2pManager.ActionListener listener) {
        InetAddress address = wlanAddress();
        if (group != null || address == null) {
            reply(listener, group != null ? WifiP2pManager.BUSY : WifiP2pManager.ERROR);
            return;
        }
        WifiP2pGroup joined = new WifiP2pGroup();
        joined.setNetworkName(config.getNetworkName());
        joined.setPassphrase(config.getPassphrase());
        joined.setInterface(CLIENT_INTERFACE);
        joined.setNetworkId(8);
        WifiP2pDevice owner = new WifiP2pDevice();
        owner.deviceAddress = "02:77:00:00:00:02";
        joined.setOwner(owner);
        LinkProperties link = new LinkProperties();
        link.setInterfaceName(CLIENT_INTERFACE);
        link.addLinkAddress(new LinkAddress(clientAddress(), 24));
        clientNetwork = ShadowNetwork.newInstance(1300);
        connectivity().addNetwork(clientNetwork, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI_P2P, 0, true,
                NetworkInfo.State.CONNECTED));
        connectivity().setLinkProperties(clientNetwork, link);
        group = joined;
        ownerAddress = address;
        reply(listener, -1);
    }

    @Implementation
    protected void removeGroup(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        boolean present = group != null;
        if (clientNetwork != null) connectivity().removeNetwork(clientNetwork);
        clientNetwork = null;
        group = null;
        ownerAddress = null;
        reply(listener, present ? -1 : WifiP2pManager.ERROR);
    }

    @Implementation
    protected void requestGroupInfo(WifiP2pManager.Channel channel,
                                    WifiP2pManager.GroupInfoListener listener) {
        WifiP2pGroup current = group == null ? null : new WifiP2pGroup(group);
        main.post(() -> listener.onGroupInfoAvailable(current));
    }

    @Implementation
    protected void requestConnectionInfo(WifiP2pManager.Channel channel,
                                         WifiP2pManager.ConnectionInfoListener listener) {
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = group != null;
        info.isGroupOwner = group != null && group.isGroupOwner();
        info.groupOwnerAddress = ownerAddress;
        main.post(() -> listener.onConnectionInfoAvailable(info));
    }

    @Implementation
    protected void addLocalService(WifiP2pManager.Channel channel, WifiP2pServiceInfo service,
                                   WifiP2pManager.ActionListener listener) {
        services.add(service);
        reply(listener, -1);
    }

    @Implementation
    protected void removeLocalService(WifiP2pManager.Channel channel, WifiP2pServiceInfo service,
                                      WifiP2pManager.ActionListener listener) {
        services.remove(service);
        reply(listener, -1);
    }

    private void reply(WifiP2pManager.ActionListener listener, int failure) {
        if (listener == null) return;
        main.post(() -> {
            if (failure < 0) listener.onSuccess();
            else listener.onFailure(failure);
        });
    }

    static String randomText(SecureRandom random, int length) {
        StringBuilder text = new StringBuilder(length);
        for (int index = 0; index < length; index++) {
            text.append("abcdefghijkmnpqrstuvwxyz23456789".charAt(random.nextInt(32)));
        }
        return text.toString();
    }

    private static ShadowConnectivityManager connectivity() {
        return Shadow.extract(RuntimeEnvironment.getApplication()
                .getSystemService(ConnectivityManager.class));
    }

    /** A client's address on a group whose owner is on wlan0's address: the one after it. */
    public static InetAddress clientAddress() {
        byte[] address = wlanAddress().getAddress();
        address[3]++;
        try {
            return InetAddress.getByAddress(address);
        } catch (UnknownHostException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private static InetAddress wlanAddress() {
        try {
            NetworkInterface wlan = NetworkInterface.getByName(INTERFACE);
            if (wlan == null || !wlan.isUp()) return null;
            for (InetAddress address : Collections.list(wlan.getInetAddresses())) {
                if (address instanceof Inet4Address) return address;
            }
        } catch (SocketException unreadable) {
            return null;
        }
        return null;
    }
}
