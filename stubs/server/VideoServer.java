// Stand-in for the video server, which can't be had here: JDK only. It keeps each user's uploads
// in a folder of its own under its storage folder and lists them, answering as the app expects.
// Start: java stubs/server/VideoServer.java [port, default 8086] [folder, default target/server]
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class VideoServer {
    private static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("\\bfilename=\"([^\"]*)\"");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8086;
        File root = new File(args.length > 1 ? args[1] : "target/server");
        start(port, root);
        System.out.println("video server on http://localhost:" + port + "/, storing in " + root);
    }

    public static HttpServer start(int port, File root) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/uploadVideo", exchange -> answer(exchange, upload(exchange, root)));
        server.createContext("/myList", exchange -> answer(exchange, list(exchange, root)));
        server.start();
        return server;
    }

    /** Takes the multipart form: userId, videoFile, and imageFile when given. */
    static String upload(HttpExchange exchange, File root) throws IOException {
        Map<String, String> names = new HashMap<>();
        Map<String, byte[]> parts = multipart(exchange, names);
        String missing = !parts.containsKey("userId") ? "userId" : !parts.containsKey("videoFile") ? "videoFile" : null;
        if (missing != null) {
            return reply("1", quote(missing + " is missing."));
        }
        File user = new File(root, new String(parts.get("userId"), UTF_8));
        save(new File(user, "videos"), names.get("videoFile"), parts.get("videoFile"));
        if (parts.containsKey("imageFile")) {
            save(new File(user, "images"), names.get("imageFile"), parts.get("imageFile"));
        }
        return reply("0", quote("Video uploaded successfully."));
    }

    /** Takes the form field userId and lists the videos stored for that user. */
    static String list(HttpExchange exchange, File root) throws IOException {
        String user = null;
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2 && URLDecoder.decode(keyValue[0], UTF_8).equals("userId")) {
                user = URLDecoder.decode(keyValue[1], UTF_8);
            }
        }
        String[] videos = user == null ? null : new File(root, user + File.separator + "videos").list();
        if (videos == null || videos.length == 0) {
            return reply("1", quote("No videos found for this user."));
        }
        StringBuilder msg = new StringBuilder("[");
        for (String video : videos) {
            msg.append(msg.length() > 1 ? "," : "").append("{\"videoFile\":").append(quote("uploads/" + user + "/videos/" + video)).append("}");
        }
        return reply("0", msg.append("]").toString());
    }

    /** Splits a multipart/form-data body into part bodies by field name; file names go to names. */
    static Map<String, byte[]> multipart(HttpExchange exchange, Map<String, String> names) throws IOException {
        Map<String, byte[]> parts = new HashMap<>();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.contains("boundary=")) {
            return parts;
        }
        String boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
        byte[] delimiter = ("\r\n--" + boundary).getBytes(ISO_8859_1);
        // A leading CRLF lets the first delimiter match like the others.
        byte[] body = ("\r\n" + new String(exchange.getRequestBody().readAllBytes(), ISO_8859_1)).getBytes(ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int head = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, head);
            int blank = indexOf(body, "\r\n\r\n".getBytes(ISO_8859_1), head);
            if (next < 0 || blank < 0 || blank > next) {
                break;
            }
            String headers = new String(body, head, blank - head, ISO_8859_1);
            Matcher name = NAME.matcher(headers);
            if (name.find()) {
                parts.put(name.group(1), Arrays.copyOfRange(body, blank + 4, next));
                Matcher filename = FILENAME.matcher(headers);
                if (filename.find()) {
                    names.put(name.group(1), new File(filename.group(1)).getName());
                }
            }
            start = next;
        }
        return parts;
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = from; i <= data.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }

    static void save(File dir, String name, byte[] data) throws IOException {
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(data);
        }
    }

    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static String reply(String error, String msg) {
        return "{\"error\":\"" + error + "\",\"msg\":" + msg + "}";
    }

    static void answer(HttpExchange exchange, String json) throws IOException {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + json);
        byte[] bytes = json.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
