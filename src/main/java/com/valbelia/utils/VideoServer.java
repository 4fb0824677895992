/*
 * NanoHTTPD server on port 9999, started only on Android Q or later, that streams .mp4 files from
 * the app's external files directory. Each request path is treated as an absolute file path, made
 * canonical, and served only if it ends in .mp4 and lies under that directory; anything else, or
 * any error, returns the fixed not-found page.
 */
package com.valbelia.utils;

import android.os.Build;
import android.text.TextUtils;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class VideoServer extends NanoHTTPD {

    private static StringBuffer notFoundPage = new StringBuffer();

    static {
        notFoundPage.append("<!DOCTYPE html><html><body>");
        notFoundPage.append("Sorry,Can't Fount The Content!");
        notFoundPage.append("</body></html>\n");
    }

    private VideoServer(int port) {
        super(port);
    }

    /**
     * A failed start, such as the port already being bound, is only logged.
     */
    synchronized public static void launcher() {
        if (Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT) {
            try {
                new VideoServer(9999).start(SOCKET_READ_TIMEOUT, true);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    synchronized public Response serve(IHTTPSession session) {
        try {
            // Canonicalizing resolves "..", so a path like files/../x.mp4 fails the prefix check;
            // the trailing separator stops a sibling such as files2 from matching.
            File file = new File(session.getUri()).getCanonicalFile();
            if (!TextUtils.isEmpty(session.getUri()) && session.getUri().endsWith(".mp4")
                    && file.getPath().startsWith(KctApplication.application.getExternalFilesDir(null).getCanonicalPath() + File.separator)) {
                FileInputStream inputStream= new FileInputStream(file);
                // available() on the fresh stream is used as the response length.
                return newFixedLengthResponse(Response.Status.OK, "video/mp4", inputStream, inputStream.available());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/html", notFoundPage.toString());
    }
}
