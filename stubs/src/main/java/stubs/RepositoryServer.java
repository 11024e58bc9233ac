/*
 * Stand-in, not the real servers: one small HTTP server in place of the Nexus 3 server, the JFrog
 * Artifactory server, the npm registry and the target package repository that the migration
 * commands talk to. It answers only the calls those commands make, in the form they make them, and
 * computes every answer from the files of its data folder, where each top folder is one repository.
 * Maven files lie at their repository paths; an npm package lies in <package>/, its metadata in
 * <package>/package.json and its tarballs in <package>/-/. A repository holding a package.json is
 * an npm repository.
 */
package stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class RepositoryServer {

    private static final int PAGE_SIZE = 10;
    private static final String NPM_METADATA = "package.json";
    /**
     * Only the repo criterion, offset and limit are read from an AQL query, and any other criteria
     * are ignored. Artifactory applies all criteria of the find to its results.
     */
    private static final Pattern AQL_REPO = Pattern.compile("\"repo\"\\s*:\\s*\\{\\s*\"\\$eq\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern AQL_OFFSET = Pattern.compile("\\.offset\\((\\d+)\\)");
    private static final Pattern AQL_LIMIT = Pattern.compile("\\.limit\\((\\d+)\\)");

    private final Path data;
    private final String authorization;
    private final HttpServer server;

    /**
     * Starts serving at once on 127.0.0.1; port 0 takes a free port.
     */
    public RepositoryServer(int port, Path data, String username, String password) throws IOException {
        this.data = data.toAbsolutePath().normalize();
        this.authorization = "Basic " + Base64.getEncoder()
                .encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 4) {
            System.err.println("usage: java -jar stubs.jar PORT DATA_DIR USERNAME PASSWORD");
            System.exit(2);
        }
        RepositoryServer server = new RepositoryServer(Integer.parseInt(args[0]), Paths.get(args[1]), args[2], args[3]);
        System.out.println("serving " + server.data + " at http://127.0.0.1:" + server.getPort() + "/");
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"stubs\"");
                send(exchange, 401, "unauthorized");
                return;
            }
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/service/rest/v1/assets")) {
                listAssets(exchange);
            } else if (path.equals("/artifactory/api/search/aql")) {
                searchAql(exchange, new String(body, StandardCharsets.UTF_8));
            } else if (path.startsWith("/repository/") || path.startsWith("/artifactory/")) {
                serveRepository(exchange, path, body);
            } else {
                send(exchange, 404, "not found");
            }
        } catch (IOException | RuntimeException e) {
            send(exchange, 500, String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    /**
     * GET, HEAD and PUT under /repository/REPO/ and /artifactory/REPO/.
     */
    private void serveRepository(HttpExchange exchange, String path, byte[] body) throws IOException {
        String prefix = path.substring(0, path.indexOf('/', 1));
        String relative = path.substring(prefix.length() + 1);
        Path repo = repository(relative.split("/")[0]);
        Path target = data.resolve(relative).normalize();
        if (repo == null || !target.startsWith(repo)) {
            send(exchange, 404, "no such repository");
            return;
        }
        String method = exchange.getRequestMethod();
        if (method.equals("PUT")) {
            JSONObject publish = npmPublishDocument(body);
            if (publish != null) {
                publishNpm(exchange, target, publish);
            } else if (Files.exists(target)) {
                send(exchange, 409, relative + " already exists");
            } else {
                Files.createDirectories(target.getParent());
                Files.write(target, body);
                send(exchange, 201, "created");
            }
        } else if (!method.equals("GET") && !method.equals("HEAD")) {
            send(exchange, 405, "method not allowed");
        } else if (Files.isRegularFile(target.resolve(NPM_METADATA))) {
            String packageUrl = "http://" + exchange.getRequestHeaders().getFirst("Host") + prefix + "/"
                    + data.relativize(target).toString().replace('\\', '/');
            sendJson(exchange, npmMetadata(target, packageUrl).toJSONString());
        } else if (Files.isDirectory(target)) {
            try (Stream<Path> children = Files.list(target)) {
                send(exchange, 200, children.map(child -> child.getFileName().toString()).sorted()
                        .collect(Collectors.joining("\n")));
            }
        } else if (Files.isRegularFile(target)) {
            send(exchange, 200, Files.readAllBytes(target));
        } else {
            send(exchange, 404, "not found");
        }
    }

    /**
     * A package's stored metadata, each version's dist.tarball pointed at this server.
     */
    private static JSONObject npmMetadata(Path packageDir, String packageUrl) throws IOException {
        JSONObject metadata = JSON.parseObject(Files.readString(packageDir.resolve(NPM_METADATA)));
        JSONObject versions = metadata.getJSONObject("versions");
        if (versions != null) {
            for (String version : versions.keySet()) {
                JSONObject dist = versions.getJSONObject(version).getJSONObject("dist");
                if (dist != null && dist.getString("tarball") != null) {
                    dist.put("tarball", packageUrl + "/-/" + fileName(dist.getString("tarball")));
                }
            }
        }
        return metadata;
    }

    /**
     * The body as an npm publish document, or null when it is not one.
     */
    private static JSONObject npmPublishDocument(byte[] body) {
        if (body.length == 0 || body[0] != '{') {
            return null;
        }
        try {
            JSONObject document = JSON.parseObject(new String(body, StandardCharsets.UTF_8));
            return document.containsKey("versions") && document.containsKey("_attachments") ? document : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Adds the document's versions to the package's metadata and stores its attachments as tarballs.
     */
    private void publishNpm(HttpExchange exchange, Path packageDir, JSONObject publish) throws IOException {
        Path metadataFile = packageDir.resolve(NPM_METADATA);
        JSONObject metadata = Files.exists(metadataFile) ? JSON.parseObject(Files.readString(metadataFile)) : new JSONObject();
        JSONObject versions = metadata.containsKey("versions") ? metadata.getJSONObject("versions") : new JSONObject();
        JSONObject added = publish.getJSONObject("versions");
        for (String version : added.keySet()) {
            if (versions.containsKey(version)) {
                send(exchange, 409, "version " + version + " already exists");
                return;
            }
        }
        versions.putAll(added);
        for (Map.Entry<String, Object> entry : publish.entrySet()) {
            if (!entry.getKey().equals("_attachments")) {
                metadata.put(entry.getKey(), entry.getValue());
            }
        }
        metadata.put("versions", versions);
        Files.createDirectories(packageDir.resolve("-"));
        JSONObject attachments = publish.getJSONObject("_attachments");
        for (String name : attachments.keySet()) {
            Files.write(packageDir.resolve("-").resolve(fileName(name)),
                    Base64.getDecoder().decode(attachments.getJSONObject(name).getString("data")));
        }
        Files.writeString(metadataFile, JSON.toJSONString(metadata, true));
        send(exchange, 201, "published");
    }

    /**
     * Nexus 3 asset listing: PAGE_SIZE items a page, the continuation token being the next offset.
     */
    private void listAssets(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String name = query.get("repository");
        Path repo = repository(name);
        if (repo == null) {
            send(exchange, 404, "no such repository");
            return;
        }
        List<String> files = files(repo);
        boolean npm = files.stream().anyMatch(file -> fileName(file).equals(NPM_METADATA));
        String repoUrl = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/repository/" + name + "/";
        int from = Integer.parseInt(query.getOrDefault("continuationToken", "0"));
        JSONArray items = new JSONArray();
        for (String file : files.subList(Math.min(from, files.size()), Math.min(from + PAGE_SIZE, files.size()))) {
            // Items here carry no id or checksum, both of which Nexus 3 gives with each asset.
            JSONObject item = new JSONObject();
            item.put("repository", name);
            item.put("format", npm ? "npm" : "maven2");
            if (npm && fileName(file).equals(NPM_METADATA)) {
                String packageName = file.substring(0, file.length() - NPM_METADATA.length() - 1);
                item.put("path", "/" + packageName);
                item.put("downloadUrl", repoUrl + packageName);
                item.put("contentType", "application/json");
            } else {
                item.put("path", npm ? "/" + file : file);
                item.put("downloadUrl", repoUrl + file);
                String contentType = URLConnection.guessContentTypeFromName(file);
                item.put("contentType", npm ? "application/x-tgz" : contentType == null ? "application/octet-stream" : contentType);
            }
            String[] segments = file.split("/");
            int artifact = segments.length - 3;
            if (!npm && artifact > 0 && segments[segments.length - 1].startsWith(segments[artifact] + "-")) {
                JSONObject maven2 = new JSONObject();
                maven2.put("groupId", String.join(".", List.of(segments).subList(0, artifact)));
                maven2.put("artifactId", segments[artifact]);
                maven2.put("version", segments[artifact + 1]);
                item.put("maven2", maven2);
            }
            items.add(item);
        }
        JSONObject page = new JSONObject();
        page.put("items", items);
        page.put("continuationToken", from + PAGE_SIZE < files.size() ? String.valueOf(from + PAGE_SIZE) : null);
        sendJson(exchange, JSON.toJSONString(page, SerializerFeature.WriteMapNullValue));
    }

    /**
     * Artifactory AQL search: the files of the repository named in the query, within its offset and limit.
     */
    private void searchAql(HttpExchange exchange, String aql) throws IOException {
        Matcher name = AQL_REPO.matcher(aql);
        Path repo = name.find() ? repository(name.group(1)) : null;
        if (repo == null) {
            send(exchange, 400, "no repository in query");
            return;
        }
        Matcher offset = AQL_OFFSET.matcher(aql);
        Matcher limit = AQL_LIMIT.matcher(aql);
        List<String> files = files(repo);
        int from = Math.min(offset.find() ? Integer.parseInt(offset.group(1)) : 0, files.size());
        int to = limit.find() ? (int) Math.min((long) from + Long.parseLong(limit.group(1)), files.size()) : files.size();
        JSONArray results = new JSONArray();
        for (String file : files.subList(from, to)) {
            JSONObject result = new JSONObject();
            result.put("repo", name.group(1));
            result.put("path", file.contains("/") ? file.substring(0, file.lastIndexOf('/')) : ".");
            result.put("name", fileName(file));
            results.add(result);
        }
        JSONObject answer = new JSONObject();
        answer.put("results", results);
        sendJson(exchange, answer.toJSONString());
    }

    /**
     * The folder of a repository, or null when there is none of that name.
     */
    private Path repository(String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        Path repo = data.resolve(name).normalize();
        return repo.getParent().equals(data) && Files.isDirectory(repo) ? repo : null;
    }

    /**
     * The repository's files, as sorted paths relative to it.
     */
    private static List<String> files(Path repo) throws IOException {
        try (Stream<Path> paths = Files.walk(repo)) {
            return paths.filter(Files::isRegularFile).map(file -> repo.relativize(file).toString().replace('\\', '/'))
                    .sorted().collect(Collectors.toList());
        }
    }

    private static String fileName(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static void sendJson(HttpExchange exchange, String json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        send(exchange, 200, json);
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            exchange.getResponseBody().write(body);
        }
    }
}
