// Part of the school server stand-in: housesystem/*.
package schoolapi;

import org.json.JSONObject;

public class HouseSystem extends Module {
}
