/*
 * An immutable value that PageLoader.load builds once per call; its three final fields are set
 * only by the constructor.
 */
package com.ixronia.Cheikh_Khalid_AlRachid;

/**
 * What PageLoader.load got for a live stream: its SHOUTcast status page and its genre.
 */
final class PageResult {

    /** The status page's text; null when no page was read. */
    public final String html;

    /** The HTTP status of the status page, or PageLoader.ERROR_IO when it could not be fetched. */
    public final int responseCode;

    /** The stream's "icy-genre" header; "" when it has none or could not be asked. */
    public final String genre;

    PageResult(String html, int responseCode, String genre) {
        this.html = html;
        this.responseCode = responseCode;
        this.genre = genre;
    }
}
