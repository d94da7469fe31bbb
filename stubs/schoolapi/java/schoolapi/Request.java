// Part of the school server stand-in: the posted form of one request.
package schoolapi;

import java.util.Map;

public class Request {
    private final Map<String, String> params;

    Request(Map<String, String> params) {
        this.params = params;
    }

    /** The posted value, or "" when the field was not sent. */
    public String p(String name) {
        return params.getOrDefault(name, "");
    }

    public boolean has(String name) {
        return params.containsKey(name);
    }

    public String userid() {
        return p("userid");
    }

    public String inst() {
        return p("instituteid");
    }
}
