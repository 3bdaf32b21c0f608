// Stand-in for the story server, which can't be had here: serves the files of the
// content folder on 127.0.0.1 with the same API the app calls, so the app can be run
// and checked locally. JDK APIs only (HttpServer, java.util.zip, javax.xml DOM).
package storyserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class StoryServer {
    private static final String NAME = "[A-Za-z0-9_]+";
    private static final Pattern STORY_FILE = Pattern.compile(
            "/files/(" + NAME + ")/(new\\.xml|idata\\.dat|(" + NAME + ")_icon\\.png|sdata_(" + NAME + ")\\.dat)");
    private static final String ERROR = "{\"status\":\"ERROR\",\"data\":[]}";

    private final File content;
    private final HttpServer server;
    private final String base;

    public StoryServer(File contentDir) throws IOException {
        content = contentDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", this::handle);
        server.start();
    }

    public String getMainUrl() {
        return base + "/api_new/storytales/index.php?view=";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/api_new/storytales/index.php")) {
                send(ex, 200, "application/json", api(query(ex.getRequestURI().getRawQuery())));
                return;
            }
            byte[] body = null;
            Matcher m = STORY_FILE.matcher(path);
            if (path.equals("/files/catalog_en.dat")) {
                body = zip(new File(content, "catalog"));
            } else if (m.matches()) {
                File story = new File(content, "stories/" + m.group(1));
                String file = m.group(2);
                if (file.equals("new.xml")) body = read(new File(story, "new.xml"));
                else if (file.equals("idata.dat")) body = zip(new File(story, "images"));
                else if (m.group(3) != null && m.group(3).equals(m.group(1))) body = read(new File(story, "icon.png"));
                else if (m.group(4) != null) body = zip(new File(story, "sounds/" + m.group(4)));
            }
            if (body == null) ex.sendResponseHeaders(404, -1);
            else send(ex, 200, contentType(path), body);
        } catch (Exception e) {
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private static String contentType(String path) {
        return path.endsWith(".xml") ? "text/xml; charset=utf-8"
                : path.endsWith(".png") ? "image/png" : "application/octet-stream";
    }

    private byte[] api(Map<String, String> q) throws Exception {
        String task = q.get("task"), id = q.get("story_id"), lang = q.get("language");
        String json = ERROR;
        if ("story".equals(q.get("view")) && "getVersion".equals(task)) {
            String version = new String(read(new File(content, "version.txt")), StandardCharsets.UTF_8).trim();
            json = "{\"status\":\"OK\",\"data\":[{\"version\":\"" + esc(version)
                    + "\",\"catalog_file\":\"" + base + "/files/catalog_en.dat\"}]}";
        } else if ("story".equals(q.get("view")) && "getStory".equals(task)
                && id != null && id.matches(NAME) && lang != null && lang.matches(NAME)
                && new File(content, "stories/" + id + "/sounds/" + lang).isDirectory()) {
            String files = base + "/files/" + id + "/";
            json = "{\"status\":\"OK\",\"data\":[{\"story_id\":\"" + esc(id)
                    + "\",\"story_price\":\"" + esc(price(id))
                    + "\",\"xml_file\":\"" + files + "new.xml"
                    + "\",\"image_file\":\"" + files + "idata.dat"
                    + "\",\"icon_file\":\"" + files + id + "_icon.png"
                    + "\",\"sound_file\":\"" + files + "sdata_" + lang + ".dat\"}]}";
        }
        return json.getBytes(StandardCharsets.UTF_8);
    }

    private String price(String id) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(content, "catalog/eng.xml")).getDocumentElement();
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && id.equals(((Element) n).getAttribute("id"))) {
                return ((Element) n).getAttribute("price");
            }
        }
        return "0";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static String esc(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static byte[] read(File f) throws IOException {
        return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
    }

    /** Zips the plain files of a folder (flat entry names, sorted); null if it's not a folder. */
    private static byte[] zip(File dir) throws IOException {
        File[] files = dir.listFiles(File::isFile);
        if (files == null) return null;
        Arrays.sort(files);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File f : files) {
                zip.putNextEntry(new ZipEntry(f.getName()));
                zip.write(Files.readAllBytes(f.toPath()));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
