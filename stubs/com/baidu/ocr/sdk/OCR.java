/* Stand-in for the OCR SDK, a cloud service behind a licence that no registry serves: its licence side always refuses. */
package com.baidu.ocr.sdk;

import android.content.Context;

import com.baidu.ocr.sdk.exception.OCRError;
import com.baidu.ocr.sdk.model.AccessToken;
import com.baidu.ocr.sdk.model.IDCardParams;
import com.baidu.ocr.sdk.model.IDCardResult;

public class OCR {
    private static OCR instance;

    public static synchronized OCR getInstance(Context context) {
        if (instance == null) {
            instance = new OCR();
        }
        return instance;
    }

    /** No licence server can be reached, so no token is ever granted. */
    public void initAccessToken(OnResultListener<AccessToken> listener, String licenseFile, Context context) {
        listener.onError(new OCRError("licence refused: " + licenseFile));
    }

    /** No licence is held. */
    public String getLicense() {
        return null;
    }

    public void recognizeIDCard(IDCardParams params, OnResultListener<IDCardResult> listener) {
        // Fails at once, ignoring params; the SDK sends the image to the service.
        listener.onError(new OCRError("licence refused"));
    }
}
