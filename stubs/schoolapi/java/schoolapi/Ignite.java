// Part of the school server stand-in: ignite/* (online multiple-choice tests, written exams and their results).
// A test or exam is open to the students of its medium and standard. Question pictures are the images rows
// 'IT<questionid>' (tests) and 'IE<questionid>' (exams), answer pages 'IR<responseid>-1' and '-2'.
package schoolapi;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.DecimalFormat;
import java.util.List;
import java.util.stream.Stream;

public class Ignite extends Module {
    private static final String FOR_STUDENT = " JOIN students s ON s.instituteid = t.instituteid AND s.medium = t.medium"
            + " AND s.standard = t.standard WHERE t.instituteid = ? AND s.studentid = ?";

    public JSONObject getTestIntroDetails_v1(Request r) throws Exception {
        JSONObject t = test(r);
        return t == null ? reply(2) : t.put("success", 1);
    }

    /** Records the answer to questionid (once), then ends the attempt or gives the first question not yet answered. */
    public JSONObject getNextQuestion_v1(Request r) throws Exception {
        JSONObject t = test(r);
        if (t == null) return reply(2);
        if (!t.getString("active").equals("Y")) return reply(6);
        int testid = t.getInt("testid"), total = t.getInt("totalquestions");
        if (Integer.parseInt(value("SELECT COUNT(*) FROM ignitequestions WHERE testid = ?", testid)) < total) return reply(-10);
        String status = value("SELECT status FROM igniteattempts WHERE testid = ? AND studentid = ?", testid, r.userid());
        if (status == null)
            update("INSERT INTO igniteattempts (testid, studentid, startedon) VALUES (?, ?, CURRENT_TIMESTAMP)", testid, r.userid());
        if ("F".equals(status)) return reply(answered(testid, r.userid()) < total ? 5 : 4);
        if (Integer.parseInt(r.p("timetaken")) >= t.getInt("timelimit")) return finish(testid, r.userid(), 5);
        update("INSERT INTO igniteanswers (testid, studentid, questionid, answerid) SELECT q.testid, ?, q.questionid, o.answerid"
                + " FROM igniteoptions o JOIN ignitequestions q ON q.questionid = o.questionid WHERE q.testid = ?"
                + " AND CAST(q.questionid AS VARCHAR) = ? AND CAST(o.answerid AS VARCHAR) = ? AND NOT EXISTS (SELECT 1"
                + " FROM igniteanswers a WHERE a.testid = q.testid AND a.studentid = ? AND a.questionid = q.questionid)",
                r.userid(), testid, r.p("questionid"), r.p("answerid"), r.userid());
        int answered = answered(testid, r.userid());
        if (answered >= total) return finish(testid, r.userid(), 4);
        JSONObject q = row("SELECT q.questionid, CASE WHEN EXISTS (SELECT 1 FROM images i WHERE i.instituteid = ?"
                + " AND i.imageid = 'IT' || q.questionid) THEN 1 ELSE 0 END AS img, q.questiontext FROM ignitequestions q"
                + " WHERE q.testid = ? AND q.questionid NOT IN (SELECT questionid FROM igniteanswers WHERE testid = ? AND studentid = ?)"
                + " ORDER BY q.questionid LIMIT 1", r.inst(), testid, testid, r.userid());
        return q.put("success", 1).put("totalquestions", total).put("totalquestionsanswered", answered).put("answers",
                rows("SELECT answerid, answertext FROM igniteoptions WHERE questionid = ? ORDER BY answerid", q.getInt("questionid")));
    }

    public JSONObject getExamIntroDetails_v1(Request r) throws Exception {
        JSONObject e = exam(r);
        return e == null ? reply(2) : e.put("success", 1);
    }

    /** The first question, or the one after (before, with goback=yes) questionid, with this student's answer to it. */
    public JSONObject getNextExamQuestion_v1(Request r) throws Exception {
        JSONObject e = exam(r);
        if (e != null && !e.getString("active").equals("Y")) return reply(6);
        JSONArray list = e == null ? new JSONArray() : rows("SELECT q.questionid, CASE WHEN EXISTS (SELECT 1 FROM images i"
                + " WHERE i.instituteid = ? AND i.imageid = 'IE' || q.questionid) THEN 1 ELSE 0 END AS img, q.maxmarks,"
                + " q.questiontext, COALESCE(a.responseid, 0) AS responseid, COALESCE(a.answerimg, 0) AS answerimg,"
                + " COALESCE(a.responsetext, '') AS responsetext FROM igniteexamquestions q LEFT JOIN igniteresponses a"
                + " ON a.questionid = q.questionid AND a.studentid = ? WHERE q.examid = ? ORDER BY q.sortorder, q.questionid",
                r.inst(), r.userid(), e.getInt("examid"));
        int n = list.length(), at = -1;
        if (n == 0) return reply(2);
        for (int i = 0; i < n; i++) if (list.getJSONObject(i).getString("questionid").equals(r.p("questionid"))) at = i;
        boolean back = r.p("goback").equals("yes");
        int pos = at < 0 ? 0 : back ? Math.max(at - 1, 0) : Math.min(at + 1, n - 1);
        boolean more = at < 0 ? n > 1 : back ? pos > 0 : pos < n - 1;
        return list.getJSONObject(pos).put("success", 1).put("nextavailable", more ? 2 : 1);
    }

    /** Replaces the student's answer to the question with a new one: its text and the pages taken, in order. */
    public JSONObject submitExamQuestion_v1(Request r) throws Exception {
        String question = value("SELECT q.questionid FROM igniteexamquestions q JOIN igniteexams t ON t.examid = q.examid"
                + FOR_STUDENT + " AND t.active = 'Y' AND CAST(q.questionid AS VARCHAR) = ?", r.inst(), r.userid(), r.p("questionid"));
        List<String> pages = Stream.of(r.p("answerpage1"), r.p("answerpage2")).filter(p -> !p.isBlank()).toList();
        if (question == null || pages.isEmpty() && r.p("responsetext").isBlank()) return reply(2);
        String old = value("SELECT responseid FROM igniteresponses WHERE questionid = ? AND studentid = ?", question, r.userid());
        if (old != null) {
            update("DELETE FROM images WHERE instituteid = ? AND imageid IN (?, ?)", r.inst(), "IR" + old + "-1", "IR" + old + "-2");
            update("DELETE FROM igniteresponses WHERE responseid = ?", old);
        }
        update("INSERT INTO igniteresponses (questionid, studentid, responsetext, answerimg, submittedon)"
                + " VALUES (?, ?, ?, ?, CURRENT_TIMESTAMP)", question, r.userid(), r.p("responsetext").trim(), pages.size());
        String id = value("SELECT responseid FROM igniteresponses WHERE questionid = ? AND studentid = ?", question, r.userid());
        for (int i = 0; i < pages.size(); i++) storeImage(r.inst(), "IR" + id + "-" + (i + 1), pages.get(i));
        return reply(1);
    }

    /** TEST: finished attempts, one mark per right answer; EXAM: exams whose every answer has been marked. */
    public JSONObject getResults_v1(Request r) throws Exception {
        JSONArray list = r.p("ignitetype").equals("TEST") ? rows("SELECT t.testid AS id, t.subjectname,"
                + " FORMATDATETIME(a.startedon, 'dd-MM-yyyy HH:mm') AS dttime, (SELECT COUNT(*) FROM igniteanswers x JOIN igniteoptions o"
                + " ON o.answerid = x.answerid WHERE x.testid = a.testid AND x.studentid = a.studentid AND o.correct = 'Y') AS marks,"
                + " t.totalquestions AS outof FROM igniteattempts a JOIN ignitetests t ON t.testid = a.testid"
                + " WHERE t.instituteid = ? AND a.studentid = ? AND a.status = 'F' ORDER BY a.startedon DESC", r.inst(), r.userid())
                : rows("SELECT t.examid AS id, t.subjectname, FORMATDATETIME(MAX(a.submittedon), 'dd-MM-yyyy HH:mm') AS dttime,"
                + " SUM(a.marks) AS marks, (SELECT SUM(maxmarks) FROM igniteexamquestions WHERE examid = t.examid) AS outof"
                + " FROM igniteresponses a JOIN igniteexamquestions q ON q.questionid = a.questionid JOIN igniteexams t ON t.examid = q.examid"
                + " WHERE t.instituteid = ? AND a.studentid = ? GROUP BY t.examid, t.subjectname HAVING COUNT(a.marks) = COUNT(*)"
                + " ORDER BY MAX(a.submittedon) DESC", r.inst(), r.userid());
        return list.length() == 0 ? reply(2) : reply(1).put("resultslist", list);
    }

    /** The page of one result: each answered question with its picture, the answer and its marks, then the total. */
    public String getResultDetails_v1(Request r) throws Exception {
        boolean test = r.p("ignitetype").equals("TEST");
        JSONArray list = test ? rows("SELECT t.subjectname, t.totalquestions AS outof, q.questionid, q.questiontext,"
                + " CASE WHEN EXISTS (SELECT 1 FROM images i WHERE i.instituteid = t.instituteid AND i.imageid = 'IT' || q.questionid)"
                + " THEN 1 ELSE 0 END AS img, c.answertext AS chosen, c.correct, k.answertext AS rightanswer FROM igniteanswers a"
                + " JOIN ignitetests t ON t.testid = a.testid JOIN igniteattempts x ON x.testid = a.testid AND x.studentid = a.studentid"
                + " JOIN ignitequestions q ON q.questionid = a.questionid JOIN igniteoptions c ON c.answerid = a.answerid"
                + " LEFT JOIN igniteoptions k ON k.questionid = q.questionid AND k.correct = 'Y' WHERE t.instituteid = ?"
                + " AND CAST(t.testid AS VARCHAR) = ? AND a.studentid = ? AND x.status = 'F' ORDER BY q.questionid",
                r.inst(), r.p("id"), r.p("studentid"))
                : rows("SELECT t.subjectname, (SELECT SUM(maxmarks) FROM igniteexamquestions WHERE examid = t.examid) AS outof,"
                + " q.questionid, q.questiontext, CASE WHEN EXISTS (SELECT 1 FROM images i WHERE i.instituteid = t.instituteid"
                + " AND i.imageid = 'IE' || q.questionid) THEN 1 ELSE 0 END AS img, q.maxmarks, a.responseid, a.responsetext,"
                + " a.answerimg, a.marks FROM igniteresponses a JOIN igniteexamquestions q ON q.questionid = a.questionid"
                + " JOIN igniteexams t ON t.examid = q.examid WHERE t.instituteid = ? AND CAST(t.examid AS VARCHAR) = ?"
                + " AND a.studentid = ? ORDER BY q.sortorder, q.questionid", r.inst(), r.p("id"), r.p("studentid"));
        String title = (test ? "Test " : "Exam ") + html(r.p("id"));
        if (list.length() == 0) return page(title, "<p>No result found.</p>");
        DecimalFormat format = new DecimalFormat("#.#");
        StringBuilder body = new StringBuilder("<h2>" + title + ": " + html(list.getJSONObject(0).getString("subjectname")) + "</h2>");
        double score = 0;
        for (int i = 0; i < list.length(); i++) {
            JSONObject q = list.getJSONObject(i);
            body.append("<h3>Question ").append(i + 1).append("</h3><p>").append(html(q.getString("questiontext"))).append("</p>");
            if (q.getInt("img") == 1)
                body.append(image(r.p(test ? "ignitetestimagespath" : "igniteexamimagespath") + q.getString("questionid")));
            if (test) {
                boolean right = q.getString("correct").equals("Y");
                score += right ? 1 : 0;
                body.append("<p>Your answer: ").append(html(q.getString("chosen"))).append("</p><p>Correct answer: ")
                        .append(html(q.getString("rightanswer"))).append("</p><p>Score: ").append(right ? 1 : 0).append("/1</p>");
            } else {
                body.append("<p>Your answer: ").append(html(q.getString("responsetext"))).append("</p>");
                for (int p = 1; p <= q.getInt("answerimg"); p++)
                    body.append(image(r.p("igniteexamresponseimagespath") + q.getString("responseid") + "-" + p));
                score += q.getString("marks").isEmpty() ? 0 : q.getDouble("marks");
                body.append("<p>Marks: ").append(q.getString("marks").isEmpty() ? "not marked yet (out of " + q.getString("maxmarks") + ")"
                        : format.format(q.getDouble("marks")) + "/" + q.getString("maxmarks")).append("</p>");
            }
        }
        return page(title, body.append("<p><b>Total: ").append(format.format(score)).append("/")
                .append(list.getJSONObject(0).getString("outof")).append("</b></p>").toString());
    }

    /** The test of the student's medium and standard named by the posted testid, or null. */
    private JSONObject test(Request r) throws Exception {
        return row("SELECT t.testid, t.medium, t.standard, t.subjectname, t.topics, t.totalquestions, t.timelimit, t.active"
                + " FROM ignitetests t" + FOR_STUDENT + " AND CAST(t.testid AS VARCHAR) = ?", r.inst(), r.userid(), r.p("testid"));
    }

    private JSONObject exam(Request r) throws Exception {
        return row("SELECT t.examid, t.medium, t.standard, t.subjectname, (SELECT COALESCE(SUM(maxmarks), 0) FROM igniteexamquestions q"
                + " WHERE q.examid = t.examid) AS totalmarks, t.active FROM igniteexams t" + FOR_STUDENT
                + " AND CAST(t.examid AS VARCHAR) = ?", r.inst(), r.userid(), r.p("examid"));
    }

    private int answered(int testid, String studentid) throws Exception {
        return Integer.parseInt(value("SELECT COUNT(*) FROM igniteanswers WHERE testid = ? AND studentid = ?", testid, studentid));
    }

    private JSONObject finish(int testid, String studentid, int code) throws Exception {
        update("UPDATE igniteattempts SET status = 'F' WHERE testid = ? AND studentid = ?", testid, studentid);
        return reply(code);
    }

    private static String image(String src) {
        return "<p><img src=\"" + html(src) + "\" style=\"max-width:100%\"></p>";
    }
}
