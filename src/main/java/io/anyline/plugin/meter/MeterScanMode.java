package io.anyline.plugin.meter;

/** The kinds of meter the energy module reads, each with its command file. */
public enum MeterScanMode {
    AUTO_ANALOG_DIGITAL_METER, ANALOG_METER, DIGITAL_METER, DIAL_METER, DOT_MATRIX_METER, SERIAL_NUMBER;

    String cmdFile() {
        // The command file is the constant's lower-cased name, e.g. DIAL_METER gives "dial_meter".
        return name().toLowerCase();
    }
}
