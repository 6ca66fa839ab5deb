/* Stand-in for the OCR SDK, a cloud service behind a licence that no registry serves: its licence side always refuses. */
package com.baidu.ocr.sdk.model;

/** A recognised ID card; the stand-in never makes one, as recognition needs the licence. */
public class IDCardResult {
}
