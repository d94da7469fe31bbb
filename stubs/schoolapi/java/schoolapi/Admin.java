// Part of the school server stand-in: admin/*.
package schoolapi;

import org.json.JSONObject;

public class Admin extends Module {
    /** userlocked is the current state: "Y" unlocks, anything else locks; only a member of the institute. */
    public JSONObject lockUnlockUserID_v1(Request r) throws Exception {
        return reply(update("UPDATE users SET locked = ? WHERE userid = ? AND userid IN (SELECT userid FROM members WHERE instituteid = ?)",
                "Y".equals(r.p("userlocked")) ? "N" : "Y", r.p("unlockid"), r.inst()) == 1 ? 1 : 0);
    }

    /** active is the target state: "Y" activates, "N" deactivates. */
    public JSONObject activateStudent_v1(Request r) throws Exception {
        return reply(update("UPDATE students SET active = ? WHERE instituteid = ? AND studentid = ?",
                r.p("active"), r.inst(), r.p("activateid")) == 1 ? 1 : 0);
    }
}
