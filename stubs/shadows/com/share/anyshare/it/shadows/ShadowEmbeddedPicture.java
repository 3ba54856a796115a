/*
 * Reads album art only from the first APIC frame of an ID3v2.3 or 2.4 tag at the start of a file
 * set by path, so other data sources and formats give null, unlike Android, whose retriever also
 * returns MP4 and FLAC cover art.
 */
package com.share.anyshare.it.shadows;

import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stands in for the platform media decoder's MediaMetadataRetriever.getEmbeddedPicture, which
 * Robolectric's own shadow lacks: the album art is read from the ID3v2 (2.3/2.4) APIC frame of the
 * file given to setDataSource(path); other files have none.
 */
@Implements(MediaMetadataRetriever.class)
public class ShadowEmbeddedPicture extends ShadowMediaMetadataRetriever {
    private String path;

    @Implementation
    @Override
    protected void setDataSource(String path) {
        super.setDataSource(path);
        this.path = path;
    }

    @Implementation
    protected byte[] getEmbeddedPicture() {
        byte[] tag;
        try {
            tag = path == null ? new byte[0] : Files.readAllBytes(Paths.get(path));
        } catch (IOException e) {
            return null;
        }
        if (tag.length < 10 || !new String(tag, 0, 3, StandardCharsets.ISO_8859_1).equals("ID3")) return null;
        int version = tag[3];
        int end = Math.min(tag.length, 10 + syncsafe(tag, 6));
        for (int at = 10; at + 10 <= end; ) {
            String id = new String(tag, at, 4, StandardCharsets.ISO_8859_1);
            int size = version >= 4 ? syncsafe(tag, at + 4) : (tag[at + 4] & 0xff) << 24
                    | (tag[at + 5] & 0xff) << 16 | (tag[at + 6] & 0xff) << 8 | tag[at + 7] & 0xff;
            int body = at + 10;
            if (size <= 0 || body + size > end) return null;
            if (id.equals("APIC")) {
                // encoding, MIME type\0, picture type, description\0 (\0\0 in UTF-16), data
                int encoding = tag[body];
                int i = body + 1;
                while (i < body + size && tag[i] != 0) i++;
                i += 2;
                int terminator = encoding == 1 || encoding == 2 ? 2 : 1;
                while (i + terminator <= body + size && !(tag[i] == 0 && tag[i + terminator - 1] == 0)) i += terminator;
                i += terminator;
                return i >= body + size ? null : java.util.Arrays.copyOfRange(tag, i, body + size);
            }
            at = body + size;
        }
        return null;
    }

    private static int syncsafe(byte[] bytes, int at) {
        return (bytes[at] & 0x7f) << 21 | (bytes[at + 1] & 0x7f) << 14 | (bytes[at + 2] & 0x7f) << 7
                | bytes[at + 3] & 0x7f;
    }
}
