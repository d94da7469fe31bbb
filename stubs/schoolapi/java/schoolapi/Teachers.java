// Part of the school server stand-in: teachers/*.
package schoolapi;

import org.json.JSONArray;
import org.json.JSONObject;

public class Teachers extends Module {
    /** The entries of teachers/getBirthdays_v1.php (the home badge counts them). */
    JSONArray birthdays(Request r) throws Exception {
        return new JSONArray();
    }

    /** The class teacher of the logged-in student's class (table classteachers). */
    public JSONObject getClassTeacherID_v1(Request r) throws Exception {
        JSONObject t = row("SELECT c.teacherid AS classteacherid, t.teachername AS classteachername FROM students s"
                + " JOIN classteachers c ON c.instituteid = s.instituteid AND c.medium = s.medium AND c.section = s.section"
                + " AND c.stream = s.stream AND c.standard = s.standard AND c.division = s.division"
                + " JOIN teachers t ON t.instituteid = c.instituteid AND t.teacherid = c.teacherid"
                + " WHERE s.instituteid = ? AND s.studentid = ?", r.inst(), r.userid());
        return t == null ? reply(2) : t.put("success", 1);
    }
}
