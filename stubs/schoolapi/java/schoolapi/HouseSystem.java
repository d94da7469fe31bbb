// Part of the school server stand-in: housesystem/*.
package schoolapi;

import org.json.JSONObject;

public class HouseSystem extends Module {
    public JSONObject getHouses_v1(Request r) throws Exception {
        org.json.JSONArray list = rows("SELECT housename FROM houses WHERE instituteid = ? AND medium = ? AND section = ?"
                + " ORDER BY houseid", r.inst(), r.p("medium"), r.p("section"));
        return list.length() == 0 ? reply(2) : reply(1).put("houselist", list);
    }
}
