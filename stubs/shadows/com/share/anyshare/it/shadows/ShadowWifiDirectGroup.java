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
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pServiceRequest;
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
import java.nio.charset.StandardCharsets;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
 * services are registered and removed, and service discovery finds them: every phone of the test
 * JVM advertises through this one radio, so each discoverServices on a channel holding a service
 * request answers, as the air would, with the PTR and TXT records of the registered services
 * (decoded from the records the platform builds for the supplicant), from a nearby device's
 * address. Replies come on the main looper.
 */
@Implements(WifiP2pManager.class)
public class ShadowWifiDirectGroup extends ShadowWifiP2pManager {
    private static final String INTERFACE = "wlan0";
    private static final String NEARBY_DEVICE = "02:77:00:00:00:02";
    private static final String CLIENT_INTERFACE = "p2p-wlan0-0";
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<WifiP2pServiceInfo> services = new ArrayList<>();
    private final Map<WifiP2pManager.Channel, WifiP2pManager.DnsSdServiceResponseListener> ptrListeners =
            new HashMap<>();
    private final Map<WifiP2pManager.Channel, WifiP2pManager.DnsSdTxtRecordListener> txtListeners =
            new HashMap<>();
    private final Set<WifiP2pManager.Channel> serviceRequests = new HashSet<>();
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

    @Implementation
    protected void setDnsSdResponseListeners(WifiP2pManager.Channel channel,
                                             WifiP2pManager.DnsSdServiceResponseListener ptr,
                                             WifiP2pManager.DnsSdTxtRecordListener txt) {
        ptrListeners.put(channel, ptr);
        txtListeners.put(channel, txt);
    }

    @Implementation
    protected void addServiceRequest(WifiP2pManager.Channel channel, WifiP2pServiceRequest request,
                                     WifiP2pManager.ActionListener listener) {
        serviceRequests.add(channel);
        reply(listener, -1);
    }

    @Implementation
    protected void removeServiceRequest(WifiP2pManager.Channel channel, WifiP2pServiceRequest request,
                                        WifiP2pManager.ActionListener listener) {
        serviceRequests.remove(channel);
        reply(listener, -1);
    }

    @Implementation
    protected void discoverServices(WifiP2pManager.Channel channel,
                                    WifiP2pManager.ActionListener listener) {
        if (!serviceRequests.contains(channel)) {
            reply(listener, WifiP2pManager.NO_SERVICE_REQUESTS);
            return;
        }
        reply(listener, -1);
        WifiP2pDevice nearby = new WifiP2pDevice();
        nearby.deviceAddress = NEARBY_DEVICE;
        for (WifiP2pServiceInfo service : new ArrayList<>(services)) {
            // Each record reads "bonjour <query: name, type, version> <response data>", in hex.
            for (String record : service.getSupplicantQueryList()) {
                String[] parts = record.split(" ");
                int[] at = {0};
                String name = dnsName(parts[1], at);
                int type = Integer.parseInt(parts[1].substring(at[0], at[0] + 4), 16);
                main.post(() -> {
                    if (type == WifiP2pDnsSdServiceInfo.DNS_TYPE_PTR && ptrListeners.get(channel) != null) {
                        // The answer is the instance label, then a pointer back to the query's name.
                        String instance = dnsName(parts[2], new int[1]);
                        ptrListeners.get(channel).onDnsSdServiceAvailable(
                                instance.substring(0, instance.length() - 1), name, nearby);
                    } else if (type == WifiP2pDnsSdServiceInfo.DNS_TYPE_TXT && txtListeners.get(channel) != null) {
                        txtListeners.get(channel).onDnsSdTxtRecordAvailable(name, txt(parts[2]), nearby);
                    }
                });
            }
        }
    }

    /** Labels from at[0] up to a zero or a pointer into the names every query shares. */
    private static String dnsName(String hex, int[] at) {
        StringBuilder name = new StringBuilder();
        while (at[0] < hex.length()) {
            int length = Integer.parseInt(hex.substring(at[0], at[0] + 2), 16);
            if (length == 0) {
                at[0] += 2;
                break;
            }
            if (length >= 0xc0) {
                String pointer = hex.substring(at[0], at[0] + 4);
                at[0] += 4;
                name.append(pointer.equals("c00c") ? "_tcp.local."
                        : pointer.equals("c011") ? "local." : pointer.equals("c01c") ? "_udp.local." : "");
                break;
            }
            name.append(new String(bytes(hex.substring(at[0] + 2, at[0] + 2 + 2 * length)),
                    StandardCharsets.UTF_8)).append('.');
            at[0] += 2 + 2 * length;
        }
        return name.toString();
    }

    private static Map<String, String> txt(String hex) {
        Map<String, String> values = new LinkedHashMap<>();
        byte[] data = bytes(hex);
        for (int at = 0; at < data.length && data[at] != 0; at += 1 + (data[at] & 0xff)) {
            String entry = new String(data, at + 1, data[at] & 0xff, StandardCharsets.UTF_8);
            int equals = entry.indexOf('=');
            values.put(equals < 0 ? entry : entry.substring(0, equals),
                    equals < 0 ? "" : entry.substring(equals + 1));
        }
        return values;
    }

    private static byte[] bytes(String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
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
