package com.valbelia.utils;

import android.os.Build;
import android.text.TextUtils;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class VideoServer extends NanoHTTPD {

    private static StringBuffer buffer = new StringBuffer();

    static {
        buffer.append("<!DOCTYPE html><html><body>");
        buffer.append("Sorry,Can't Fount The Content!");
        buffer.append("</body></html>\n");
    }

    private VideoServer(int port) {
        super(port);
    }

    synchronized public static void launcher() {
        if (29 <= Build.VERSION.SDK_INT) {
            try {
                new VideoServer(9999).start(5000, true);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    synchronized public Response serve(IHTTPSession session) {
        try {
            File file = new File(session.getUri()).getCanonicalFile();
            if (!TextUtils.isEmpty(session.getUri()) && session.getUri().endsWith(".mp4")
                    && file.getPath().startsWith(KctApplication.application.getExternalFilesDir(null).getCanonicalPath() + File.separator)) {
                FileInputStream inputStream= new FileInputStream(file);
                return newFixedLengthResponse(Response.Status.OK, "video/mp4", inputStream, inputStream.available());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/html", buffer.toString());
    }
}
