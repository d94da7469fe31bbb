// Part of the school server stand-in: holidays/*.
package schoolapi;

import org.json.JSONObject;

public class Holidays extends Module {
}
