/* Stand-in for the OCR SDK, a cloud service behind a licence that no registry serves: its licence side always refuses. */
package com.baidu.ocr.ui.camera;

import android.content.Context;

/** The native quality-control model, which loads only with a licence. */
public class CameraNativeHelper {
    /** The licence's token could not be had. */
    private static final int ERROR_LICENSE = 11;

    public interface CameraNativeInitCallback {
        void onError(int errorCode, Throwable e);
    }

    public static void init(Context context, String license, CameraNativeInitCallback callback) {
        // Always reports the licence error, whatever license is; the SDK loads its model.
        callback.onError(ERROR_LICENSE, new IllegalStateException("licence refused"));
    }

    public static void release() {
    }
}
