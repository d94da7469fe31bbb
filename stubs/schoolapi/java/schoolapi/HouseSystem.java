// Part of the school server stand-in: housesystem/*.
package schoolapi;

import org.json.JSONArray;
import org.json.JSONObject;

public class HouseSystem extends Module {
    public JSONObject getHouses_v1(Request r) throws Exception {
        JSONArray list = rows("SELECT housename FROM houses WHERE instituteid = ? AND medium = ? AND section = ?"
                + " ORDER BY houseid", r.inst(), r.p("medium"), r.p("section"));
        return list.length() == 0 ? reply(2) : reply(1).put("houselist", list);
    }

    public JSONObject getHousePoints_v1(Request r) throws Exception {
        JSONArray list = houses(r.inst(), r.p("medium"), r.p("section"));
        return list.length() == 0 ? reply(2) : reply(1).put("houselist", list);
    }

    public JSONObject getHousePointsForHouse_v1(Request r) throws Exception {
        JSONArray list = history("CAST(p.houseid AS VARCHAR) = ?", r.inst(), r.p("houseid"));
        return list.length() == 0 ? reply(2) : reply(1).put("housepointshistory", list);
    }

    public JSONObject getHousePointsForStudent_v1(Request r) throws Exception {
        JSONObject s = row("SELECT medium, section FROM students WHERE instituteid = ? AND studentid = ?", r.inst(), r.userid());
        JSONArray list = s == null ? new JSONArray() : houses(r.inst(), s.getString("medium"), s.getString("section"));
        return reply(1).put("houselist", list).put("housepointshistory", history("p.studentid = ?", r.inst(), r.userid()));
    }

    public JSONObject getHousePointCategories_v1(Request r) throws Exception {
        JSONObject s = row("SELECT s.studentname, h.housename, h.houseid FROM students s JOIN houses h ON h.instituteid = s.instituteid"
                + " AND h.medium = s.medium AND h.section = s.section AND h.housename = s.house"
                + " WHERE s.instituteid = ? AND s.studentid = ?", r.inst(), r.p("pointsid"));
        if (s == null) return reply(2);
        return s.put("success", 1).put("categorylist", rows("SELECT categoryname FROM housepointcategories"
                + " WHERE instituteid = ? AND language = ? ORDER BY points DESC, categoryname", r.inst(), r.p("language")));
    }

    /** A preset's points come from the stored category; otherwise the posted points must be a whole number. */
    public JSONObject submitHousePoints_v1(Request r) throws Exception {
        String points = !"Y".equals(r.p("presetcategoryflag")) ? r.p("points")
                : value("SELECT points FROM housepointcategories WHERE instituteid = ? AND language = ? AND categoryname = ?",
                        r.inst(), r.p("language"), r.p("description"));
        String house = value("SELECT houseid FROM houses WHERE instituteid = ? AND CAST(houseid AS VARCHAR) = ?", r.inst(), r.p("houseid"));
        if (points == null || !points.matches("[-+]?\\d{1,6}") || house == null) return reply(2);
        update("INSERT INTO housepoints (instituteid, houseid, studentid, teacherid, points, description, tmstamp)"
                + " VALUES (?, ?, ?, ?, ?, ?, CURRENT_TIMESTAMP)", r.inst(), house, r.p("pointsid"), r.userid(),
                Integer.parseInt(points), r.p("description"));
        return reply(1);
    }

    /** The houses of a medium and section, each with the sum of its entries. */
    private JSONArray houses(String inst, String medium, String section) throws Exception {
        return rows("SELECT h.houseid, h.housename, (SELECT COALESCE(SUM(p.points), 0) FROM housepoints p"
                + " WHERE p.houseid = h.houseid) AS currentpoints, h.housecolor FROM houses h"
                + " WHERE h.instituteid = ? AND h.medium = ? AND h.section = ? ORDER BY h.houseid", inst, medium, section);
    }

    /** Point entries, newest first, with the student's and the awarding teacher's names. */
    private JSONArray history(String where, String inst, String id) throws Exception {
        return rows("SELECT FORMATDATETIME(p.tmstamp, 'dd-MM-yyyy HH:mm') AS tmstamp, s.studentname, p.studentid,"
                + " t.teachername AS staffname, p.teacherid, p.points, p.description FROM housepoints p"
                + " LEFT JOIN students s ON s.instituteid = p.instituteid AND s.studentid = p.studentid"
                + " LEFT JOIN teachers t ON t.instituteid = p.instituteid AND t.teacherid = p.teacherid"
                + " WHERE p.instituteid = ? AND " + where + " ORDER BY p.tmstamp DESC, p.entryid DESC", inst, id);
    }
}
