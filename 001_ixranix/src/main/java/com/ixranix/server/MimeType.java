/*
 * Holds the content-type strings used for OPDS feeds, ebook and comic formats, images and web
 * fonts. toString returns the raw string, so a constant can be passed wherever a content-type
 * string is expected.
 */
package com.ixranix.server;

public enum MimeType {

    OPDS_CATALOG("application/atom+xml;profile=opds-catalog"),
    SEARCH("application/opensearchdescription+xml"),

    /**
     * Acquisition and navigation feeds differ only in the kind parameter.
     */
    ACQUISITION("application/atom+xml; profile=opds-catalog; kind=acquisition"),
    NAVIGATION("application/atom+xml; profile=opds-catalog; kind=navigation"),

    EPUB_FILE("application/epub+zip"),
    MOBI_FILE("application/x-mobipocket-ebook"),
    AZW_FILE("application/vnd.amazon.ebook"),
    PDF_FILE("application/pdf"),
    /**
     * Generic binary type used for archive downloads.
     */
    ARCHIVE_FILE("application/octet-stream"),

    JPEG_FILE("image/jpeg"),
    DJVU_FILE("image/vnd.djvu"),

    EOT_FILE("application/vnd.ms-fontobject"),
    OTF_FILE("application/font-sfnt"),
    /**
     * OTF and TTF share the same string.
     */
    TTF_FILE("application/font-sfnt"),
    WOFF_FILE("application/font-woff"),
    WOFF2_FILE("application/font-woff2"),

    FB2_FILE("application/x-fictionbook+xml"),
    FB2ZIP_FILE("application/x-zip-compressed-fb2"),

    CBR_FILE("application/vnd.comicbook-rar"),
    CBZ_FILE("application/vnd.comicbook+zip");

    private final String mimeType;

    private MimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    @Override
    public String toString() {
        return mimeType;
    }

}
