/*
 * Stores the message internally as null when it is empty, and getMessage turns null back into "",
 * so getMessage, toString and toJSON never hand out null. toString and toJSON use different key
 * names for the percent value.
 */
package melvinia.hgc.sensors;

import org.json.JSONException;
import org.json.JSONObject;

/* Progress info given while a sensor is being read:
 * 
 * percent done (0-100)
 * message (e.g. too much movement, etc.)
 */

public class SensorReadingProgress {

    private int percentDone = 0;

    private String message = "";

    public SensorReadingProgress() {
        setPercentDone(0);
        setMessage("");
    }

    public SensorReadingProgress(int percentDone, String message) {
        setPercentDone(percentDone);
        setMessage(message);
    }

    public int getPercentDone() {
        return percentDone;
    }

    public void setPercentDone(int percentDone) {
        // No range check is made; any int is stored as given.
        this.percentDone = percentDone;
    }

    public String getMessage() {
        // A null message, whether passed in or stored from "", reads back as an empty string.
        return (message == null) ? "" : message;
    }

    public void setMessage(String message) {
        this.message = message;
        if (this.message == "")
            this.message = null;
    }

    public String toString() {
        // Example: percent 40 and message "hold still" give { percent_done: 40, message: "hold
        // still" }, while toJSON uses the key percentDone.
        return "{ percent_done: " + percentDone + ", message: \"" + getMessage() + "\" }";
    }

    public JSONObject toJSON() {
        try {
            JSONObject out = new JSONObject();
            out.put("percentDone", getPercentDone());
            out.put("message", getMessage());
            return out;
        } catch (JSONException e) {
            throw new RuntimeException(e); // It shouldn't be possible to break any of this
        }
    }
}
