/*
 * Holds device information read from a peripheral and builds it from a byte stream. parse reads
 * two 16-bit values as the ISMN vendor and model, then loops over 16-bit tags, each followed by a
 * value whose size the tag decides, and fills the matching field. Other tags must be ones TlvEntry
 * supports; they are read as wrapped entries, of which only a 0x6A16 model name is kept, and any
 * other tag aborts parsing. A parse error yields null, and a missing model name falls back to the
 * built-in table.
 */
package jp.co.synonor.comm.ble;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.co.synonor.comm.ble.log.ErrorLogger;

/**
 * A collection of device information that are written in the peripheral connected with {@link TNTBLEManager}.
 * 
 */
public class TNTDeviceInformation {
	
	/**
	 * Fallback model names keyed by ISMN model code, looked up with the autoboxed int code.
	 */
	private static final Map modelNames = new LinkedHashMap();
	static {
		modelNames.put(0x88, "RD-900 ");
		modelNames.put(0x89, "RD-901 ");
		modelNames.put(0x90, "AM-160 ");
	}
	/**
	 * Checked in this order by getUnitBit, so the lowest of these three bits that is set wins.
	 */
	private static final int[] unitFlags = {
    	1,
    	1 << 1,
    	1 << 2
    };
	private final int productCode;
    private String ismnVendor;
    private String ismnModel;
    private String modelName;
    private int maxPersonMemory;
    private String bluetoothAddress;
    private String firmwareVersion;
    private String softwareVersion;
    private String measurementTimeout;
    private String myhSerialNumber;
    private int country;
    private int unit;
    private String batteryLevel;

    
    public TNTDeviceInformation(int productCode) {
    	this.productCode = productCode;
    }
    
    /**
     * Parses the DIS data and retrieves device information.
     * @param productCode product code of the peripheral
     * @param data DIS data
     * @return device information object retrieved, or {@code null} if the data could not be parsed
     */
    static TNTDeviceInformation parse(int productCode, byte[] data){
    	TNTDeviceInformation info = null;
    	if(data != null){
    		ByteArrayInputStream is = new ByteArrayInputStream(data);
            try {
            	info = new TNTDeviceInformation(productCode);
				// Formatted as four upper-case hex digits, so 0x1A2 becomes "01A2".
				info.ismnVendor = String.format("%04X", BtUtil.readUInt16(is));
				int ismnModelCode = BtUtil.readUInt16(is);
				info.ismnModel = String.format("%04X", ismnModelCode);
		        // For a ByteArrayInputStream, available() is the count of unread bytes, so the
		        // loop ends exactly when the data is used up.
		        while(is.available() > 0){
		        	int type = BtUtil.readUInt16(is);
		        	switch(type){
					case 0x6332:
						// A single-byte read returns -1 at end of data, so a value cut short is
						// stored as -1 rather than failing.
						info.maxPersonMemory = is.read();
						break;
					case 0x6A29:
						StringBuilder buf = new StringBuilder();
						for(int i = 0; i < 6; i++)
							buf.append(String.format("%02X", is.read()));
						info.bluetoothAddress = buf.toString();
						break;
					case 0x6A11:
						info.batteryLevel = "" + is.read();
						break;
					case 0x6A12:
						// The 16-bit value is divided by ten and shown with one decimal, so 125
						// becomes "12.5", with the decimal separator of the default locale.
						info.measurementTimeout = String.format("%.01f", (BtUtil.readUInt16(is) / 10.0F));
						break;
					case 0x6A14:
						info.country = is.read();
						break;
					case 0x6A15:
						info.unit = BtUtil.readUInt32(is);
						break;
					case 0x6A16:
						info.modelName = BtUtil.readString(is, 8);
						break;
					case 0x6A2E:
						// Zero-padded to ten digits, so 12345 becomes "0000012345".
						info.myhSerialNumber = String.format("%010d", BtUtil.readUInt32(is));
						break;
					case 0x6A2F:
						int verSw = is.read();
						// High nibble before the dot, low nibble after, so 0x12 becomes "1.2".
						info.softwareVersion = String.format("%d.%d", ((verSw >> 4) & 0x0F), (verSw & 0x0F));
						break;
					case 0x6A30:
						int verFw = is.read();
						info.firmwareVersion = String.format("%d.%d", ((verFw >> 4) & 0x0F), (verFw & 0x0F));
						break;
					default:
						// The thrown exception is caught below, so one unknown tag makes the whole
						// parse return null.
						if(!TlvEntry.isSupportedTag(type))
							throw new IllegalStateException(String.format("found unsupported tag: %02X", type));
						// Wrapped entry; only the model name is taken from it
						TlvEntry entry = TlvEntry.read(is);
						if(entry.getTag() == 0x6A16)
							info.modelName = BtUtil.readCString(entry.getValue());
						break;
		        	}
		        }
		        // Falls back to the name registered for the ISMN model code
		        if(info.modelName == null)
		        	info.modelName = (String)modelNames.get(ismnModelCode);
			} catch (IOException e) {
				ErrorLogger.log(e, "failed to parse device information");
				// Both failure paths discard the object, so callers get null rather than a partly
				// filled result.
				info = null;
			}
			catch (IllegalStateException e) {
				ErrorLogger.log(e, "failed to parse device information");
				info = null;
			}
            finally{
            	try {
					is.close();
				} catch (IOException e) {
					;
				}
            }
    	}
    	return info;
    }
    
    
    /**
     * @return a unit that is currently used in the peripheral.
     */
    final int getUnitBit(){
        // Returns the first matching flag, e.g. unit 6 gives 2; with none of the three bits set,
        // as for 0 or 8, it returns 1.
        for(int unitFlag : unitFlags)
        	if((this.unit & unitFlag) != 0)
        		return unitFlag;
        return 1;
    }
    
    /**
     * @return the peripheral type in which this instance is included.
     */
    final int getProductCode(){
    	return this.productCode;
    }
    
    public String getBatteryLevel() {
		return batteryLevel;
	}
    
    public String getBatteryLevelUnit(){
		return TNTUnit.getRatioUnit(unit);
	}

	public String getBluetoothAddress() {
		return this.bluetoothAddress;
	}

	public int getCountry() {
		return this.country;
	}

	public String getFirmwareVersion() {
		return this.firmwareVersion;
	}

	public String getISMNModel() {
        return this.ismnModel;
	}

	public String getISMNVendor() {
        return this.ismnVendor;
	}

	public String getMYHSerialNumber() {
		return this.myhSerialNumber;
	}

	public int getMaxPersonMemory() {
		return this.maxPersonMemory;
	}

	public String getMeasurementTimeout() {
		return this.measurementTimeout;
	}

	public String getMeasurementTimeoutUnit() {
		return "sec";
	}

	public String getModelName() {
		return modelName;
	}

    public String getSoftwareVersion() {
		return softwareVersion;
	}

	public int getUnit() {
        return this.unit;
	}

	public void setBatteryLevel(String batteryLevel) {
		this.batteryLevel = batteryLevel;
	}

	public void setBluetoothAddress(String address) {
		this.bluetoothAddress = address;
	}
	public void setCountry(int country) {
		this.country = country;
	}

	public void setFirmwareVersion(String firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}


	public void setISMNModel(String ismnModel) {
		this.ismnModel = ismnModel;
	}


	public void setISMNVendor(String ismnVendor) {
		this.ismnVendor = ismnVendor;
	}


	public void setMYHSerialNumber(String myhSerialNumber) {
		this.myhSerialNumber = myhSerialNumber;
	}


	public void setMaxPersonMemory(int maxPersonMemory) {
		this.maxPersonMemory = maxPersonMemory;
	}

	public void setMeasurementTimeout(String measurementTimeout) {
		this.measurementTimeout = measurementTimeout;
	}

	public void setModelName(String modelName) {
		this.modelName = modelName;
	}

	public void setSoftwareVersion(String softwareVersion) {
		this.softwareVersion = softwareVersion;
	}

	public void setUnit(int unit) {
		this.unit = unit;
	}
    
}
