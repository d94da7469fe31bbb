/*
 * Robolectric tests for the fee screens, each driving real activities against the test server and
 * its database through the shared TestSupport helpers. A test logs in with home(), taps views
 * found by their string-resource text, and waits with until() for server loads. It confirms
 * dialogs, then checks toasts, screen text, started intents and database rows read with value().
 * The helpers at the end seed fees and payments straight into the server's database and post forms
 * to the REST paths by hand. post() and webPage() take userid and instituteid from prefs, so
 * home() must run first, and requests go out as whoever logged in last.
 */
package com.zensalor.vbparents;

import static com.zensalor.vbparents.TestSupport.apikey;
import static com.zensalor.vbparents.TestSupport.choose;
import static com.zensalor.vbparents.TestSupport.drain;
import static com.zensalor.vbparents.TestSupport.findClickable;
import static com.zensalor.vbparents.TestSupport.home;
import static com.zensalor.vbparents.TestSupport.login;
import static com.zensalor.vbparents.TestSupport.next;
import static com.zensalor.vbparents.TestSupport.open;
import static com.zensalor.vbparents.TestSupport.prefs;
import static com.zensalor.vbparents.TestSupport.s;
import static com.zensalor.vbparents.TestSupport.screen;
import static com.zensalor.vbparents.TestSupport.server;
import static com.zensalor.vbparents.TestSupport.sql;
import static com.zensalor.vbparents.TestSupport.text;
import static com.zensalor.vbparents.TestSupport.toast;
import static com.zensalor.vbparents.TestSupport.toggle;
import static com.zensalor.vbparents.TestSupport.type;
import static com.zensalor.vbparents.TestSupport.until;
import static com.zensalor.vbparents.TestSupport.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDate;

/** The fee jobs, run from the staff Home tab and the parent's Fees tile. */
@RunWith(RobolectricTestRunner.class)
public class FeesJobsTest {
    /**
     * Every seeded fee is stored under this academic year name. The add-fee dialog, the fee rows
     * and the receipts are all expected to show it.
     */
    private static final String YEAR = "2026-2027";
    /**
     * Read once when the class loads, so every test in a run shares one day even if the run
     * crosses midnight. Due and transaction dates are offsets from it.
     */
    private static final LocalDate TODAY = LocalDate.now();

    @Test
    public void feesMenuOpensEveryFeeScreen() {
        Activity menu = feesMenu();
        // Each row holds the button's label resource, the activity it must start, and the
        // searchtype extra it must carry (null for screens given none).
        Object[][] buttons = {{R.string.addremovefeestitle, SearchStudentsActivity.class, "searchtypestudentaddremovefees"},
                {R.string.feepaymenttitle, SearchStudentsActivity.class, "searchtypestudentfeepayment"},
                {R.string.unpaidfeestitle, UnpaidFeesActivity.class, null}, {R.string.addfeeforclasstitle, AddFeeForClassActivity.class, null},
                {R.string.approverejectpayments, ApproveRejectPaymentsActivity.class, null}, {R.string.feetypestitle, FeeTypesActivity.class, null}};
        // getNextStartedActivity removes the intent it returns, so each pass reads the intent
        // started by its own click.
        for (Object[] b : buttons) {
            click(menu, s((Integer) b[0]));
            Intent started = shadowOf(menu).getNextStartedActivity();
            assertEquals(((Class<?>) b[1]).getName(), started.getComponent().getClassName());
            // Each fee screen must receive the menu's session apikey, or its server calls would
            // fail.
            assertEquals(apikey(menu), started.getStringExtra("apikey"));
            assertEquals(b[2], started.getStringExtra("searchtype"));
        }
    }

    @Test
    public void feeTypeDetailsOpenTheEditorThatSavesIt() throws Exception {
        // A unique name keeps reruns against the same database from matching rows left by earlier
        // runs.
        String name = unique("Lab fee");
        sql("INSERT INTO feetypes (instituteid, feetypename, feeamount) VALUES ('1', ?, 650)", name);
        Activity menu = feesMenu();
        Activity types = go(menu, s(R.string.feetypestitle));
        AutoCompleteTextView field = types.findViewById(R.id.txtViewFeeTypes);
        // Waits until the autocomplete has loaded fee type names from the server. until() returns
        // false on timeout, so a load that never arrives fails here.
        assertTrue(until(() -> field.getAdapter() != null && field.getAdapter().getCount() > 0));
        field.setText(name);
        click(types, s(R.string.viewdetails));
        // The details block is expected as label, name, a blank line, then label and amount, e.g.
        // "…: Lab fee x\n\n…: 650".
        assertTrue(until(() -> screen(types).contains(s(R.string.feetype) + ": " + name + "\n\n" + s(R.string.feeamount) + ": 650")));
        // Update opens the editor with the chosen name as the feetypename extra. The editor then
        // loads the amount itself, which the next wait checks.
        Activity edit = go(types, s(R.string.update));
        assertEquals(name, edit.getIntent().getStringExtra("feetypename"));
        assertTrue(until(() -> text(edit, R.id.editTxtFeeAmount).equals("650")));
        type(edit, R.id.editTxtFeeTypeName, name + " A");
        type(edit, R.id.editTxtFeeAmount, "700");
        click(edit, s(R.string.savefeetype));
        // A successful save both toasts and finishes the editor.
        assertTrue(until(() -> s(R.string.feetypesaved).equals(toast()) && edit.isFinishing()));

        // The types screen is still the same activity object. Looking up the renamed type and
        // seeing 700 proves the rename and the new amount were both saved.
        field.setText(name + " A");
        click(types, s(R.string.viewdetails));
        assertTrue(until(() -> screen(types).contains(s(R.string.feeamount) + ": 700")));
    }

    @Test
    public void feeIsAddedToEveryStudentOfTheChosenClasses() throws Exception {
        Activity menu = feesMenu();
        Activity add = go(menu, s(R.string.addfeeforclasstitle));
        // Waits for the medium, standard and division toggles to finish loading before toggling
        // them.
        settle();
        toggle(add, R.id.linearLayoutMedium, "Marathi");
        toggle(add, R.id.linearLayoutStandard, "6");
        toggle(add, R.id.linearLayoutDivision, "A");
        String name = unique("Trip fee");
        type(add, R.id.txtViewFeeType, name);
        type(add, R.id.editTxtFeeAmount, "450");
        type(add, R.id.editTxtDueDate, TODAY.plusDays(20).toString());
        click(add, s(R.string.addfee));
        // Add Fee first shows a confirm dialog naming the academic year; nothing is stored until
        // it is confirmed.
        assertEquals(add.getString(R.string.addingfeesforacademicyear, YEAR), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        confirm();
        assertTrue(until(() -> s(R.string.feeaddedforclass).equals(toast())));
        // The concatenation is "" only if all three fields were cleared after success.
        assertEquals("", text(add, R.id.txtViewFeeType) + text(add, R.id.editTxtFeeAmount) + text(add, R.id.editTxtDueDate));
        // Shared FROM clause: institute 1, class Marathi 6 A, and only students whose studenttype
        // is empty.
        String students = "FROM students WHERE instituteid = '1' AND medium = 'Marathi' AND standard = '6' AND division = 'A' AND studenttype = ''";
        // Guards the next check, which would pass trivially with zero students and zero fees.
        assertTrue(Integer.parseInt(value("SELECT COUNT(*) " + students)) > 0);
        // The number of 450 fee rows for YEAR among the class's students must equal the number of
        // students.
        assertEquals(value("SELECT COUNT(*) " + students), value("SELECT COUNT(*) FROM fees WHERE feetype = ? AND amount = 450"
                + " AND academicyear = ? AND studentid IN (SELECT studentid " + students + ")", name, YEAR));
        // The total of rows with this fee name across all students also equals the class count, so
        // none went to students outside the chosen class.
        assertEquals(value("SELECT COUNT(*) " + students), value("SELECT COUNT(*) FROM fees WHERE feetype = ?", name));
    }

    @Test
    public void aClassFeeWithNoAcademicYearToChooseAsksForTheMandatoryFields() {
        Activity menu = feesMenu();
        // Stores an empty JSON list before the screen opens, so there is no year to pick. The same
        // otherwise valid input then gets the mandatory-fields toast instead of a dialog.
        prefs().edit().putString("academicyearlist", "[]").commit();
        Activity add = go(menu, s(R.string.addfeeforclasstitle));
        settle();
        toggle(add, R.id.linearLayoutMedium, "Marathi");
        toggle(add, R.id.linearLayoutStandard, "6");
        toggle(add, R.id.linearLayoutDivision, "A");
        type(add, R.id.txtViewFeeType, unique("Trip fee"));
        type(add, R.id.editTxtFeeAmount, "450");
        type(add, R.id.editTxtDueDate, TODAY.plusDays(20).toString());
        click(add, s(R.string.addfee));
        assertEquals(s(R.string.mandatoryfields), toast());
    }

    @Test
    public void feeIsAddedToOneStudent() {
        // The add/remove fees screen for S201, with its fee list loaded.
        Activity fees = addRemoveFees(feesMenu());
        assertEquals("Diya Mehta", text(fees, R.id.txtViewName));
        String name = unique("Music fee");
        type(fees, R.id.txtViewFeeType, name);
        type(fees, R.id.editTxtFeeAmount, "300");
        type(fees, R.id.editTxtDueDate, TODAY.plusDays(5).toString());
        click(fees, s(R.string.addfee));
        confirm();
        // A new fee shows up as a checkbox labelled "name (amount)".
        assertTrue(until(() -> checkbox(fees, name + " (300)") != null));
        // Fee type and amount are cleared after adding; the due date is not checked here.
        assertEquals("", text(fees, R.id.txtViewFeeType) + text(fees, R.id.editTxtFeeAmount));
    }

    @Test
    public void checkedFeesAreRemovedButNotAPaidOne() throws Exception {
        String name = unique("Club fee");
        fee("S201", name + " 1", 100, TODAY);
        fee("S201", name + " 2", 200, TODAY);
        // The third fee gets a paid payment (status Y) and stays unchecked in this first removal.
        payment(fee("S201", name + " 3", 300, TODAY), "Y", "Cash", TODAY);
        Activity fees = addRemoveFees(feesMenu());
        checkbox(fees, name + " 1 (100)").setChecked(true);
        checkbox(fees, name + " 2 (200)").setChecked(true);
        click(fees, s(R.string.removefee));
        confirm();
        // Waits until both checked fees have left the list.
        assertTrue(until(() -> checkbox(fees, name + " 1 (100)") == null && checkbox(fees, name + " 2 (200)") == null));
        // LIKE name% counts all three prefixed fees; only the paid one should remain.
        assertEquals("1", value("SELECT COUNT(*) FROM fees WHERE feetype LIKE ?", name + "%"));

        // The paid fee's checkbox is labelled with 0, not its 300.
        checkbox(fees, name + " 3 (0)").setChecked(true);
        click(fees, s(R.string.removefee));
        confirm();
        // Removing a paid fee is refused with a toast, and the row count stays at 1.
        assertTrue(until(() -> s(R.string.cannotdeletepaidfee).equals(toast())));
        assertEquals("1", value("SELECT COUNT(*) FROM fees WHERE feetype LIKE ?", name + "%"));
    }

    @Test
    public void oneFeeIsSplitIntoTheNewAmountAndTheBalance() {
        String name = unique("Term fee");
        fee("S201", name, 1000, TODAY);
        Activity fees = addRemoveFees(feesMenu());
        checkbox(fees, name + " (1000)").setChecked(true);
        // Split Fee opens with exactly one checkbox checked, and the fees screen finishes.
        Activity split = go(fees, s(R.string.splitfeetitle));
        assertTrue(fees.isFinishing());
        assertTrue(until(() -> text(split, R.id.txtViewFeeTypeName).equals(split.getString(R.string.newamount, name))));
        type(split, R.id.editTxtNewAmount, "400");
        // The balance is filled in as soon as the new amount is typed: 1000 - 400 = 600.
        assertEquals("600", text(split, R.id.editTxtBalanceFeeAmount));
        type(split, R.id.editTxtBalanceFeeName, name + " balance");
        type(split, R.id.editTxtDueDate, TODAY.plusDays(60).toString());
        click(split, s(R.string.splitfeetitle));
        confirm();
        assertTrue(until(() -> s(R.string.feesplit).equals(toast())));
        // After the split, a fresh fees screen opens for the same student, found by its studentid
        // extra.
        Activity again = next(split);
        assertEquals("S201", again.getIntent().getStringExtra("studentid"));
        // The original fee now reads 400, and the balance fee reads 600 under its new name.
        assertTrue(until(() -> checkbox(again, name + " (400)") != null && checkbox(again, name + " balance (600)") != null));
    }

    @Test
    public void defaultersOfAClassShowTheirOverdueUnpaidTotal() throws Exception {
        Activity menu = feesMenu();
        Activity unpaid = go(menu, s(R.string.unpaidfeestitle));
        toggle(unpaid, R.id.linearLayoutMedium, "English");
        toggle(unpaid, R.id.linearLayoutStandard, "5");
        toggle(unpaid, R.id.linearLayoutDivision, "A");
        click(unpaid, s(R.string.showdefaulters));
        // Waits out the first defaulters load before reading the current total.
        settle();
        LinearLayout before = row(unpaid, R.id.linearLayoutFeeDefaulters, "Diya Mehta");
        // Other tests may leave overdue fees on S201, so the starting total is read from the row's
        // second text (0 when no row exists).
        int owed = before == null ? 0 : Integer.parseInt(((TextView) before.getChildAt(1)).getText().toString());
        String name = unique("Sports fee");
        // Only this fee should add to the total: it is unpaid and its due date is yesterday.
        fee("S201", name, 275, TODAY.minusDays(1));
        // Not due for ten days, so it must not count.
        fee("S201", name + " later", 1000, TODAY.plusDays(10));
        // Overdue but paid, so it must not count either.
        payment(fee("S201", name + " paid", 500, TODAY.minusDays(1)), "Y", "Cash", TODAY);
        click(unpaid, s(R.string.showdefaulters));
        // The row must read "2 - Diya Mehta", then the old total plus 275.
        assertTrue(until(() -> screen(unpaid).contains("2 - Diya Mehta\n" + (owed + 275) + "\n")));
        // Tapping a defaulter row opens the payment screen for that student, passing id and name.
        row(unpaid, R.id.linearLayoutFeeDefaulters, "Diya Mehta").performClick();
        Intent started = shadowOf(unpaid).getNextStartedActivity();
        assertEquals(FeePaymentActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("S201", started.getStringExtra("studentid"));
        assertEquals("Diya Mehta", started.getStringExtra("studentname"));
    }

    @Test
    public void submittedPaymentsArePagedApprovedAndRejected() throws Exception {
        // The tag serves as both the fee type and the prefix of the transaction details, so the
        // search results can be told apart by "-1" and "-2".
        String tag = unique("UPI");
        // Both search dates are this one day, far from TODAY, which keeps payments other tests
        // seed with today's date out of the results.
        LocalDate day = TODAY.minusDays(400);
        // Status S is a submitted payment waiting for approval, for student S202 in class 5 B.
        String first = payment(fee("S202", tag, 111, day), "S", tag + "-1", day);
        String second = payment(fee("S202", tag, 222, day), "S", tag + "-2", day);
        Activity menu = feesMenu();
        Activity approve = go(menu, s(R.string.approverejectpayments));
        toggle(approve, R.id.linearLayoutStandard, "5");
        toggle(approve, R.id.linearLayoutDivision, "B");
        type(approve, R.id.editTxtFromDate, day.toString());
        type(approve, R.id.editTxtToDate, day.toString());
        click(approve, s(R.string.searchpayments));
        assertTrue(until(() -> screen(approve).contains(tag + "-1")));
        // The title carries the result count, here "2 …".
        assertEquals("2 " + s(R.string.approverejectpaymentstitle), approve.getTitle().toString());
        // The first page shows the student, the class as "5 B", and the amount.
        assertTrue(screen(approve).contains("Kabir Rao\n") && screen(approve).contains("5 B\n") && screen(approve).contains("111\n"));
        // One payment per page: Next shows the second, and Previous returns to the first.
        click(approve, s(R.string.next));
        assertTrue(until(() -> screen(approve).contains(tag + "-2")));
        click(approve, s(R.string.previous));
        assertTrue(until(() -> screen(approve).contains(tag + "-1")));

        // Approving without transaction details is refused before any dialog appears.
        click(approve, s(R.string.approve));
        assertEquals(s(R.string.transactionidmandatoryforapprove), toast());
        type(approve, R.id.editTxtTransactionDetails, "Bank ref 9");
        click(approve, s(R.string.approve));
        confirm();
        // After approval, the page moves on to the remaining payment, and the count in the title
        // drops to 1.
        assertTrue(until(() -> s(R.string.paymentapproved).equals(toast()) && screen(approve).contains(tag + "-2")));
        assertEquals("1 " + s(R.string.approverejectpaymentstitle), approve.getTitle().toString());
        // Rejecting without a comment is refused in the same way.
        click(approve, s(R.string.reject));
        assertEquals(s(R.string.commentmandatoryforreject), toast());
        type(approve, R.id.editTxtComments, "Amount not received");
        click(approve, s(R.string.reject));
        confirm();
        // Once the last payment is gone, the screen toasts no data and the title count reads 0.
        assertTrue(until(() -> s(R.string.nodatafound).equals(toast())));
        assertEquals("0 " + s(R.string.approverejectpaymentstitle), approve.getTitle().toString());
        // The first payment is stored as Y with the typed details, and the second as R with the
        // comment.
        assertEquals("Y Bank ref 9", value("SELECT CONCAT(status, ' ', transactiondetails) FROM payments WHERE receiptno = ?", first));
        assertEquals("R Amount not received", value("SELECT CONCAT(status, ' ', comments) FROM payments WHERE receiptno = ?", second));
    }

    @Test
    public void oneSubmittedPaymentIsApprovedFromTheStudentsFees() throws Exception {
        String name = unique("Bus fee");
        String receiptno = payment(fee("S203", name, 700, TODAY), "S", "NEFT 77", TODAY);
        Activity fees = feePayment();
        // A submitted payment's row shows the amount and then the submitted status.
        assertTrue(until(() -> screen(fees).contains("700\n" + s(R.string.feestatussubmitted))));
        // For staff, tapping a submitted row opens approval in single-payment mode for its
        // receipt, and the fees screen finishes.
        row(fees, R.id.linearLayoutFees, name).performClick();
        Activity approve = next(fees);
        assertTrue(fees.isFinishing());
        assertTrue(approve.getIntent().getBooleanExtra(GlobalConstants.SINGLE_PAYMENT_APPROVAL, false));
        assertEquals(receiptno, approve.getIntent().getStringExtra("receiptno"));
        assertTrue(until(() -> screen(approve).contains("NEFT 77")));
        // Searching is hidden in single-payment mode.
        assertFalse(approve.findViewById(R.id.buttonSearchPayments).isShown());
        type(approve, R.id.editTxtTransactionDetails, "NEFT 77 received");
        click(approve, s(R.string.approve));
        confirm();
        assertTrue(until(() -> s(R.string.paymentapproved).equals(toast())));
        // After approval, a new payment screen opens for S203, and the fee's row now reads paid.
        Activity after = next(approve);
        assertEquals("S203", after.getIntent().getStringExtra("studentid"));
        // The expected row text is "name (YEAR)", the due-date line, the amount, then the status,
        // each on its own line.
        assertTrue(until(() -> row(after, R.id.linearLayoutFees, name) != null
                && screen(after).contains(name + " (" + YEAR + ")\n" + s(R.string.duedate) + ": " + TODAY + "\n700\n" + s(R.string.feestatuspaid))));
    }

    @Test
    public void aPaidFeeOpensItsReceiptWhichPrints() throws Exception {
        String name = unique("Lab fee");
        // Status Y makes the fee paid, so tapping its row opens the receipt rather than the
        // payment panel.
        String receiptno = payment(fee("S203", name, 820, TODAY), "Y", "UPI 4411", TODAY);
        Activity fees = feePayment();
        assertTrue(until(() -> row(fees, R.id.linearLayoutFees, name) != null));
        row(fees, R.id.linearLayoutFees, name).performClick();
        Activity receipt = next(fees);
        assertEquals(receiptno, receipt.getIntent().getStringExtra("receiptno"));
        // Fetches the same page the receipt's WebView posts for. Each expected field is then
        // checked in its HTML.
        String page = webPage(receipt, "fees/getFeeReceipt_v1.php", "receiptno");
        for (String shown : new String[]{receiptno, "Isha Nair", "Marathi 6 A", name + " " + YEAR, "820", "UPI", "UPI 4411", "Sunrise School"})
            assertTrue(shown, page.contains(shown));
        // No assertion follows; the test passes as long as tapping Print throws nothing.
        click(receipt, s(R.string.print));
    }

    @Test
    public void staffRecordAPaymentAndItsReceiptOpens() throws Exception {
        String name = unique("Hostel fee");
        int feeid = fee("S203", name, 900, TODAY);
        Activity fees = feePayment();
        assertTrue(until(() -> screen(fees).contains("900\n" + s(R.string.feestatusunpaid))));
        row(fees, R.id.linearLayoutFees, name).performClick();
        // Tapping an unpaid row reveals the payment panel.
        assertTrue(fees.findViewById(R.id.linearLayoutPayment).isShown());
        ((Spinner) fees.findViewById(R.id.spinnerPaymentType)).setSelection(2);
        type(fees, R.id.editTxtTransactionDetails, "DD 5521");
        click(fees, s(R.string.recordpayment));
        confirm();
        assertTrue(until(() -> s(R.string.paymentrecorded).equals(toast())));
        // Recording a payment opens its receipt, with the new receipt number in the intent.
        Activity receipt = next(fees);
        String receiptno = receipt.getIntent().getStringExtra("receiptno");
        // CONCAT_WS joins status, type, details, amount and date with spaces. Staff recording
        // stores the payment directly as Y, not as submitted.
        assertEquals("Y DEMAND DRAFT DD 5521 900 " + TODAY, value("SELECT CONCAT_WS(' ', status, paymenttype, transactiondetails, amount, transactiondate)"
                + " FROM payments WHERE receiptno = ? AND feeid = ?", receiptno, feeid));
        // The fees screen behind the receipt refreshes its row to paid.
        assertTrue(until(() -> screen(fees).contains("900\n" + s(R.string.feestatuspaid))));
        assertTrue(webPage(receipt, "fees/getFeeReceipt_v1.php", "receiptno").contains("DEMAND DRAFT"));
    }

    @Test
    public void parentSubmitsAPaymentWithItsProofForApproval() throws Exception {
        String name = unique("Art fee");
        // The only unpaid fee; the other three each get a payment with status Y, R or S.
        int unpaid = fee("S201", name, 350, TODAY);
        payment(fee("S201", name + " paid", 100, TODAY), "Y", "Cash", TODAY);
        payment(fee("S201", name + " rejected", 150, TODAY), "R", "UPI 1", TODAY);
        payment(fee("S201", name + " waiting", 250, TODAY), "S", "UPI 2", TODAY);
        Activity fees = parentsFees();
        assertTrue(until(() -> screen(fees).contains("350\n" + s(R.string.feestatusunpaid))));
        String shown = screen(fees);
        // Each payment status shows its own label under the fee's amount.
        assertTrue(shown.contains("100\n" + s(R.string.feestatuspaid)) && shown.contains("150\n" + s(R.string.feestatusrejected))
                && shown.contains("250\n" + s(R.string.feestatussubmitted)));
        // Clears the activities started during login, so the checks below see only the taps.
        drain();
        row(fees, R.id.linearLayoutFees, name + " waiting").performClick();
        // A parent's tap on a submitted fee starts nothing.
        assertNull(shadowOf(fees).getNextStartedActivity());
        row(fees, R.id.linearLayoutFees, name + " paid").performClick();
        // A parent's tap on a paid fee opens its receipt.
        assertEquals(FeeReceiptActivity.class.getName(), shadowOf(fees).getNextStartedActivity().getComponent().getClassName());

        // Rows start "name (YEAR)". Only the unpaid fee's row starts with "name (", because the
        // others have a suffix before the bracket.
        row(fees, R.id.linearLayoutFees, name + " (").performClick();
        click(fees, s(R.string.submitpayment));
        // Submitting with nothing filled in is refused.
        assertEquals(s(R.string.mandatoryfields), toast());
        click(fees, s(R.string.selectfile));
        // Select File starts an activity for result. The test answers it with a 40x30 JPEG
        // registered under a content URI.
        Intent pickPhoto = shadowOf(fees).getNextStartedActivityForResult().intent;
        Uri photo = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        shadowOf(fees.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(jpeg.toByteArray()));
        shadowOf(fees).receiveResult(pickPhoto, Activity.RESULT_OK, new Intent().setData(photo));
        // The picked photo is shown as the proof preview.
        assertTrue(fees.findViewById(R.id.imgViewFeeProof).isShown());
        ((Spinner) fees.findViewById(R.id.spinnerPaymentType)).setSelection(5);
        type(fees, R.id.editTxtTransactionDetails, "UPI 99881");
        type(fees, R.id.editTxtTransactionDate, TODAY.toString());
        type(fees, R.id.editTxtAccountHolderName, "Kiran Mehta");
        type(fees, R.id.editTxtAccountHolderPhone, "9820000001");
        click(fees, s(R.string.submitpayment));
        confirm();
        // A submission toasts, and the fee's row changes to submitted.
        assertTrue(until(() -> s(R.string.paymentsubmitted).equals(toast()) && screen(fees).contains("350\n" + s(R.string.feestatussubmitted))));
        // Finds the stored payment: submitted, with proof, of type UPI, and with the typed account
        // holder name.
        String receiptno = value("SELECT receiptno FROM payments WHERE feeid = ? AND status = 'S' AND feeproof = 'Y'"
                + " AND paymenttype = 'UPI' AND accountholdername = 'Kiran Mehta'", unpaid);
        assertNotNull(receiptno);

        // Staff log in, and approval opens directly for the parent's receipt in single-payment
        // mode.
        Activity home = home("T100", "1111");
        Activity approve = open(TestSupport.intent(ApproveRejectPaymentsActivity.class, apikey(home))
                .putExtra(GlobalConstants.SINGLE_PAYMENT_APPROVAL, true).putExtra("receiptno", receiptno));
        assertTrue(until(() -> screen(approve).contains("UPI 99881") && screen(approve).contains("Kiran Mehta")));
        // The uploaded proof is shown on the approval screen.
        assertTrue(approve.findViewById(R.id.photoViewFeeProof).isShown());
        // The proof image is served from the imagespath pref, then "1/", then the receipt number.
        // It must come back as a non-empty JPEG.
        HttpURLConnection image = (HttpURLConnection) new URL(prefs().getString("imagespath", null) + "1/" + receiptno).openConnection();
        assertEquals(HttpURLConnection.HTTP_OK, image.getResponseCode());
        assertEquals("image/jpeg", image.getContentType());
        assertTrue(image.getInputStream().readAllBytes().length > 0);
    }

    @Test
    public void parentsOnlinePaymentIsNotTakenByTheGateway() throws Exception {
        String name = unique("Online fee");
        int feeid = fee("S201", name, 640, TODAY);
        Activity fees = parentsFees();
        assertTrue(until(() -> row(fees, R.id.linearLayoutFees, name) != null));
        row(fees, R.id.linearLayoutFees, name).performClick();
        // Pay Online passes the fee id as the transactionid extra, and the fees screen finishes.
        Activity pay = go(fees, s(R.string.payonline));
        assertTrue(fees.isFinishing());
        assertEquals(String.valueOf(feeid), pay.getIntent().getStringExtra("transactionid"));
        String page = webPage(pay, "fees/payOnline_v1.php", "transactionid");
        // The gateway page names the fee and amount and reports it as not paid.
        assertTrue(page.contains(name) && page.contains("640") && page.contains("not paid"));
        // No payment row is stored for the fee.
        assertEquals("0", value("SELECT COUNT(*) FROM payments WHERE feeid = ?", feeid));
        pay.onBackPressed();
        // Going back reopens the parent's fee screen.
        assertEquals(ParentsFeePaymentActivity.class.getName(), shadowOf(pay).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void feeScreensRefuseEmptyFieldsDuplicatesAndUnknownNames() throws Exception {
        Activity menu = feesMenu();
        Activity forClass = go(menu, s(R.string.addfeeforclasstitle));
        click(forClass, s(R.string.addfee));
        // Adding a class fee with nothing selected or typed is refused.
        assertEquals(s(R.string.mandatoryfields), toast());

        String name = unique("Dance fee");
        fee("S201", name, 120, TODAY);
        Activity fees = addRemoveFees(menu);
        click(fees, s(R.string.removefee));
        // Removing with nothing checked is refused.
        assertEquals(s(R.string.selectfeebeforeremoving), toast());
        click(fees, s(R.string.splitfeetitle));
        // Splitting with zero checked gets the same one-only toast as with several.
        assertEquals(s(R.string.selectonlyoneforsplitting), toast());
        click(fees, s(R.string.addfee));
        assertEquals(s(R.string.mandatoryfields), toast());
        type(fees, R.id.txtViewFeeType, name);
        type(fees, R.id.editTxtFeeAmount, "120");
        type(fees, R.id.editTxtDueDate, TODAY.toString());
        click(fees, s(R.string.addfee));
        // Adding a fee whose type name this student already has is refused as a duplicate.
        assertEquals(s(R.string.duplicatefeetype), toast());

        Activity unpaid = go(menu, s(R.string.unpaidfeestitle));
        click(unpaid, s(R.string.showdefaulters));
        // Showing defaulters without a class is refused.
        assertEquals(s(R.string.mandatoryfields), toast());
        toggle(unpaid, R.id.linearLayoutMedium, "Marathi");
        toggle(unpaid, R.id.linearLayoutStandard, "5");
        toggle(unpaid, R.id.linearLayoutDivision, "B");
        click(unpaid, s(R.string.showdefaulters));
        // This class is expected to have no defaulters, which gives a no-data toast.
        assertTrue(until(() -> s(R.string.nodatafound).equals(toast())));

        Activity types = go(menu, s(R.string.feetypestitle));
        type(types, R.id.txtViewFeeTypes, "No such fee");
        click(types, s(R.string.viewdetails));
        // An unknown name gives the fatal-error toast, and Update stays hidden.
        assertTrue(until(() -> s(R.string.fatalerror).equals(toast())));
        assertFalse(types.findViewById(R.id.buttonUpdateFeeType).isShown());
        // The editor is opened directly for "Library fee", which the test data is expected to hold
        // at 500.
        Activity edit = open(TestSupport.intent(AddUpdateFeeTypeActivity.class, apikey(menu)).putExtra("feetypename", "Library fee"));
        assertTrue(until(() -> text(edit, R.id.editTxtFeeAmount).equals("500")));
        // A name of only a space counts as empty.
        type(edit, R.id.editTxtFeeTypeName, " ");
        click(edit, s(R.string.savefeetype));
        assertEquals(s(R.string.mandatoryfields), toast());
        type(edit, R.id.editTxtFeeTypeName, "Tuition fee");
        click(edit, s(R.string.savefeetype));
        assertTrue(until(() -> s(R.string.duplicatefeetype).equals(toast())));
        assertEquals("500", value("SELECT feeamount FROM feetypes WHERE instituteid = '1' AND feetypename = 'Library fee'"));
    }

    @Test
    public void splitRefusesBadAmountsAndPaidFees() throws Exception {
        String name = unique("Split fee");
        int feeid = fee("S201", name, 500, TODAY);
        Activity home = home("T100", "1111");
        // Split opened directly, with the fee id as the transactionid extra.
        Activity split = open(TestSupport.intent(SplitFeeActivity.class, apikey(home)).putExtra("studentid", "S201")
                .putExtra("studentname", "Diya Mehta").putExtra("transactionid", String.valueOf(feeid)));
        assertTrue(until(() -> text(split, R.id.txtViewFeeTypeName).contains(name)));
        click(split, s(R.string.splitfeetitle));
        // With no new amount typed, the balance check fails first.
        assertEquals(s(R.string.invalidbalanceamount), toast());
        type(split, R.id.editTxtNewAmount, "200");
        click(split, s(R.string.splitfeetitle));
        // With a valid amount but no balance name or due date, the all-fields toast appears.
        assertEquals(s(R.string.allfieldsmandatory), toast());
        type(split, R.id.editTxtBalanceFeeName, name + " rest");
        type(split, R.id.editTxtDueDate, TODAY.toString());
        // 500 leaves a zero balance, 650 leaves a negative one, and 0 is no new amount; each gets
        // the balance toast.
        for (String amount : new String[]{"500", "650", "0"}) {
            type(split, R.id.editTxtNewAmount, amount);
            click(split, s(R.string.splitfeetitle));
            assertEquals(amount, s(R.string.invalidbalanceamount), toast());
        }
        // The server itself refuses a split whose parts do not add up: 200 + 200 is not the fee's
        // 500.
        assertEquals(0, post("fees/splitFee_v1.php", "transactionid", String.valueOf(feeid), "newamount", "200",
                "balancefeename", "rest", "balancefeeamount", "200", "duedate", TODAY.toString()).getInt("success"));
        assertEquals("500", value("SELECT amount FROM fees WHERE feeid = ?", feeid));

        // Even a submitted payment blocks splitting. Reopening the screen toasts and finishes it.
        payment(feeid, "S", "UPI 3", TODAY);
        Activity paid = open(split.getIntent());
        assertTrue(until(() -> s(R.string.cannotsplitpaidfee).equals(toast()) && paid.isFinishing()));
    }

    @Test
    public void serverRefusesAmountsOutOfRangeAndPaymentsItMustNotTake() throws Exception {
        // The login sets the prefs and session that post() uses.
        home("T100", "1111");
        // Zero, negative, fractional, ten-digit and empty amounts are all refused by the server.
        for (String amount : new String[]{"0", "-5", "12.5", "1234567890", ""})
            assertEquals(amount, 0, post("fees/addFeeForStudent_v1.php", "studentid", "S201", "feetypename", "Odd fee",
                    "feeamount", amount, "duedate", TODAY.toString(), "academicyearname", YEAR).getInt("success"));
        // A due date not in the yyyy-MM-dd form that LocalDate.toString gives is refused.
        assertEquals(0, post("fees/addFeeForStudent_v1.php", "studentid", "S201", "feetypename", "Odd fee", "feeamount", "10",
                "duedate", "31-12-2026", "academicyearname", YEAR).getInt("success"));
        // None of the refused requests stored a row.
        assertEquals("0", value("SELECT COUNT(*) FROM fees WHERE feetype = 'Odd fee'"));

        int paid = fee("S201", unique("Paid fee"), 100, TODAY);
        payment(paid, "Y", "Cash", TODAY);
        int open = fee("S201", unique("Open fee"), 100, TODAY);
        // Staff recording is refused for an already paid fee, for an unknown payment type, and for
        // a fee sent under another student's id.
        assertEquals(0, post("fees/recordFeePayment_v1.php", "studentid", "S201", "transactionid", "" + paid, "paymenttype", "CASH").getInt("success"));
        assertEquals(0, post("fees/recordFeePayment_v1.php", "studentid", "S201", "transactionid", "" + open, "paymenttype", "GOLD").getInt("success"));
        assertEquals(0, post("fees/recordFeePayment_v1.php", "studentid", "S202", "transactionid", "" + open, "paymenttype", "CASH").getInt("success"));
        assertEquals(0, post("fees/approveRejectPayment_v3.php", "receiptno", "R000001", "approvereject", "R", "comments", "x").getInt("success"));

        // From here on, prefs and post() act as the parent S201.
        home("S201", "5555");
        // A parent cannot read another student's fees.
        assertEquals(0, post("fees/getStudentFees_v1.php", "studentid", "S200").getInt("success"));
        // Built by hand because webPage needs an activity. The page must report that the receipt
        // is not a paid one.
        assertTrue(send("fees/getFeeReceipt_v1.php", "userid=S201&instituteid=1&apikey=" + value("SELECT apikey FROM sessions WHERE userid = 'S201'")
                + "&receiptno=R000001").contains("No paid receipt R000001"));
        // Recording a payment is refused from a parent's session.
        assertEquals(0, post("fees/recordFeePayment_v1.php", "studentid", "S201", "transactionid", "" + open, "paymenttype", "CASH").getInt("success"));
        // Refused submissions: a future transaction date, blank details, an already paid fee, and
        // a fee belonging to S200.
        String[][] refused = {{"" + open, "UPI 5", TODAY.plusDays(1).toString()}, {"" + open, " ", TODAY.toString()},
                {"" + paid, "UPI 5", TODAY.toString()}, {"" + fee("S200", unique("Other fee"), 100, TODAY), "UPI 5", TODAY.toString()}};
        for (String[] p : refused)
            assertEquals(0, post("fees/submitFeePayment_v1.php", "transactionid", p[0], "paymenttype", "UPI", "transactiondetails", p[1],
                    "transactiondate", p[2], "feeproof", "").getInt("success"));
        // The same submission, with valid values, is accepted.
        assertEquals(1, post("fees/submitFeePayment_v1.php", "transactionid", "" + open, "paymenttype", "UPI", "transactiondetails", "UPI 5",
                "transactiondate", TODAY.toString(), "feeproof", "").getInt("success"));
        // A second submission for a fee that already has a pending one is refused.
        assertEquals(0, post("fees/submitFeePayment_v1.php", "transactionid", "" + open, "paymenttype", "UPI", "transactiondetails", "UPI 6",
                "transactiondate", TODAY.toString(), "feeproof", "").getInt("success"));
        // Only the one accepted submission was stored.
        assertEquals("1", value("SELECT COUNT(*) FROM payments WHERE feeid = ?", open));
    }

    @Test
    public void anExpiredSessionGoesBackToLogin() {
        Activity home = home("T100", "1111");
        // A screen opened with an invalid apikey toasts and sends the user to login.
        Activity types = open(TestSupport.intent(FeeTypesActivity.class, "expired"));
        assertTrue(until(() -> s(R.string.invalidsession).equals(toast())));
        assertEquals(LoginActivity.class.getName(), shadowOf(types).getNextStartedActivity().getComponent().getClassName());
        // Clears the started queue so the next screen's check is not confused by the previous one.
        drain();
        // A tampered apikey on the payment screen also ends on the login screen.
        Activity record = open(TestSupport.intent(FeePaymentActivity.class, apikey(home) + "x").putExtra("studentid", "S203"));
        assertEquals(LoginActivity.class.getName(), next(record).getClass().getName());

        home("S201", "5555");
        // Clears the earlier invalid-session toast, so the next wait only passes on a new one.
        ShadowToast.reset();
        Activity parents = open(TestSupport.intent(ParentsFeePaymentActivity.class, "expired"));
        assertTrue(until(() -> s(R.string.invalidsession).equals(toast())));
        assertEquals(LoginActivity.class.getName(), shadowOf(parents).getNextStartedActivity().getComponent().getClassName());
    }

    // ---- helpers

    private static String unique(String prefix) {
        // nanoTime mod 46,656,000, written in base 36, takes at most five digits. Two names
        // collide only when their nanoTime values are equal modulo that range.
        return prefix + " " + Long.toString(System.nanoTime() % 46_656_000L, 36);
    }

    /** Staff Home tab -> Fees tile. */
    private static Activity feesMenu() {
        Activity home = home("T100", "1111");
                // Home's Fees tile opens the fees menu, which is the next started activity.
                home.findViewById(R.id.linearLayoutFees).performClick();
        return next(home);
    }

    /** Parent home -> Fees tile (as S201). */
    private static Activity parentsFees() {
        // Parent login as S201 with its password, then the same tile.
        Activity home = home("S201", "5555");
                home.findViewById(R.id.linearLayoutFees).performClick();
        return next(home);
    }

    /** AddRemoveFeesActivity for Diya Mehta (English 5 A), picked in the student search, with its list loaded. */
    private static Activity addRemoveFees(Activity menu) {
        // settle() waits until the loaded fee list is shown, so checkbox lookups see it.
        Activity fees = searched(menu, s(R.string.addremovefeestitle), "Diya Mehta - S201", "English", "5", "A");
        settle();
        return fees;
    }

    /** FeePaymentActivity for Isha Nair (Marathi 6 A), picked in the student search. */
    private static Activity feePayment() {
        // Uses a fresh staff login each time it is called.
        return searched(feesMenu(), s(R.string.feepaymenttitle), "Isha Nair - S203", "Marathi", "6", "A");
    }

    /** The menu button's student search: the class toggles, Search, then the student picked; the screen it opens. */
    private static Activity searched(Activity menu, String button, String student, String medium, String standard, String division) {
        Activity search = go(menu, button);
        toggle(search, R.id.linearLayoutMedium, medium);
        toggle(search, R.id.linearLayoutStandard, standard);
        toggle(search, R.id.linearLayoutDivision, division);
        click(search, s(R.string.search));
        AutoCompleteTextView names = search.findViewById(R.id.txtViewStudentName);
        // Waits until the student name list has loaded from the search before choosing.
        assertTrue(until(() -> names.getAdapter() != null && names.getAdapter().getCount() > 0));
        // Picking the entry opens the screen for that student.
        choose(names, student);
        return next(search);
    }

    /** Waits until no dialog (progress or confirm) is showing. */
    private static void settle() {
        // Also passes when no dialog was ever shown, because noneMatch on an empty stream is true.
        assertTrue(until(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing)));
    }

    private static void confirm() {
        // The latest alert dialog may be an older one when no new dialog appeared, so the next
        // line asserts it is still showing.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Taps the positive button, which is the confirm action in these dialogs.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Taps the button and opens the screen it starts (leaving aside screens started before, e.g. the homes' permission requests). */
    private static Activity go(Activity from, String text) {
        // Drops any earlier started activities, so next() returns the screen this click starts.
        drain();
        click(from, text);
        return next(from);
    }

    private static void click(Activity a, String text) {
        // Searches the whole window by text, so buttons in dialogs or other layouts are found too.
        View v = findClickable(a.getWindow().getDecorView(), text);
        // The label doubles as the failure message when nothing matches.
        assertNotNull(text, v);
        v.performClick();
    }

    private static CheckBox checkbox(Activity a, String label) {
        // Every child of the added-fees list is cast to CheckBox. Labels must match exactly, e.g.
        // "Term fee x (1000)".
        ViewGroup list = a.findViewById(R.id.llAddedFeeTypes);
        for (int i = 0; i < list.getChildCount(); i++)
            if (((CheckBox) list.getChildAt(i)).getText().toString().equals(label)) return (CheckBox) list.getChildAt(i);
        // Null means the fee is not listed; several tests wait for exactly that.
        return null;
    }

    /** The row of a built list whose first text starts with or contains the name. */
    private static LinearLayout row(Activity a, int list, String name) {
        ViewGroup rows = a.findViewById(list);
        for (int i = 0; i < rows.getChildCount(); i++) {
            LinearLayout row = (LinearLayout) rows.getChildAt(i);
            String first = ((TextView) row.getChildAt(0)).getText().toString();
            // The second test matches rows like "2 - Diya Mehta", whose name follows a number.
            if (first.startsWith(name) || first.contains(" - " + name)) return row;
        }
        // Null when no row matches, which the defaulters test reads as a total of 0.
        return null;
    }

    /** The page the screen's WebView posts for (same body: prefs userid, the apikey extra, instituteid and one extra). */
    private static String webPage(Activity a, String path, String extra) throws Exception {
        // Values are sent as they stand, without URL encoding.
        String body = "userid=" + prefs().getString("userid", null) + "&apikey=" + apikey(a) + "&instituteid="
                + prefs().getString("instituteid", null) + "&" + extra + "=" + a.getIntent().getStringExtra(extra);
        return send(path, body);
    }

    /** A form POST as the app sends it, in the session of the last login. */
    private static JSONObject post(String path, String... params) throws Exception {
        // The apikey is read from the sessions table for the prefs userid, i.e. the last login,
        // not from an activity.
        StringBuilder body = new StringBuilder("userid=" + prefs().getString("userid", null) + "&instituteid=" + prefs().getString("instituteid", null)
                + "&apikey=" + value("SELECT apikey FROM sessions WHERE userid = ?", prefs().getString("userid", null)));
        // params alternate name and value. Only the values are URL encoded.
        for (int i = 0; i < params.length; i += 2)
            body.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
        // The reply must be JSON; callers read its success field, 1 or 0.
        return new JSONObject(send(path, body.toString()));
    }

    private static String send(String path, String body) throws Exception {
        // The path is appended to the test server's REST base.
        HttpURLConnection c = (HttpURLConnection) new URL(server().restApiPath() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // HttpURLConnection throws on a 4xx or 5xx reply, which fails the test.
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    // ---- stored data a test sets up or checks

    private static int fee(String studentid, String name, int amount, LocalDate due) {
        // Inserts straight into the server database for institute 1 and YEAR, and asks for the
        // generated key.
        try (PreparedStatement ps = server().db.prepareStatement("INSERT INTO fees (instituteid, studentid, academicyear, feetype, amount, duedate)"
                + " VALUES ('1', ?, ?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, studentid);
            ps.setString(2, YEAR);
            ps.setString(3, name);
            ps.setInt(4, amount);
            ps.setObject(5, due);
            ps.executeUpdate();
            // The generated key is the new fee id, which tests pass as transactionid.
            ResultSet keys = ps.getGeneratedKeys();
            keys.next();
            return keys.getInt(1);
        } catch (Exception e) {
            // Wraps the checked SQL exceptions, so tests that declare no throws can call it.
            throw new IllegalStateException(e);
        }
    }

    /** A payment of the whole fee, as recordFeePayment or submitFeePayment store it; returns its receipt number. */
    private static String payment(int feeid, String status, String details, LocalDate day) throws Exception {
        // The next payment id is the highest plus 1. An empty table gives 1.
        int id = Integer.parseInt(value("SELECT COALESCE(MAX(paymentid), 0) + 1 FROM payments"));
        // Pads to six digits, e.g. id 42 becomes "R000042".
        String receiptno = String.format("R%06d", id);
        sql("INSERT INTO payments (paymentid, instituteid, receiptno, feeid, amount, status, paymenttype, transactiondetails, transactiondate)"
                + " SELECT ?, '1', ?, feeid, amount, ?, 'UPI', ?, ? FROM fees WHERE feeid = ?", id, receiptno, status, details, day, feeid);
        return receiptno;
    }
}
