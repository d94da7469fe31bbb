// Part of the school server stand-in: communication/*.
package schoolapi;

import org.json.JSONObject;

public class Communication extends Module {
    /** Messages to this user not yet read (the home badge). */
    int unreadCount(Request r) throws Exception {
        return 0;
    }
}
