/*
 * doInBackground fetches and parses off the main thread and records failure in the url and
 * errorCode fields instead of throwing. onPostExecute then reads those fields to decide whether
 * onError precedes onResult. fetchStatusPage does the HTTP work and parseStatusLine the text work;
 * parseStatusLine is static and needs no task instance.
 */
package com.mivorio.dev241078.app226678;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status from its SHOUTcast v1 server: execute(streamUrl) reads
 * http://host:port/7.html of the stream's host and passes the parsed status to the listener on the
 * main thread. When the page cannot be fetched the listener gets onError(url, -1), when it cannot
 * be parsed onError(url, -3), and then onResult(TrackInfo2.empty()). A cancelled task calls
 * nothing.
 */
public class StreamInfoTask extends TrackInfoTask<String, TrackInfo2> {
    /**
     * Values handed to onError; an errorCode of 0 means no error.
     */
    static final int ERROR_FETCH = -1;
    static final int ERROR_PARSE = -3;

    public interface ResultListener {
        void onResult(TrackInfo2 trackInfo);

        /**
         * The default is a no-op, so a listener may implement only onResult.
         */
        default void onError(String url, int errorCode) {
        }
    }

    private final ResultListener listener;
    private String url;
    /**
     * Written in doInBackground and read in onPostExecute; errorCode keeps its initial 0 unless
     * one of the two errors is hit.
     */
    private int errorCode;

    public StreamInfoTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo2 doInBackground(String... params) {
        // Exactly one url is read; execute() with no argument throws
        // ArrayIndexOutOfBoundsException here.
        url = params[0];
        String html;
        try {
            html = fetchStatusPage(url);
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = ERROR_FETCH;
            // Failures return TrackInfo2.empty() rather than null, so onResult never gets null
            // from this method.
            return TrackInfo2.empty();
        }
        TrackInfo2 info = parseStatusLine(html);
        if (info == null) {
            errorCode = ERROR_PARSE;
            return TrackInfo2.empty();
        }
        return info;
    }

    @Override
    protected void onPostExecute(TrackInfo2 trackInfo) {
        if (errorCode != 0) {
            listener.onError(url, errorCode);
        }
        listener.onResult(trackInfo);
    }

    /**
     * Reads /7.html from the stream's host and port. A SHOUTcast v1 server answers it only to a
     * browser's user agent (others get the stream), hence the Mozilla agent.
     */
    private static String fetchStatusPage(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        // Only the protocol, host and port of the stream url are kept; its path and query are
        // dropped. A port of -1, meaning none was given, makes the URL use the protocol's default
        // port.
        URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) status.openConnection();
        // Connecting and each read may wait up to 10,000 ms before a SocketTimeoutException. That
        // is an IOException, so it ends as ERROR_FETCH.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int code = connection.getResponseCode();
            // Any status other than 200 becomes an IOException and so reports ERROR_FETCH.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " from " + status);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            in.close();
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Parses the status line "CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
     * UNIQUELISTENERS,BITRATE,SONGTITLE" inside the page's body; the song title is the rest of the
     * line and may hold commas. Returns null when the line has fewer fields or a number is not one.
     */
    static TrackInfo2 parseStatusLine(String html) {
        String line = html;
        int start = line.indexOf("<body>");
        int end = line.lastIndexOf("</body>");
        // The text is cut to the body only when both tags are present and in order; otherwise the
        // whole page is parsed as the line.
        if (start >= 0 && end > start) {
            line = line.substring(start + "<body>".length(), end);
        }
        // The limit of 7 keeps commas in the title: "3,1,10,100,5,128,A, B" splits into six
        // numbers and "A, B".
        String[] fields = line.trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            TrackInfo2 info = new TrackInfo2();
            // Each number is trimmed first, so " 128" parses, while "128kbps" throws and the
            // method returns null.
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.songTitle = fields[6];
            return info;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
