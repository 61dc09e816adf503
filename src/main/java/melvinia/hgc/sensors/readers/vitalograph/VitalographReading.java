/*
 * Mutable holder for the values of one test result. Setters store values as given, with no
 * validation. Fields never set keep Java defaults: 0, false or null. The shown processor reads
 * only fev1 and fev6.
 */
package melvinia.hgc.sensors.readers.vitalograph;

import java.util.Date;

public class VitalographReading {

    /**
     * The processor ignores this field and stamps measurements with the system time instead.
     */
    private Date date;
    private int fef2575;
    /**
     * Read as hundredths of a liter by the processor: 312 yields "3.12" liters.
     */
    private int fev1;
    private int fev1Percent;
    private int fev1PersonalBest;
    private int fev1_fev6;
    /**
     * Scaled like fev1, so 250 yields "2.50" liters.
     */
    private int fev6;
    /**
     * False until set, so a reading whose setter was never called reports a failed test.
     */
    private boolean goodTest;
    private int greenZone;
    private int orangeZone;
    /**
     * Besides date, the only reference field; it stays null until set.
     */
    private String serialNumber;
    private int swVersion;
    private int yellowZone;

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public int getFef2575() {
        return fef2575;
    }

    public void setFef2575(int fef2575) {
        this.fef2575 = fef2575;
    }

    public int getFev1() {
        return fev1;
    }

    public void setFev1(int fev1) {
        this.fev1 = fev1;
    }

    public int getFev1Percent() {
        return fev1Percent;
    }

    public void setFev1Percent(int fev1Percent) {
        this.fev1Percent = fev1Percent;
    }

    public int getFev1PersonalBest() {
        return fev1PersonalBest;
    }

    public void setFev1PersonalBest(int fev1PersonalBest) {
        this.fev1PersonalBest = fev1PersonalBest;
    }

    public int getFev1_fev6() {
        return fev1_fev6;
    }

    public void setFev1_fev6(int fev1_fev6) {
        this.fev1_fev6 = fev1_fev6;
    }

    public int getFev6() {
        return fev6;
    }

    public void setFev6(int fev6) {
        this.fev6 = fev6;
    }

    public int getGreenZone() {
        return greenZone;
    }

    public void setGreenZone(int greenZone) {
        this.greenZone = greenZone;
    }

    public int getOrangeZone() {
        return orangeZone;
    }

    public void setOrangeZone(int orangeZone) {
        this.orangeZone = orangeZone;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public int getYellowZone() {
        return yellowZone;
    }

    public void setYellowZone(int yellowZone) {
        this.yellowZone = yellowZone;
    }

    public boolean isGoodTest() {
        return goodTest;
    }

    public void setGoodTest(boolean goodTest) {
        this.goodTest = goodTest;
    }

    public int getSwVersion() {
        return swVersion;
    }

    public void setSwVersion(int swVersion) {
        this.swVersion = swVersion;
    }

}
