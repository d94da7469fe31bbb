// Part of the school server stand-in: settings/*.
package schoolapi;

import org.json.JSONObject;

public class Settings extends Module {
    /** The PIN a new user starts with and a reset gives back. */
    static final String DEFAULT_PIN = "1234";

    public JSONObject changePIN_v1(Request r) throws Exception {
        update("UPDATE users SET pin = ? WHERE userid = ?", r.p("newpin"), r.userid());
        return reply(1);
    }

    public JSONObject resetPIN_v1(Request r) throws Exception {
        return reply(update("UPDATE users SET pin = ? WHERE userid = ?", DEFAULT_PIN, r.p("resetid")) == 1 ? 1 : 0);
    }
}
