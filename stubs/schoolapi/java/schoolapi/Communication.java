// Part of the school server stand-in: communication/*.
package schoolapi;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Communication extends Module {
    private static final String DATE = "FORMATDATETIME(%s, 'dd MMM yyyy, hh:mm a', 'en')";

    /** Messages to this user not yet read (the home badge). */
    int unreadCount(Request r) throws Exception {
        return Integer.parseInt(value("SELECT COUNT(*) FROM messages WHERE instituteid = ? AND messageto = ? AND messageread = 'N'",
                r.inst(), r.userid()));
    }

    public JSONObject getChatPreview_v1(Request r) throws Exception {
        JSONArray list = rows("SELECT c.chateeid, COALESCE(m.username, c.chateeid) AS chatee,"
                + " CASE m.role WHEN 'STUDENT' THEN 'S' ELSE 'T' END AS chateetype,"
                + " (SELECT COUNT(*) FROM messages u WHERE u.instituteid = ? AND u.messagefrom = c.chateeid AND u.messageto = ?"
                + " AND u.messageread = 'N') AS unreadcount"
                + " FROM (SELECT chateeid, MAX(seq) AS lastseq FROM (SELECT CASE WHEN messagefrom = ? THEN messageto ELSE messagefrom END"
                + " AS chateeid, seq FROM messages WHERE instituteid = ? AND (messagefrom = ? OR messageto = ?)) GROUP BY chateeid) c"
                + " LEFT JOIN members m ON m.instituteid = ? AND m.userid = c.chateeid ORDER BY c.lastseq DESC",
                r.inst(), r.userid(), r.userid(), r.inst(), r.userid(), r.userid(), r.inst());
        return list.length() == 0 ? reply(2) : reply(1).put("chatpreviewlist", list);
    }

    public JSONObject getChatData_v1(Request r) throws Exception {
        update("UPDATE messages SET messageread = 'Y' WHERE instituteid = ? AND messagefrom = ? AND messageto = ?",
                r.inst(), r.p("chateeid"), r.userid());
        JSONArray list = rows("SELECT messageid, messageto, " + String.format(DATE, "messagedate") + " AS messagedate, messagetxt,"
                + " messageread, messagetype FROM messages WHERE instituteid = ? AND ((messagefrom = ? AND messageto = ?)"
                + " OR (messagefrom = ? AND messageto = ?)) ORDER BY seq DESC",
                r.inst(), r.userid(), r.p("chateeid"), r.p("chateeid"), r.userid());
        return list.length() == 0 ? reply(2) : reply(1).put("chatlist", list);
    }

    public JSONObject sendMessage_v1(Request r) throws Exception {
        String id = "M" + value("SELECT NEXT VALUE FOR messageids");
        if (r.p("messagetype").equals("P")) storeImage(r.inst(), id, r.p("photo"));
        message(r, id, r.p("messageto"), null);
        return reply(1);
    }

    public JSONObject getBroadcastCount_v1(Request r) throws Exception {
        return reply(1).put("broadcastcount", recipients(r).size());
    }

    public JSONObject sendBroadcastMessage_v1(Request r) throws Exception {
        String id = value("SELECT NEXT VALUE FOR broadcastids");
        update("INSERT INTO broadcasts (broadcastid, instituteid, senderid, medium, standard, division, messagetype, messagetxt)"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?, ?)", id, r.inst(), r.userid(), String.join(", ", quoted(r.p("medium"))),
                String.join(", ", quoted(r.p("standard"))), String.join(", ", quoted(r.p("division"))), r.p("messagetype"), r.p("messagetxt"));
        boolean photo = r.p("messagetype").equals("P");
        if (photo) storeImage(r.inst(), "B" + id, r.p("photo"));
        // the parents of every student in the chosen classes get it in their chat with the sender
        for (String student : recipients(r))
            message(r, photo ? "B" + id : "M" + value("SELECT NEXT VALUE FOR messageids"), student, id);
        return reply(1);
    }

    public JSONObject getBroadcastMessagePreview_v1(Request r) throws Exception {
        JSONArray list = rows("SELECT broadcastid AS broadcastmessageid, " + String.format(DATE, "broadcastdate")
                + " AS broadcastmessagedate, medium, standard, division,"
                + " CASE messagetype WHEN 'T' THEN LEFT(messagetxt, 60) ELSE 'Photo' END AS messagepreview"
                + " FROM broadcasts WHERE instituteid = ? AND senderid = ? ORDER BY broadcastid DESC", r.inst(), r.userid());
        return list.length() == 0 ? reply(2) : reply(1).put("broadcastmessagepreviewlist", list);
    }

    public JSONObject getBroadcastMessageDetails_v1(Request r) throws Exception {
        JSONObject b = row("SELECT " + String.format(DATE, "broadcastdate") + " AS broadcastmessagedate, medium, standard, division,"
                + " messagetype, messagetxt FROM broadcasts b WHERE instituteid = ? AND broadcastid = ? AND (senderid = ?"
                + " OR EXISTS (SELECT 1 FROM messages WHERE broadcastid = b.broadcastid AND messageto = ?))",
                r.inst(), r.p("broadcastmessageid"), r.userid(), r.userid());
        return b == null ? reply(2) : b.put("success", 1);
    }

    public JSONObject deleteBroadcastMessage_v1(Request r) throws Exception {
        String id = r.p("broadcastmessageid");
        if (update("DELETE FROM broadcasts WHERE instituteid = ? AND broadcastid = ? AND senderid = ?", r.inst(), id, r.userid()) == 0)
            return reply(2);
        update("DELETE FROM messages WHERE instituteid = ? AND broadcastid = ?", r.inst(), id);
        update("DELETE FROM images WHERE instituteid = ? AND imageid = ?", r.inst(), "B" + id);
        return reply(1);
    }

    /** Goes to the chats of the institute's management: the staff whose access list holds ManagementFunction. */
    public JSONObject sendMessageToManagement_v1(Request r) throws Exception {
        JSONArray staff = rows("SELECT userid FROM access WHERE instituteid = ? AND configvalue = 'ManagementFunction'", r.inst());
        for (int i = 0; i < staff.length(); i++)
            message(r, "M" + value("SELECT NEXT VALUE FOR messageids"), staff.getJSONObject(i).getString("userid"), null);
        return reply(staff.length() == 0 ? 2 : 1);
    }

    private void message(Request r, String id, String to, String broadcastid) throws Exception {
        update("INSERT INTO messages (messageid, instituteid, messagefrom, messageto, messagetype, messagetxt, broadcastid)"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?)", id, r.inst(), r.userid(), to,
                r.has("messagetype") ? r.p("messagetype") : "T", r.p("messagetxt"), broadcastid);
    }

    /** The current students of the classes in the posted lists ('English','Marathi'). */
    private List<String> recipients(Request r) throws Exception {
        JSONArray students = rows("SELECT studentid FROM students WHERE instituteid = ? AND studenttype = '' AND medium = ANY(?)"
                + " AND standard = ANY(?) AND division = ANY(?) ORDER BY studentid", r.inst(), quoted(r.p("medium")).toArray(),
                quoted(r.p("standard")).toArray(), quoted(r.p("division")).toArray());
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < students.length(); i++) ids.add(students.getJSONObject(i).getString("studentid"));
        return ids;
    }
}
