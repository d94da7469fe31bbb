// Part of the school server stand-in: common/*.
package schoolapi;

import org.json.JSONArray;
import org.json.JSONObject;

public class Common extends Module {
    public JSONObject loadMenu_v1(Request r) throws Exception {
        return reply(1).put("messagecount", server.module(Communication.class).unreadCount(r))
                .put("birthdaycount", server.module(Teachers.class).birthdays(r).length());
    }

    public JSONObject updateDP_v1(Request r) throws Exception {
        storeImage(r.inst(), r.p("photoid"), r.p("dp"));
        return reply(1);
    }

    public JSONObject getStudentsFromClass_v1(Request r) throws Exception {
        JSONArray list = rows("SELECT studentid AS userid, studentname FROM students WHERE instituteid = ? AND medium = ?"
                        + " AND standard = ? AND division = ? AND rollno >= ? AND studenttype = '' ORDER BY rollno",
                r.inst(), r.p("medium"), r.p("standard"), r.p("division"), Integer.parseInt(r.p("startingrollno")));
        return list.length() == 0 ? reply(2) : reply(1).put("studentlist", list);
    }
}
