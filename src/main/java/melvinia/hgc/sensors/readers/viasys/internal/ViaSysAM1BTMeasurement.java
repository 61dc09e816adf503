/*
 * Holds one measurement built from the parallel block arrays. It has the patient id, seven integer
 * readings, a date and a mode. All fields can be read and changed through getters and setters, and
 * none are validated.
 */
package melvinia.hgc.sensors.readers.viasys.internal;

import java.util.Date;

public class ViaSysAM1BTMeasurement {

   private String patientID;
   private Date   date;
   private int    fvc, pef, fev1, fef75, fef50, fef25, fef7525;
   private int    mode;

   /**
    * The parameter order differs from the field order: date comes second to last and mode last.
    * Callers pass values by this order.
    */
   public ViaSysAM1BTMeasurement(String patientID, int fvc, int pef, int fev1, int fef75, int fef50, int fef25,
         int fef7525, Date date, int mode) {
      this.patientID = patientID;
      this.fvc = fvc;
      this.pef = pef;
      this.fev1 = fev1;
      this.fef75 = fef75;
      this.fef50 = fef50;
      this.fef25 = fef25;
      this.fef7525 = fef7525;
      this.date = date;
      this.mode = mode;
   }

   /**
    * Sorting by date calls compareTo on this value, so a null date here would make that sort
    * throw.
    */
   public Date getDate() {
      return date;
   }

   public void setDate(Date date) {
      this.date = date;
   }

   public int getFef25() {
      return fef25;
   }

   public void setFef25(int fef25) {
      this.fef25 = fef25;
   }

   public int getFef50() {
      return fef50;
   }

   public void setFef50(int fef50) {
      this.fef50 = fef50;
   }

   public int getFef75() {
      return fef75;
   }

   public void setFef75(int fef75) {
      this.fef75 = fef75;
   }

   public int getFef7525() {
      return fef7525;
   }

   public void setFef7525(int fef7525) {
      this.fef7525 = fef7525;
   }

   public int getFev1() {
      return fev1;
   }

   public void setFev1(int fev1) {
      this.fev1 = fev1;
   }

   public int getFvc() {
      return fvc;
   }

   public void setFvc(int fvc) {
      this.fvc = fvc;
   }

   public int getMode() {
      return mode;
   }

   public void setMode(int mode) {
      this.mode = mode;
   }

   public String getPatientID() {
      return patientID;
   }

   public void setPatientID(String patientID) {
      this.patientID = patientID;
   }

   public int getPef() {
      return pef;
   }

   public void setPef(int pef) {
      this.pef = pef;
   }
}
