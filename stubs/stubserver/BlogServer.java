// Stand-in for the blog's server: serves the RSS feed, one post's feed, the database snapshot built from the feed, images and the IP-country answer on localhost.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

public class BlogServer {

    public static final int PORT = 8765;
    private static final String DATA = "stubs/data/";
    private static final String XML = "text/xml; charset=UTF-8";
    // Item tags stored as text, in the order of the columns of the INSERT below.
    private static final String[] TAGS = {"guid", "pubDate", "title", "link", "description", "content|encoded",
            "author", "package", "app_title", "not_available_countries", "rating", "version", "youtube_id"};
    private static final Pattern ITEM = Pattern.compile("(?s)<item>.*?</item>");
    private static final Pattern POST = Pattern.compile("/([^/]+)/(feed/)?");

    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Set<String> failing = ConcurrentHashMap.newKeySet();
    private final String feed;
    private final byte[] db;

    private BlogServer(int port) throws Exception {
        feed = Files.readString(Path.of(DATA + "feed.xml"));
        db = buildDb();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        server.start();
    }

    public static BlogServer start(int port) {
        try {
            return new BlogServer(port);
        } catch (Exception e) {
            throw new IllegalStateException("Blog server could not start", e);
        }
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** Requests whose path starts with the prefix answer HTTP 500 until heal(). */
    public void fail(String pathPrefix) {
        failing.add(pathPrefix);
    }

    public void heal() {
        failing.clear();
    }

    public static void main(String[] args) {
        start(PORT);
        System.out.println("Blog server on http://localhost:" + PORT + "/feed/");
    }

    /**
     * Writes every item but the newest into the tables Sugar makes for AppArticle, AppCategory and
     * AppArticleCategoryNM (oldest first, so ids grow with the date), as the app would store them.
     */
    private byte[] buildDb() throws Exception {
        Path file = Files.createTempFile("blog_v1", ".db");
        Class.forName("org.sqlite.JDBC"); // registers the driver for this class loader (each Robolectric sandbox has its own)
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + file); Statement st = c.createStatement()) {
            st.executeUpdate("PRAGMA user_version = 1");
            st.executeUpdate("CREATE TABLE APP_ARTICLE (ID INTEGER PRIMARY KEY AUTOINCREMENT, GUID TEXT, PUB_DATE TEXT, DATE TEXT,"
                    + " TITLE TEXT, LINK TEXT, DESCRIPTION TEXT, CONTENT TEXT, CHECKED INTEGER, AUTHOR TEXT, PACKAGE_ID TEXT,"
                    + " THUMBNAIL TEXT, APP_TITLE TEXT, NOT_AVAILABLE_COUNTRIES TEXT, RATING TEXT, VERSION TEXT, YOUTUBE_ID TEXT,"
                    + " IS_NEW INTEGER, DISABLED INTEGER, PLAYED_SECONDS INTEGER, TOTAL_SECONDS INTEGER)");
            st.executeUpdate("CREATE TABLE APP_CATEGORY (ID INTEGER PRIMARY KEY AUTOINCREMENT, NAME TEXT)");
            st.executeUpdate("CREATE TABLE APP_ARTICLE_CATEGORY_NM (ID INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " APP_ARTICLEID INTEGER, APP_CATEGORYID INTEGER)");
            PreparedStatement article = c.prepareStatement("INSERT INTO APP_ARTICLE (GUID, PUB_DATE, TITLE, LINK,"
                    + " DESCRIPTION, CONTENT, AUTHOR, PACKAGE_ID, APP_TITLE, NOT_AVAILABLE_COUNTRIES, RATING, VERSION,"
                    + " YOUTUBE_ID, ID, DATE, THUMBNAIL, CHECKED, IS_NEW, DISABLED, PLAYED_SECONDS, TOTAL_SECONDS)"
                    + " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,1,0,0,0,0)");
            PreparedStatement category = c.prepareStatement("INSERT INTO APP_CATEGORY (ID, NAME) VALUES (?,?)");
            PreparedStatement link = c.prepareStatement("INSERT INTO APP_ARTICLE_CATEGORY_NM (APP_ARTICLEID, APP_CATEGORYID) VALUES (?,?)");
            Map<String, Integer> categories = new HashMap<>();
            Elements items = Jsoup.parse(feed, "", Parser.xmlParser()).select("item");
            for (int i = items.size() - 1, id = 1; i >= 1; i--, id++) {
                Element item = items.get(i);
                for (int t = 0; t < TAGS.length; t++) {
                    article.setString(t + 1, item.select(TAGS[t]).text());
                }
                article.setInt(14, id);
                article.setString(15, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(
                        new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH).parse(item.select("pubDate").text())));
                article.setString(16, item.select("media|content").attr("url"));
                article.executeUpdate();
                for (Element e : item.select("category")) {
                    String name = Normalizer.normalize(e.text(), Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
                    Integer category_id = categories.get(name);
                    if (category_id == null) {
                        category_id = categories.size() + 1;
                        categories.put(name, category_id);
                        category.setInt(1, category_id);
                        category.setString(2, name);
                        category.executeUpdate();
                    }
                    link.setInt(1, id);
                    link.setInt(2, category_id);
                    link.executeUpdate();
                }
            }
        }
        byte[] bytes = Files.readAllBytes(file);
        Files.delete(file);
        return bytes;
    }

    /** The feed item whose link is the post link of the slug, or null. */
    private String findItem(String slug) {
        Matcher m = ITEM.matcher(feed);
        while (m.find()) {
            if (m.group().contains("<link>http://localhost:" + PORT + "/" + slug + "/</link>")) return m.group();
        }
        return null;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int code = 200;
        String type = "text/html; charset=UTF-8";
        String text = null;
        byte[] body = null;
        Matcher post = POST.matcher(path);
        if (failing.stream().anyMatch(path::startsWith)) {
            code = 500;
        } else if (path.equals("/feed/")) {
            type = XML;
            text = feed;
        } else if (path.equals("/db/blog_v1.db") || path.equals("/storage/db/blog_v1.db")) {
            type = "application/x-sqlite3";
            body = db;
        } else if (path.startsWith("/images/")) {
            Path image = Path.of(DATA, path.substring(1));
            if (Files.isRegularFile(image)) {
                type = "image/png";
                body = Files.readAllBytes(image);
            }
        } else if (path.equals("/ip/json")) {
            String prefix = ex.getRemoteAddress().getAddress().getHostAddress() + "=";
            for (String line : Files.readAllLines(Path.of(DATA + "ip_countries.txt"))) {
                if (line.startsWith(prefix)) {
                    String[] country = line.substring(prefix.length()).split(",", 2);
                    type = "application/json";
                    text = "{\"countryCode\":\"" + country[0] + "\",\"country\":\"" + country[1] + "\"}";
                }
            }
        } else if (post.matches() && findItem(post.group(1)) != null) {
            String item = findItem(post.group(1));
            if (post.group(2) != null) {
                // The channel head and tail around the single item.
                type = XML;
                text = feed.substring(0, feed.indexOf("<item>")) + item + feed.substring(feed.lastIndexOf("</item>") + 7);
            } else {
                Document doc = Jsoup.parse(item, "", Parser.xmlParser());
                String title = Entities.escape(doc.select("title").text());
                text = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                        + title + "</h1>" + doc.select("content|encoded").text() + "</body></html>";
            }
        }
        if (text != null) body = text.getBytes(StandardCharsets.UTF_8);
        if (body == null && code == 200) code = 404;
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }
}
