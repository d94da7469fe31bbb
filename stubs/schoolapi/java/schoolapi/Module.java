// Part of the school server stand-in: what every module shares (database access, replies, the session).
package schoolapi;

import org.json.JSONArray;
import org.json.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

public abstract class Module {
    SchoolServer server;

    /** userid + apikey (+ instituteid, when one is bound) form the live session. */
    boolean validSession(Request r) throws SQLException {
        String inst = value("SELECT instituteid FROM sessions WHERE userid = ? AND apikey = ?", r.userid(), r.p("apikey"));
        return inst != null && inst.equals(r.inst());
    }

    /** The rows as JSON objects keyed by lower-case column label; SQL NULL becomes "". */
    JSONArray rows(String sql, Object... args) throws Exception {
        try (PreparedStatement ps = prepare(server.db, sql, args); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            JSONArray list = new JSONArray();
            while (rs.next()) {
                JSONObject row = new JSONObject();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    Object v = rs.getObject(i);
                    row.put(md.getColumnLabel(i).toLowerCase(), v == null ? "" : v.toString());
                }
                list.put(row);
            }
            return list;
        }
    }

    /** The first row, or null. */
    JSONObject row(String sql, Object... args) throws Exception {
        JSONArray list = rows(sql, args);
        return list.length() == 0 ? null : list.getJSONObject(0);
    }

    /** The first column of the first row as text, or null. */
    String value(String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = prepare(server.db, sql, args); ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    int update(String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = prepare(server.db, sql, args)) {
            return ps.executeUpdate();
        }
    }

    static PreparedStatement prepare(Connection db, String sql, Object... args) throws SQLException {
        PreparedStatement ps = db.prepareStatement(sql);
        for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
        return ps;
    }

    /** The values of a list as the app posts it, 'English','Marathi' (quotes optional), to be bound as parameters. */
    static List<String> quoted(String list) {
        List<String> values = new ArrayList<>();
        for (String v : list.split(",")) if (!v.isBlank()) values.add(v.trim().replaceAll("^'|'$", ""));
        return values;
    }

    /** The placeholders "?, ?, ..." of an IN list of n values; NULL, which matches nothing, for none. */
    static String placeholders(int n) {
        return n == 0 ? "NULL" : String.join(", ", Collections.nCopies(n, "?"));
    }

    /** An HTML page for the app's WebViews. */
    static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>" + body + "</body></html>";
    }

    static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static JSONObject reply(int success) throws Exception {
        return new JSONObject().put("success", success);
    }

    /** Stores a base64 JPEG (line breaks allowed) that GET /images/<instituteid>/<id> then serves. */
    void storeImage(String inst, String id, String base64) throws SQLException {
        byte[] data = Base64.getMimeDecoder().decode(base64);
        update("MERGE INTO images (instituteid, imageid, data) KEY (instituteid, imageid) VALUES (?, ?, ?)", inst, id, data);
    }

    static byte[] imageData(Connection db, String inst, String id) throws SQLException {
        try (PreparedStatement ps = prepare(db, "SELECT data FROM images WHERE instituteid = ? AND imageid = ?", inst, id);
             ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getBytes(1) : null;
        }
    }
}
