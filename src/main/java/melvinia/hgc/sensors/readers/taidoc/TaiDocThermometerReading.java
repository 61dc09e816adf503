package melvinia.hgc.sensors.readers.taidoc;

import java.util.Calendar;

/**
 * Models a temperature reading recorded from a TaiDoc TD-1261 Thermometer.
 */
public class TaiDocThermometerReading {

  private Calendar date;

  private double patientTemp;

  private double ambientTemp;

  public TaiDocThermometerReading(Calendar date, double patientTemp, double ambientTemp) {
    this.date = date;
    this.patientTemp = patientTemp;
    this.ambientTemp = ambientTemp;
  }

  public double getAmbientTemp() {
    return ambientTemp;
  }

  public void setAmbientTemp(double ambientTemp) {
    this.ambientTemp = ambientTemp;
  }

  public Calendar getDate() {
    return date;
  }

  public void setDate(Calendar date) {
    this.date = date;
  }

  public double getPatientTemp() {
    return patientTemp;
  }

  public void setPatientTemp(double patientTemp) {
    this.patientTemp = patientTemp;
  }

  /**
   * Returns a human readable representation of this object.
   * 
   * @return the date and temperatures as text.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();

    // Throws if the date is null.
    sb.append(date.getTime().toString());
    sb.append(" PatientTemp=");
    sb.append(patientTemp);
    sb.append(" AmbientTemp=");
    sb.append(ambientTemp);

    return sb.toString();
  }

  /**
   * Predicate to determine equality.
   * 
   * @param obj
   * The object with which to compare.
   * @return <code>true</code> if this object is the same as the obj argument; <code>false</code>
   * otherwise.
   */
  @Override
  public boolean equals(Object obj) {

    boolean isEqual = false;

    if (obj != null && obj instanceof TaiDocThermometerReading) {
      TaiDocThermometerReading other = (TaiDocThermometerReading) obj;
      // Dates compare by instant only, and temperatures by exact double equality.
      isEqual = this.date.getTime().equals(other.date.getTime()) &&
      this.patientTemp == other.patientTemp && this.ambientTemp == other.ambientTemp;
    }
    return isEqual;
  }

  /**
   * Not supported.
   * 
   * @throws RuntimeException always.
   */
  @Override
  public int hashCode() {
    // Instances therefore cannot be used as keys in hash-based collections or sets.
    throw new RuntimeException("hashCode not currently supported");
  }

}
