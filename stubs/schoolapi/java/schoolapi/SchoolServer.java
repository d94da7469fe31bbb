// Stand-in for the school REST server that the app talks to (the real one can't be had here).
// An HTTP server on 127.0.0.1 with an in-memory H2 database built from schema.sql + seed.sql.
// POST /api/main/<module>/<endpoint>.php runs the method <endpoint> of the module's class with the posted
// form; every module but login answers {"success":999} unless userid + apikey (+ instituteid) are a live
// session. GET /images/<instituteid>/<id> serves the stored photos.
package schoolapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

public class SchoolServer {
    private static final AtomicInteger databases = new AtomicInteger();

    public final Connection db;
    public final String baseUrl;
    private final HttpServer server;
    private final Map<String, Module> modules = new HashMap<>();

    public SchoolServer(int port) throws Exception {
        // the driver is asked directly: DriverManager refuses drivers of another class loader (a Robolectric sandbox)
        db = new org.h2.Driver().connect("jdbc:h2:mem:school" + databases.incrementAndGet() + ";DB_CLOSE_DELAY=-1", new Properties());
        runScript("schema.sql");
        runScript("seed.sql");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        Module[] all = {new Login(), new Common(), new Students(), new Teachers(), new Attendance(), new Fees(),
                new MarksAndResults(), new Timetable(), new Communication(), new DailyLog(), new Holidays(),
                new Health(), new Library(), new HouseSystem(), new Tracking(), new Bus(), new Ignite(),
                new Settings(), new Admin()};
        for (Module m : all) {
            m.server = this;
            modules.put(m.getClass().getSimpleName().toLowerCase(), m);
        }
        server.createContext("/api/main/", this::api);
        server.createContext("/images/", this::image);
        server.start();
    }

    /** The base that the app's GlobalConstants.hostnamerestapi is set to. */
    public String restApiPath() {
        return baseUrl + "api/main/";
    }

    /** One module, for the modules that compute from another's data. */
    <T extends Module> T module(Class<T> type) {
        return type.cast(modules.get(type.getSimpleName().toLowerCase()));
    }

    public void stop() {
        server.stop(0);
    }

    private void runScript(String name) throws Exception {
        try (InputStream in = SchoolServer.class.getClassLoader().getResourceAsStream(name);
             Statement st = db.createStatement()) {
            for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";\\s*\n"))
                if (!sql.replaceAll("(?m)^\\s*--.*$", "").isBlank()) st.execute(sql);
        }
    }

    private synchronized void api(HttpExchange ex) throws IOException {
        try {
            String[] path = ex.getRequestURI().getPath().substring("/api/main/".length()).split("/");
            Module module = path.length == 2 ? modules.get(path[0]) : null;
            Method method = null;
            if (module != null) try {
                method = module.getClass().getMethod(path[1].replaceFirst("\\.php$", ""), Request.class);
            } catch (NoSuchMethodException e) {
                method = null;
            }
            if (method == null) {
                send(ex, HttpURLConnection.HTTP_NOT_FOUND, "text/plain", "no such endpoint".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Request r = new Request(form(ex));
            // some screens read sqlcode, newattendance or submittedcount before they look at success,
            // so the 999 reply carries them too; a WebView page (a String method) says it in words instead
            Object reply = module instanceof Login || module.validSession(r) ? method.invoke(module, r)
                    : method.getReturnType() == String.class ? "<html><body><p>Your session has expired. Please log in again.</p></body></html>"
                    : new JSONObject().put("success", 999).put("sqlcode", 0).put("newattendance", 0).put("submittedcount", 0);
            if (reply instanceof JSONObject)
                send(ex, HttpURLConnection.HTTP_OK, "application/json; charset=UTF-8", reply.toString().getBytes(StandardCharsets.UTF_8));
            else
                send(ex, HttpURLConnection.HTTP_OK, "text/html; charset=UTF-8", reply.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            cause.printStackTrace();
            send(ex, HttpURLConnection.HTTP_INTERNAL_ERROR, "text/plain", String.valueOf(cause).getBytes(StandardCharsets.UTF_8));
        }
    }

    private synchronized void image(HttpExchange ex) throws IOException {
        String[] path = ex.getRequestURI().getPath().substring("/images/".length()).split("/", 2);
        byte[] data = null;
        try {
            if (path.length == 2) data = Module.imageData(db, path[0], path[1]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (data == null) send(ex, HttpURLConnection.HTTP_NOT_FOUND, "text/plain", "no image".getBytes(StandardCharsets.UTF_8));
        else send(ex, HttpURLConnection.HTTP_OK, "image/jpeg", data);
    }

    /** The form fields of a POST body plus those of the query string. */
    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> params = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String query = ex.getRequestURI().getRawQuery();
        for (String part : (body + "&" + (query == null ? "" : query)).split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8);
            params.putIfAbsent(key, value);
        }
        return params;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    public static void main(String[] args) throws Exception {
        SchoolServer s = new SchoolServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("School server stand-in at " + s.restApiPath());
    }
}
