/*
 * Holds one blood-pressure record: its measurement time, systolic, diastolic, mean arterial
 * pressure, pulse and a status flag, plus a main marker that HdpProcessor sets on the last record.
 */
package melvinia.hgc.sensors.readers.hdp.internal;

import java.util.Calendar;

public class DataBPC {
	private Calendar measurementTime;
	/**
	 * Stored boxed but returned unboxed by the getters, so a null value throws
	 * NullPointerException when it is read, not when the object is built.
	 */
	private Integer sys, dia, map, pulse, flag;
	private boolean mainReading;
	
	public DataBPC(Calendar measurementTime, Integer sys, Integer dia, Integer map, Integer pulse, Integer flag) {
		super();
		this.measurementTime = measurementTime;
		this. sys = sys;
		this.dia = dia;
		this.map = map;
		this.pulse = pulse;
		this.flag = flag;
		this.mainReading = false;
	}
	
	public int getDia() {
		return this.dia.intValue();
	}
	
	public int getPulse() {
		return this.pulse.intValue();
	}
	
	public int getSys() {
		return this.sys.intValue();
	}
	
	public int getMap() {
		return this.map.intValue();
	}
	
	public int getFlag() {
		return this.flag.intValue();
	}
	
	public Calendar getMeasurementTime() {
		return this.measurementTime;
	}
	
	public boolean isMain() {
		return this.mainReading;
	}
	
	/**
	 * The marker starts false and can only be set, never cleared.
	 */
	public void setMain() {
		this.mainReading = true;
	}
}
