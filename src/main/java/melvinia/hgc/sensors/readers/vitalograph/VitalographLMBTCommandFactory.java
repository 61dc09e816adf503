/*
 * Maps a one-byte command code to a VitalographLMBTCommand carrying the matching two-letter
 * message ID. Only the set-date case attaches data: the current local time formatted as twelve
 * digits, two each for year, month, day, hour, minute and second.
 */
package melvinia.hgc.sensors.readers.vitalograph;

import java.text.SimpleDateFormat;
import java.util.Date;

public class VitalographLMBTCommandFactory {
    
    public VitalographLMBTCommand getCommand(byte cmd) {
        VitalographLMBTCommand command = null;
        // Codes other than the four handled cases match no branch and leave command null.
        switch (cmd) {
        case VitalographLMBTCommand.DEVICE_ID_CMD:
            command = new VitalographLMBTCommand(VitalographLMBTCommand.DEVICE_ID_MSGID, null);
            break;
        case VitalographLMBTCommand.DEVICE_REVISION_CMD:
            command = new VitalographLMBTCommand(VitalographLMBTCommand.DEVICE_REVISION_MSGID, null);
            break;
        case VitalographLMBTCommand.CLEAR_MEMORY_CMD:
            command = new VitalographLMBTCommand(VitalographLMBTCommand.CLEAR_MEMORY_MSGID, null);
            break;
        case VitalographLMBTCommand.SET_DATE_CMD:
            // A new formatter is built on every call, so threads sharing one factory never share a
            // SimpleDateFormat.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMddHHmmss");
            command = new VitalographLMBTCommand(VitalographLMBTCommand.SET_TIME_MSGID, dateFormat.format(new Date()).getBytes());
        }
        return command;
    }
    

}
