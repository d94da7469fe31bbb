// Part of the school server stand-in: library/*. A loan is open while it has no returneddate and overdue once its
// due date (issue date + librarysettings.loandays) is before today; the late fine is the days late x fineperday.
// A book's dropdown text is "title - author - accession no." (unique, the app maps the text back to the id).
package schoolapi;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

public class Library extends Module {
    static final String TEXT = "b.title || ' - ' || b.author || ' - ' || b.accessionno";
    static final String OPEN = "SELECT b.bookid, " + TEXT + " AS bookdetails FROM bookloans l"
            + " JOIN books b ON b.instituteid = l.instituteid AND b.bookid = l.bookid WHERE l.instituteid = ? AND l.returneddate IS NULL";

    public JSONObject getLibrarySummary_v1(Request r) throws Exception {
        String open = "SELECT COUNT(*) FROM bookloans WHERE instituteid = ? AND returneddate IS NULL";
        return reply(1).put("issuedbooks", Integer.parseInt(value(open, r.inst())))
                .put("totalbooks", Integer.parseInt(value("SELECT COUNT(*) FROM books WHERE instituteid = ?", r.inst())))
                .put("issuedtome", Integer.parseInt(value(open + " AND issueid = ?", r.inst(), r.userid())));
    }

    public JSONObject searchBooks_v1(Request r) throws Exception {
        JSONArray list = rows("SELECT b.bookid, " + TEXT + " AS bookdetails FROM books b WHERE b.instituteid = ? ORDER BY bookdetails", r.inst());
        return list.length() == 0 ? reply(2) : reply(1).put("bookdetailslist", list);
    }

    public JSONObject getBookDetails_v1(Request r) throws Exception {
        JSONObject book = row("SELECT b.title, b.author, COALESCE(l.issueid, '0') AS issuedto, b.accessionno, b.rackid, b.volume,"
                + " b.edition, b.part, b.pages, b.publisher, b.placeyrofpublishing, b.series, b.classificationno, b.billno, b.billdate,"
                + " b.price, b.source, b.remark FROM books b LEFT JOIN bookloans l ON l.instituteid = b.instituteid"
                + " AND l.bookid = b.bookid AND l.returneddate IS NULL WHERE b.instituteid = ? AND b.bookid = ?", r.inst(), r.p("bookid"));
        if (book == null) return reply(2);
        JSONObject reply = reply(1).put("bookdata", new JSONArray().put(book));
        if (book.getString("issuedto").equals("0")) return reply;
        // the holder's name: a staff member, or a current student; "API_ERROR" when they are no longer there
        JSONObject loan = row("SELECT FORMATDATETIME(l.issuedate, 'dd-MM-yyyy') AS issuedate,"
                + " FORMATDATETIME(l.duedate, 'dd-MM-yyyy') AS returndate, GREATEST(DATEDIFF('DAY', l.duedate, CURRENT_DATE), 0) AS delay,"
                + " GREATEST(DATEDIFF('DAY', l.duedate, CURRENT_DATE), 0) * ls.fineperday AS latefine, l.issuerole AS role,"
                + " COALESCE(t.teachername, s.studentname, 'API_ERROR') AS issuedname FROM bookloans l"
                + " JOIN librarysettings ls ON ls.instituteid = l.instituteid"
                + " LEFT JOIN teachers t ON l.issuerole = 'STAFF' AND t.instituteid = l.instituteid AND t.teacherid = l.issueid"
                + " LEFT JOIN students s ON l.issuerole = 'STUDENT' AND s.instituteid = l.instituteid AND s.studentid = l.issueid"
                + " AND s.studenttype = '' WHERE l.instituteid = ? AND l.bookid = ? AND l.returneddate IS NULL", r.inst(), r.p("bookid"));
        for (Iterator<String> keys = loan.keys(); keys.hasNext(); ) {
            String key = keys.next();
            reply.put(key, loan.get(key));
        }
        return reply;
    }

    /** 2 = no such book or borrower (staff, or a current student), 3 = the book is out on loan already. */
    public JSONObject issueBook_v1(Request r) throws Exception {
        String role = value("SELECT 'STAFF' FROM teachers WHERE instituteid = ? AND teacherid = ? UNION ALL"
                + " SELECT 'STUDENT' FROM students WHERE instituteid = ? AND studentid = ? AND studenttype = ''",
                r.inst(), r.p("issueid"), r.inst(), r.p("issueid"));
        if (role == null || value("SELECT 1 FROM books WHERE instituteid = ? AND bookid = ?", r.inst(), r.p("bookid")) == null)
            return reply(2);
        if (value("SELECT 1 FROM bookloans WHERE instituteid = ? AND bookid = ? AND returneddate IS NULL", r.inst(), r.p("bookid")) != null)
            return reply(3);
        update("INSERT INTO bookloans (instituteid, bookid, issueid, issuerole, issuedate, duedate)"
                + " SELECT instituteid, ?, ?, ?, CURRENT_DATE, DATEADD('DAY', loandays, CURRENT_DATE) FROM librarysettings WHERE instituteid = ?",
                r.p("bookid"), r.p("issueid"), role, r.inst());
        return reply(1);
    }

    /** latefine: the fine collected (sent by ReturnBookActivity only; none = 0). 2 = the book is not out on loan. */
    public JSONObject returnBook_v1(Request r) throws Exception {
        String fine = r.p("latefine").isEmpty() ? "0" : r.p("latefine");
        if (!fine.matches("\\d+")) return reply(0);
        return reply(update("UPDATE bookloans SET returneddate = CURRENT_DATE, latefine = ? WHERE instituteid = ? AND bookid = ?"
                + " AND returneddate IS NULL", Integer.parseInt(fine), r.inst(), r.p("bookid")) == 1 ? 1 : 2);
    }

    /** booksearchtype "booksearchtypeissuedtome": the loans of userid; otherwise all the institute's open loans. */
    public JSONObject getIssuedBooks_v1(Request r) throws Exception {
        boolean mine = r.p("booksearchtype").equals("booksearchtypeissuedtome");
        String scope = OPEN + (mine ? " AND l.issueid = ?" : "");
        Object[] args = mine ? new Object[]{r.inst(), r.userid()} : new Object[]{r.inst()};
        JSONArray issued = rows(scope + " ORDER BY bookdetails", args);
        if (issued.length() == 0) return reply(2);
        return reply(1).put("issuedbookdetailslist", issued)
                .put("overduebookdetailslist", rows(scope + " AND l.duedate < CURRENT_DATE ORDER BY bookdetails", args));
    }
}
