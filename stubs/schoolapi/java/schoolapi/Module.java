// Part of the school server stand-in: what every module shares (database access, replies, the session).
package schoolapi;

import org.json.JSONArray;
import org.json.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Base64;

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
