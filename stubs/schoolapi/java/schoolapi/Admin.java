// Part of the school server stand-in: admin/*.
package schoolapi;

import org.json.JSONObject;

public class Admin extends Module {
    /** userlocked is the current state: "Y" unlocks, anything else locks; only a member of the institute. */
    public JSONObject lockUnlockUserID_v1(Request r) throws Exception {
        return reply(update("UPDATE users SET locked = ? WHERE userid = ? AND userid IN (SELECT userid FROM members WHERE instituteid = ?)",
                "Y".equals(r.p("userlocked")) ? "N" : "Y", r.p("unlockid"), r.inst()) == 1 ? 1 : 0);
    }
}
