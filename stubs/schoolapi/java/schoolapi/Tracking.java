// Part of the school server stand-in: tracking/*. A bus is where its latest location record puts it; a student's
// history is where and when the student was seen.
package schoolapi;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalTime;

public class Tracking extends Module {

    public JSONObject getBuses_v1(Request r) throws Exception {
        JSONArray buses = rows("SELECT locationid, locationname FROM locations WHERE instituteid = ? AND bus = 'Y' ORDER BY locationid",
                r.inst());
        return buses.length() == 0 ? reply(2) : reply(1).put("buslist", buses);
    }

    public JSONObject getLocationCoord_v1(Request r) throws Exception {
        JSONArray fix = rows("SELECT c.lat, c.lng, l.locationname FROM locationrecords c JOIN locations l"
                + " ON l.instituteid = c.instituteid AND l.locationid = c.locationid WHERE c.instituteid = ? AND c.locationid = ?"
                + " ORDER BY c.recordedat DESC, c.recordid DESC LIMIT 1", r.inst(), r.p("locationid"));
        return fix.length() == 0 ? reply(2) : reply(1).put("location", fix);
    }

    /** The bus to school before noon, the bus home after. */
    public JSONObject getStudentLocationID_v1(Request r) throws Exception {
        String bus = value("SELECT " + (LocalTime.now().getHour() < 12 ? "transporttoschool" : "transportfromschool")
                + " FROM busallocations WHERE instituteid = ? AND studentid = ?", r.inst(), r.userid());
        return bus == null ? reply(2) : reply(1).put("locationid", bus);
    }

    /** Newest first. */
    public JSONObject getStudentTrackerData_v2(Request r) throws Exception {
        JSONArray history = rows("SELECT l.locationname, FORMATDATETIME(s.seenat, 'dd-MM-yyyy hh:mm a') AS tmstamp"
                + " FROM studentlocations s JOIN locations l ON l.instituteid = s.instituteid AND l.locationid = s.locationid"
                + " WHERE s.instituteid = ? AND s.studentid = ? ORDER BY s.seenat DESC", r.inst(), r.p("studentid"));
        return history.length() == 0 ? reply(2) : reply(1).put("locationhistory", history);
    }
}
