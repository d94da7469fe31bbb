// Part of the school server stand-in: timetable/*.
package schoolapi;

import org.json.JSONObject;

public class Timetable extends Module {
}
