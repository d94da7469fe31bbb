// Part of the school server stand-in: teachers/*.
package schoolapi;

import org.json.JSONArray;
import org.json.JSONObject;

import java.sql.SQLException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

/**
 * Serves teacher requests scoped to the request's institute: upcoming birthdays, search, details,
 * personal details, id lookups, and adding, updating and deleting staff. Handlers run their SQL
 * through the inherited rows, row, value and update helpers, and most answer reply(1) with data or
 * reply(2) when nothing matches or changes. Adding and updating both end in assignClass, which
 * first drops the teacher's classteachers row and then merges one in only when standard and
 * division are both non-empty, so an existing head of that class is replaced. Birthdays come out
 * in next-date order, then by name, through their TreeMap key.
 */
public class Teachers extends Module {
    /** A birthday is upcoming from today until this many days ahead (exclusive). */
    static final int BIRTHDAY_DAYS = 7;

    /** A teacher's school details with the class they head ("" when none). */
    private static final String DETAILS = "SELECT t.teacherid AS userid, t.teachername AS staffname, t.medium AS mediumname,"
            + " t.section, t.stream AS streamname, c.standard AS classteacherstandard, c.division AS classteacherdivision,"
            + " t.position, t.housename, t.dob FROM teachers t LEFT JOIN classteachers c"
            + " ON c.instituteid = t.instituteid AND c.teacherid = t.teacherid WHERE t.instituteid = ? AND t.teacherid = ?";

    /** The entries of teachers/getBirthdays_v1.php (the home badge counts them). */
    JSONArray birthdays(Request r) throws Exception {
        LocalDate today = LocalDate.now();
        TreeMap<String, JSONObject> upcoming = new TreeMap<>();
        JSONArray staff = rows("SELECT teacherid, teachername, dob FROM teachers WHERE instituteid = ? AND dob IS NOT NULL", r.inst());
        for (int i = 0; i < staff.length(); i++) {
            JSONObject t = staff.getJSONObject(i);
            LocalDate dob = LocalDate.parse(t.getString("dob"));
            LocalDate next = dob.withYear(today.getYear());
            if (next.isBefore(today)) next = dob.withYear(today.getYear() + 1);
            if (ChronoUnit.DAYS.between(today, next) < BIRTHDAY_DAYS)
                upcoming.put(next + t.getString("teachername"), new JSONObject().put("teacherid", t.getString("teacherid"))
                        .put("upcomingbirthdays", t.getString("teachername") + " - "
                                + next.format(DateTimeFormatter.ofPattern("d MMMM", Locale.ENGLISH))));
        }
        return new JSONArray(upcoming.values());
    }

    public JSONObject getBirthdays_v1(Request r) throws Exception {
        JSONArray list = birthdays(r);
        return list.length() == 0 ? reply(2) : reply(1).put("birthdays", list);
    }

    public JSONObject searchTeachers_v1(Request r) throws Exception {
        List<String> medium = quoted(r.p("medium")), section = quoted(r.p("section"));
        List<Object> args = new ArrayList<>();
        args.add(r.inst());
        args.addAll(medium);
        args.addAll(section);
        Collections.addAll(args, r.p("standard"), r.p("standard"), r.p("division"), r.p("division"));
        JSONArray list = rows("SELECT t.teacherid AS userid, t.teachername AS staffname FROM teachers t LEFT JOIN classteachers c"
                + " ON c.instituteid = t.instituteid AND c.teacherid = t.teacherid WHERE t.instituteid = ?"
                + " AND t.medium IN (" + placeholders(medium.size()) + ") AND t.section IN (" + placeholders(section.size()) + ")"
                + " AND (? = '' OR c.standard = ?) AND (? = '' OR c.division = ?) ORDER BY t.teachername", args.toArray());
        return list.length() == 0 ? reply(2) : reply(1).put("teacherlist", list);
    }

    public JSONObject getTeacherDetails_v1(Request r) throws Exception {
        JSONObject teacher = row(DETAILS, r.inst(), r.p("teacherid"));
        return teacher == null ? reply(2) : reply(1).put("teacherdata", new JSONArray().put(teacher));
    }

    public JSONObject getTeacherDataForUpdate_v1(Request r) throws Exception {
        return getTeacherDetails_v1(r);
    }

    public JSONObject addNewTeacher_v2(Request r) throws Exception {
        if (value("SELECT userid FROM users WHERE userid = ?", r.p("teacherid")) != null)
            return reply(-2).put("sqlcode", 1062);
        update("INSERT INTO teachers (instituteid, teacherid, teachername, medium, section, stream, position, housename)"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?, ?)", r.inst(), r.p("teacherid"), r.p("teachername"), r.p("medium"),
                r.p("section"), r.p("stream"), r.p("position"), r.p("house"));
        update("INSERT INTO users (userid, pin) VALUES (?, ?)", r.p("teacherid"), Settings.DEFAULT_PIN);
        assignClass(r);
        return reply(1).put("sqlcode", 0);
    }

    public JSONObject updateTeacher_v2(Request r) throws Exception {
        if (update("UPDATE teachers SET teachername = ?, medium = ?, section = ?, stream = ?, position = ?, housename = ?"
                        + " WHERE instituteid = ? AND teacherid = ?", r.p("teachername"), r.p("medium"), r.p("section"),
                r.p("stream"), r.p("position"), r.p("house"), r.inst(), r.p("teacherid")) == 0)
            return reply(2).put("sqlcode", 0);
        assignClass(r);
        return reply(1).put("sqlcode", 0);
    }

    /** The teacher heads the posted class (taking it over), or none when standard or division is "". */
    private void assignClass(Request r) throws SQLException {
        update("DELETE FROM classteachers WHERE instituteid = ? AND teacherid = ?", r.inst(), r.p("teacherid"));
        if (!r.p("standard").isEmpty() && !r.p("division").isEmpty())
            update("MERGE INTO classteachers (instituteid, medium, section, stream, standard, division, teacherid)"
                            + " KEY (instituteid, medium, section, stream, standard, division) VALUES (?, ?, ?, ?, ?, ?, ?)",
                    r.inst(), r.p("medium"), r.p("section"), r.p("stream"), r.p("standard"), r.p("division"), r.p("teacherid"));
    }

    /** Removes the staff user from the institute; their login goes when they belong to no institute any more. */
    public JSONObject deleteTeacher_v1(Request r) throws Exception {
        String id = r.p("teacherid");
        if (update("DELETE FROM teachers WHERE instituteid = ? AND teacherid = ?", r.inst(), id) == 0) return reply(2);
        update("DELETE FROM classteachers WHERE instituteid = ? AND teacherid = ?", r.inst(), id);
        update("DELETE FROM access WHERE instituteid = ? AND userid = ?", r.inst(), id);
        update("DELETE FROM sessions WHERE instituteid = ? AND userid = ?", r.inst(), id);
        if (value("SELECT userid FROM members WHERE userid = ?", id) == null) update("DELETE FROM users WHERE userid = ?", id);
        return reply(1);
    }

    public JSONObject getTeacherPersonalDetails_v1(Request r) throws Exception {
        JSONObject teacher = row("SELECT dob, contact, email, onlineteachinglink, address FROM teachers"
                + " WHERE instituteid = ? AND teacherid = ?", r.inst(), r.p("teacherid"));
        return teacher == null ? reply(2) : reply(1).put("teacherdata", new JSONArray().put(teacher));
    }

    public JSONObject updateTeacherPersonalDetails_v1(Request r) throws Exception {
        return reply(update("UPDATE teachers SET dob = ?, contact = ?, email = ?, onlineteachinglink = ?, address = ?"
                        + " WHERE instituteid = ? AND teacherid = ?", r.p("dob").isEmpty() ? null : r.p("dob"), r.p("contact"),
                r.p("email"), r.p("onlineteachinglink"), r.p("address"), r.inst(), r.p("teacherid")) == 1 ? 1 : 2);
    }

    /** The class teacher of the signed-in student's class. */
    public JSONObject getClassTeacherID_v1(Request r) throws Exception {
        JSONObject teacher = row("SELECT c.teacherid, t.teachername FROM students s JOIN classteachers c"
                + " ON c.instituteid = s.instituteid AND c.medium = s.medium AND c.section = s.section AND c.stream = s.stream"
                + " AND c.standard = s.standard AND c.division = s.division"
                + " JOIN teachers t ON t.instituteid = c.instituteid AND t.teacherid = c.teacherid"
                + " WHERE s.instituteid = ? AND s.studentid = ? AND s.studenttype = ''", r.inst(), r.userid());
        return teacher == null ? reply(2) : reply(1).put("classteacherid", teacher.getString("teacherid"))
                .put("classteachername", teacher.getString("teachername"));
    }

    public JSONObject getTeacherID_v1(Request r) throws Exception {
        String id = value("SELECT teacherid FROM teachers WHERE instituteid = ? AND teachername = ?", r.inst(), r.p("teachername"));
        return id == null ? reply(2) : reply(1).put("userid", id);
    }
}
