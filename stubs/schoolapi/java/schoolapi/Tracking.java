// Part of the school server stand-in: tracking/*.
package schoolapi;

import org.json.JSONObject;

public class Tracking extends Module {
}
