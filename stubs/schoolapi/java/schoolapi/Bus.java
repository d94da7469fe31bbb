// Part of the school server stand-in: bus/*. A student's allocation is a pick-up place (a stop) and two buses.
package schoolapi;

import org.json.JSONArray;
import org.json.JSONObject;

public class Bus extends Module {

    public JSONObject getBusesWithStudentAllocation_v1(Request r) throws Exception {
        JSONArray locations = rows("SELECT locationid, locationname FROM locations WHERE instituteid = ? ORDER BY bus, locationname",
                r.inst());
        if (locations.length() == 0) return reply(2);
        JSONObject a = row("SELECT a.locationid, c.locationname AS currentlocation, s.locationname AS busforschool,"
                + " h.locationname AS busforhome, a.transporttoschool, a.transportfromschool FROM busallocations a"
                + " JOIN locations c ON c.instituteid = a.instituteid AND c.locationid = a.locationid"
                + " JOIN locations s ON s.instituteid = a.instituteid AND s.locationid = a.transporttoschool"
                + " JOIN locations h ON h.instituteid = a.instituteid AND h.locationid = a.transportfromschool"
                + " WHERE a.instituteid = ? AND a.studentid = ?", r.inst(), r.p("studentid"));
        return (a == null ? new JSONObject().put("locationid", "") : a).put("success", 1).put("locationlist", locations);
    }

    /** All three ids empty removes the allocation; otherwise a stop and two buses of the institute. */
    public JSONObject allocateBus_v1(Request r) throws Exception {
        String stop = r.p("currentlocation"), toSchool = r.p("busforschool"), home = r.p("busforhome");
        if (stop.isEmpty() && toSchool.isEmpty() && home.isEmpty()) {
            update("DELETE FROM busallocations WHERE instituteid = ? AND studentid = ?", r.inst(), r.p("studentid"));
            return reply(1);
        }
        if (value("SELECT 1 FROM students WHERE instituteid = ? AND studentid = ?", r.inst(), r.p("studentid")) == null
                || !"N".equals(kind(r.inst(), stop)) || !"Y".equals(kind(r.inst(), toSchool)) || !"Y".equals(kind(r.inst(), home)))
            return reply(0);
        update("MERGE INTO busallocations (instituteid, studentid, locationid, transporttoschool, transportfromschool)"
                + " KEY (instituteid, studentid) VALUES (?, ?, ?, ?, ?)", r.inst(), r.p("studentid"), stop, toSchool, home);
        return reply(1);
    }

    /** 'Y' for a bus, 'N' for a place, null for no location of the institute. */
    private String kind(String inst, String locationid) throws Exception {
        return value("SELECT bus FROM locations WHERE instituteid = ? AND locationid = ?", inst, locationid);
    }
}
