/*
 * Plain holder with one public mutable field for processed text.
 */
package com.melvinia.anyline;

public class OcrScannerResult {
    public String processedText;
}
