/*
 * Chooses the container OCR command file by the direction the number runs, horizontal by default.
 */
package io.anyline.plugin.ocr;

/** Scans shipping container numbers, written across or down the container. */
public class AnylineContainerConfig extends AnylineOcrBaseConfig {

    public enum ContainerScanMode {
        HORIZONTAL, VERTICAL
    }

    private ContainerScanMode scanMode = ContainerScanMode.HORIZONTAL;

    public ContainerScanMode getScanMode() {
        return scanMode;
    }

    public void setScanMode(ContainerScanMode scanMode) {
        this.scanMode = scanMode;
    }

    @Override
    public String getCmdFile() {
        // Any mode other than VERTICAL, including a null set through setScanMode, falls back to
        // the horizontal file.
        return scanMode == ContainerScanMode.VERTICAL ? "container_vertical" : "container_horizontal";
    }
}
