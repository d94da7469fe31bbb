// Part of the school server stand-in: marksandresults/*.
package schoolapi;

import org.json.JSONObject;

public class MarksAndResults extends Module {
    /** lockresults is the target state: "Y" hides the student's results, "" shows them (students.lockresults). */
    public JSONObject lockUnlockResults_v1(Request r) throws Exception {
        return reply(update("UPDATE students SET lockresults = ? WHERE instituteid = ? AND studentid = ?",
                r.p("lockresults"), r.inst(), r.p("unlockid")) == 1 ? 1 : 0);
    }
}
