// Part of the school server stand-in: health/*.
package schoolapi;

import org.json.JSONObject;

public class Health extends Module {
}
