/* Stand-in for the OCR SDK, a cloud service behind a licence that no registry serves: its licence side always refuses. */
package com.baidu.ocr.ui.camera;

import android.app.Activity;

/** The SDK's ID-card camera screen; reached only behind the licence. */
public class CameraActivity extends Activity {
}
