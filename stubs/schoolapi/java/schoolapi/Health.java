// Part of the school server stand-in: health/*.
package schoolapi;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;

public class Health extends Module {
    public JSONObject getHealthInfoTypes_v1(Request r) throws Exception {
        JSONArray list = rows("SELECT healthinfotypeid, healthinfotypename FROM healthinfotypes WHERE instituteid = ?"
                + " ORDER BY healthinfotypeid", r.inst());
        return list.length() == 0 ? reply(2) : reply(1).put("healthinfotypes", list);
    }

    public JSONObject getHeightWeightForStudent_v1(Request r) throws Exception {
        JSONObject hw = row("SELECT height, weight FROM heightweight WHERE instituteid = ? AND studentid = ? AND measurementdate = ?",
                r.inst(), r.p("studentid"), LocalDate.parse(r.p("measurementdate")));
        return hw == null ? reply(2) : reply(1).put("height", hw.getString("height")).put("weight", hw.getString("weight"));
    }

    public JSONObject enterHeightWeight_v1(Request r) throws Exception {
        update("MERGE INTO heightweight (instituteid, studentid, measurementdate, height, weight, comments)"
                        + " KEY (instituteid, studentid, measurementdate) VALUES (?, ?, ?, ?, ?, ?)", r.inst(), r.p("studentid"),
                LocalDate.parse(r.p("measurementdate")), r.p("height"), r.p("weight"), r.p("comments"));
        return reply(1);
    }

    public JSONObject deleteHeightWeight_v1(Request r) throws Exception {
        update("DELETE FROM heightweight WHERE instituteid = ? AND studentid = ? AND measurementdate = ?",
                r.inst(), r.p("studentid"), LocalDate.parse(r.p("measurementdate")));
        return reply(1).put("sqlcode", 0);
    }
}
