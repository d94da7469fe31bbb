// Part of the school server stand-in: library/*.
package schoolapi;

import org.json.JSONObject;

public class Library extends Module {
}
