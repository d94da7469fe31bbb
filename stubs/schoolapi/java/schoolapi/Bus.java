// Part of the school server stand-in: bus/*.
package schoolapi;

import org.json.JSONObject;

public class Bus extends Module {
}
