// Part of the school server stand-in: ignite/*.
package schoolapi;

import org.json.JSONObject;

public class Ignite extends Module {
}
