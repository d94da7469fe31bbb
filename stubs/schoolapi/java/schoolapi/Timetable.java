// Part of the school server stand-in: timetable/*.
package schoolapi;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Serves timetable requests: a date's slots for a class, teacher or student, reading and editing
 * weekly master slots and per-date custom slots, and listing subjects and free teachers for a
 * slot. A date's slots come from DAY_SLOTS, whose arguments dayArgs builds in a fixed order; NAMED
 * wraps them to add teacher names, the caller's condition filters them, and they are sorted by
 * start time. Times are read case-insensitively as "h:mm a" and returned as "hh:mm a". A teacher
 * is free unless they teach or co-teach another slot overlapping the requested span.
 */
public class Timetable extends Module {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("hh:mm a", Locale.ENGLISH);
    private static final DateTimeFormatter ANY_TIME = new DateTimeFormatterBuilder().parseCaseInsensitive()
            .appendPattern("h:mm a").toFormatter(Locale.ENGLISH);

    /** A date's slots of every class: the master slots of its weekday (none on a holiday of the class), each
     *  replaced by the date's custom slot with the same start time, plus the other custom slots. */
    private static final String DAY_SLOTS = "SELECT medium, standard, division, starttime, endtime, subjectname, teacherid,"
            + " coteacherid, onlineteachinglink, online, 'Y' AS custom FROM timetablecustom WHERE instituteid = ? AND daydate = ?"
            + " UNION ALL SELECT m.medium, m.standard, m.division, m.starttime, m.endtime, m.subjectname, m.teacherid,"
            + " m.coteacherid, m.onlineteachinglink, m.online, 'N' FROM timetablemaster m WHERE m.instituteid = ? AND m.weekday = ?"
            + " AND NOT EXISTS (SELECT 1 FROM timetablecustom c WHERE c.instituteid = m.instituteid AND c.medium = m.medium"
            + " AND c.standard = m.standard AND c.division = m.division AND c.daydate = ? AND c.starttime = m.starttime)"
            + " AND NOT EXISTS (SELECT 1 FROM holidays h WHERE h.instituteid = m.instituteid AND h.medium = m.medium"
            + " AND h.standard = m.standard AND h.holidaydate = ? AND h.daytype = 'H')";

    private static final String NAMED = "SELECT t.medium AS mediumname, t.standard, t.division, t.starttime AS formattedstarttime,"
            + " t.endtime AS formattedendtime, t.subjectname, t.teacherid, COALESCE(a.teachername, '') AS teacher, t.coteacherid,"
            + " COALESCE(b.teachername, '') AS coteacher, t.onlineteachinglink, t.custom, t.online FROM (%s) t"
            + " LEFT JOIN teachers a ON a.instituteid = ? AND a.teacherid = t.teacherid"
            + " LEFT JOIN teachers b ON b.instituteid = ? AND b.teacherid = t.coteacherid WHERE %s ORDER BY t.starttime";

    public JSONObject getTimetableForClass_v1(Request r) throws Exception {
        return list(daySlots(r.inst(), r.p("scheduledate"), "t.medium = ? AND t.standard = ? AND t.division = ?",
                r.p("medium"), r.p("standard"), r.p("division")));
    }

    public JSONObject getTimetableForTeacher_v1(Request r) throws Exception {
        return list(daySlots(r.inst(), r.p("scheduledate"), "(t.teacherid = ? OR t.coteacherid = ?)",
                r.p("teacherid"), r.p("teacherid")));
    }

    public JSONObject getTimetableForStudent_v1(Request r) throws Exception {
        JSONObject s = row("SELECT medium, standard, division FROM students WHERE instituteid = ? AND studentid = ?",
                r.inst(), r.userid());
        if (s == null) return reply(2);
        return list(daySlots(r.inst(), r.p("scheduledate"), "t.medium = ? AND t.standard = ? AND t.division = ?",
                s.getString("medium"), s.getString("standard"), s.getString("division")));
    }

    public JSONObject getTimetableMaster_v1(Request r) throws Exception {
        String master = "SELECT *, 'N' AS custom FROM timetablemaster WHERE instituteid = ? AND weekday = ?";
        return list(timed(rows(String.format(NAMED, master, "t.medium = ? AND t.standard = ? AND t.division = ?"),
                r.inst(), Integer.parseInt(r.p("day")), r.inst(), r.inst(), r.p("medium"), r.p("standard"), r.p("division"))));
    }

    public JSONObject deleteMasterTimetable_v1(Request r) throws Exception {
        return reply(update("DELETE FROM timetablemaster WHERE instituteid = ? AND medium = ? AND standard = ? AND division = ?"
                + " AND weekday = ? AND starttime = ?", r.inst(), r.p("medium"), r.p("standard"), r.p("division"),
                Integer.parseInt(r.p("day")), time(r.p("starttime"))) > 0 ? 1 : 0);
    }

    public JSONObject deleteCustomTimetable_v1(Request r) throws Exception {
        return reply(update("DELETE FROM timetablecustom WHERE instituteid = ? AND medium = ? AND standard = ? AND division = ?"
                + " AND daydate = ? AND starttime = ?", r.inst(), r.p("medium"), r.p("standard"), r.p("division"),
                LocalDate.parse(r.p("daydate")), time(r.p("starttime"))) > 0 ? 1 : 0);
    }

    public JSONObject getSubjectsAndTeachersForTimetable_v1(Request r) throws Exception {
        boolean master = r.p("daydate").isEmpty();
        LocalTime start = time(r.p("starttime")), end = time(r.p("endtime"));
        // the slots of that weekday (master) or date (custom) of every class
        String slots = master ? "SELECT * FROM timetablemaster WHERE instituteid = ? AND weekday = ?" : DAY_SLOTS;
        List<Object> args = master ? List.of(r.inst(), Integer.parseInt(r.p("day"))) : dayArgs(r.inst(), r.p("daydate"));
        if (r.p("addtimetable").equals("Y") && value("SELECT 1 FROM (" + slots + ") t WHERE medium = ? AND standard = ?"
                + " AND division = ? AND starttime = ?", concat(args, r.p("medium"), r.p("standard"), r.p("division"), start).toArray()) != null)
            return reply(-11);
        // busy: in another slot overlapping [start, end); the slot being edited does not count
        String busy = "SELECT t.teacherid FROM (" + slots + ") t WHERE t.starttime < ? AND t.endtime > ?"
                + " AND NOT (t.medium = ? AND t.standard = ? AND t.division = ? AND t.starttime = ?)";
        String free = "SELECT teacherid AS userid, teachername AS staffname FROM teachers WHERE instituteid = ?"
                + " AND teacherid NOT IN (" + busy + " UNION " + busy.replace("SELECT t.teacherid", "SELECT t.coteacherid") + ")"
                + " ORDER BY teachername";
        List<Object> busyArgs = concat(args, end, start, r.p("medium"), r.p("standard"), r.p("division"), start);
        List<Object> freeArgs = concat(List.of(r.inst()), busyArgs.toArray());
        freeArgs.addAll(busyArgs);
        return reply(1).put("subjects", rows("SELECT subjectname FROM subjects WHERE instituteid = ? AND medium = ?"
                        + " AND standard = ? ORDER BY subjectid", r.inst(), r.p("medium"), r.p("standard")))
                .put("availableteachers", rows(free, freeArgs.toArray()));
    }

    public JSONObject updateCustomTimetable_v1(Request r) throws Exception {
        LocalDate date = LocalDate.parse(r.p("daydate"));
        LocalTime start = time(r.p("starttime"));
        // the link stays that of the slot this one replaces
        String link = value("SELECT onlineteachinglink FROM (" + DAY_SLOTS + ") t WHERE medium = ? AND standard = ?"
                + " AND division = ? AND starttime = ?", concat(dayArgs(r.inst(), r.p("daydate")), r.p("medium"),
                r.p("standard"), r.p("division"), start).toArray());
        update("MERGE INTO timetablecustom (instituteid, medium, standard, division, daydate, starttime, endtime, subjectname,"
                        + " teacherid, coteacherid, online, onlineteachinglink) KEY (instituteid, medium, standard, division, daydate,"
                        + " starttime) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", r.inst(), r.p("medium"), r.p("standard"),
                r.p("division"), date, start, time(r.p("endtime")), r.p("subjectname"), teacher(r.p("teacherid")),
                teacher(r.p("coteacherid")), r.p("online"), link == null ? "" : link);
        return reply(1);
    }

    public JSONObject updateMasterTimetable_v1(Request r) throws Exception {
        update("MERGE INTO timetablemaster (instituteid, medium, standard, division, weekday, starttime, endtime, subjectname,"
                        + " teacherid, coteacherid, online) KEY (instituteid, medium, standard, division, weekday, starttime)"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", r.inst(), r.p("medium"), r.p("standard"), r.p("division"),
                Integer.parseInt(r.p("day")), time(r.p("starttime")), time(r.p("endtime")), r.p("subjectname"),
                teacher(r.p("teacherid")), teacher(r.p("coteacherid")), r.p("online"));
        return reply(1);
    }

    /** The named slots of a date that meet the condition, in start-time order. */
    private JSONArray daySlots(String inst, String date, String where, Object... args) throws Exception {
        List<Object> all = dayArgs(inst, date);
        all.addAll(List.of(inst, inst));
        all.addAll(Arrays.asList(args));
        return timed(rows(String.format(NAMED, DAY_SLOTS, where), all.toArray()));
    }

    /** The arguments of DAY_SLOTS; the weekday numbered as java.util.Calendar does (1 = Sunday). */
    private static List<Object> dayArgs(String inst, String date) {
        LocalDate d = LocalDate.parse(date);
        return new ArrayList<>(List.of(inst, d, inst, d.getDayOfWeek().getValue() % 7 + 1, d, d));
    }

    private static List<Object> concat(List<Object> first, Object... more) {
        List<Object> all = new ArrayList<>(first);
        all.addAll(Arrays.asList(more));
        return all;
    }

    private static JSONObject list(JSONArray slots) throws Exception {
        return slots.length() == 0 ? reply(2) : reply(1).put("timetable", slots);
    }

    /** Times as the app writes them ("09:05 AM"). */
    private static JSONArray timed(JSONArray slots) throws Exception {
        for (int i = 0; i < slots.length(); i++)
            for (String key : new String[]{"formattedstarttime", "formattedendtime"})
                slots.getJSONObject(i).put(key, LocalTime.parse(slots.getJSONObject(i).getString(key)).format(TIME));
        return slots;
    }

    private static LocalTime time(String text) {
        return LocalTime.parse(text.trim(), ANY_TIME);
    }

    /** The editor posts "0" for no teacher. */
    private static String teacher(String id) {
        return id.equals("0") ? "" : id;
    }
}
