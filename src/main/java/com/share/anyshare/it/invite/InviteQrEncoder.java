/*
 * Wraps ZXing's QRCodeWriter to turn a non-empty string into a square QR bit matrix with fixed
 * hints.
 */
package com.share.anyshare.it.invite;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

public final class InviteQrEncoder {

    private InviteQrEncoder() {
    }

    @NonNull
    public static BitMatrix encode(
            @Nullable final String url,
            final int size
    ) throws WriterException {
        // An empty payload is rejected with IllegalArgumentException, which renderQr catches as a
        // RuntimeException.
        if (url == null || url.isEmpty()) {
            throw new IllegalArgumentException("QR payload required");
        }
        return new QRCodeWriter().encode(
                url,
                BarcodeFormat.QR_CODE,
                size,
                size,
                hints()
        );
    }

    /**
     * Level H error correction tolerates about 30% damage at the cost of a denser code. MARGIN 1
     * keeps a one-module quiet zone, and the character set fixes the text encoding.
     */
    @NonNull
    static Map<EncodeHintType, Object> hints() {
        final Map<EncodeHintType, Object> hints =
                new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        hints.put(EncodeHintType.MARGIN, 1);
        return hints;
    }
}
