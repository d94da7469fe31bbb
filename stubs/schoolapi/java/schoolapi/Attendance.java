// Part of the school server stand-in: attendance/*.
package schoolapi;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

public class Attendance extends Module {
    private static final String CLASS = " FROM students s WHERE s.instituteid = ? AND s.medium = ? AND s.standard = ? AND s.division = ?"
            + " AND s.studenttype = ''";
    /** A day counts as taken for a class once any of its students has a record that day. */
    private static final String TAKEN = "EXISTS (SELECT 1 FROM attendance t JOIN students c ON c.instituteid = t.instituteid"
            + " AND c.studentid = t.studentid WHERE t.instituteid = s.instituteid AND t.attendancedate = ? AND c.medium = s.medium"
            + " AND c.standard = s.standard AND c.division = s.division)";
    /** Gender as the daily report numbers it: 1 boys, 2 girls, 3 others. */
    private static final String GENDERID = "CASE s.gender WHEN 'Male' THEN 1 WHEN 'Female' THEN 2 ELSE 3 END";

    public JSONObject getClassAttendance_v1(Request r) throws Exception {
        JSONArray list = rows("SELECT s.studentid, s.studentname, COALESCE((SELECT a.status FROM attendance a"
                        + " WHERE a.instituteid = s.instituteid AND a.studentid = s.studentid AND a.attendancedate = ?), 'P')"
                        + " AS attendancestatus" + CLASS + " ORDER BY s.rollno, s.studentid",
                r.p("selecteddt"), r.inst(), r.p("medium"), r.p("standard"), r.p("division"));
        if (list.length() == 0) return reply(2).put("newattendance", 0);
        boolean taken = value("SELECT 1" + CLASS + " AND " + TAKEN, r.inst(), r.p("medium"), r.p("standard"), r.p("division"),
                r.p("selecteddt")) != null;
        return reply(1).put("newattendance", taken ? 0 : 1).put("classattendancelist", list);
    }

    /** The listed students present, the rest of their class absent; the class is the one sent, else the first student's. */
    public JSONObject saveClassAttendance_v1(Request r) throws Exception {
        List<String> present = quoted(r.p("studentidlist"));
        JSONObject c = r.p("division").isEmpty() ? present.isEmpty() ? null
                : row("SELECT medium, standard, division FROM students WHERE instituteid = ? AND studentid = ?", r.inst(), present.get(0))
                : new JSONObject().put("medium", r.p("medium")).put("standard", r.p("standard")).put("division", r.p("division"));
        if (c == null) return reply(2);
        JSONArray students = rows("SELECT s.studentid" + CLASS, r.inst(), c.getString("medium"), c.getString("standard"),
                c.getString("division"));
        if (students.length() == 0) return reply(2);
        for (int i = 0; i < students.length(); i++) {
            String id = students.getJSONObject(i).getString("studentid");
            mark(r.inst(), id, r.p("selecteddt"), present.contains(id) ? "P" : "A");
        }
        return reply(1);
    }

    public JSONObject markAbsent_v1(Request r) throws Exception {
        return reply(student(r.inst(), r.p("studentid")) == null ? 2 : mark(r.inst(), r.p("studentid"), r.p("selecteddt"), "A"));
    }

    public JSONObject markPresent_v1(Request r) throws Exception {
        return reply(student(r.inst(), r.p("studentid")) == null ? 2 : mark(r.inst(), r.p("studentid"), r.p("selecteddt"), "P"));
    }

    public JSONObject getDailyAttendanceReport_v1(Request r) throws Exception {
        List<String> medium = quoted(r.p("medium")), standard = quoted(r.p("standard")), division = quoted(r.p("division"));
        String where = " FROM students s WHERE s.instituteid = ? AND s.studenttype = '' AND s.medium IN (" + placeholders(medium.size())
                + ") AND s.standard IN (" + placeholders(standard.size()) + ") AND s.division IN (" + placeholders(division.size()) + ")";
        List<Object> args = new ArrayList<>(List.of(r.inst()));
        args.addAll(medium);
        args.addAll(standard);
        args.addAll(division);
        JSONArray counts = rows("SELECT standard, division, genderid, COUNT(*) AS count FROM (SELECT s.standard, s.division, "
                + GENDERID + " AS genderid" + where + ") g GROUP BY standard, division, genderid ORDER BY standard, division, genderid",
                args.toArray());
        if (counts.length() == 0) return reply(2);
        args.add(0, r.p("attendancedate"));
        args.add(r.p("attendancedate"));
        JSONArray present = rows("SELECT standard, division, genderid, SUM(p) AS presentees FROM (SELECT s.standard, s.division, "
                + GENDERID + " AS genderid, (SELECT COUNT(*) FROM attendance a WHERE a.instituteid = s.instituteid"
                + " AND a.studentid = s.studentid AND a.attendancedate = ? AND a.status = 'P') AS p" + where + " AND " + TAKEN
                + ") g GROUP BY standard, division, genderid ORDER BY standard, division, genderid", args.toArray());
        return reply(1).put("totalstandardscountlist", counts).put("totalstandardsattendancecountlist", present);
    }

    public JSONObject getAttendanceReport_v1(Request r) throws Exception {
        List<Object> args = new ArrayList<>(List.of(r.inst(), r.p("fromdt"), r.p("todt")));
        StringBuilder sql = new StringBuilder("SELECT COUNT(*) AS totalcount, COUNT(CASE WHEN a.status = 'P' THEN 1 END)"
                + " AS presentcount FROM attendance a JOIN students s ON s.instituteid = a.instituteid AND s.studentid = a.studentid"
                + " WHERE a.instituteid = ? AND a.attendancedate BETWEEN ? AND ?");
        for (String field : new String[]{"medium", "section", "stream", "standard", "division"}) {
            List<String> values = quoted(r.p(field));
            sql.append(" AND s.").append(field).append(" IN (").append(placeholders(values.size())).append(")");
            args.addAll(values);
        }
        JSONObject counts = row(sql.toString(), args.toArray());
        return reply(1).put("totalcount", counts.getInt("totalcount")).put("presentcount", counts.getInt("presentcount"));
    }

    public JSONObject getAttendanceLockStatus_v1(Request r) throws Exception {
        return reply(1).put("attendanceopen", open(r.inst(), r.p("medium"), r.p("standard"), r.p("division")));
    }

    /** attendanceopen is the state the screen shows; the class is switched to the other one. */
    public JSONObject saveAttendanceLockStatus_v1(Request r) throws Exception {
        String open = "Y".equals(r.p("attendanceopen")) ? "N" : "Y";
        update("MERGE INTO attendancelocks (instituteid, medium, standard, division, attendanceopen)"
                + " KEY (instituteid, medium, standard, division) VALUES (?, ?, ?, ?, ?)",
                r.inst(), r.p("medium"), r.p("standard"), r.p("division"), open);
        return reply(1).put("attendanceopen", open);
    }

    /** A page with the QR code a class scans: a prefix, the date, the 3-letter medium id, a label and the standard. */
    public String getAttendanceCode_v1(Request r) throws Exception {
        String standard = value("SELECT configvalue FROM config WHERE instituteid = ? AND configtype = 'standard' AND configvalue = ?",
                r.inst(), r.p("standard"));
        if (standard == null || mediumid(r.inst(), r.p("medium")) == null || !r.p("selecteddt").matches("\\d{4}-\\d{2}-\\d{2}"))
            return "<html><body><p>No QR code for this class and date.</p></body></html>";
        String text = "ATTEND" + r.p("selecteddt") + mediumid(r.inst(), r.p("medium")) + "STDRD:" + standard;
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
        for (int x = 0; x < matrix.getWidth(); x++)
            for (int y = 0; y < matrix.getHeight(); y++) image.setRGB(x, y, matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return "<html><body style=\"text-align:center\"><p>" + r.p("medium") + " " + standard + " " + r.p("selecteddt") + "</p>"
                + "<img src=\"data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray()) + "\"/>"
                + "<p>" + text + "</p></body></html>";
    }

    /** The code counts for a student of its medium and standard, on its day being today, while the class is open. */
    public JSONObject markPresentViaQR_v1(Request r) throws Exception {
        JSONObject s = student(r.inst(), r.p("studentid"));
        if (s == null || !s.getString("standard").equals(r.p("standard")) || !r.p("mediumid").equals(mediumid(r.inst(), s.getString("medium")))
                || !r.p("selecteddt").equals(LocalDate.now().toString()) || !"Y".equals(open(r.inst(), s)))
            return reply(2);
        return reply(mark(r.inst(), r.p("studentid"), r.p("selecteddt"), "P"));
    }

    public JSONObject getStudentAttendance_v1(Request r) throws Exception {
        JSONObject s = student(r.inst(), r.p("studentid"));
        if (s == null) return reply(2);
        String days = "SELECT attendancedate AS %s FROM attendance WHERE instituteid = ? AND studentid = ? AND status = ?"
                + " ORDER BY attendancedate";
        JSONArray present = rows(String.format(days, "present"), r.inst(), r.p("studentid"), "P");
        JSONArray absent = rows(String.format(days, "absent"), r.inst(), r.p("studentid"), "A");
        return reply(1).put("studentname", s.getString("studentname")).put("attendance", present).put("leaves", absent)
                .put("holidays", rows("SELECT holidaydate AS holiday, description AS daydescription FROM holidays"
                        + " WHERE instituteid = ? AND medium = ? AND standard = ? AND daytype = 'H' ORDER BY holidaydate",
                        r.inst(), s.getString("medium"), s.getString("standard")))
                .put("totalworkingdays", present.length() + absent.length()).put("totaldayspresent", present.length());
    }

    /** For the logged-in student; staff get 1 as well (the screen ignores the values for them). */
    public JSONObject getAttendanceLockStatusForStudent_v1(Request r) throws Exception {
        JSONObject s = student(r.inst(), r.userid());
        return reply(1).put("attendanceopen", s == null ? "N" : open(r.inst(), s))
                .put("attendancecaptured", captured(r.inst(), r.userid()) ? "Y" : "N");
    }

    /** The logged-in student present today, while the class is open and today is not yet recorded. */
    public JSONObject remoteAttendance_v1(Request r) throws Exception {
        JSONObject s = student(r.inst(), r.userid());
        if (s == null || !"Y".equals(open(r.inst(), s)) || captured(r.inst(), r.userid())) return reply(2);
        return reply(mark(r.inst(), r.userid(), LocalDate.now().toString(), "P"));
    }

    private int mark(String inst, String studentid, String date, String status) throws Exception {
        update("MERGE INTO attendance (instituteid, studentid, attendancedate, status) KEY (instituteid, studentid, attendancedate)"
                + " VALUES (?, ?, ?, ?)", inst, studentid, date, status);
        return 1;
    }

    private JSONObject student(String inst, String studentid) throws Exception {
        return row("SELECT studentname, medium, standard, division FROM students WHERE instituteid = ? AND studentid = ?",
                inst, studentid);
    }

    private boolean captured(String inst, String studentid) throws Exception {
        return value("SELECT 1 FROM attendance WHERE instituteid = ? AND studentid = ? AND attendancedate = CURRENT_DATE",
                inst, studentid) != null;
    }

    private String open(String inst, JSONObject s) throws Exception {
        return open(inst, s.getString("medium"), s.getString("standard"), s.getString("division"));
    }

    private String open(String inst, String medium, String standard, String division) throws Exception {
        String open = value("SELECT attendanceopen FROM attendancelocks WHERE instituteid = ? AND medium = ? AND standard = ?"
                + " AND division = ?", inst, medium, standard, division);
        return open == null ? "N" : open;
    }

    /** The medium's id in QR codes: its first three letters in capitals (English → ENG). */
    private String mediumid(String inst, String medium) throws Exception {
        return value("SELECT UPPER(LEFT(configvalue, 3)) FROM config WHERE instituteid = ? AND configtype = 'medium'"
                + " AND configvalue = ?", inst, medium);
    }
}
