package com.share.anyshare.it.webshare;

import java.io.File;
import java.io.IOException;

/** Returns a small PNG thumbnail for a file. */
public interface WebImageSource {
    byte[] png(String itemId, String displayName, File source) throws IOException;

    /**
     * Returns null instead of image bytes for every file.
     */
    WebImageSource NONE = (itemId, displayName, source) -> null;
}
