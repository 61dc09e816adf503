/*
 * Shared vocabulary for the device exchange: State picks whether the processor loop reads, writes
 * or stops, and Action names the step in progress.
 */
package melvinia.hgc.sensors.readers.omron.internal;

public class Omron708BTConstants {

    public enum State {
        READ,
        WRITE,
        DONE,
    }

    public enum Action {
        START,
        REQUEST_VERSION,
        READ_VERSION,
        REQUEST_PROFILE_DATA,
        READ_PROFILE_DATA,
        REQUEST_NUM_DATA,
        READ_NUM_DATA,
        REQUEST_MEASUREMENT,
        READ_MEASUREMENT,
        REQUEST_SET_TIME,
        READ_SET_TIME,
        REQUEST_RESUME_MEM_DATA,
        READ_RESUME_MEM_DATA,
        HANG_UP,
    }

    /**
     * Reply lengths in bytes; each reader parser collects exactly this many bytes before checking
     * the reply.
     */
    public class DataSize {
        public static final int SUCCESS_DATA_SIZE = 2;
        public static final int READY_SIZE = 5;
        public static final int VERSION_SIZE = 15;
        public static final int PROFILE_DATA_SIZE = 14;
        public static final int MEASUREMENT_DATA_SIZE = 18;
        public static final int NUM_DATA_SIZE = 8;
    }
}
