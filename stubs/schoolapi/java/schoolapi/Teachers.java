// Part of the school server stand-in: teachers/*.
package schoolapi;

import org.json.JSONArray;
import org.json.JSONObject;

public class Teachers extends Module {
    /** The entries of teachers/getBirthdays_v1.php (the home badge counts them). */
    JSONArray birthdays(Request r) throws Exception {
        return new JSONArray();
    }
}
