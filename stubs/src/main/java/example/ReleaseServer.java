// Stand-in for the GitHub release API (host): serves the latest release and its assets from a local folder,
// laid out <owner>/<repo>/<tag>/<asset files>, on 127.0.0.1 only.
package example;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

public class ReleaseServer {
    private static final Logger LOGGER = LoggerFactory.getLogger(ReleaseServer.class);

    public static HttpServer start(Path folder, int port) throws IOException {
        Path root = folder.toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                LOGGER.info("{} {}", exchange.getRequestMethod(), exchange.getRequestURI());
                handle(root, server.getAddress().getPort(), exchange);
            } catch (Exception e) {
                LOGGER.warn("Request failed: {}", exchange.getRequestURI(), e);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: ReleaseServer <folder> [port]");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8765;
        HttpServer server = start(Path.of(args[0]), port);
        System.out.println("http://127.0.0.1:" + server.getAddress().getPort());
    }

    private static void handle(Path root, int port, HttpExchange exchange) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod())) {
            notFound(exchange);
            return;
        }
        String[] parts = segments(exchange.getRequestURI().getPath());
        if (parts == null) {
            notFound(exchange);
            return;
        }
        if (parts.length == 5 && parts[0].equals("repos") && parts[3].equals("releases") && parts[4].equals("latest")) {
            latest(root, port, parts[1], parts[2], exchange);
        } else if (parts.length == 5 && parts[0].equals("download")) {
            download(root.resolve(parts[1]).resolve(parts[2]).resolve(parts[3]).resolve(parts[4]), exchange);
        } else {
            notFound(exchange);
        }
    }

    /** Splits the path into its segments; null when a segment is empty, "." or "..", or holds a separator. */
    private static String[] segments(String path) {
        String trimmed = path.startsWith("/") ? path.substring(1) : path;
        String[] parts = trimmed.split("/", -1);
        for (String part : parts) {
            if (part.isEmpty() || part.equals(".") || part.equals("..") || part.contains("\\") || part.indexOf('\0') >= 0) {
                return null;
            }
        }
        return parts;
    }

    private static void latest(Path root, int port, String owner, String repo, HttpExchange exchange) throws IOException {
        Path repoDir = root.resolve(owner).resolve(repo);
        if (!Files.isDirectory(repoDir)) {
            notFound(exchange);
            return;
        }
        // GitHub picks the latest release by creation date and skips drafts and prereleases, but
        // here the tag folder with the newest modification time wins; on equal times the greater
        // name wins by string order, so v1.2 beats v1.10.
        Path newest = null;
        FileTime newestTime = null;
        try (Stream<Path> tags = Files.list(repoDir)) {
            for (Path tag : tags.filter(Files::isDirectory).toList()) {
                FileTime time = Files.getLastModifiedTime(tag);
                int byTime = newestTime == null ? 1 : time.compareTo(newestTime);
                if (byTime > 0 || (byTime == 0 && tag.getFileName().toString().compareTo(newest.getFileName().toString()) > 0)) {
                    newest = tag;
                    newestTime = time;
                }
            }
        }
        if (newest == null) {
            notFound(exchange);
            return;
        }
        String tagName = newest.getFileName().toString();
        List<String> files = new ArrayList<>();
        try (Stream<Path> assets = Files.list(newest)) {
            assets.filter(Files::isRegularFile).map(p -> p.getFileName().toString()).forEach(files::add);
        }
        files.sort(Comparator.naturalOrder());
        JsonArray assetArray = new JsonArray();
        for (String file : files) {
            JsonObject asset = new JsonObject();
            asset.addProperty("name", file);
            asset.addProperty("browser_download_url", downloadUrl(port, owner, repo, tagName, file));
            assetArray.add(asset);
        }
        // A GitHub release object carries many more fields; here only tag_name and each asset's
        // name and browser_download_url are sent.
        JsonObject release = new JsonObject();
        release.addProperty("tag_name", tagName);
        release.add("assets", assetArray);
        byte[] body = release.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String downloadUrl(int port, String owner, String repo, String tag, String file) {
        String path = "/download/" + owner + "/" + repo + "/" + tag + "/" + file;
        try {
            return new URI("http", null, "127.0.0.1", port, path, null, null).toASCIIString();
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(path, e);
        }
    }

    /**
     * GitHub answers an asset download with a redirect to another host, but here the file bytes
     * are sent directly with status 200.
     */
    private static void download(Path file, HttpExchange exchange) throws IOException {
        if (!Files.isRegularFile(file)) {
            notFound(exchange);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, Files.size(file));
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file, out);
        }
    }

    /**
     * GitHub returns a JSON error object for unknown paths, but this stub sends plain text, for
     * non-GET methods too.
     */
    private static void notFound(HttpExchange exchange) throws IOException {
        byte[] body = "Not Found".getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(404, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
