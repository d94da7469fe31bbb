// Part of the school server stand-in: fees/*. A fee entry (transactionid = fees.feeid) is paid when it has a 'Y'
// payment; its status is that of its latest payment ('' when none). The online gateway is not part of the school:
// payOnline only shows what is due and the gateway's answer "not paid".
package schoolapi;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

public class Fees extends Module {
    static final List<String> PAYMENT_TYPES = List.of("CASH", "CHEQUE", "DEMAND DRAFT", "NEFT", "IMPS", "UPI");
    /** The status of fee entry f: that of its latest payment, or ''. */
    static final String STATUS = "COALESCE((SELECT p.status FROM payments p WHERE p.feeid = f.feeid ORDER BY p.paymentid DESC LIMIT 1), '')";
    static final String PAID = "EXISTS (SELECT 1 FROM payments p WHERE p.feeid = f.feeid AND p.status = 'Y')";
    static final String PAYMENT = "SELECT s.studentid, s.studentname, p.receiptno, s.medium AS mediumname, s.standard, s.division,"
            + " p.transactiondetails, p.transactiondate, p.amount, p.paymenttype, p.accountholdername, p.accountholderphone,"
            + " p.feeproof FROM payments p JOIN fees f ON f.feeid = p.feeid"
            + " JOIN students s ON s.instituteid = f.instituteid AND s.studentid = f.studentid WHERE p.instituteid = ? AND p.status = 'S'";

    public JSONObject getFeeTypes_v1(Request r) throws Exception {
        return reply(1).put("feetypeslist", rows("SELECT feetypename FROM feetypes WHERE instituteid = ? ORDER BY feetypename", r.inst()));
    }

    public JSONObject getFeeTypeDetails_v1(Request r) throws Exception {
        JSONObject type = row("SELECT feetypename, feeamount FROM feetypes WHERE instituteid = ? AND feetypename = ?",
                r.inst(), r.p("feetypename").trim());
        return type == null ? reply(2) : type.put("success", 1);
    }

    public JSONObject addUpdateFeeType_v1(Request r) throws Exception {
        String name = r.p("feetypename").trim(), old = r.p("oldfeetypename");
        Integer amount = amount(r.p("feeamount"));
        if (name.isEmpty() || amount == null) return reply(0);
        if (!name.equals(old) && value("SELECT 1 FROM feetypes WHERE instituteid = ? AND feetypename = ?", r.inst(), name) != null)
            return reply(3);
        int n = old.isEmpty() ? update("INSERT INTO feetypes (instituteid, feetypename, feeamount) VALUES (?, ?, ?)", r.inst(), name, amount)
                : update("UPDATE feetypes SET feetypename = ?, feeamount = ? WHERE instituteid = ? AND feetypename = ?", name, amount, r.inst(), old);
        return reply(n == 1 ? 1 : 0);
    }

    public JSONObject addFeeForClass_v1(Request r) throws Exception {
        Integer amount = amount(r.p("feeamount"));
        List<String> medium = quoted(r.p("medium")), standard = quoted(r.p("standard")), division = quoted(r.p("division"));
        if (!validFee(r, r.p("feetypename"), amount, r.p("duedate"), r.p("academicyearname"))) return reply(0);
        List<Object> args = new ArrayList<>(List.of(r.inst(), r.p("academicyearname"), r.p("feetypename").trim(), amount, r.p("duedate"), r.inst()));
        args.addAll(medium);
        args.addAll(standard);
        args.addAll(division);
        update("INSERT INTO fees (instituteid, studentid, academicyear, feetype, amount, duedate) SELECT ?, studentid, ?, ?, ?, ?"
                + " FROM students WHERE instituteid = ? AND studenttype = '' AND medium IN (" + placeholders(medium.size()) + ")"
                + " AND standard IN (" + placeholders(standard.size()) + ") AND division IN (" + placeholders(division.size()) + ")", args.toArray());
        return reply(1);
    }

    public JSONObject getFeeTypesForStudent_v1(Request r) throws Exception {
        return reply(1).put("studentfeetypelist", rows("SELECT f.feeid AS transactionid, f.feetype AS feetypename,"
                + " CASE WHEN " + PAID + " THEN 0 ELSE f.amount END AS due FROM fees f"
                + " WHERE f.instituteid = ? AND f.studentid = ? AND f.academicyear = ? ORDER BY f.duedate, f.feeid",
                r.inst(), r.p("studentid"), r.p("academicyearname")));
    }

    public JSONObject addFeeForStudent_v1(Request r) throws Exception {
        Integer amount = amount(r.p("feeamount"));
        if (!validFee(r, r.p("feetypename"), amount, r.p("duedate"), r.p("academicyearname"))
                || value("SELECT 1 FROM students WHERE instituteid = ? AND studentid = ?", r.inst(), r.p("studentid")) == null)
            return reply(0);
        update("INSERT INTO fees (instituteid, studentid, academicyear, feetype, amount, duedate) VALUES (?, ?, ?, ?, ?, ?)",
                r.inst(), r.p("studentid"), r.p("academicyearname"), r.p("feetypename").trim(), amount, r.p("duedate"));
        return reply(1);
    }

    public JSONObject removeFeeForStudent_v1(Request r) throws Exception {
        if (!r.p("transactionid").matches("\\d+(,\\d+)*")) return reply(0);
        Object[] ids = r.p("transactionid").split(",");
        Object[] args = new Object[ids.length + 1];
        args[0] = r.inst();
        System.arraycopy(ids, 0, args, 1, ids.length);
        String where = " WHERE f.instituteid = ? AND f.feeid IN (" + placeholders(ids.length) + ")";
        if (value("SELECT 1 FROM fees f" + where + " AND EXISTS (SELECT 1 FROM payments p WHERE p.feeid = f.feeid)", args) != null)
            return reply(-9);
        update("DELETE FROM fees f" + where, args);
        return reply(1);
    }

    public JSONObject getFeeDetailsForSplit_v1(Request r) throws Exception {
        JSONObject fee = fee(r.inst(), r.p("transactionid"));
        if (fee == null) return reply(2);
        boolean paid = value("SELECT 1 FROM payments WHERE feeid = ?", fee.getString("feeid")) != null;
        return reply(1).put("status", paid ? "Y" : "N").put("feetypename", fee.getString("feetype")).put("due", fee.getInt("amount"));
    }

    public JSONObject splitFee_v1(Request r) throws Exception {
        JSONObject fee = fee(r.inst(), r.p("transactionid"));
        Integer amount = amount(r.p("newamount")), balance = amount(r.p("balancefeeamount"));
        if (fee == null || amount == null || balance == null || amount == 0 || balance == 0
                || amount + balance != fee.getInt("amount") || r.p("balancefeename").trim().isEmpty() || date(r.p("duedate")) == null
                || value("SELECT 1 FROM payments WHERE feeid = ?", fee.getString("feeid")) != null)
            return reply(0);
        update("UPDATE fees SET amount = ? WHERE feeid = ?", amount, fee.getString("feeid"));
        update("INSERT INTO fees (instituteid, studentid, academicyear, feetype, amount, duedate) VALUES (?, ?, ?, ?, ?, ?)", r.inst(),
                fee.getString("studentid"), fee.getString("academicyear"), r.p("balancefeename").trim(), balance, r.p("duedate"));
        return reply(1);
    }

    /** Students of the class with unpaid fees whose due date has come, and their total. */
    public JSONObject getFeeDefaulters_v1(Request r) throws Exception {
        JSONArray list = rows("SELECT CONCAT(s.rollno, ' - ', s.studentname) AS studentname, SUM(f.amount) AS feeamount, s.studentid AS userid"
                + " FROM students s JOIN fees f ON f.instituteid = s.instituteid AND f.studentid = s.studentid"
                + " WHERE s.instituteid = ? AND s.medium = ? AND s.standard = ? AND s.division = ? AND s.studenttype = ''"
                + " AND f.duedate <= CURRENT_DATE AND NOT " + PAID + " GROUP BY s.studentid, s.rollno, s.studentname ORDER BY s.rollno",
                r.inst(), r.p("medium"), r.p("standard"), r.p("division"));
        return list.length() == 0 ? reply(2) : reply(1).put("studentlist", list);
    }

    /** One submitted payment of the filtered ones (ordered by receiptno): the first, or the next/previous to receiptno. */
    public JSONObject getSubmittedPayments_v2(Request r) throws Exception {
        List<String> medium = quoted(r.p("medium")), standard = quoted(r.p("standard")), division = quoted(r.p("division"));
        List<Object> args = new ArrayList<>(List.of(r.inst()));
        args.addAll(medium);
        args.addAll(standard);
        args.addAll(division);
        String sql = PAYMENT + " AND s.medium IN (" + placeholders(medium.size()) + ") AND s.standard IN (" + placeholders(standard.size()) + ")"
                + " AND s.division IN (" + placeholders(division.size()) + ")";
        if (!r.p("fromdt").isEmpty()) {
            sql += " AND p.transactiondate >= ?";
            args.add(r.p("fromdt"));
        }
        if (!r.p("todt").isEmpty()) {
            sql += " AND p.transactiondate <= ?";
            args.add(r.p("todt"));
        }
        int count = rows(sql, args.toArray()).length();
        boolean back = r.p("goback").equals("yes");
        if (!r.p("receiptno").isEmpty()) {
            sql += back ? " AND p.receiptno < ?" : " AND p.receiptno > ?";
            args.add(r.p("receiptno"));
        }
        JSONObject payment = row(sql + " ORDER BY p.receiptno" + (back ? " DESC" : "") + " LIMIT 1", args.toArray());
        return (payment == null ? reply(2) : payment.put("success", 1)).put("submittedcount", count);
    }

    public JSONObject getSingleSubmittedPayment_v2(Request r) throws Exception {
        JSONObject payment = row(PAYMENT + " AND p.receiptno = ?", r.inst(), r.p("receiptno"));
        return payment == null ? reply(2) : payment.put("success", 1);
    }

    public JSONObject approveRejectPayment_v3(Request r) throws Exception {
        String decision = r.p("approvereject"), details = r.p("transactiondetails").trim(), comments = r.p("comments").trim();
        if (!(decision.equals("Y") && !details.isEmpty() || decision.equals("R") && !comments.isEmpty())) return reply(0);
        int n = update("UPDATE payments SET status = ?, comments = ?, transactiondetails = CASE WHEN ? = '' THEN transactiondetails ELSE ? END"
                + " WHERE instituteid = ? AND receiptno = ? AND status = 'S'", decision, comments, details, details, r.inst(), r.p("receiptno"));
        return reply(n == 1 ? 1 : 0);
    }

    /** Every fee entry of the student with the status and receipt of its latest payment. */
    public JSONObject getStudentFees_v1(Request r) throws Exception {
        if (student(r) && !r.userid().equals(r.p("studentid"))) return reply(0);
        JSONArray list = rows("SELECT f.feeid AS transactionid, f.feetype AS feetypename, f.academicyear AS academicyearname, f.amount,"
                + " f.duedate, " + STATUS + " AS status, COALESCE((SELECT p.receiptno FROM payments p WHERE p.feeid = f.feeid"
                + " ORDER BY p.paymentid DESC LIMIT 1), '') AS receiptno FROM fees f WHERE f.instituteid = ? AND f.studentid = ?"
                + " ORDER BY f.academicyear, f.duedate, f.feeid", r.inst(), r.p("studentid"));
        return list.length() == 0 ? reply(2) : reply(1).put("studentfeelist", list);
    }

    /** A payment received at the school (staff): paid at once. */
    public JSONObject recordFeePayment_v1(Request r) throws Exception {
        JSONObject fee = payable(r, r.p("studentid"));
        if (student(r) || fee == null) return reply(0);
        return reply(1).put("receiptno", pay(r, fee, "Y", LocalDate.now().toString(), "", "", "N"));
    }

    /** A payment made by the parent, waiting for staff approval, with its proof photo when one was chosen. */
    public JSONObject submitFeePayment_v1(Request r) throws Exception {
        JSONObject fee = payable(r, r.userid());
        LocalDate day = date(r.p("transactiondate"));
        if (fee == null || r.p("transactiondetails").trim().isEmpty() || day == null || day.isAfter(LocalDate.now())) return reply(0);
        boolean proof = !r.p("feeproof").isBlank();
        String receiptno = pay(r, fee, "S", day.toString(), r.p("accountholdername").trim(), r.p("accountholderphone").trim(), proof ? "Y" : "N");
        if (proof) storeImage(r.inst(), receiptno, r.p("feeproof"));
        return reply(1).put("receiptno", receiptno);
    }

    public String getFeeReceipt_v1(Request r) throws Exception {
        JSONObject p = row("SELECT p.receiptno, p.transactiondate, p.amount, p.paymenttype, p.transactiondetails, f.feetype,"
                + " f.academicyear, s.studentid, s.studentname, s.medium, s.standard, s.division, i.institutename"
                + " FROM payments p JOIN fees f ON f.feeid = p.feeid JOIN students s ON s.instituteid = f.instituteid AND s.studentid = f.studentid"
                + " JOIN institutes i ON i.instituteid = p.instituteid WHERE p.instituteid = ? AND p.receiptno = ? AND p.status = 'Y'",
                r.inst(), r.p("receiptno"));
        if (p == null || student(r) && !r.userid().equals(p.getString("studentid")))
            return page("Receipt", "<p>No paid receipt " + html(r.p("receiptno")) + " was found.</p>");
        return page("Receipt " + html(p.getString("receiptno")), "<h2>" + html(p.getString("institutename")) + "</h2><table>"
                + tr("Receipt no", p.getString("receiptno")) + tr("Date", p.getString("transactiondate"))
                + tr("Student", p.getString("studentname") + " (" + p.getString("studentid") + ")")
                + tr("Class", p.getString("medium") + " " + p.getString("standard") + " " + p.getString("division"))
                + tr("Fee", p.getString("feetype") + " " + p.getString("academicyear")) + tr("Amount", p.getString("amount"))
                + tr("Payment type", p.getString("paymenttype")) + tr("Transaction details", p.getString("transactiondetails")) + "</table>");
    }

    /** The fee entry to pay online and the gateway's answer; the gateway is a billing service outside the school. */
    public String payOnline_v1(Request r) throws Exception {
        JSONObject fee = fee(r.inst(), r.p("transactionid"));
        if (fee == null || student(r) && !r.userid().equals(fee.getString("studentid")))
            return page("Pay online", "<p>No such fee.</p>");
        String status = value("SELECT " + STATUS + " FROM fees f WHERE f.feeid = ?", fee.getString("feeid"));
        return page("Pay online", "<table>" + tr("Fee", fee.getString("feetype") + " " + fee.getString("academicyear"))
                + tr("Due date", fee.getString("duedate")) + tr("Amount due", status.equals("Y") ? "0" : fee.getString("amount")) + "</table>"
                + "<p>Payment gateway: not paid. The online payment service did not take the payment; nothing was charged.</p>");
    }

    private boolean student(Request r) throws Exception {
        return "STUDENT".equals(value("SELECT role FROM members WHERE instituteid = ? AND userid = ?", r.inst(), r.userid()));
    }

    private JSONObject fee(String inst, String feeid) throws Exception {
        return feeid.matches("\\d+") ? row("SELECT * FROM fees WHERE instituteid = ? AND feeid = ?", inst, Integer.parseInt(feeid)) : null;
    }

    /** The student's fee entry named by transactionid when it may be paid now (unpaid or rejected), with a valid payment type. */
    private JSONObject payable(Request r, String studentid) throws Exception {
        JSONObject fee = fee(r.inst(), r.p("transactionid"));
        if (fee == null || !fee.getString("studentid").equals(studentid) || !PAYMENT_TYPES.contains(r.p("paymenttype"))) return null;
        String status = value("SELECT " + STATUS + " FROM fees f WHERE f.feeid = ?", fee.getString("feeid"));
        return status.equals("S") || status.equals("Y") ? null : fee;
    }

    private String pay(Request r, JSONObject fee, String status, String day, String holder, String phone, String proof) throws Exception {
        int id = Integer.parseInt(value("SELECT COALESCE(MAX(paymentid), 0) + 1 FROM payments"));
        String receiptno = String.format("R%06d", id);
        update("INSERT INTO payments (paymentid, instituteid, receiptno, feeid, amount, status, paymenttype, transactiondetails,"
                + " transactiondate, accountholdername, accountholderphone, feeproof) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                id, r.inst(), receiptno, fee.getInt("feeid"), fee.getInt("amount"), status, r.p("paymenttype"),
                r.p("transactiondetails").trim(), day, holder, phone, proof);
        return receiptno;
    }

    private boolean validFee(Request r, String name, Integer amount, String duedate, String year) throws Exception {
        return !name.trim().isEmpty() && amount != null && amount > 0 && date(duedate) != null
                && value("SELECT 1 FROM academicyears WHERE instituteid = ? AND academicyearname = ?", r.inst(), year) != null;
    }

    /** A whole amount of 1 to 9 digits, or null. */
    static Integer amount(String text) {
        return text.trim().matches("\\d{1,9}") ? Integer.valueOf(text.trim()) : null;
    }

    static LocalDate date(String text) {
        try {
            return LocalDate.parse(text);
        } catch (Exception e) {
            return null;
        }
    }

    static String tr(String caption, String value) {
        return "<tr><th align=\"left\">" + caption + "</th><td>" + html(value) + "</td></tr>";
    }
}
