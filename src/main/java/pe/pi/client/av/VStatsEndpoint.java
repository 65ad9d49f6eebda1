package pe.pi.client.av;

import com.phono.srtplight.Log;

import java.util.Arrays;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import pe.pi.client.device.endpoints.core.JsonEndpoint;
import pe.pi.sctp4j.sctp.SCTPStream;

/**
 * Answers JSON requests about an AbstractAVMux's video side, choosing by "action". "stats" returns
 * an array with one object per map from getVStats, an unknown action gets an "Error" entry, and
 * any exception puts its message under "Error".
 */
public class VStatsEndpoint extends JsonEndpoint {
    private final AbstractAVMux avMux;

    public VStatsEndpoint(SCTPStream s, AbstractAVMux mux) {
            super(s);
            avMux = mux;
    }
    @Override
    public JsonObject onJsonMessage(JsonObject messj) {
        JsonObjectBuilder ret = Json.createObjectBuilder();

        // A missing "action" reads as "", which gets the unknown action Error entry.
        String action = messj.getString("action", "");
        try {
            switch (action) {
                case "stats":
                    Map []stats = avMux.getVStats();
                    JsonArrayBuilder jstats = Json.createArrayBuilder();
                    for (Map stat:stats) {
                        JsonObjectBuilder jstat = Json.createObjectBuilder();
                        stat.forEach((Object k,Object v) -> {
                            // Every key must be a String and every value a Long. Anything else
                            // throws ClassCastException, which is caught below and reported under
                            // "Error".
                            long l = (Long) v;
                            jstat.add((String) k,l);
                        });
                        jstats.add(jstat);
                    }
                    ret.add("stats", jstats);
                    break;
                case "connections":
                    Arrays.stream(avMux.vall).forEach((RTPMarkedDataSink mds) -> {
                    });
                    break;
                default:
                    ret.add("Error", " unknown action :" + action);
            }
        } catch (Exception x) {
            ret.add("Error", x.getMessage());
            // Stack traces are printed only at log level 3 or above.
            if (Log.getLevel() >= 3) {
                x.printStackTrace();
            }
        }
            return ret.build();
    }
}
