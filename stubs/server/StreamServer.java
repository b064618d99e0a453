/*
 * StreamServer: a stand-in, run on this machine, for the stations' outside SHOUTcast-style stream
 * servers. JDK only; it listens on the loopback address 127.0.0.1 and nowhere else.
 *
 * Start (JDK 17 single-file launch, from the repository root):
 *     java stubs/server/StreamServer.java [port] [folder] [key=value ...]
 * port defaults to 8000 (0 picks a free one), folder to stubs/server. Settings come from
 * folder/server.properties and then from key=value arguments: title (the song title), bitrate
 * (kbit/s, an MPEG-1 Layer III rate), maxlisteners, seconds (length of the generated track).
 * The first line printed is "StreamServer: http://127.0.0.1:<port>/stream".
 *
 * It serves:
 *     /stream, / and /;    the audio, looped at the configured bitrate until the listener leaves
 *                          (503 when maxlisteners are listening)
 *     /7.html              the SHOUTcast v1 status line, from the server's own state:
 *                          <html><body>CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE</body></html>
 *     /files/silence.mp3   the track, to download
 *     /files/stream.pls    playlist files pointing back at this server's /stream
 *     /files/stream.m3u
 *     /files/<name>        any other plain file of the folder
 * The audio is silence: MPEG-1 Layer III mono 44.1 kHz frames with empty side info and no main
 * data, which a decoder plays as silence; it is generated in memory, nothing is written to disk.
 */

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

public class StreamServer {
    private static final int[] MPEG1_LAYER3_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};

    private final int port;
    private final File folder;
    private final String title;
    private final int bitrate;
    private final int maxListeners;
    private final byte[] frame;
    private final byte[] track;

    private final Set<String> uniqueAddresses = new HashSet<>();
    private int currentListeners;
    private int peakListeners;

    StreamServer(int port, File folder, Properties settings) {
        this.port = port;
        this.folder = folder;
        this.title = settings.getProperty("title", "Stand-in stream");
        this.bitrate = Integer.parseInt(settings.getProperty("bitrate", "128").trim());
        this.maxListeners = Integer.parseInt(settings.getProperty("maxlisteners", "32").trim());
        this.frame = silentFrame(bitrate);
        int seconds = Integer.parseInt(settings.getProperty("seconds", "2").trim());
        int frames = (int) Math.ceil(seconds * 44100.0 / 1152);
        this.track = new byte[frames * frame.length];
        for (int i = 0; i < frames; i++) {
            System.arraycopy(frame, 0, track, i * frame.length, frame.length);
        }
    }

    /** One MPEG-1 Layer III frame (44.1 kHz, mono, no CRC) of silence at the given bitrate. */
    static byte[] silentFrame(int kbps) {
        int index = -1;
        for (int i = 1; i < MPEG1_LAYER3_KBPS.length; i++) {
            if (MPEG1_LAYER3_KBPS[i] == kbps) {
                index = i;
            }
        }
        if (index < 0) {
            throw new IllegalArgumentException("bitrate " + kbps + " is not an MPEG-1 Layer III bitrate");
        }
        byte[] frame = new byte[144 * kbps * 1000 / 44100];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) (index << 4);
        frame[3] = (byte) 0xC0;
        return frame;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        File folder = new File(args.length > 1 ? args[1] : "stubs/server");
        Properties settings = new Properties();
        File file = new File(folder, "server.properties");
        if (file.isFile()) {
            try (InputStreamReader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                settings.load(in);
            }
        }
        for (int i = 2; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            settings.setProperty(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new StreamServer(server.getLocalPort(), folder, settings).serve(server);
    }

    void serve(ServerSocket server) throws IOException {
        System.out.println("StreamServer: http://127.0.0.1:" + port + "/stream");
        System.out.flush();
        while (true) {
            final Socket socket = server.accept();
            Thread thread = new Thread(() -> handle(socket));
            thread.setDaemon(true);
            thread.start();
        }
    }

    private void handle(Socket socket) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String request = in.readLine();
            // Request headers are read and dropped, so a client asking for Icy-MetaData gets plain
            // audio with no interleaved title blocks, whereas a SHOUTcast server then inserts
            // metadata every icy-metaint bytes.
            for (String header = in.readLine(); header != null && header.length() > 0; header = in.readLine()) {
                // headers are not used
            }
            if (request == null) {
                return;
            }
            String[] parts = request.split(" ");
            String path = parts.length > 1 ? parts[1] : "/";
            if (path.indexOf('?') >= 0) {
                path = path.substring(0, path.indexOf('?'));
            }
            OutputStream out = s.getOutputStream();
            if (path.equals("/stream") || path.equals("/") || path.equals("/;")) {
                stream(s, out);
            } else if (path.equals("/7.html")) {
                respond(out, "200 OK", "text/html; charset=UTF-8", statusPage().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/files/")) {
                file(out, path.substring("/files/".length()));
            } else {
                respond(out, "404 Not Found", "text/plain", "not found\n".getBytes(StandardCharsets.US_ASCII));
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    synchronized String statusPage() {
        // The second field is fixed at 1 here, while a SHOUTcast server reports in that field
        // whether a source is connected to it.
        return "<html><body>" + currentListeners + ",1," + peakListeners + "," + maxListeners + ","
                + uniqueAddresses.size() + "," + bitrate + "," + title + "</body></html>";
    }

    private void stream(Socket socket, OutputStream out) throws IOException {
        synchronized (this) {
            if (currentListeners >= maxListeners) {
                respond(out, "503 Service Unavailable", "text/plain", "server full\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueAddresses.add(socket.getInetAddress().getHostAddress());
        }
        try {
            // The reply is an HTTP/1.0 status line with no icy-name, icy-br or icy-metaint
            // headers, where a SHOUTcast v1 server answers ICY 200 OK with such headers.
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nCache-Control: no-cache\r\n"
                    + "Connection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            // Paced as a listener plays it: each frame holds 1152 samples at 44.1 kHz.
            long started = System.nanoTime();
            long frames = 0;
            while (true) {
                out.write(frame);
                out.flush();
                frames++;
                long due = started + frames * 1152L * 1000000000L / 44100;
                long wait = (due - System.nanoTime()) / 1000000L;
                if (wait > 0) {
                    Thread.sleep(wait);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    private void file(OutputStream out, String name) throws IOException {
        String stream = "http://127.0.0.1:" + port + "/stream";
        if (name.equals("silence.mp3")) {
            respond(out, "200 OK", "audio/mpeg", track);
        } else if (name.equals("stream.pls")) {
            respond(out, "200 OK", "audio/x-scpls", ("[playlist]\nNumberOfEntries=1\nFile1=" + stream
                    + "\nTitle1=" + title + "\nLength1=-1\nVersion=2\n").getBytes(StandardCharsets.UTF_8));
        } else if (name.equals("stream.m3u")) {
            respond(out, "200 OK", "audio/x-mpegurl", ("#EXTM3U\n#EXTINF:-1," + title + "\n" + stream + "\n")
                    .getBytes(StandardCharsets.UTF_8));
        } else if (name.matches("[A-Za-z0-9_-][A-Za-z0-9._-]*") && new File(folder, name).isFile()) {
            respond(out, "200 OK", contentType(name), Files.readAllBytes(new File(folder, name).toPath()));
        } else {
            respond(out, "404 Not Found", "text/plain", "not found\n".getBytes(StandardCharsets.US_ASCII));
        }
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (lower.endsWith(".wav")) {
            return "audio/wav";
        } else if (lower.endsWith(".pls")) {
            return "audio/x-scpls";
        } else if (lower.endsWith(".m3u")) {
            return "audio/x-mpegurl";
        }
        return "application/octet-stream";
    }

    private static void respond(OutputStream out, String status, String type, byte[] body) throws IOException {
        out.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }
}
