// Part of the school server stand-in: holidays/*.
package schoolapi;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;

public class Holidays extends Module {
    public JSONObject getHolidayList_v1(Request r) throws Exception {
        JSONArray list = rows("SELECT holidaydate AS holiday, description AS daydescription FROM holidays WHERE instituteid = ?"
                + " AND medium = ? AND standard = ? AND daytype = 'H' ORDER BY holidaydate", r.inst(), r.p("medium"), r.p("standard"));
        return list.length() == 0 ? reply(2) : reply(1).put("holidays", list);
    }

    /** Marks the date as daytype ('H' holiday, 'W' working day) for every medium and standard of the quoted lists. */
    public JSONObject editHolidayCalendar_v1(Request r) throws Exception {
        LocalDate date = LocalDate.parse(r.p("date"));
        for (String medium : quoted(r.p("medium")))
            for (String standard : quoted(r.p("standard"))) {
                update("DELETE FROM holidays WHERE instituteid = ? AND medium = ? AND standard = ? AND holidaydate = ?",
                        r.inst(), medium, standard, date);
                update("INSERT INTO holidays (instituteid, medium, standard, holidaydate, daytype, description) VALUES (?, ?, ?, ?, ?, ?)",
                        r.inst(), medium, standard, date, r.p("daytype"), r.p("description"));
            }
        return reply(1);
    }
}
