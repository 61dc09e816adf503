/*
 * Wraps a link-layer adapter behind the four operations the processor uses: read one record, count
 * records, set the meter clock to the current time and power the meter off. Each call delegates
 * directly to the link layer.
 */
package melvinia.hgc.sensors.readers.myglucohealth;

import java.io.IOException;
import java.util.Date;

import melvinia.hgc.sensors.readers.myglucohealth.internal.MyglucohealthRecord;
import melvinia.util.ValidationUtils;

public class MyglucohealthDeviceAdapter {

    private MyglucohealthLinkLayerAdapter link;

    public MyglucohealthDeviceAdapter(MyglucohealthLinkLayerAdapter link) {
        ValidationUtils.verifyThatArgumentIsNotNull("link layer adapter", link);
        this.link = link;
    }

    public MyglucohealthRecord getRecord(int record) throws IOException {
        return link.getReading(record);
    }

    public int getNumRecords() {
        return link.getNumRecords();
    }

    public boolean setDate() {
        // Passes the current system time, so the meter clock is synchronised to this machine;
        // returns false if the exchange failed.
        return link.setDate(new Date());
    }

    public void powerOff() {
        link.powerOff();
    }
}
