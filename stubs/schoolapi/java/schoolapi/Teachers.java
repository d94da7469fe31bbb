// Part of the school server stand-in: teachers/*.
package schoolapi;

import org.json.JSONArray;
import org.json.JSONObject;

public class Teachers extends Module {
    /** Stop-gap for the timetable jobs until the teachers area's own version lands: the institute's staff by name
     *  (the medium/section/class-teacher filters need teacher columns that area adds). */
    public JSONObject searchTeachers_v1(Request r) throws Exception {
        JSONArray list = rows("SELECT teacherid AS userid, teachername AS staffname FROM teachers WHERE instituteid = ?"
                + " ORDER BY teachername", r.inst());
        return list.length() == 0 ? reply(2) : reply(1).put("teacherlist", list);
    }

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
