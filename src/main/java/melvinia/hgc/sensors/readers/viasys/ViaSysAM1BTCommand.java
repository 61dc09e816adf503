/*
 * Builds the byte frame for one device command. getCommandData maps the States value to an ASCII
 * command string, and prepareCommand appends an optional one-byte checksum and a carriage return.
 * SYNC is sent as one sync byte with no terminator, while NONE and states without a case give an
 * empty stream. Each call builds a new stream, and SETDATE and SETTIME read the clock at that
 * moment.
 */
package melvinia.hgc.sensors.readers.viasys;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import melvinia.hgc.sensors.readers.viasys.ViaSysAM1BTConstants.States;
import melvinia.hgc.sensors.readers.viasys.internal.ViaSysAM1BTDeviceInfo;

import org.apache.commons.lang.StringUtils;

public class ViaSysAM1BTCommand
{
    private States command;
    private ViaSysAM1BTDeviceInfo deviceInfo;

    public ViaSysAM1BTCommand(States command, ViaSysAM1BTDeviceInfo deviceInfo)
    {
        this.command = command;
        this.deviceInfo = deviceInfo;
    }

    public ByteArrayOutputStream getCommandData()
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();

        switch (command)
        {

        case READVERSION:
            String t = "v";
            // The string length is used as the byte count, which matches getBytes for these ASCII
            // commands.
            b.write(t.getBytes(), 0, t.length());
            prepareCommand(b);
            break;
        case ENABLECRC:
            t = "ccc";
            b.write(t.getBytes(), 0, t.length());
            prepareCommand(b);
            break;
        case READSETTINGS:
            t = "S";
            b.write(t.getBytes(), 0, t.length());
            prepareCommand(b);
            break;
        case SETDATE:
            // E.g. 5 March 2021 yields "D05.03.21".
            SimpleDateFormat fmtDate = new SimpleDateFormat("dd.MM.yy");
            Calendar calToday = Calendar.getInstance();
            t = "D" + fmtDate.format(calToday.getTime());
            b.write(t.getBytes(), 0, t.length());
            prepareCommand(b);
            break;
        case SETTIME:
            // E.g. 14:07 yields "T14.07".
            SimpleDateFormat fmtTime = new SimpleDateFormat("HH.mm");
            Calendar calNow = Calendar.getInstance();
            t = "T" + fmtTime.format(calNow.getTime());
            b.write(t.getBytes(), 0, t.length());
            prepareCommand(b);
            break;
        case DISCONNECT:
            t = "k";
            b.write(t.getBytes(), 0, t.length());
            prepareCommand(b);
            break;
        case SETDAYLIGHT:
            t = "W00.00+";
            b.write(t.getBytes(), 0, t.length());
            prepareCommand(b);
            break;
        case SYNC:
            b.write(ViaSysAM1BTConstants.SYNC_CHAR);
            break;
        case GETNUMMEASUREMENTS:
            t = "C";
            b.write(t.getBytes(), 0, t.length());
            prepareCommand(b);
            break;
        case GETMEASUREMENTS:
            // The block number is appended unpadded after "B0": block 3 gives "B03" and block 12
            // gives "B012".
            t = "B0" + deviceInfo.getCurrentMeasurementBlock();
            b.write(t.getBytes(), 0, t.length());
            prepareCommand(b);
            break;
        case DELETEDATA:
            t = "L";
            b.write(t.getBytes(), 0, t.length());
            prepareCommand(b);
            break;
        case GETKEYS:
            // The key block is left-padded to two digits: 3 gives "K03" and 12 stays "K12".
            t = "K" + StringUtils.leftPad(Integer.toString(deviceInfo.getCurrentKeyBlock()), 2, "0");
            b.write(t.getBytes(), 0, t.length());
            prepareCommand(b);
            break;
        case NONE:
        default:
            break;
        }
        return b;
    }

    private void prepareCommand(ByteArrayOutputStream b)
    {
        // The checksum covers only the command text already written and goes before the CR; it is
        // left out when CRC is off, and always for ENABLECRC itself.
        if (deviceInfo.isCrcSupport() && command != States.ENABLECRC)
        {
            b.write(calculateCRC(b));
        }
        b.write(13); // 0x0d
    }

    /**
     * Calculate Checksum of a given set of bytes
     * 
     * @param bytesIn to calculate the checksum of
     * @return one byte checksum
     */
    private byte calculateCRC(ByteArrayOutputStream bytesIn)
    {
        // Sums the bytes modulo 256; e.g. "K03" is 0x4B + 0x30 + 0x33 = 0xAE, giving the frame
        // "K03", 0xAE, 0x0D.
        int i = 0;
        byte[] tmpData = bytesIn.toByteArray();
        for (int y = 0; y < bytesIn.size(); y++)
        {
            i += tmpData[y];
            i = i % 256;
        }
        return (byte) i;
    }
}
