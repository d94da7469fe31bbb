// Part of the school server stand-in: students/*.
package schoolapi;

import org.json.JSONObject;

public class Students extends Module {
}
