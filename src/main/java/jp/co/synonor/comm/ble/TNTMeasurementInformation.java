package jp.co.synonor.comm.ble;

import android.util.JsonWriter;

import java.io.IOException;

/** A measurement read from the peripheral, in the unit system it was taken in. */
public class TNTMeasurementInformation extends TNTMeasurementInformationBase {

    /**
     * unitType is the unit system that this measurement's values are in.
     */
    public TNTMeasurementInformation(int unitType) {
        super(unitType);
    }

    /** The upload data of a body composition scale (product code 0). */
    void writePrimaryData(JsonWriter writer) throws IOException {
        writeBodyCompositionJson(writer);
    }

    /** The upload data of an activity meter (product code 1). */
    void writeSecondaryData(JsonWriter writer) throws IOException {
        writeActivityJson(writer);
    }
}
