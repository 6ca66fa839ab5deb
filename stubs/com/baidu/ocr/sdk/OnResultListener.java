/* Stand-in for the OCR SDK, a cloud service behind a licence that no registry serves: its licence side always refuses. */
package com.baidu.ocr.sdk;

import com.baidu.ocr.sdk.exception.OCRError;

public interface OnResultListener<T> {
    void onResult(T result);

    void onError(OCRError error);
}
