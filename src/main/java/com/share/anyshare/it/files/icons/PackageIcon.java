/*
 * Value key naming an icon either by installed package name or by an APK or APK-set path. Factory
 * methods reject blank input and canonicalize the path, so different spellings of one file give
 * equal keys. equals and hashCode use all three fields, which suits the key's role as a Glide
 * cache key.
 */
package com.share.anyshare.it.files.icons;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

/**
 * Immutable key for Android package icons.
 */
public final class PackageIcon {
    public enum Kind { INSTALLED, ARCHIVE }

    private final Kind kind;
    private final String packageName;
    private final String canonicalPath;

    private PackageIcon(Kind kind, String packageName, String canonicalPath) {
        this.kind = kind;
        this.packageName = packageName;
        this.canonicalPath = canonicalPath;
    }

    /** Creates an icon key for an installed package. */
    public static PackageIcon installed(String packageName, String archivePath) {
        // The path is required and canonicalized even here, so a blank path throws although icon
        // loading for installed packages reads only the name.
        return new PackageIcon(Kind.INSTALLED, requirePackageName(packageName), canonicalize(archivePath));
    }

    /** Creates an icon key for an APK or APK-set archive. */
    public static PackageIcon archive(String archivePath) {
        // An empty package name keeps equals and hashCode free of nulls.
        return new PackageIcon(Kind.ARCHIVE, "", canonicalize(archivePath));
    }

    /** Identifies split-package archives by their .apks suffix. */
    public static boolean isArchiveSet(String name) {
        // Case-insensitive suffix test: "Game.APKS" passes, while "apks" gives offset -1, and
        // regionMatches returns false.
        return name != null && name.regionMatches(true, name.length() - 5, ".apks", 0, 5);
    }

    public Kind getKind() {
        return kind;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getCanonicalPath() {
        return canonicalPath;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof PackageIcon)) {
            return false;
        }
        PackageIcon other = (PackageIcon) object;
        return kind == other.kind
                && packageName.equals(other.packageName)
                && canonicalPath.equals(other.canonicalPath);
    }

    @Override
    public int hashCode() {
        return Objects.hash(kind, packageName, canonicalPath);
    }

    @Override
    public String toString() {
        return "PackageIcon{" + kind
                + ", packageName='" + packageName + '\''
                + ", canonicalPath='" + canonicalPath + '\'' + '}';
    }

    private static String requirePackageName(String packageName) {
        // Names with surrounding whitespace fail the trim comparison, e.g. " com.app"; an empty
        // name passes that comparison and is caught by isEmpty.
        if (packageName == null || !packageName.equals(packageName.trim()) || packageName.isEmpty()) {
            throw new IllegalArgumentException("Installed package name required");
        }
        return packageName;
    }

    private static String canonicalize(String path) {
        if (path == null || path.trim().isEmpty()) {
            throw new IllegalArgumentException("Package archive path required");
        }
        try {
            // Resolves relative and "." or ".." segments against the working directory, e.g.
            // "/a/./b.apk" becomes "/a/b.apk", and may also resolve symbolic links.
            return new File(path).getCanonicalPath();
        } catch (IOException exception) {
            throw new IllegalArgumentException("Package archive path cannot be canonicalized", exception);
        }
    }
}
