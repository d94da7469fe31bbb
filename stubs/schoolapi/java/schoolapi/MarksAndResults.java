// Part of the school server stand-in: marksandresults/*.
package schoolapi;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MarksAndResults extends Module {
    static final int COMMENTS = 1000, GRADES = 1001;
    /** The taught subjects (the timetable's table) and the comment-only ones of every class. */
    static final String SUBJECTS = "(SELECT instituteid, subjectid, subjectname FROM subjects"
            + " UNION ALL SELECT instituteid, subjectid, subjectname FROM commentsubjects)";

    public JSONObject getSubjectsExamsAndExamtypes_v1(Request r) throws Exception {
        return reply(1)
                .put("subjects", rows("SELECT subjectname, subjectid FROM subjects WHERE instituteid = ? AND medium = ?"
                        + " AND standard = ? UNION ALL SELECT subjectname, subjectid FROM commentsubjects WHERE instituteid = ?"
                        + " ORDER BY subjectid", r.inst(), r.p("medium"), r.p("standard"), r.inst()))
                .put("examtypes", rows("SELECT examtypename, examtypeid FROM examtypes WHERE instituteid = ? ORDER BY examtypeid", r.inst()))
                .put("exams", rows("SELECT examname, examid FROM exams WHERE instituteid = ? ORDER BY examid", r.inst()));
    }

    public JSONObject getStudentsWithMarks_v1(Request r) throws Exception {
        String year = r.p("academicyearname"), sem = r.p("semester");
        JSONArray list = rows("SELECT s.studentid AS userid, s.rollno, s.studentname, m.marks, m.outof, m.grade, m.comments,"
                + " COALESCE(m.absent, '') AS absent, CASE WHEN l.semester IS NULL THEN '' ELSE 'Y' END AS locked"
                + " FROM students s LEFT JOIN marks m ON m.instituteid = s.instituteid AND m.studentid = s.studentid"
                + " AND m.academicyearname = ? AND m.semester = ? AND m.subjectid = ? AND m.examtypeid = ? AND m.examid = ?"
                + " LEFT JOIN markslocks l ON l.instituteid = s.instituteid AND l.academicyearname = ? AND l.medium = s.medium"
                + " AND l.standard = s.standard AND l.semester = ?"
                + " WHERE s.instituteid = ? AND s.medium = ? AND s.standard = ? AND s.division = ? AND s.studenttype = ''"
                + " AND s.rollno >= ? ORDER BY s.rollno, s.studentid",
                year, sem, toInt(r.p("subjectid")), toInt(r.p("examtypeid")), toInt(r.p("examid")), year, sem,
                r.inst(), r.p("medium"), r.p("standard"), r.p("division"), Math.max(0, toInt(r.p("startingrollno"))));
        if (list.length() == 0) return reply(2);
        return reply(1).put("subjectname", name(SUBJECTS + " s", "subject", r)).put("examname", name("exams", "exam", r))
                .put("studentlist", list);
    }

    public JSONObject getSubjectComments_v1(Request r) throws Exception {
        JSONArray list = rows("SELECT comment, commenttype FROM subjectcomments WHERE instituteid = ? AND medium = ?"
                + " AND standard = ? AND subjectid = ? ORDER BY sortorder", r.inst(), r.p("medium"), r.p("standard"), toInt(r.p("subjectid")));
        return list.length() == 0 ? reply(2).put("sqlcode", 0) : reply(1).put("sqlcode", 0).put("commentlist", list);
    }

    /** Saves one student's marks (not above the exam's out-of), grade or comments; refused when locked. */
    public JSONObject enterMarks_v1(Request r) throws Exception {
        JSONObject s = openEntry(r);
        int exam = toInt(r.p("examid"));
        Integer marks = null, outof = null;
        String grade = exam == GRADES ? r.p("grade").trim() : null, comments = exam == COMMENTS ? r.p("comments").trim() : null;
        if (s != null && exam != GRADES && exam != COMMENTS) {
            String stored = value("SELECT MAX(m.outof) FROM marks m JOIN students s ON s.instituteid = m.instituteid"
                    + " AND s.studentid = m.studentid WHERE m.instituteid = ? AND m.academicyearname = ? AND m.semester = ?"
                    + " AND m.subjectid = ? AND m.examtypeid = ? AND m.examid = ? AND s.medium = ? AND s.standard = ? AND s.division = ?",
                    r.inst(), r.p("academicyearname"), r.p("semester"), toInt(r.p("subjectid")), toInt(r.p("examtypeid")), exam,
                    s.getString("medium"), s.getString("standard"), s.getString("division"));
            outof = stored != null ? Integer.parseInt(stored) : toInt(r.p("outof"));
            marks = toInt(r.p("marks"));
        }
        if (s == null || !"Y".equals(r.p("absent")) && ("".equals(grade) || "".equals(comments)) || marks != null && (outof <= 0 || marks < 0 || marks > outof))
            return reply(0).put("sqlcode", 0);
        update("MERGE INTO marks (instituteid, academicyearname, studentid, semester, subjectid, examtypeid, examid, marks, outof,"
                + " grade, comments, absent) KEY (instituteid, academicyearname, studentid, semester, subjectid, examtypeid, examid)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", r.inst(), r.p("academicyearname"), r.p("studentid"),
                r.p("semester"), toInt(r.p("subjectid")), toInt(r.p("examtypeid")), exam, marks, outof, grade, comments,
                "Y".equals(r.p("absent")) ? "Y" : "");
        return reply(1).put("sqlcode", 0);
    }

    public JSONObject deleteMarks_v1(Request r) throws Exception {
        if (openEntry(r) == null) return reply(0).put("sqlcode", 0);
        update("DELETE FROM marks WHERE instituteid = ? AND academicyearname = ? AND studentid = ? AND semester = ?"
                + " AND subjectid = ? AND examtypeid = ? AND examid = ?", r.inst(), r.p("academicyearname"), r.p("studentid"),
                r.p("semester"), toInt(r.p("subjectid")), toInt(r.p("examtypeid")), toInt(r.p("examid")));
        return reply(1).put("sqlcode", 0);
    }

    public JSONObject getSubjectAndExamName_v1(Request r) throws Exception {
        String subject = name(SUBJECTS + " s", "subject", r), exam = name("exams", "exam", r);
        return subject.isEmpty() || exam.isEmpty() ? reply(0) : reply(1).put("subjectname", subject).put("examname", exam);
    }

    /** New out-of for the class's entries of one exam: "Y" rescales the marks, "N" is refused if a mark is above it. */
    public JSONObject changeOutOf_v1(Request r) throws Exception {
        int outof = toInt(r.p("newoutof")), exam = toInt(r.p("examid"));
        String where = " WHERE instituteid = ? AND academicyearname = ? AND semester = ? AND subjectid = ? AND examtypeid = ?"
                + " AND examid = ? AND studentid IN (SELECT studentid FROM students WHERE instituteid = ? AND medium = ?"
                + " AND standard = ? AND division = ?)";
        Object[] args = {r.inst(), r.p("academicyearname"), r.p("semester"), toInt(r.p("subjectid")), toInt(r.p("examtypeid")), exam,
                r.inst(), r.p("medium"), r.p("standard"), r.p("division")};
        if (outof <= 0 || exam == GRADES || exam == COMMENTS
                || locked(r.inst(), r.p("academicyearname"), r.p("medium"), r.p("standard"), r.p("semester")))
            return reply(0);
        if ("Y".equals(r.p("changemarks"))) {
            update("UPDATE marks SET marks = CAST(ROUND(marks * ? * 1.0 / outof) AS INT), outof = ?" + where + " AND outof > 0",
                    cat(new Object[]{outof, outof}, args));
        } else {
            if (!"0".equals(value("SELECT COUNT(*) FROM marks" + where + " AND marks > ?", cat(args, new Object[]{outof}))))
                return reply(0);
            update("UPDATE marks SET outof = ?" + where, cat(new Object[]{outof}, args));
        }
        return reply(1);
    }

    public JSONObject lockUnlockMarksEntry_v1(Request r) throws Exception {
        return flag(r, "markslocks", r.p("lock"));
    }

    public JSONObject releaseMarksToParents_v1(Request r) throws Exception {
        return flag(r, "marksreleases", r.p("released"));
    }

    /** lockresults is the target state: "Y" hides the student's results, "" shows them (students.lockresults). */
    public JSONObject lockUnlockResults_v1(Request r) throws Exception {
        return reply(update("UPDATE students SET lockresults = ? WHERE instituteid = ? AND studentid = ?",
                r.p("lockresults"), r.inst(), r.p("unlockid")) == 1 ? 1 : 0);
    }

    /** The student's results of one year; a parent or student sees only their own, only released semesters, and
     *  nothing while the student's results are locked. */
    public String getResults_v1(Request r) throws Exception {
        String id = r.p("studentid"), year = r.p("academicyearname");
        JSONObject st = row("SELECT studentname, medium, section, stream, standard, division, lockresults FROM students"
                + " WHERE instituteid = ? AND studentid = ?", r.inst(), id);
        boolean parent = !"STAFF".equals(value("SELECT role FROM members WHERE instituteid = ? AND userid = ?", r.inst(), r.userid()));
        if (st == null || parent && !id.equals(r.userid())) return page("Results", "<p>Not authorized</p>");
        if (parent && "Y".equals(st.getString("lockresults")))
            return page("Results", "<h3>" + html(st.getString("studentname")) + "</h3><p>Results are locked. Please contact the school.</p>");
        JSONArray list = rows("SELECT m.semester, m.subjectid, s.subjectname, e.examname, t.examtypename, m.examid, m.marks,"
                + " m.outof, m.grade, m.comments, m.absent FROM marks m"
                + " JOIN " + SUBJECTS + " s ON s.instituteid = m.instituteid AND s.subjectid = m.subjectid"
                + " JOIN exams e ON e.instituteid = m.instituteid AND e.examid = m.examid"
                + " JOIN examtypes t ON t.instituteid = m.instituteid AND t.examtypeid = m.examtypeid"
                + " WHERE m.instituteid = ? AND m.studentid = ? AND m.academicyearname = ? AND (? = 'N' OR EXISTS (SELECT 1"
                + " FROM marksreleases x WHERE x.instituteid = m.instituteid AND x.academicyearname = m.academicyearname"
                + " AND x.medium = ? AND x.standard = ? AND x.semester = m.semester))"
                + " ORDER BY m.semester, m.subjectid, m.examid, m.examtypeid",
                r.inst(), id, year, parent ? "Y" : "N", st.getString("medium"), st.getString("standard"));
        StringBuilder html = new StringBuilder("<h3>" + html(st.getString("studentname")) + "</h3><p>"
                + html(String.join(" ", st.getString("medium"), st.getString("section"), st.getString("stream"),
                st.getString("standard"), st.getString("division"))) + " - " + html(year) + "</p>");
        if (list.length() == 0) html.append("<p>No results</p>");
        Map<String, int[]> totals = new LinkedHashMap<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject m = list.getJSONObject(i);
            if (i == 0 || !m.getString("semester").equals(list.getJSONObject(i - 1).getString("semester")))
                html.append("<h4>Semester ").append(html(m.getString("semester")))
                        .append("</h4><table border=\"1\" cellpadding=\"4\"><tr><th>Subject</th><th>Exam</th><th>Result</th></tr>");
            String shown = m.getString("grade") + m.getString("comments");
            if (!m.getString("outof").isEmpty()) {
                shown = ("Y".equals(m.getString("absent")) ? "Absent " : "") + m.getString("marks") + " / " + m.getString("outof");
                int[] t = totals.computeIfAbsent(m.getString("subjectname"), k -> new int[2]);
                t[0] += Integer.parseInt(m.getString("marks"));
                t[1] += Integer.parseInt(m.getString("outof"));
            }
            html.append("<tr><td>").append(html(m.getString("subjectname"))).append("</td><td>").append(html(m.getString("examname")))
                    .append(" (").append(html(m.getString("examtypename"))).append(")</td><td>").append(html(shown)).append("</td></tr>");
            if (i + 1 == list.length() || !m.getString("semester").equals(list.getJSONObject(i + 1).getString("semester"))) {
                html.append("</table>").append(summary(totals));
                totals.clear();
            }
        }
        return page("Results", html.toString());
    }

    /** Per subject and overall: total, percentage and grade; the result is Pass when every subject has 33 % or more. */
    private static String summary(Map<String, int[]> totals) {
        if (totals.isEmpty()) return "";
        StringBuilder html = new StringBuilder("<table border=\"1\" cellpadding=\"4\"><tr><th>Subject</th><th>Total</th><th>%</th><th>Grade</th></tr>");
        int marks = 0, outof = 0;
        boolean pass = true;
        for (Map.Entry<String, int[]> e : totals.entrySet()) {
            double p = 100.0 * e.getValue()[0] / e.getValue()[1];
            pass &= p >= 33;
            marks += e.getValue()[0];
            outof += e.getValue()[1];
            html.append("<tr><td>").append(html(e.getKey())).append("</td><td>").append(e.getValue()[0]).append(" / ")
                    .append(e.getValue()[1]).append("</td><td>").append(percent(p)).append("</td><td>").append(grade(p)).append("</td></tr>");
        }
        double p = 100.0 * marks / outof;
        return html.append("</table><p>Total: ").append(marks).append(" / ").append(outof).append(" (").append(percent(p))
                .append(" %), Grade ").append(grade(p)).append(", Result: ").append(pass ? "Pass" : "Fail").append("</p>").toString();
    }

    private static String grade(double p) {
        return p >= 90 ? "A1" : p >= 80 ? "A2" : p >= 70 ? "B1" : p >= 60 ? "B2" : p >= 50 ? "C1" : p >= 40 ? "C2" : p >= 33 ? "D" : "E";
    }

    private static String percent(double p) {
        return String.format(Locale.ROOT, "%.1f", p);
    }

    /** Sets ("Y") or clears a lock/release row for each standard of the quoted list. */
    private JSONObject flag(Request r, String table, String on) throws Exception {
        List<String> standards = quoted(r.p("standard"));
        if (r.p("academicyearname").isEmpty() || r.p("medium").isEmpty() || standards.isEmpty() || r.p("semester").isEmpty())
            return reply(0);
        for (String standard : standards) {
            Object[] key = {r.inst(), r.p("academicyearname"), r.p("medium"), standard, r.p("semester")};
            update("DELETE FROM " + table + " WHERE instituteid = ? AND academicyearname = ? AND medium = ? AND standard = ?"
                    + " AND semester = ?", key);
            if ("Y".equals(on)) update("INSERT INTO " + table + " VALUES (?, ?, ?, ?, ?)", key);
        }
        return reply(1);
    }

    private boolean locked(String inst, String year, String medium, String standard, String semester) throws Exception {
        return value("SELECT semester FROM markslocks WHERE instituteid = ? AND academicyearname = ? AND medium = ?"
                + " AND standard = ? AND semester = ?", inst, year, medium, standard, semester) != null;
    }

    /** The student of an entry that may be changed: in the posted class, a known subject, exam type and exam, not locked. */
    private JSONObject openEntry(Request r) throws Exception {
        JSONObject s = row("SELECT medium, standard, division FROM students WHERE instituteid = ? AND studentid = ?"
                + " AND standard = ? AND division = ?", r.inst(), r.p("studentid"), r.p("standard"), r.p("division"));
        if (s == null || name(SUBJECTS + " s", "subject", r).isEmpty() || name("exams", "exam", r).isEmpty()
                || name("examtypes", "examtype", r).isEmpty()
                || locked(r.inst(), r.p("academicyearname"), s.getString("medium"), s.getString("standard"), r.p("semester")))
            return null;
        return s;
    }

    /** The name of the posted subject, exam or exam type ("" when unknown). */
    private String name(String table, String key, Request r) throws Exception {
        String name = value("SELECT " + key + "name FROM " + table + " WHERE instituteid = ? AND " + key + "id = ?",
                r.inst(), toInt(r.p(key + "id")));
        return name == null ? "" : name;
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static Object[] cat(Object[] a, Object[] b) {
        Object[] c = new Object[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }
}
