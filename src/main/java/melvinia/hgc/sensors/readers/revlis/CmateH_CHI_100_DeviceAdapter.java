/*
 * Forwards each call to a link layer adapter that must not be null. Only clearAllFiles adds logic:
 * it deletes files from the last index down, checking the device's count again after each
 * deletion.
 */
package melvinia.hgc.sensors.readers.revlis;

import java.util.Date;

import melvinia.util.ValidationUtils;

public class CmateH_CHI_100_DeviceAdapter {
  private CmateH_CHI_100_LinkLayerAdapter link;

  public CmateH_CHI_100_DeviceAdapter(CmateH_CHI_100_LinkLayerAdapter link) {
    ValidationUtils.verifyThatArgumentIsNotNull("link layer adapter", link);
    this.link = link;
  }

  public int getNumRecords() {
    return link.getNumRecords();
  }

  public int getBattery() {
    return link.getBattery();
  }

  public Date getDate() {
    return link.getDate();
  }

  public boolean setDate(Date date) {
    return link.setDate(date);
  }

  public int getFileSize(int i) {
    return link.getFileSize(i);
  }

  public Date getFileDate(int i) {
    return link.getFileDate(i);
  }

  public byte[] getFile(int i, int fileSize) {
    return link.getFile(i, fileSize);
  }

  public void clearAllFiles() {
    // The loop starts at the current count and takes the smaller of i-1 and a fresh count, so it
    // stops when the device reports none. For example, with 3 files it deletes indexes 2, 1, 0. A
    // failed count query returns 0 and also ends the loop.
    for (int i = link.getNumRecords(); i > 0; i = Math.min(i - 1, link.getNumRecords())) {
      link.deleteFile(i - 1);
    }
  }
}
