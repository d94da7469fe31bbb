// Part of the school server stand-in: fees/*.
package schoolapi;

import org.json.JSONObject;

public class Fees extends Module {
}
