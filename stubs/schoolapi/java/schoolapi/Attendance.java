// Part of the school server stand-in: attendance/*.
package schoolapi;

import org.json.JSONObject;

public class Attendance extends Module {
}
