/*
 * Turns an invite payload into a 600x600 black-on-white bitmap through InviteQrEncoder. It also
 * exposes the package-private Wi-Fi payload builder to callers outside this package.
 */
package com.share.anyshare.it.invite.hotspot;

import android.graphics.Bitmap;

import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.share.anyshare.it.invite.InviteQrEncoder;

public final class InviteHotspotQr {
    static final int ENCODER_SIZE = 600;

    private InviteHotspotQr() {}

    public static String wifiPayload(String ssid, String passphrase) {
        return InviteHotspotPresentation.wifiQrPayload(ssid, passphrase);
    }

    public static Bitmap encode(String payload) throws WriterException {
        final BitMatrix matrix = InviteQrEncoder.encode(payload, ENCODER_SIZE);
        // A row-major ARGB array where index is y*size+x. Set modules become opaque black and all
        // others opaque white.
        final int[] pixels = new int[ENCODER_SIZE * ENCODER_SIZE];
        for (int y = 0; y < ENCODER_SIZE; y++) {
            for (int x = 0; x < ENCODER_SIZE; x++) {
                pixels[y * ENCODER_SIZE + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
            }
        }
        return Bitmap.createBitmap(pixels, ENCODER_SIZE, ENCODER_SIZE, Bitmap.Config.ARGB_8888);
    }
}
