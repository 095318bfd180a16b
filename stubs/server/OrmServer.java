/*
 * Stands in for the servers the app talks to, for trying the app here: the update service
 * (checkUpdateUrl), the upload service, the usage-count log service (uploadOrmLogUrl) and plain
 * file downloads. Every answer is computed from the request and the files in the server folder
 * (release.properties, template/, sign_key.pem, uploads/, countlog/).
 *
 * Start it from the repo root (JDK 17, no build step):
 *     java stubs/server/OrmServer.java <port> [folder, default stubs/server]
 * It listens on 127.0.0.1:<port> and logs one line per request. Paths:
 *     /checkUpdate                       update check; /h5/www-<version>.zip the H5 template it offers
 *     /upload/register, /upload/getLastUploadPos.msp, /upload/fileUpload.msp   resumable upload service
 *     /upload/form                       chunks of the page's file uploader (cipFileUploader)
 *     /sword/x/statistic/getData         count log (the app's default path under rootUrl)
 *     any other GET                      a file of the folder
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class OrmServer {

    private final Path dir;
    /** H5 zips by version, built at each check so that the signed MD5 matches the bytes served. */
    private final Map<String, byte[]> zips = new ConcurrentHashMap<>();

    private OrmServer(Path dir) {
        this.dir = dir;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.out.println("usage: java stubs/server/OrmServer.java <port> [folder]");
            System.exit(1);
        }
        Path dir = Paths.get(args.length > 1 ? args[1] : "stubs/server").toAbsolutePath().normalize();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        http.createContext("/", new OrmServer(dir)::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        System.out.println("serving " + dir + " on http://127.0.0.1:" + args[0] + "/");
    }

    /** Routes a request to its service and logs the outcome. */
    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String outcome;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            byte[] zip = path.startsWith("/h5/www-") ? zips.get(path.substring(8).replaceFirst("\\.zip$", "")) : null;
            outcome = switch (path) {
                case "/checkUpdate" -> checkUpdate(ex, params(ex, body));
                case "/upload/register" -> uploadRegister(ex, params(ex, body));
                case "/upload/getLastUploadPos.msp" -> uploadRaw(ex, params(ex, body), null);
                case "/upload/fileUpload.msp" -> uploadRaw(ex, params(ex, body), body);
                case "/upload/form" -> uploadForm(ex, multipart(ex, body));
                case "/sword/x/statistic/getData" -> countLog(ex, params(ex, body));
                default -> zip != null ? send(ex, 200, "application/zip", zip) : staticFile(ex, path);
            };
        } catch (Exception e) {
            outcome = send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8)) + " " + e;
        }
        System.out.println(ex.getRequestMethod() + " " + path + " -> " + outcome);
    }

    /** The update check, answered from release.properties in the form CheckHttp parses. */
    private String checkUpdate(HttpExchange ex, Map<String, String> args) throws Exception {
        Properties rel = load(dir.resolve("release.properties"));
        long appCode = lastNumber(args.getOrDefault("appCode", ""));
        String h5Code = args.getOrDefault("h5Code", "");
        if (appCode < lastNumber(rel.getProperty("minAppVersionCode", "0"))) {
            return json(ex, 200, "{\"model\":{\"data\":{\"status\":\"1001\",\"message\":"
                    + quote("This app version is no longer supported. Please install the latest version.") + "}}}",
                    "1001 app code " + appCode + " blocked");
        }
        List<String> offers = new ArrayList<>();
        long relCode = lastNumber(rel.getProperty("appVersionCode", "0"));
        String h5Ver = rel.getProperty("h5Version", "").trim();
        boolean newApp = relCode > appCode;
        boolean newH5 = !h5Ver.isEmpty() && (h5Code.isEmpty() || compareVersions(h5Ver, h5Code) > 0);
        if (newApp) {
            String downUrl = "market".equals(rel.getProperty("downloadType", "http").trim())
                    ? "market://details?id=" + args.getOrDefault("bundleId", "")
                    : base(ex) + "/" + rel.getProperty("apkFile", "app.apk").trim();
            offers.add("\"appVersion\":{\"downUrl\":" + quote(downUrl) + ",\"verCode\":"
                    + quote(rel.getProperty("appVersionName", "").trim() + "." + relCode) + ",\"desc\":" + quote(rel.getProperty("appDesc", ""))
                    + ",\"forceType\":" + lastNumber(rel.getProperty("forceType", "0"))
                    + ",\"installType\":" + lastNumber(rel.getProperty("installType", "0")) + "}");
        }
        if (newH5) {
            byte[] zip = buildZip(dir.resolve(rel.getProperty("templateDir", "template").trim()), h5Ver);
            zips.put(h5Ver, zip);
            String md5 = md5Hex(zip);
            offers.add("\"h5Version\":{\"downUrl\":" + quote(base(ex) + "/h5/www-" + h5Ver + ".zip") + ",\"verCode\":" + quote(h5Ver)
                    + ",\"desc\":" + quote(rel.getProperty("h5Desc", "")) + ",\"md5\":\"" + md5 + "\",\"sign\":\"" + sign(md5) + "\"}");
        }
        // 1000 with neither entry: the app finds nothing to update and goes on
        String status = "\"status\":\"1000\",\"message\":" + (offers.isEmpty() ? "\"no update\"" : "\"update available\",");
        return json(ex, 200, "{\"model\":{\"data\":{" + status + String.join(",", offers) + "}}}",
                (offers.isEmpty() ? "1000 no update" : "1000 offers" + (newApp ? " app " + relCode : "") + (newH5 ? " h5 " + h5Ver : ""))
                        + " to app " + appCode + ", h5 '" + h5Code + "'");
    }

    /** Zips the template folder as www/... entries, with app.json's h5Version set to version. */
    private static byte[] buildZip(Path template, String version) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(template)) {
            files = walk.filter(Files::isRegularFile).sorted().toList();
        }
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Path file : files) {
                String name = template.relativize(file).toString().replace('\\', '/');
                byte[] bytes = Files.readAllBytes(file);
                if (name.equals("www/config/app.json")) {
                    bytes = new String(bytes, StandardCharsets.UTF_8).replaceFirst("(\"h5Version\"\\s*:\\s*)\"[^\"]*\"",
                            "$1\"" + Matcher.quoteReplacement(version) + "\"").getBytes(StandardCharsets.UTF_8);
                }
                ZipEntry entry = new ZipEntry(name);
                entry.setTimeLocal(LocalDateTime.of(2024, 1, 1, 0, 0));
                zip.putNextEntry(entry);
                zip.write(bytes);
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    /** Base64 SHA256withRSA signature of the MD5 text with sign_key.pem, as RSAUtils.verify checks it. */
    private String sign(String md5) throws Exception {
        String pem = Files.readString(dir.resolve("sign_key.pem")).replaceAll("-----[A-Z ]+-----|\\s", "");
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem))));
        s.update(md5.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(s.sign());
    }

    /** Upload registration (IUploaderTask.initUpload): names the upload, gives the URL base and params. */
    private synchronized String uploadRegister(HttpExchange ex, Map<String, String> args) throws Exception {
        String name = args.getOrDefault("fileName", "file");
        String id = safe(args.getOrDefault("fileMd5", "") + "_" + name);
        saveMeta(id, Map.of("fileName", name, "fileSize", args.getOrDefault("fileSize", "0"), "md5", args.getOrDefault("fileMd5", "")));
        return json(ex, 200, "{\"code\":\"UP-00000\",\"URL\":" + quote(base(ex) + "/upload/") + ",\"PARAM\":" + quote("id=" + id)
                + ",\"ID\":" + quote(id) + "}", "registered " + id);
    }

    /**
     * The position query (chunk null) or a raw chunk sent at startPos..endPos: a chunk is stored if
     * it starts at the bytes held, else refused. UP-00013 answers once the file is whole.
     */
    private synchronized String uploadRaw(HttpExchange ex, Map<String, String> args, byte[] chunk) throws Exception {
        String id = safe(args.getOrDefault("id", ""));
        Properties meta = load(uploads().resolve(id + ".properties"));
        long held = held(id);
        if (meta.isEmpty()) {
            return json(ex, 200, "{\"code\":\"UP-00004\",\"message\":\"unknown upload\"}", "unknown upload " + id);
        }
        if (chunk != null) {
            long start = lastNumber(args.getOrDefault("startPos", "-1"));
            long end = lastNumber(args.getOrDefault("endPos", "-1"));
            if (start != held || end - start != chunk.length) {
                return json(ex, 200, "{\"code\":\"UP-00011\",\"message\":" + quote("chunk " + start + ".." + end + " does not follow the "
                        + held + " bytes held") + "}", "refused " + start + ".." + end + ", holds " + held);
            }
            Files.write(uploads().resolve(id), chunk, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            held += chunk.length;
        }
        String code = whole(id, meta) ? "UP-00013" : "UP-00000";
        return json(ex, 200, "{\"code\":\"" + code + "\",\"START\":" + held + ",\"END\":" + held + ",\"ID\":" + quote(id) + "}",
                code + " holds " + held);
    }

    /** A multipart chunk from the page's file uploader: chunk 0 starts the file, chunk i goes at i * chunkSize. */
    private synchronized String uploadForm(HttpExchange ex, Map<String, String> form) throws Exception {
        int chunk = (int) lastNumber(form.getOrDefault("chunk", "0"));
        String id = safe(form.getOrDefault("md5", "") + "_" + form.getOrDefault("fileId", ""));
        if (chunk == 0) {
            saveMeta(id, form);
            Files.deleteIfExists(uploads().resolve(id));
        }
        Properties meta = load(uploads().resolve(id + ".properties"));
        long held = held(id);
        long offset = chunk * lastNumber(meta.getProperty("chunkSize", "-1"));
        if (meta.isEmpty() || offset != held) {
            return json(ex, 200, "{\"model\":{\"status\":\"0\",\"message\":" + quote("chunk " + chunk + " does not follow the "
                    + held + " bytes held") + "}}", "refused chunk " + chunk + ", holds " + held);
        }
        byte[] data = form.getOrDefault("file", "").getBytes(StandardCharsets.ISO_8859_1);
        Files.write(uploads().resolve(id), data, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        held += data.length;
        String message = whole(id, meta) ? "done" : "ok";
        return json(ex, 200, "{\"model\":{\"status\":\"1\",\"message\":\"" + message + "\",\"data\":{\"id\":" + quote(id)
                + ",\"size\":" + held + "}}}", "chunk " + chunk + " " + message + ", holds " + held);
    }

    /** Whole when the registered size is reached, or, with no size known, when the MD5 matches. */
    private boolean whole(String id, Properties meta) throws Exception {
        long size = lastNumber(meta.getProperty("fileSize", "0"));
        Path file = uploads().resolve(id);
        return size > 0 ? held(id) == size
                : Files.exists(file) && md5Hex(Files.readAllBytes(file)).equalsIgnoreCase(meta.getProperty("md5", ""));
    }

    private Path uploads() throws IOException {
        return Files.createDirectories(dir.resolve("uploads"));
    }

    private long held(String id) throws IOException {
        Path file = uploads().resolve(id);
        return Files.exists(file) ? Files.size(file) : 0;
    }

    /** Records an upload's fileName, fileExt, fileSize, chunkSize and md5 in uploads/<id>.properties. */
    private void saveMeta(String id, Map<String, String> values) throws IOException {
        Properties meta = new Properties();
        for (String key : new String[]{"fileName", "fileExt", "fileSize", "chunkSize", "md5"}) {
            meta.setProperty(key, values.getOrDefault(key, ""));
        }
        try (Writer w = Files.newBufferedWriter(uploads().resolve(id + ".properties"), StandardCharsets.UTF_8)) {
            meta.store(w, "upload " + id);
        }
    }

    /** Appends the posted logs to countlog/events.log, one line per event, and answers with time1/time2. */
    private synchronized String countLog(HttpExchange ex, Map<String, String> args) throws Exception {
        List<String> events = jsonArrayItems(args.getOrDefault("logs", ""));
        if (events == null) {
            return json(ex, 400, "{\"model\":{\"status\":\"0\",\"message\":\"logs missing or not a JSON array\"}}", "400 bad logs");
        }
        String device;
        try { // deviceInfo is DES-encrypted JSON, as DesUtils.encrypt(json, "YOUR_DES_KEY") makes it
            Cipher c = Cipher.getInstance("DES/CBC/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec("YOUR_DES_KEY".getBytes(
                    StandardCharsets.UTF_8))), new IvParameterSpec("12345678".getBytes(StandardCharsets.UTF_8)));
            device = new String(c.doFinal(Base64.getMimeDecoder().decode(args.getOrDefault("deviceInfo", ""))),
                    StandardCharsets.UTF_8).replaceAll("[\r\n]", " ");
        } catch (Exception e) {
            device = "";
        }
        StringBuilder lines = new StringBuilder();
        for (String event : events) {
            lines.append("{\"received\":").append(System.currentTimeMillis()).append(",\"device\":")
                    .append(device.isEmpty() ? "null" : device).append(",\"event\":").append(event).append("}\n");
        }
        Files.writeString(Files.createDirectories(dir.resolve("countlog")).resolve("events.log"), lines,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        Properties rel = load(dir.resolve("release.properties"));
        return json(ex, 200, "{\"model\":{\"status\":\"1\",\"message\":\"ok\",\"data\":{\"time1\":"
                + lastNumber(rel.getProperty("time1", "1")) + ",\"time2\":" + lastNumber(rel.getProperty("time2", "1")) + "}}}",
                "logged " + events.size() + " events");
    }

    /** The items of a JSON array as text, or null if text is not an array. */
    private static List<String> jsonArrayItems(String text) {
        String s = text.trim();
        if (!s.startsWith("[") || !s.endsWith("]")) {
            return null;
        }
        List<String> items = new ArrayList<>();
        int depth = 0;
        int from = 1;
        for (int i = 1; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"') {
                while (s.charAt(++i) != '"') {
                    i += s.charAt(i) == '\\' ? 1 : 0;
                }
            } else if (c == '{' || c == '[' || ((c == '}' || c == ']') && depth > 0)) {
                depth += c == '{' || c == '[' ? 1 : -1;
            } else if (depth == 0 && (c == ',' || i == s.length() - 1) && !s.substring(from, i).isBlank()) {
                items.add(s.substring(from, i).trim());
                from = i + 1;
            }
        }
        return items;
    }

    /** Any other GET: a file in the server folder (but not the signing key). */
    private String staticFile(HttpExchange ex, String path) throws IOException {
        Path file = dir.resolve(path.replaceFirst("^/+", "")).normalize();
        if (!"GET".equals(ex.getRequestMethod()) || !file.startsWith(dir) || !Files.isRegularFile(file)
                || file.toString().endsWith(".pem")) {
            return send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
        String type = Files.probeContentType(file);
        return send(ex, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file));
    }

    /** A properties file (UTF-8); empty if it does not exist. */
    private static Properties load(Path file) throws IOException {
        Properties p = new Properties();
        if (Files.exists(file)) {
            try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                p.load(r);
            }
        }
        return p;
    }

    /** The URL of this server as the client reached it. */
    private static String base(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return "http://" + (host == null ? "127.0.0.1:" + ex.getLocalAddress().getPort() : host);
    }

    /** Query parameters plus, for a form post, those of the body. */
    private static Map<String, String> params(HttpExchange ex, byte[] body) {
        Map<String, String> map = new LinkedHashMap<>();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).toLowerCase();
        String form = type.startsWith("application/x-www-form-urlencoded") ? new String(body, StandardCharsets.UTF_8) : "";
        for (String pair : (ex.getRequestURI().getRawQuery() + "&" + form).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    /** The fields of a multipart/form-data body; file parts as ISO-8859-1 text, so that their bytes survive. */
    private static Map<String, String> multipart(HttpExchange ex, byte[] body) {
        Map<String, String> parts = new LinkedHashMap<>();
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
        if (b.find()) {
            Pattern name = Pattern.compile("[;\\s]name=\"([^\"]*)\"");
            for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + b.group(1)))) {
                int head = part.indexOf("\r\n\r\n");
                Matcher m = name.matcher(head < 0 ? "" : part.substring(0, head));
                if (m.find()) {
                    String content = part.substring(head + 4).replaceFirst("\r\n\\z", "");
                    parts.put(m.group(1), part.substring(0, head).contains("filename=") ? content
                            : new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                }
            }
        }
        return parts;
    }

    /** The number after the last dot ("1.0.0.3" gives 3); 0 if there is none. */
    private static long lastNumber(String text) {
        try {
            return Long.parseLong(text.substring(text.lastIndexOf('.') + 1).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Compares dotted version numbers; missing or non-numeric parts count as 0. */
    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Long.compare(i < x.length ? lastNumber(x[i]) : 0, i < y.length ? lastNumber(y[i]) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    /** Lower-case hex MD5, as FileUtils.getFileMD5 gives it. */
    private static String md5Hex(byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
    }

    /** Keeps an upload id to letters, digits, '.', '_' and '-', so that it names a file in uploads/. */
    private static String safe(String id) {
        return id.replaceAll("[^A-Za-z0-9._-]", "_").replaceAll("^\\.", "_");
    }

    /** A JSON string literal. */
    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r")
                .replace("\t", "\\t") + "\"";
    }

    private static String json(HttpExchange ex, int code, String body, String outcome) throws IOException {
        send(ex, code, "application/json;charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
        return outcome;
    }

    private static String send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
        return code + " " + body.length + " bytes";
    }
}
