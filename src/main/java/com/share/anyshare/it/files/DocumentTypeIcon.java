/*
 * Maps a file name to a document type by the text after its last dot, compared case-insensitively.
 * A name with no usable extension, or an extension not listed, gives UNKNOWN.
 */
package com.share.anyshare.it.files;

import java.util.Locale;

public final class DocumentTypeIcon {
    public enum Type {
        TXT,
        PDF,
        DOC,
        PPT,
        XLS,
        ZIP,
        RAR,
        VCF,
        MOBI,
        UNKNOWN
    }

    private DocumentTypeIcon() {
    }

    public static Type classify(String fileName) {
        String extension = suffix(fileName);
        if (extension == null) {
            return Type.UNKNOWN;
        }
        // Locale.ENGLISH keeps the lower-casing independent of the device locale, so "PDF" matches
        // "pdf" on every locale.
        switch (extension.toLowerCase(Locale.ENGLISH)) {
            case "txt":
                return Type.TXT;
            case "pdf":
                return Type.PDF;
            case "doc":
            case "docx":
                return Type.DOC;
            case "ppt":
            case "pptx":
                return Type.PPT;
            case "xls":
            case "xlsx":
                return Type.XLS;
            case "zip":
                return Type.ZIP;
            case "rar":
                return Type.RAR;
            case "vcf":
                return Type.VCF;
            case "mobi":
                return Type.MOBI;
            default:
                return Type.UNKNOWN;
        }
    }

    private static String suffix(String fileName) {
        // No dot or a trailing dot gives null. Otherwise only the last segment counts, so
        // "notes.tar.gz" yields "gz" and ".txt" yields "txt".
        return fileName == null || !fileName.contains(".")
                || fileName.endsWith(".")
                ? null
                : fileName.substring(fileName.lastIndexOf('.') + 1);
    }
}
