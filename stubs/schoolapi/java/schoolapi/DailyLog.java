// Part of the school server stand-in: dailylog/*.
package schoolapi;

import org.json.JSONObject;

public class DailyLog extends Module {
}
