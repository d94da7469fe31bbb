// Part of the school server stand-in: dailylog/*.
package schoolapi;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;

public class DailyLog extends Module {
    /** The class's taught subjects; 1000-1002 are the comment-only "subjects" of the marks screens. */
    public JSONObject getSubjectsForDailyLog_v1(Request r) throws Exception {
        JSONArray list = rows("SELECT subjectid, subjectname FROM subjects WHERE instituteid = ? AND medium = ? AND standard = ?"
                + " AND subjectid NOT IN (1000, 1001, 1002) ORDER BY subjectid", r.inst(), r.p("medium"), r.p("standard"));
        return list.length() == 0 ? reply(2) : reply(1).put("subjects", list);
    }

    public JSONObject addDailyLog_v1(Request r) throws Exception {
        update("INSERT INTO dailylog (instituteid, teacherid, logdate, medium, standard, division, subjectid, logtext)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?)", r.inst(), r.userid(), LocalDate.parse(r.p("logdate")), r.p("medium"),
                r.p("standard"), r.p("division"), Integer.parseInt(r.p("subjectid")), r.p("logtext"));
        return reply(1);
    }

    public JSONObject getDailyLogForTeacher_v1(Request r) throws Exception {
        JSONArray list = rows("SELECT d.standard, d.division, COALESCE(s.subjectname, '') AS subjectname, d.logtext FROM dailylog d"
                + " LEFT JOIN subjects s ON s.instituteid = d.instituteid AND s.subjectid = d.subjectid"
                + " WHERE d.instituteid = ? AND d.teacherid = ? AND d.logdate = ? ORDER BY d.logid",
                r.inst(), r.p("teacherid"), LocalDate.parse(r.p("logdate")));
        return list.length() == 0 ? reply(2) : reply(1).put("dailyloglist", list);
    }

    public JSONObject getDailyLogComments_v1(Request r) throws Exception {
        JSONArray list = rows("SELECT comment, commenttype FROM dailylogcomments WHERE instituteid = ? ORDER BY commentid", r.inst());
        return (list.length() == 0 ? reply(2) : reply(1).put("commentlist", list)).put("sqlcode", 0);
    }
}
