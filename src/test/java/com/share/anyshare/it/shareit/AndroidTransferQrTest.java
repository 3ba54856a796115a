/*
 * Checks AndroidTransferQr's encoding of a ConnectionDescriptor. A receiver code must survive
 * encode and decode with its network name, passphrase and port intact, and with no shareitPeer. A
 * native-only hotspot code must keep its LOCAL_HOTSPOT mode and carry the version prefix. Decoding
 * must throw JSONException when a character is appended or the version is changed.
 */
package com.share.anyshare.it.shareit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.share.anyshare.it.connection.ConnectionDescriptor;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidTransferQrTest {
    private static final String TOKEN = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

    /**
     * A new descriptor is built on each call, so the comparisons check equal payloads rather than
     * one shared object.
     */
    private static ConnectionDescriptor receiver() {
        return new ConnectionDescriptor("192.0.2.1", 41234, TOKEN, "DIRECT-ab-Phone",
                "secret-pass", "peer-1", "Alice's phone", true);
    }

    @Test
    public void receiverCodeRoundTripsThroughTheShareitUrl() throws JSONException {
        // With false as the second argument, the decoded code holds only the native peer and
        // shareitPeer stays null.
        String code = AndroidTransferQr.encode(receiver(), false);

        AndroidTransferQr decoded = AndroidTransferQr.decode(code);

        assertNull(decoded.shareitPeer);
        // The whole payload is compared through toQrPayload, so any field lost on the way fails
        // here.
        assertEquals(receiver().toQrPayload(), decoded.nativePeer.toQrPayload());
        assertEquals("DIRECT-ab-Phone", decoded.nativePeer.networkName);
        assertEquals("secret-pass", decoded.nativePeer.passphrase);
        assertEquals(41234, decoded.nativePeer.port);
    }

    @Test
    public void nativeOnlyCodeKeepsModeAndRejectsTampering() throws JSONException {
        ConnectionDescriptor hotspot = new ConnectionDescriptor("192.0.2.1", 80, TOKEN, "AndroidShare_1",
                "password1", "peer-1", "Bob", false, ConnectionDescriptor.Mode.LOCAL_HOTSPOT);
        String code = AndroidTransferQr.encodeNativeOnly(hotspot);

        assertEquals(ConnectionDescriptor.Mode.LOCAL_HOTSPOT, AndroidTransferQr.decode(code).nativePeer.mode);
        // The prefix "sharelite:1." is 12 characters long, so substring(12) below is the body
        // without it.
        assertTrue(code.startsWith("sharelite:1."));
        // One extra character at the end must make decoding fail.
        assertThrows(JSONException.class, () -> AndroidTransferQr.decode(code + "A"));
        // The same body under version 2 must also fail to decode.
        assertThrows(JSONException.class, () -> AndroidTransferQr.decode("sharelite:2." + code.substring(12)));
    }
}
