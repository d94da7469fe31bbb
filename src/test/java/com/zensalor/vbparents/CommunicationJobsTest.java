/*
 * Exercises the app's messaging screens end to end under Robolectric, against a server and
 * database reached through TestSupport's server(). Each test clicks or calls a screen's handler,
 * takes the activity that the click started, builds it with a controller, and then checks both the
 * visible text and rows in the messages and broadcasts tables. The helpers at the bottom capture
 * started intents, poll with until, find list rows by whole-line text, answer dialogs and the
 * gallery picker, and read query results as strings. The tests depend on fixture users, PINs, ids
 * and message texts already present in that database.
 */
package com.zensalor.vbparents;

import static com.zensalor.vbparents.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.nex3z.togglebuttongroup.button.LabelToggle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * Native graphics mode gives decoded bitmaps and laid-out views real pixel sizes, which the width
 * checks in loaded, the bubble alignment check and the image size assertions depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CommunicationJobsTest {

    @Test
    public void myChatsShowUnreadCountsThatTheHomeBadgeAgreesWithAndReadingClears() {
        // The home badge holds the unread total, and each chat row carries its own count in
        // parentheses, so a row reading "(2)" matches a badge of "2". The other chat's row is
        // matched without a suffix because row compares whole lines.
        Activity home = home("T101", "2222");
        TextView badge = home.findViewById(R.id.txtViewMessageCount);
        assertTrue(until(() -> badge.getVisibility() == View.VISIBLE));
        assertEquals("2", badge.getText().toString());
        RecyclerView chats = myChats(communication(home));
        View row = row(chats, "Isha Nair (2)");
        assertNotNull(row(chats, "Diya Mehta"));

        // tap returns the controller of the opened chat, and its title must drop the count suffix
        // that the row showed.
        ChatActivity chat = (ChatActivity) tap(row.findViewById(R.id.parentLayout)).get();
        assertEquals("Isha Nair", chat.getTitle().toString());
        assertTrue(until(() -> screen(chat).contains("She has a fever.")));

        // back on the home screen
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        // Opening the conversation is expected to mark its messages read, so once home is resumed
        // by hand the badge must be hidden, not show zero.
        assertTrue(until(() -> badge.getVisibility() == View.GONE));
        // The same contact's row now matches its bare name, meaning the count suffix is gone.
        assertNotNull(row(myChats(communication(home)), "Isha Nair"));
    }

    @Test
    public void readAConversationAndSendText() {
        ChatActivity chat = chat(communication(home("T100", "1111")), "Kabir Rao").get();
        assertTrue(until(() -> screen(chat).contains("Thank you for letting us know.")));
        assertTrue(screen(chat).contains("Kabir did well in the science test."));
        Button send = chat.findViewById(R.id.buttonSendMessage);
        // The send button starts disabled while the message box is empty.
        assertFalse(send.isEnabled());

        // The two trailing spaces are deliberate: the check below expects the text followed
        // directly by a newline, so they must not survive into the shown message.
        type(chat, "Please meet me on Friday.  ");
        assertTrue(send.performClick());
        assertTrue(until(() -> screen(chat).contains("Please meet me on Friday.\n")));
        // A successful send clears the input box.
        assertEquals("", ((EditText) chat.findViewById(R.id.editTxtMessage)).getText().toString());
        TextView bubble = bubble(chat, "Please meet me on Friday.");
        View line = (View) bubble.getParent();
        // An outgoing bubble sits at the end of its line: its right edge equals the line's width
        // minus the end padding.
        assertEquals(line.getWidth() - line.getPaddingEnd(), bubble.getRight());
        // The read tick stays invisible until the recipient has opened the message.
        assertEquals(View.INVISIBLE, line.findViewById(R.id.imgViewRead).getVisibility());

        // Kabir's parents see it, which marks it read; the teacher then sees the tick
        ChatActivity parent = chat(communication(home("S202", "6666")), "Asha Kulkarni (1)").get();
        // The parent's row shows one unread message; opening that chat is what should mark the
        // teacher's message read.
        assertTrue(until(() -> screen(parent).contains("Please meet me on Friday.")));
        ChatActivity again = chat(communication(home("T100", "1111")), "Kabir Rao").get();
        assertTrue(until(() -> screen(again).contains("Please meet me on Friday.")));
        // After the parent has read it, the teacher reopens the chat and the same bubble now shows
        // the read tick.
        assertEquals(View.VISIBLE, ((View) bubble(again, "Please meet me on Friday.").getParent())
                .findViewById(R.id.imgViewRead).getVisibility());
    }

    @Test
    public void sendAPhotoInAConversation() throws Exception {
        // The controller is kept so the chat can be paused and resumed later to pick up the sent
        // photo.
        ActivityController<ChatActivity> controller = chat(communication(home("T100", "1111")), "Diya Mehta");
        ChatActivity chat = controller.get();
        chat.onPhotoUpload(null);
        Activity preview = pick(chat);
        // A one-to-one photo carries broadcast "N" and the chat partner's id as messageto.
        assertEquals("N", preview.getIntent().getStringExtra("broadcast"));
        assertEquals("S201", preview.getIntent().getStringExtra("messageto"));

        ((ImagePreviewActivity) preview).onSendPhoto(null);
        assertTrue(until(preview::isFinishing));
        assertEquals("Message sent", toast());
        // The stored photo message is found by sender, recipient and type P, and its id is the
        // name the image is served under.
        String id = value("SELECT messageid FROM messages WHERE messagefrom = 'T100' AND messageto = 'S201' AND messagetype = 'P'");
        Bitmap served = bitmap(image(id));
        // A served width of 100 matches the picture that pick feeds in.
        assertEquals(100, served.getWidth());

        // Pausing and resuming gives the chat a chance to reload, after which the newest photo row
        // must finish loading.
        controller.pause().resume();
        assertTrue(until(() -> photo(chat) != null && loaded(photo(chat))));
    }

    @Test
    public void viewAPhotoFullScreenAndSaveIt() {
        ChatActivity chat = chat(communication(home("T101", "2222")), "Diya Mehta").get();
        // The photo row appears before the later text, so both waits are needed before tapping.
        assertTrue(until(() -> photo(chat) != null));
        assertTrue(until(() -> screen(chat).contains("Thank you, a lovely drawing.")));
        ViewPhotoActivity view = (ViewPhotoActivity) tap(photo(chat)).get();
        // The full-screen view receives the message id as its photoid extra.
        assertEquals("M10", view.getIntent().getStringExtra("photoid"));
        ImageView photo = view.findViewById(R.id.photoView);
        assertTrue(until(() -> loaded(photo)));

        // The saved file is expected in the public Pictures directory, named after the photo id
        // plus ".jpg".
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "M10.jpg");
        // The directory is created first so the save has somewhere to write.
        saved.getParentFile().mkdirs();
        view.onDownloadPhoto(null);
        assertEquals("Photo saved to gallery", toast());
        // A non-empty file shows the image bytes were actually written, not just announced by the
        // toast.
        assertTrue(saved.length() > 0);
    }

    @Test
    public void staffStartAChatWithAStudentsParents() {
        CommunicationMenuActivity menu = communication(home("T100", "1111"));
        menu.onSendMessageToParents(null);
        SearchStudentsActivity search = (SearchStudentsActivity) next(menu);
        // The search screen learns from the searchtype extra that a pick should open a chat with
        // the student's parents.
        assertEquals("searchtypemessagetoparents", search.getIntent().getStringExtra("searchtype"));
        search.onSearch(null);
        AutoCompleteTextView names = search.findViewById(R.id.txtViewStudentName);
        // Suggestions load asynchronously, so the test waits for a filled adapter before choosing
        // an entry.
        assertTrue(until(() -> names.getAdapter() != null && names.getAdapter().getCount() > 0));
        // Entries read as name, a dash and the student id, and choosing one opens the chat.
        choose(names, "Aarav Shah - S200");
        ChatActivity chat = (ChatActivity) next(search);
        assertEquals("Aarav Shah", chat.getTitle().toString());
        assertTrue(until(() -> screen(chat).contains("School reopens on Monday at 8 am.")));
        type(chat, "Aarav has a library book due.");
        chat.onSendMessage(null);
        // the sent reply empties the message box; until then the box itself shows the typed text
        assertTrue(until(() -> ((EditText) chat.findViewById(R.id.editTxtMessage)).getText().length() == 0
                && screen(chat).contains("Aarav has a library book due.")));
        // The stored recipient is the student id, which shows that the chat addresses the
        // student's parents.
        assertEquals("S200", value("SELECT messageto FROM messages WHERE messagetxt = 'Aarav has a library book due.'"));

        // the same conversation from the student's details (here reached from the avatar in My chats)
        StudentDetailsActivity details = (StudentDetailsActivity) tap(row(myChats(menu), "Aarav Shah")
                .findViewById(R.id.circleImageViewDP)).get();
        assertEquals("S200", details.getIntent().getStringExtra("studentid"));
        // The details screen's chat action must land in the same conversation, so the message sent
        // above is visible there.
        details.onChat(null);
        ChatActivity again = (ChatActivity) next(details);
        assertEquals("Aarav Shah", again.getTitle().toString());
        assertTrue(until(() -> screen(again).contains("Aarav has a library book due.")));
    }

    @Test
    public void broadcastATextToClasses() throws Exception {
        CommunicationMenuActivity menu = communication(home("T100", "1111"));
        menu.onBroadcastMessage(null);
        BroadcastMessagesActivity broadcast = (BroadcastMessagesActivity) next(menu);
        // The medium, standard and division toggles narrow the audience; tick finds each label in
        // whichever group holds it.
        tick(broadcast, "English");
        tick(broadcast, "5");
        tick(broadcast, "A");
        type(broadcast, "Bring your library books on Thursday.");
        assertTrue(broadcast.findViewById(R.id.buttonSendMessage).performClick());

        // The expected recipients are computed from the students table with the same class filter,
        // sorted by id.
        List<String> students = students("medium = 'English' AND standard = '5' AND division = 'A'");
        assertTrue(students.containsAll(List.of("S200", "S201")));
        // The confirmation states how many parents will receive the broadcast, and the count must
        // equal the number of matching students.
        assertEquals(sentTo(students.size()), confirm(DialogInterface.BUTTON_POSITIVE));
        assertTrue(until(() -> "Broadcast message sent".equals(toast())));
        assertEquals("", ((EditText) broadcast.findViewById(R.id.editTxtMessage)).getText().toString());
        // One messages row per recipient, ordered the same way as students, so list equality also
        // rules out missing or duplicate rows.
        assertEquals(students, values("SELECT messageto FROM messages"
                + " WHERE messagetxt = 'Bring your library books on Thursday.' ORDER BY messageto"));
        // The broadcasts table records the chosen medium, standard and division alongside the
        // text.
        assertEquals("English|5|A", value("SELECT medium || '|' || standard || '|' || division FROM broadcasts"
                + " WHERE messagetxt = 'Bring your library books on Thursday.'"));
    }

    @Test
    public void broadcastAPhotoToClasses() throws Exception {
        CommunicationMenuActivity menu = communication(home("T100", "1111"));
        menu.onBroadcastMessage(null);
        BroadcastMessagesActivity broadcast = (BroadcastMessagesActivity) next(menu);
        tick(broadcast, "Marathi");
        broadcast.onPhotoUpload(null);
        List<String> students = students("medium = 'Marathi'");
        assertTrue(students.contains("S203"));
        // For a photo broadcast the audience confirmation comes before the gallery picker, so it
        // is answered first.
        assertEquals(sentTo(students.size()), confirm(DialogInterface.BUTTON_POSITIVE));

        Activity preview = pick(broadcast);
        assertEquals("Y", preview.getIntent().getStringExtra("broadcast"));
        // The preview screen receives the chosen medium with single quotes around it.
        assertEquals("'Marathi'", preview.getIntent().getStringExtra("medium"));
        ((ImagePreviewActivity) preview).onSendPhoto(null);
        assertTrue(until(preview::isFinishing));
        assertEquals("Message sent", toast());

        // The newest Marathi photo broadcast is the one just sent; its image and message rows
        // share the id "B" followed by the broadcast id.
        String id = value("SELECT MAX(broadcastid) FROM broadcasts WHERE messagetype = 'P' AND medium = 'Marathi'");
        assertEquals(100, bitmap(image("B" + id)).getWidth());
        // Every recipient's messages row carries that same "B" id, one row per matching student.
        assertEquals(students, values("SELECT messageto FROM messages WHERE messageid = 'B" + id + "' ORDER BY messageto"));
    }

    @Test
    public void reviewSentBroadcastsAndOpenOne() {
        CommunicationMenuActivity menu = communication(home("T100", "1111"));
        menu.onViewBroadcastMessage(null);
        Activity list = next(menu);
        RecyclerView rv = list.findViewById(R.id.recyclerViewBroadcastmessagePreview);
        assertTrue(until(() -> rv.getChildCount() > 0));
        View row = row(rv, "School reopens on Monday at 8 am.");
        String shown = texts(row);
        // A row begins with the send time, and a division list such as "A, B" is shown joined with
        // a comma.
        assertTrue(shown, shown.startsWith("Sent on "));
        assertTrue(shown, shown.contains("Medium: English\nStandard: 5\nDivision: A, B\n"));

        ViewBroadcastMessageActivity view = (ViewBroadcastMessageActivity) tap(row.findViewById(R.id.parentLayout)).get();
        TextView body = view.findViewById(R.id.txtViewMessageBody);
        assertTrue(until(() -> body.isShown()));
        assertEquals("School reopens on Monday at 8 am.", body.getText().toString());
        assertTrue(screen(view).contains("Division: A, B"));
        // For a text broadcast the image view stays hidden and only the body text is shown.
        assertFalse(view.findViewById(R.id.imageViewMessageBody).isShown());
    }

    @Test
    public void deleteABroadcast() {
        CommunicationMenuActivity menu = communication(home("T100", "1111"));
        menu.onViewBroadcastMessage(null);
        // The list's controller is kept so the list can be paused and resumed after the delete.
        ActivityController<?> list = controllerOfNext(menu);
        RecyclerView rv = list.get().findViewById(R.id.recyclerViewBroadcastmessagePreview);
        assertTrue(until(() -> rv.getChildCount() > 0));
        ViewBroadcastMessageActivity view = (ViewBroadcastMessageActivity)
                tap(row(rv, "Sports day practice is cancelled.").findViewById(R.id.parentLayout)).get();
        assertTrue(until(() -> view.findViewById(R.id.txtViewMessageBody).isShown()));

        view.onDelete(null);
        // Deleting asks for confirmation, and only the positive button goes ahead.
        confirm(DialogInterface.BUTTON_POSITIVE);
        assertTrue(until(view::isFinishing));
        assertEquals("Message deleted", toast());
        // Pausing and resuming the list lets it reload without the deleted broadcast.
        list.pause().resume();
        assertTrue(until(() -> !screen(list.get()).contains("Sports day practice is cancelled.")));
        assertTrue(screen(list.get()).contains("School reopens on Monday at 8 am."));
        // The deleted broadcast's per-recipient message rows go too, not only its broadcasts row.
        assertEquals(List.of(), values("SELECT messageid FROM messages WHERE broadcastid = 2"));
    }

    @Test
    public void parentMessagesTheClassTeacher() {
        ParentsCommunicationMenuActivity menu = communication(home("S200", "4444"));
        menu.onSendMessageToClassTeacher(null);
        ChatActivity chat = (ChatActivity) next(menu);
        assertEquals("Ravi Patil", chat.getTitle().toString());
        // The class teacher is looked up from the student's class and passed as chateeid.
        assertEquals("T101", chat.getIntent().getStringExtra("chateeid"));
        type(chat, "Aarav will be late today.");
        chat.onSendMessage(null);
        assertTrue(until(() -> screen(chat).contains("Aarav will be late today.")));
        // A fresh login as the same parent must now list the teacher among their chats.
        assertNotNull(row(myChats(communication(home("S200", "4444"))), "Ravi Patil"));

        // On the teacher's side the new message shows as one unread in the student's row.
        ChatActivity teacher = chat(communication(home("T101", "2222")), "Aarav Shah (1)").get();
        assertTrue(until(() -> screen(teacher).contains("Aarav will be late today.")));
    }

    @Test
    public void parentSendsAMessageToTheManagement() {
        ParentsCommunicationMenuActivity menu = communication(home("S201", "5555"));
        menu.onSendMessageToManagement(null);
        ParentsMessageToManagementActivity message = (ParentsMessageToManagementActivity) next(menu);
        // Leading and trailing spaces are typed so the check below can show that they are trimmed
        // before storing.
        type(message, "  The school bus was late all week.  ");
        message.onSendMessage(null);
        assertTrue(until(() -> "Message sent".equals(toast())));
        assertEquals("", ((EditText) message.findViewById(R.id.editTxtMessage)).getText().toString());

        // A parent's message to the management reaches this staff login as a chat under the
        // student's row, with one unread.
        ChatActivity management = chat(communication(home("T100", "1111")), "Diya Mehta (1)").get();
        assertTrue(until(() -> screen(management).contains("The school bus was late all week.\n")));
    }

    @Test
    public void emptyMessagesAreNotSent() {
        // The message count is taken before any attempt so the test can show at the end that
        // nothing was stored.
        int before = Integer.parseInt(value("SELECT COUNT(*) FROM messages"));
        ParentsCommunicationMenuActivity parents = communication(home("S202", "6666"));
        parents.onSendMessageToManagement(null);
        ParentsMessageToManagementActivity management = (ParentsMessageToManagementActivity) next(parents);
        type(management, "   ");
        management.onSendMessage(null);
        // Whitespace-only text is refused with a toast rather than sent.
        assertEquals("Enter a message", toast());

        CommunicationMenuActivity menu = communication(home("T100", "1111"));
        menu.onBroadcastMessage(null);
        BroadcastMessagesActivity broadcast = (BroadcastMessagesActivity) next(menu);
        type(broadcast, "  ");
        // The broadcast button is disabled for blank text, yet calling the handler directly must
        // still refuse.
        assertFalse(broadcast.findViewById(R.id.buttonSendMessage).isEnabled());
        broadcast.onBroadcastMessage(null);
        assertEquals("Enter a message", toast());
        type(broadcast, "Text and a photo");
        broadcast.onPhotoUpload(null);
        // A photo broadcast is only allowed when the text box is empty.
        assertEquals("Clear the message text to send a photo", toast());

        ChatActivity chat = chat(menu, "Kabir Rao").get();
        // Spaces and a newline count as blank for the chat's send button too.
        type(chat, " \n ");
        assertFalse(chat.findViewById(R.id.buttonSendMessage).isEnabled());
        // The result is ignored; the condition never holds, so the call only gives any send that
        // did go out time to reach the database before the count is compared.
        until(() -> false, 300);
        assertEquals(before, Integer.parseInt(value("SELECT COUNT(*) FROM messages")));
    }

    @Test
    public void noClassChosenBroadcastsToEveryClassAndNoCancels() {
        CommunicationMenuActivity menu = communication(home("T100", "1111"));
        menu.onBroadcastMessage(null);
        BroadcastMessagesActivity broadcast = (BroadcastMessagesActivity) next(menu);
        type(broadcast, "Not sent after all");
        broadcast.onBroadcastMessage(null);
        // With no toggle chosen the audience is every current student, as the always-true
        // condition shows; the negative answer cancels.
        assertEquals(sentTo(students("TRUE").size()), confirm(DialogInterface.BUTTON_NEGATIVE));
        until(() -> false, 300);
        // Cancelling stores no broadcast.
        assertEquals("0", value("SELECT COUNT(*) FROM broadcasts WHERE messagetxt = 'Not sent after all'"));

        tick(broadcast, "Marathi");
        tick(broadcast, "5");
        broadcast.onBroadcastMessage(null);
        // An untouched division group means every division: the count covers all standard-5
        // Marathi students.
        assertEquals(sentTo(students("medium = 'Marathi' AND standard = '5'").size()), confirm(DialogInterface.BUTTON_NEGATIVE));
    }

    @Test
    public void broadcastsAreSeenBySenderAndTheirClassesOnly() {
        Activity other = communication(home("T101", "2222"));
        open(intent(BroadcastMessagePreviewActivity.class, apikey(other)));
        // A staff user with no broadcasts of their own gets a toast instead of a list.
        assertTrue(until(() -> "No messages found".equals(toast())));
        // The toast count is recorded because the next toast has the same text, so only a rise in
        // the count proves a new toast appeared.
        int toasts = ShadowToast.shownToastCount();
        // Opening another teacher's broadcast directly by id is refused as well.
        Activity notOwn = open(intent(ViewBroadcastMessageActivity.class, apikey(other)).putExtra("broadcastmessageid", "1"));
        assertTrue(until(() -> ShadowToast.shownToastCount() > toasts));
        assertEquals("No messages found", toast());
        assertFalse(screen(notOwn).contains("School reopens"));

        Activity parent = home("S201", "5555");
        ViewBroadcastMessageActivity view = (ViewBroadcastMessageActivity)
                open(intent(ViewBroadcastMessageActivity.class, apikey(parent)).putExtra("broadcastmessageid", "1"));
        // A parent whose child is in a targeted class can open the same broadcast by id.
        assertTrue(until(() -> screen(view).contains("School reopens on Monday at 8 am.")));
    }

    @Test
    public void classWithoutClassTeacherAndStaleSessionsAreRefused() {
        ParentsCommunicationMenuActivity menu = communication(home("S202", "6666"));
        menu.onSendMessageToClassTeacher(null);
        // With no class teacher assigned a toast appears and no chat screen is started.
        assertTrue(until(() -> "No class teacher assigned".equals(toast())));
        assertNull(shadowOf(menu).getNextStartedActivity());

        int before = Integer.parseInt(value("SELECT COUNT(*) FROM messages"));
        // An activity opened with a session key of "stale" must refuse the send.
        ParentsMessageToManagementActivity stale = (ParentsMessageToManagementActivity)
                open(intent(ParentsMessageToManagementActivity.class, "stale"));
        type(stale, "Hello");
        stale.onSendMessage(null);
        assertTrue(until(() -> "Your session has expired. Please log in again.".equals(toast())));
        // The refusal starts the login screen and stores no message.
        assertEquals(LoginActivity.class.getName(), shadowOf(stale).getNextStartedActivity().getComponent().getClassName());
        assertEquals(before, Integer.parseInt(value("SELECT COUNT(*) FROM messages")));

        home("T100", "1111");
        Activity chats = open(intent(ChatPreviewActivity.class, "stale"));
        // The chat list finishes itself when its key is refused, and also starts the login screen.
        assertTrue(until(chats::isFinishing));
        assertEquals(LoginActivity.class.getName(), shadowOf(chats).getNextStartedActivity().getComponent().getClassName());
    }

    // --- helpers ---

    /** The communication menu, from the home screen's Communication tile. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T communication(Activity home) {
        // The tile is looked up by id on whichever home screen was returned, and a missing tile
        // fails with the screen's class name.
        View tile = home.findViewById(R.id.relativeLayoutCommunication);
        assertNotNull(home.getClass().getSimpleName() + " has no Communication tile", tile);
        tile.performClick();
        // The unchecked cast lets the caller's declared type pick the staff or parents menu; a
        // wrong type fails in the caller.
        return (T) next(home);
    }

    private static RecyclerView myChats(Activity menu) {
        // The staff menu and the parents menu each have their own onMyChats; any other screen
        // fails the cast.
        if (menu instanceof CommunicationMenuActivity staff) staff.onMyChats(null);
        else ((ParentsCommunicationMenuActivity) menu).onMyChats(null);
        RecyclerView rv = next(menu).findViewById(R.id.recyclerViewChatPreview);
        // Waiting for at least one row means a user with no chats fails here.
        assertTrue(until(() -> rv.getChildCount() > 0));
        return rv;
    }

    /** My chats, then the conversation whose row reads name. */
    private static ActivityController<ChatActivity> chat(Activity menu, String name) {
        // The chat's title must equal the row text without a trailing count, for example "Name
        // (12)" becomes "Name".
        ActivityController<ChatActivity> chat = tap(row(myChats(menu), name).findViewById(R.id.parentLayout));
        assertEquals(name.replaceAll(" \\(\\d+\\)$", ""), chat.get().getTitle().toString());
        return chat;
    }

    /** Clicks the view and creates the screen that the click started, keeping its controller. */
    private static <T extends Activity> ActivityController<T> tap(View view) {
        // performClick returns true only when a click listener ran, so a non-clickable view fails
        // here.
        assertTrue(view.performClick());
        // The argument is ignored; the next started activity is taken from the application.
        return controllerOfNext(null);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> ActivityController<T> controllerOfNext(Activity unused) {
        Intent[] started = new Intent[1];
        // The one-element array lets the polling lambda hand back the intent; each
        // getNextStartedActivity call removes the intent it returns, so later calls see later
        // starts.
        assertTrue(until(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null));
        try {
            Class<T> type = (Class<T>) Class.forName(started[0].getComponent().getClassName());
            // The screen is rebuilt from the captured intent and run through setup, so its extras
            // match what the app sent.
            return Robolectric.buildActivity(type, started[0]).setup();
        } catch (ClassNotFoundException e) {
            // A class name that can't be loaded becomes an unchecked failure so callers need no
            // throws clause.
            throw new IllegalStateException(e);
        }
    }

    /** The row (list item) showing the text, scrolling the list to it. */
    private static View row(RecyclerView rv, String text) {
        // Only attached children can be read, so the list is scrolled to each adapter position in
        // turn.
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            rv.scrollToPosition(i);
            // An always-true condition gives the scroll a pass before the children are read.
            until(() -> true);
            // Text must fill a whole line: a row reading "Name (2)" does not match "Name", because
            // a newline must follow the text.
            for (int c = 0; c < rv.getChildCount(); c++)
                if (("\n" + texts(rv.getChildAt(c))).contains("\n" + text + "\n")) return rv.getChildAt(c);
        }
        // If no position holds the text, the test fails.
        throw new AssertionError("no row " + text);
    }

    private static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        // Only shown text views count, each followed by a newline, so hidden views never match.
        if (v instanceof TextView t && t.isShown()) sb.append(t.getText()).append('\n');
        // Groups are walked depth-first, so texts appear in layout order.
        if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) sb.append(texts(g.getChildAt(i)));
        return sb.toString();
    }

    private static TextView bubble(ChatActivity chat, String text) {
        // The bubble is the body text view inside the chat row that holds the text.
        return row(chat.findViewById(R.id.recyclerViewChat), text).findViewById(R.id.txtViewMessageBody);
    }

    /** The newest photo shown in the chat. */
    private static ImageView photo(ChatActivity chat) {
        RecyclerView rv = chat.findViewById(R.id.recyclerViewChat);
        ImageView found = null;
        // Only attached rows are scanned, and the last child with an image view wins; rows without
        // one return null from findViewById.
        for (int c = 0; c < rv.getChildCount(); c++) {
            ImageView image = rv.getChildAt(c).findViewById(R.id.imageViewMessageBody);
            if (image != null) found = image;
        }
        return found;
    }

    /** Glide has put the served picture into the view: scaled to the view, unlike the 48 px placeholder. */
    private static boolean loaded(ImageView view) {
        // The drawable must be a bitmap and the view laid out, and either edge of the bitmap
        // matching the view is enough.
        return view.getDrawable() instanceof BitmapDrawable d && view.getWidth() > 0
                && (d.getBitmap().getWidth() == view.getWidth() || d.getBitmap().getHeight() == view.getHeight());
    }

    /**
     * Works on any screen whose input has this id: chat, broadcast or management message.
     */
    private static void type(Activity screen, String text) {
        ((EditText) screen.findViewById(R.id.editTxtMessage)).setText(text);
    }

    private static void tick(Activity screen, String label) {
        // The groups are searched in order medium, standard, division, and only the first toggle
        // with the label is clicked.
        for (int id : new int[]{R.id.linearLayoutMedium, R.id.linearLayoutStandard, R.id.linearLayoutDivision}) {
            LabelToggle toggle = labelToggle(screen.findViewById(id), label);
            if (toggle != null) {
                toggle.performClick();
                return;
            }
        }
        throw new AssertionError("no toggle " + label);
    }

    /** Waits for the confirmation dialog, answers it with the button and returns its message. */
    private static String confirm(int button) {
        // A ProgressDialog is an AlertDialog too, so it is excluded to avoid answering a loading
        // spinner instead of the confirmation.
        assertTrue(until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog) && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message is read before the click, since answering may dismiss the dialog.
        String message = shadowOf(dialog).getMessage().toString();
        dialog.getButton(button).performClick();
        return message;
    }

    /** Answers the gallery picker that the screen opened with a picture; returns the preview screen it then opens. */
    private static Activity pick(Activity screen) {
        Intent[] chooser = new Intent[1];
        assertTrue(until(() -> {
            ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
            // Each poll removes one for-result start; only a chooser intent is kept, and any other
            // is dropped.
            if (started != null && Intent.ACTION_CHOOSER.equals(started.intent.getAction())) chooser[0] = started.intent;
            return chooser[0] != null;
        }));
        // Robolectric's MediaStore hands back a 100 x 100 picture for any gallery item
        shadowOf(screen).receiveResult(chooser[0], Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        // Handling the result starts the preview screen, which is returned already set up.
        return next(screen);
    }

    private static Bitmap bitmap(byte[] data) {
        // BitmapFactory returns null for bytes it can't decode, so a broken image fails at the
        // caller's getWidth.
        return android.graphics.BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /** GET /images/1/<id> from the server, as Glide does. */
    private static byte[] image(String id) throws Exception {
        // The path is the server's base URL plus "images/1/" plus the id, for example a
        // broadcast's "B" followed by its number.
        HttpURLConnection c = (HttpURLConnection) new URL(server().baseUrl + "images/1/" + id).openConnection();
        // A non-200 status fails before any bytes are read.
        assertEquals(HttpURLConnection.HTTP_OK, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /** The current students of institute 1 that the condition picks (the parents a broadcast reaches). */
    private static List<String> students(String condition) {
        // The condition is pasted into the query, so it can be any SQL expression such as "TRUE";
        // sorting by id matches the order used when message rows are compared.
        return values("SELECT studentid FROM students WHERE instituteid = '1' AND studenttype = '' AND " + condition
                + " ORDER BY studentid");
    }

    private static String sentTo(int parents) {
        // Formats the same string resource that the app's confirmation uses, with the recipient
        // count.
        return RuntimeEnvironment.getApplication().getString(R.string.broadcastcountmessage, parents);
    }

    private static String value(String sql) {
        List<String> list = values(sql);
        // Gives the first column of the first row, or null when nothing matched.
        return list.isEmpty() ? null : list.get(0);
    }

    private static List<String> values(String sql) {
        // The statement takes no parameters; it only runs the given SQL, and both it and the
        // result set are closed.
        try (PreparedStatement ps = server().db.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
            List<String> list = new ArrayList<>();
            while (rs.next()) list.add(rs.getString(1));
            return list;
        } catch (Exception e) {
            // Any SQL failure is rethrown unchecked, so tests fail with the cause attached.
            throw new IllegalStateException(e);
        }
    }
}
