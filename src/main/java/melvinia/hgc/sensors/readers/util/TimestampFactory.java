/*
 * Supplies the current time as a Calendar; DEFAULT returns a new Calendar.getInstance() on each
 * call, so callers can supply another time source.
 */
package melvinia.hgc.sensors.readers.util;

import java.util.Calendar;

public interface TimestampFactory
{
    Calendar getTime();

    TimestampFactory DEFAULT = new TimestampFactory() {

        @Override
        public Calendar getTime()
        {
            return Calendar.getInstance();
        }
    };
}
