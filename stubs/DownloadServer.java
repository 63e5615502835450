/*
 * Stand-in for the download server and its checksum gateway, which are not to be had here. It
 * serves the files of one folder, with byte ranges, and at <path>.checksum.json the checksum
 * description of a file, computed from the file in parts of a given size.
 *
 * java stubs/DownloadServer.java <folder> <port> [partSize]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.Executors;

public class DownloadServer {

    private static final String CHECKSUM = ".checksum.json";

    public static void main(String[] args) throws IOException {
        int partSize = args.length > 2 ? Integer.parseInt(args[2]) : 1024 * 1024;
        HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]), partSize);
        System.out.println("serving " + args[0] + " on port " + server.getAddress().getPort());
    }

    public static HttpServer start(File folder, int port, int partSize) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try {
                String path = exchange.getRequestURI().getPath();
                boolean checksum = path.endsWith(CHECKSUM);
                File file = new File(folder, checksum ? path.substring(0, path.length() - CHECKSUM.length()) : path);
                if (!file.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                } else if (checksum) {
                    byte[] body = describe(path.substring(1, path.length() - CHECKSUM.length()), file, partSize);
                    exchange.getResponseHeaders().set("Content-Type", "application/json");
                    exchange.sendResponseHeaders(200, body.length);
                    exchange.getResponseBody().write(body);
                } else {
                    sendFile(exchange, file);
                }
            } catch (Exception e) {
                // the client went away, or the file could not be read
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    /** The whole file (200), or the bytes of "Range: bytes=a-b" or "bytes=a-" (206, or 416). */
    private static void sendFile(HttpExchange exchange, File file) throws IOException {
        long length = file.length();
        long from = 0;
        long to = length - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        int status = 200;
        if (range != null && range.startsWith("bytes=")) {
            String[] bounds = range.substring(6).split("-", -1);
            from = Long.parseLong(bounds[0].trim());
            if (!bounds[1].trim().isEmpty()) {
                to = Math.min(to, Long.parseLong(bounds[1].trim()));
            }
            if (from >= length) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
        }
        long count = to - from + 1;
        exchange.sendResponseHeaders(status, count == 0 ? -1 : count);
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(from);
            OutputStream out = exchange.getResponseBody();
            byte[] buffer = new byte[16 * 1024];
            while (count > 0) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, count));
                out.write(buffer, 0, n);
                count -= n;
            }
        }
    }

    /** {"name", "checksum" of the whole file, "shards": [{"checksum" of a part, "segmentTo" its end}]} */
    private static byte[] describe(String name, File file, int partSize) throws Exception {
        byte[] data = Files.readAllBytes(file.toPath());
        StringBuilder shards = new StringBuilder();
        for (int from = 0; from < data.length; from += partSize) {
            int to = Math.min(data.length, from + partSize);
            shards.append(shards.length() == 0 ? "" : ",")
                    .append("{\"checksum\":\"").append(md5(Arrays.copyOfRange(data, from, to)))
                    .append("\",\"segmentTo\":").append(to).append('}');
        }
        String json = "{\"name\":\"" + name + "\",\"checksum\":\"" + md5(data) + "\",\"shards\":[" + shards + "]}";
        return json.getBytes(StandardCharsets.UTF_8);
    }

    private static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
