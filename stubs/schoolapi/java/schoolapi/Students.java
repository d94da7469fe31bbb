// Part of the school server stand-in: students/*.
package schoolapi;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Students extends Module {
    /** The record a screen works on: the current student (type '', year '') or the alumnus who left in that year. */
    private static final String KEY = " WHERE s.instituteid = ? AND s.studentid = ? AND s.studenttype = ? AND s.leavingyear = ?";

    private static final String RECORD = "SELECT s.medium AS mediumname, s.section, s.studentname, s.studentid AS userid,"
            + " s.stream AS streamname, s.standard, s.division, s.house AS housename, s.saralid, s.rollno, s.grnumber, s.admissiondate,"
            + " s.admissionstd, s.prevschool, COALESCE(u.appversion, '') AS appversion,"
            + " FORMATDATETIME(u.lastloggedin, 'yyyy-MM-dd HH:mm') AS lastloggedin, s.fathername, s.mothername, s.dob,"
            + " s.gender AS gendername, s.bloodgroup, s.socialcategory AS socialcategoryname, s.language AS languagename,"
            + " s.religion AS religionname, s.caste, s.disability AS disabilityname, s.nationality, s.placeofbirth,"
            + " s.studentcontact, s.parentcontact, s.studentemail, s.parentemail, s.address, s.bankaccount, s.ifsccode,"
            + " s.fatheroccupation, s.motheroccupation, s.aadhaar, s.bpl, s.rte, s.bankname, s.branchname, s.payeename,"
            + " s.micrcode, s.leavingdate, s.progress, s.conduct, s.reasonforleaving, s.remarks,"
            + " COALESCE(c.teacherid, '') AS teacherid, COALESCE(t.teachername, '') AS staffname"
            + " FROM students s LEFT JOIN users u ON u.userid = s.studentid"
            + " LEFT JOIN classteachers c ON c.instituteid = s.instituteid AND c.medium = s.medium AND c.section = s.section"
            + " AND c.stream = s.stream AND c.standard = s.standard AND c.division = s.division"
            + " LEFT JOIN teachers t ON t.instituteid = c.instituteid AND t.teacherid = c.teacherid";

    private static Object[] key(Request r, String type) {
        return new Object[]{r.inst(), r.p("studentid"), type, type.isEmpty() ? "" : r.p("academicyear")};
    }

    /** The values followed by the record's key. */
    private static Object[] args(Object[] key, Object... values) {
        List<Object> all = new ArrayList<>(Arrays.asList(values));
        all.addAll(Arrays.asList(key));
        return all.toArray();
    }

    private static String date(String yyyyMMdd) {
        return yyyyMMdd.isEmpty() ? null : yyyyMMdd;
    }

    private JSONObject studentdata(String sql, Object[] key) throws Exception {
        JSONArray list = rows(sql + KEY, key);
        return list.length() == 0 ? reply(2) : reply(1).put("studentdata", list);
    }

    /** medium, standard and division come as quoted lists: 'English','Marathi'. */
    public JSONObject searchStudents_v1(Request r) throws Exception {
        JSONArray list = rows("SELECT studentname || ' - ' || studentid AS studentdata FROM students WHERE instituteid = ?"
                        + " AND studenttype = '' AND medium = ANY(?) AND standard = ANY(?) AND division = ANY(?)"
                        + " ORDER BY standard, division, rollno, studentname",
                r.inst(), quoted(r.p("medium")).toArray(), quoted(r.p("standard")).toArray(), quoted(r.p("division")).toArray());
        return list.length() == 0 ? reply(2) : reply(1).put("studentlist", list);
    }

    public JSONObject getStudentDetails_v1(Request r) throws Exception {
        return studentdata(RECORD, key(r, ""));
    }

    public JSONObject getAlumniDetails_v1(Request r) throws Exception {
        return studentdata(RECORD, key(r, "alumni"));
    }

    /** Also answers for a staff user's id (only locked applies then). */
    public JSONObject getLockedDetails_v1(Request r) throws Exception {
        JSONObject row = row("SELECT u.locked, COALESCE(s.lockresults, '') AS lockresults, COALESCE(s.active, 'Y') AS active"
                + " FROM users u LEFT JOIN students s ON s.instituteid = ? AND s.studentid = u.userid WHERE u.userid = ?",
                r.inst(), r.p("lockedid"));
        if (row == null) return reply(2);
        return reply(1).put("locked", row.getString("locked")).put("lockresults", row.getString("lockresults"))
                .put("active", row.getString("active"));
    }

    public JSONObject deleteStudent_v1(Request r) throws Exception {
        if (update("DELETE FROM students WHERE instituteid = ? AND studentid = ?", r.inst(), r.p("studentid")) == 0)
            return reply(2);
        update("DELETE FROM access WHERE instituteid = ? AND userid = ?", r.inst(), r.p("studentid"));
        update("DELETE FROM sessions WHERE userid = ?", r.p("studentid"));
        update("DELETE FROM users WHERE userid = ? AND userid NOT IN (SELECT userid FROM members)", r.p("studentid"));
        return reply(1);
    }

    /** 2 while the student has a fee entry without a paid ('Y') payment. */
    public JSONObject getLCPreCheck_v1(Request r) throws Exception {
        String unpaid = value("SELECT COUNT(*) FROM fees f WHERE f.instituteid = ? AND f.studentid = ?"
                + " AND NOT EXISTS (SELECT 1 FROM payments p WHERE p.feeid = f.feeid AND p.status = 'Y')", r.inst(), r.p("studentid"));
        return reply("0".equals(unpaid) ? 1 : 2);
    }

    public JSONObject getStudentSchoolRelatedDetails_v1(Request r) throws Exception {
        return studentdata("SELECT s.lastname, s.firstname, s.studentname, s.standard, s.division, s.section,"
                + " s.stream AS streamname, s.medium AS mediumname, s.house AS housename, s.saralid, s.rollno, s.grnumber, s.bpl, s.rte,"
                + " s.admissiondate, s.admissionstd, s.prevschool FROM students s", key(r, r.p("alumni")));
    }

    public JSONObject addStudent_v1(Request r) throws Exception {
        if (value("SELECT userid FROM users WHERE userid = ?", r.p("studentid")) != null)
            return reply(-2).put("sqlcode", 1062);
        update("INSERT INTO students (instituteid, studentid, studentname, lastname, firstname, standard, division, section,"
                        + " stream, medium, house, saralid, rollno, grnumber, bpl, rte, admissiondate, admissionstd, prevschool)"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                r.inst(), r.p("studentid"), r.p("studentname"), r.p("lastname"), r.p("firstname"), r.p("standard"),
                r.p("division"), r.p("section"), r.p("stream"), r.p("medium"), r.p("house"), r.p("saralid"), rollno(r),
                r.p("grnumber"), r.p("bpl"), r.p("rte"), date(r.p("admissiondate")), r.p("admissionstd"), r.p("prevschool"));
        update("INSERT INTO users (userid, pin) VALUES (?, ?)", r.p("studentid"), Settings.DEFAULT_PIN);
        return reply(1).put("sqlcode", 0);
    }

    public JSONObject updateStudent_v1(Request r) throws Exception {
        int n = update("UPDATE students s SET studentname = ?, lastname = ?, firstname = ?, standard = ?, division = ?,"
                        + " section = ?, stream = ?, medium = ?, house = ?, saralid = ?, rollno = ?, grnumber = ?, bpl = ?,"
                        + " rte = ?, admissiondate = ?, admissionstd = ?, prevschool = ?" + KEY,
                args(key(r, r.p("alumni")), r.p("studentname"), r.p("lastname"), r.p("firstname"), r.p("standard"),
                        r.p("division"), r.p("section"), r.p("stream"), r.p("medium"), r.p("house"), r.p("saralid"), rollno(r),
                        r.p("grnumber"), r.p("bpl"), r.p("rte"), date(r.p("admissiondate")), r.p("admissionstd"),
                        r.p("prevschool")));
        return reply(n == 1 ? 1 : 2).put("sqlcode", 0);
    }

    private static int rollno(Request r) {
        return r.p("rollno").isEmpty() ? 0 : Integer.parseInt(r.p("rollno").trim());
    }

    public JSONObject getGlobalVariablesForAddStudent_v1(Request r) throws Exception {
        JSONObject reply = reply(1);
        for (String type : new String[]{"gender", "occupation", "socialcategory", "religion", "language", "disability"})
            reply.put(type + "list", rows("SELECT optionname AS " + type + "name FROM studentoptions"
                    + " WHERE instituteid = ? AND optiontype = ? ORDER BY sortorder", r.inst(), type));
        return reply;
    }

    public JSONObject getStudentPersonalDetails_v1(Request r) throws Exception {
        return studentdata("SELECT s.aadhaar, s.fathername, s.mothername, s.dob, s.gender AS gendername, s.bloodgroup,"
                + " s.language AS languagename, s.religion AS religionname, s.socialcategory AS socialcategoryname, s.caste,"
                + " s.disability AS disabilityname, s.nationality, s.placeofbirth, s.fatheroccupation, s.motheroccupation"
                + " FROM students s", key(r, r.p("alumni")));
    }

    public JSONObject updateStudentPersonalDetails_v1(Request r) throws Exception {
        return reply(update("UPDATE students s SET aadhaar = ?, fathername = ?, mothername = ?, dob = ?, gender = ?,"
                        + " bloodgroup = ?, language = ?, religion = ?, socialcategory = ?, caste = ?, disability = ?,"
                        + " nationality = ?, placeofbirth = ?, fatheroccupation = ?, motheroccupation = ?" + KEY,
                args(key(r, r.p("alumni")), r.p("aadhaar"), r.p("fathername"), r.p("mothername"), date(r.p("dob")),
                        r.p("gender"), r.p("bloodgroup"), r.p("mothertongue"), r.p("religion"), r.p("socialcategory"),
                        r.p("caste"), r.p("disability"), r.p("nationality"), r.p("placeofbirth"), r.p("fatheroccupation"),
                        r.p("motheroccupation"))) == 1 ? 1 : 2);
    }

    public JSONObject getStudentContactDetails_v1(Request r) throws Exception {
        return studentdata("SELECT s.studentcontact, s.parentcontact, s.studentemail, s.parentemail, s.address FROM students s",
                key(r, r.p("alumni")));
    }

    public JSONObject updateStudentContactDetails_v1(Request r) throws Exception {
        return reply(update("UPDATE students s SET studentcontact = ?, parentcontact = ?, studentemail = ?, parentemail = ?,"
                        + " address = ?" + KEY, args(key(r, r.p("alumni")), r.p("studentcontact"), r.p("parentcontact"),
                        r.p("studentemail"), r.p("parentemail"), r.p("address"))) == 1 ? 1 : 2);
    }

    public JSONObject getStudentBankDetails_v1(Request r) throws Exception {
        return studentdata("SELECT s.bankname, s.branchname, s.payeename, s.bankaccount, s.ifsccode, s.micrcode FROM students s",
                key(r, r.p("alumni")));
    }

    public JSONObject updateStudentBankDetails_v1(Request r) throws Exception {
        return reply(update("UPDATE students s SET bankname = ?, branchname = ?, payeename = ?, bankaccount = ?, ifsccode = ?,"
                        + " micrcode = ?" + KEY, args(key(r, r.p("alumni")), r.p("bankname"), r.p("branchname"),
                        r.p("payeename"), r.p("bankaccount"), r.p("ifsccode"), r.p("micrcode"))) == 1 ? 1 : 2);
    }

    public JSONObject getLeavingCertificateDetails_v1(Request r) throws Exception {
        JSONArray list = rows("SELECT s.leavingdate, s.progress, s.conduct, s.reasonforleaving, s.remarks FROM students s" + KEY,
                key(r, "alumni"));
        return list.length() == 0 ? reply(2) : reply(1).put("leavingcertificatedata", list);
    }

    /** Marks the current student as left in year academicyear. */
    public JSONObject generateLeavingCertificate_v1(Request r) throws Exception {
        return leavingCertificate(r, "", "");
    }

    /** Changes the leaving certificate of the alumnus who left in oldacademicyear (and the year to academicyear). */
    public JSONObject updateLeavingCertificate_v1(Request r) throws Exception {
        return leavingCertificate(r, "alumni", r.p("oldacademicyear"));
    }

    private JSONObject leavingCertificate(Request r, String type, String year) throws Exception {
        return reply(update("UPDATE students s SET studenttype = 'alumni', leavingyear = ?, leavingdate = ?, progress = ?,"
                        + " conduct = ?, reasonforleaving = ?, remarks = ?" + KEY,
                r.p("academicyear"), date(r.p("leavingdate")), r.p("progress"), r.p("conduct"), r.p("reasonforleaving"),
                r.p("remarks"), r.inst(), r.p("studentid"), type, year) == 1 ? 1 : 2);
    }

    /** Renames the id in every table column named studentid or userid, and the student's photo. */
    public JSONObject updateStudentID_v1(Request r) throws Exception {
        String from = r.p("oldstudentid"), to = r.p("newstudentid");
        if (value("SELECT userid FROM users WHERE userid = ?", to) != null) return reply(-8);
        if (value("SELECT studentid FROM students WHERE instituteid = ? AND studentid = ?", r.inst(), from) == null)
            return reply(2);
        JSONArray columns = rows("SELECT c.table_name AS t, c.column_name AS c FROM information_schema.columns c"
                + " JOIN information_schema.tables t ON t.table_schema = c.table_schema AND t.table_name = c.table_name"
                + " WHERE c.table_schema = 'PUBLIC' AND t.table_type = 'BASE TABLE' AND c.column_name IN ('STUDENTID', 'USERID')");
        for (int i = 0; i < columns.length(); i++) {
            JSONObject col = columns.getJSONObject(i);
            update("UPDATE " + col.getString("t") + " SET " + col.getString("c") + " = ? WHERE " + col.getString("c") + " = ?",
                    to, from);
        }
        update("UPDATE images SET imageid = ? WHERE instituteid = ? AND imageid = ?", to, r.inst(), from);
        return reply(1);
    }

    /** Alumni whose id is studentid (if given) and whose name contains studentname (if given). */
    public JSONObject searchAlumni_v1(Request r) throws Exception {
        JSONArray list = rows("SELECT studentname, standard, division, leavingyear AS academicyearname, studentid AS userid"
                        + " FROM students WHERE instituteid = ? AND studenttype = 'alumni' AND (? = '' OR studentid = ?)"
                        + " AND LOWER(studentname) LIKE ? ORDER BY studentname",
                r.inst(), r.p("studentid"), r.p("studentid"), "%" + r.p("studentname").toLowerCase() + "%");
        return list.length() == 0 ? reply(2) : reply(1).put("studentlist", list);
    }
}
