// Part of the school server stand-in: login/* (no session needed; validateLogin issues it).
package schoolapi;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.SecureRandom;

public class Login extends Module {
    private static final SecureRandom random = new SecureRandom();

    public JSONObject validateLogin_v1(Request r) throws Exception {
        JSONObject user = row("SELECT pin, locked FROM users WHERE userid = ?", r.userid());
        if (user == null || institutes(r.userid()).length() == 0) return reply(-4);
        if (!user.getString("pin").equals(r.p("pin"))) return reply(-5);
        if ("Y".equals(user.getString("locked"))) return reply(-6);
        update("UPDATE users SET fcmtoken = ?, language = ?, appversion = ?, lastloggedin = CURRENT_TIMESTAMP WHERE userid = ?",
                r.p("fcmtoken"), r.p("language"), r.p("appversion"), r.userid());

        JSONArray institutes = institutes(r.userid());
        String inst = institutes.length() == 1 ? institutes.getJSONObject(0).getString("instituteid") : "";
        String apikey = Long.toString(random.nextLong() & Long.MAX_VALUE, 36) + Long.toString(System.nanoTime(), 36);
        update("DELETE FROM sessions WHERE userid = ?", r.userid());
        update("INSERT INTO sessions (apikey, userid, instituteid) VALUES (?, ?, ?)", apikey, r.userid(), inst);

        JSONObject app = row("SELECT minversion, latestversion, lastupgradedate, changelog FROM appsettings");
        String action = compareVersions(r.p("appversion"), app.getString("minversion")) < 0 ? "kill"
                : compareVersions(r.p("appversion"), app.getString("latestversion")) < 0 ? "warning" : "ok";
        JSONObject reply = institutes.length() > 1 || action.equals("kill") ? reply(institutes.length() > 1 ? 3 : 1)
                : profile(r.userid(), inst).put("success", 1);
        return reply.put("versioncheckaction", action).put("apikey", apikey)
                .put("lastupgradedate", app.getString("lastupgradedate")).put("changelog", app.getString("changelog"));
    }

    public JSONObject getInstitutes_v1(Request r) throws Exception {
        if (value("SELECT userid FROM sessions WHERE userid = ? AND apikey = ?", r.userid(), r.p("apikey")) == null)
            return reply(999);
        return reply(1).put("institutelist", institutes(r.userid()));
    }

    public JSONObject validateInstitute_v1(Request r) throws Exception {
        if (value("SELECT userid FROM sessions WHERE userid = ? AND apikey = ?", r.userid(), r.p("apikey")) == null)
            return reply(999);
        if (value("SELECT instituteid FROM members WHERE userid = ? AND instituteid = ?", r.userid(), r.inst()) == null)
            return reply(0);
        update("UPDATE sessions SET instituteid = ? WHERE userid = ?", r.inst(), r.userid());
        return profile(r.userid(), r.inst()).put("success", 1);
    }

    /** The institutes the user is a teacher or a student of. */
    private JSONArray institutes(String userid) throws Exception {
        return rows("SELECT m.instituteid, i.institutename FROM members m JOIN institutes i ON i.instituteid = m.instituteid"
                + " WHERE m.userid = ? ORDER BY m.instituteid", userid);
    }

    /** Role, name, paths, lists and access list of the user in that institute. */
    private JSONObject profile(String userid, String inst) throws Exception {
        JSONObject m = row("SELECT role, username FROM members WHERE userid = ? AND instituteid = ?", userid, inst);
        String images = server.baseUrl + "images/";
        JSONObject reply = new JSONObject()
                .put("role", m.getString("role")).put("username", m.getString("username")).put("instituteid", inst)
                .put("restapipath", server.restApiPath()).put("imagespath", images)
                .put("ignitetestimagespath", images + inst + "/IT")
                .put("igniteexamimagespath", images + inst + "/IE")
                .put("igniteexamresponseimagespath", images + inst + "/IR")
                .put("academicyearlist", rows("SELECT academicyearname FROM academicyears WHERE instituteid = ?"
                        + " ORDER BY academicyearname DESC", inst));
        if (m.getString("role").equals("STAFF"))
            for (String type : new String[]{"medium", "section", "stream", "standard", "division"})
                reply.put(type + "list", rows("SELECT configvalue FROM config WHERE instituteid = ? AND configtype = ?"
                        + " ORDER BY sortorder", inst, type));
        JSONArray access = rows("SELECT configvalue FROM access WHERE instituteid = ? AND userid = ?", inst, userid);
        return reply.put("activityaccesslist", access.length() == 0 ? JSONObject.NULL : access);
    }

    /** Dotted version numbers compared part by part ("6.10" is after "6.9"); "" is before every version. */
    static int compareVersions(String a, String b) {
        String[] x = a.isEmpty() ? new String[0] : a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : -1, i < y.length ? Integer.parseInt(y[i]) : -1);
            if (c != 0) return c;
        }
        return 0;
    }
}
