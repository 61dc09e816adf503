/*
 * Maps system id strings to sensor reader objects. The constructor stores the connection factory
 * and then fills the map once, building one reader per id with that same factory, so every lookup
 * for an id returns the same shared reader object. getReader is the only way to read the map; an
 * unknown id is logged as a warning and becomes an UnknownSensorModelException rather than a null
 * result. The map never changes after construction.
 */
package melvinia.hgc.sensors;

import java.util.HashMap;
import java.util.Map;

import melvinia.hgc.sensors.readers.SensorReader;
import melvinia.hgc.sensors.readers.and.UA767PBTCI_BloodPressureReader;
import melvinia.hgc.sensors.readers.and.UA767PBT_BloodPressureReader;
import melvinia.hgc.sensors.readers.and.UC321PBT_WeightScaleReader;
import melvinia.hgc.sensors.readers.and.UC351PBT_WeightScaleReader;
import melvinia.hgc.sensors.readers.and.UC355PBT_WeightScaleReader;
import melvinia.hgc.sensors.readers.hdp.HdpReader;
import melvinia.hgc.sensors.readers.myglucohealth.MyglucohealthGlucometerReader;
import melvinia.hgc.sensors.readers.nonin.Nonin9560OximeterReader;
import melvinia.hgc.sensors.readers.omron.Omron708BTReader;
import melvinia.hgc.sensors.readers.revlis.CmateH_CHI_100_ECGReader;
import melvinia.hgc.sensors.readers.taidoc.TaiDocTD1261ThermometerReader;
import melvinia.hgc.sensors.readers.viasys.ViaSysAM1BTPeakFlowMeterReader;
import melvinia.hgc.sensors.readers.vitalograph.VitalographLMBTReader;
import melvinia.hgc.sensors.readers.vitaphone.VitaPhone100BTECGReader;
import melvinia.wires.ConnectionFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SensorRegistry {
    /**
     * Each constant's value is the exact map key, so callers of getReader must pass these strings,
     * e.g. "ADBTBPType" for the UA767PBT blood pressure reader.
     */
    public static final String AD_UA767PBTCI_BPM = "ADBTBP767CIType";
    public static final String AD_UA767PBT_BPM = "ADBTBPType";
    public static final String AD_UC321PBT_WS = "ADBTWSType";
    public static final String AD_UC351PBT_WS = "ADBTWS351CIType";
    public static final String AD_UC355PBT_WS = "ADBTWS355CIType";
    /** Nonin Onyx II Pulse Oximeter. */
    public static final String NONIN_9560_OXIMETER = "NoninOnyx2BTType";
    /** MyGlucoHealth Glucometer model MGHBT1. */
    public static final String MYGLUCOHEALTH_MGHBT1_GLUCOMETER = "MyGlucoHealthBTType";
    public static final String VITALOGRAPH_BT_LUNGMONITOR = "VTGraphBTType";
    public static final String VITAPHONE_100BT_ECG = "VPBTECGType";
    public static final String OMRON_BT_BPM = "OmronBPBTType";
    /**
     * This id maps to the general HdpReader, while OMRON_BT_BPM maps to Omron708BTReader.
     */
    public static final String HDP_OMRON_BPM = "HdpOmronBPBTType";
    public static final String VIASYS_AM1BT_PEAKFLOW = "ViasysAM1BTType";
    public static final String TAIDOC_TD1261_THERMOMETER = "TaiDocBTType";
    /** Revlis CmateH-CHI 100 Electrocardiograph model. */
    public static final String CMATEH_CHI_100_ECG = "RevlisCmateHECGType";

    private static final Logger log = LoggerFactory.getLogger(SensorRegistry.class);

    /**
     * Set once and shared by every reader built in registerSensors.
     */
    private final ConnectionFactory connectionFactory;

    /**
     * Filled only by registerSensors, so its contents are fixed once the constructor returns.
     */
    private Map<String, SensorReader> sensors = new HashMap<String, SensorReader>();

    public SensorRegistry(ConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
        // Must run after connectionFactory is assigned, because each reader is built with it; in
        // the other order, every reader would receive null.
        registerSensors();

    }

    public SensorReader getReader(String systemId) {
        // A null id also finds no entry, since no null key is stored, and so it throws as well.
        SensorReader reader = sensors.get(systemId);
        if (reader != null)
            return reader;
        else {
            log.warn("request for unsupported sensor model: " + systemId);
            // Unchecked, so callers are not forced to catch it; the message repeats the requested
            // id.
            throw new UnknownSensorModelException("Sensor model " + systemId + " is not currently supported.");
        }
    }

    /**
     * Every reader is created up front, even if it is never requested. Adding a model takes a
     * constant above and a put here; a put that reuses an existing key silently replaces the
     * earlier reader.
     */
    private void registerSensors() {
        sensors.put(AD_UA767PBT_BPM, new UA767PBT_BloodPressureReader(connectionFactory));
        sensors.put(AD_UA767PBTCI_BPM, new UA767PBTCI_BloodPressureReader(connectionFactory));
        sensors.put(AD_UC321PBT_WS, new UC321PBT_WeightScaleReader(connectionFactory));
        sensors.put(AD_UC351PBT_WS, new UC351PBT_WeightScaleReader(connectionFactory));
        sensors.put(AD_UC355PBT_WS, new UC355PBT_WeightScaleReader(connectionFactory));
        sensors.put(CMATEH_CHI_100_ECG, new CmateH_CHI_100_ECGReader(connectionFactory));
        sensors.put(HDP_OMRON_BPM, new HdpReader(connectionFactory));
        sensors.put(MYGLUCOHEALTH_MGHBT1_GLUCOMETER, new MyglucohealthGlucometerReader(connectionFactory));
        sensors.put(NONIN_9560_OXIMETER, new Nonin9560OximeterReader(connectionFactory));
        sensors.put(OMRON_BT_BPM, new Omron708BTReader(connectionFactory));
        sensors.put(TAIDOC_TD1261_THERMOMETER, new TaiDocTD1261ThermometerReader(connectionFactory));
        sensors.put(VIASYS_AM1BT_PEAKFLOW, new ViaSysAM1BTPeakFlowMeterReader(connectionFactory));
        sensors.put(VITAPHONE_100BT_ECG, new VitaPhone100BTECGReader(connectionFactory));
        sensors.put(VITALOGRAPH_BT_LUNGMONITOR, new VitalographLMBTReader(connectionFactory));
    }
}
