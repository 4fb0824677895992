package com.valbelia.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.DataInputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Scanner;

public class VideoServerTest extends AppTest {

    /**
     * Five-second connect and read timeouts turn a server that never answers into a failure
     * instead of a hang.
     */
    private static HttpURLConnection get(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:9999" + path).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        return connection;
    }

    /**
     * Asserts 404 and returns the whole error body, since the \A delimiter makes Scanner read
     * everything as one token.
     */
    private static String notFound(String path) throws Exception {
        HttpURLConnection connection = get(path);
        assertEquals(404, connection.getResponseCode());
        try (Scanner body = new Scanner(connection.getErrorStream(), "UTF-8").useDelimiter("\\A")) {
            return body.next();
        }
    }

    @Test
    public void servesLocalVideosByTheirPath() throws Exception {
        start();
        // The file gets a unique name in the lessons folder; byte i holds i mod 256, so a dropped
        // or misordered range fails the comparison.
        File video = File.createTempFile("lesson", ".mp4", activity.getExternalFilesDir("lessons"));
        byte[] bytes = new byte[10000];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) i;
        }
        Files.write(video.toPath(), bytes);

        HttpURLConnection connection = get(video.getAbsolutePath());
        assertEquals(200, connection.getResponseCode());
        assertEquals("video/mp4", connection.getContentType());
        // Content-Length sizes the buffer, and readFully fails if fewer bytes arrive.
        byte[] received = new byte[connection.getContentLength()];
        try (DataInputStream in = new DataInputStream(connection.getInputStream())) {
            in.readFully(received);
        }
        assertArrayEquals(bytes, received);

        // A .txt file outside the app's files is refused.
        File text = File.createTempFile("lesson", ".txt");
        assertTrue(notFound(text.getAbsolutePath()).contains("Sorry,Can't Fount The Content!"));
        // Once deleted, the same .mp4 path gets the exact 404 page, trailing newline included.
        assertTrue(video.delete());
        assertEquals("<!DOCTYPE html><html><body>Sorry,Can't Fount The Content!</body></html>\n", notFound(video.getAbsolutePath()));
    }

    @Test
    public void servesNoVideoOutsideTheAppsFiles() throws Exception {
        start();
        File outside = File.createTempFile("other", ".mp4");
        Files.write(outside.toPath(), new byte[]{1, 2, 3});
        notFound(outside.getAbsolutePath());
        // A path that starts inside the lessons folder but climbs out with ".." to the same
        // outside file must also be refused.
        notFound(activity.getExternalFilesDir("lessons").getAbsolutePath() + "/../../../../../../.." + outside.getAbsolutePath());
        assertTrue(outside.delete());
    }
}
