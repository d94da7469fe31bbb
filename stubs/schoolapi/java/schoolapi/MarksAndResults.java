// Part of the school server stand-in: marksandresults/*.
package schoolapi;

import org.json.JSONObject;

public class MarksAndResults extends Module {
}
