/*
 * Callback pair for OCR scans: success receives the result text, error receives a message.
 */
package com.melvinia.anyline;

abstract public interface OcrScannerListener {
    void success(String result);
    void error(String error);
}
