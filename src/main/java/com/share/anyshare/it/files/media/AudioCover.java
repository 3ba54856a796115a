/*
 * Wraps a non-null path string as a value object whose equality, hash code and text form all come
 * from that string alone.
 */
package com.share.anyshare.it.files.media;

import java.util.Objects;

public final class AudioCover {
    private final String path;

    public AudioCover(String path) {
        // A null path fails here with a NullPointerException, so equals and hashCode can use path
        // without null checks.
        this.path = Objects.requireNonNull(path, "path");
    }

    public String path() {
        return path;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof AudioCover && path.equals(((AudioCover) other).path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return path;
    }
}
