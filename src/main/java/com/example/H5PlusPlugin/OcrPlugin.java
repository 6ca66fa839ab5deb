/*
 * Exposes ID-card OCR to JavaScript through the host's plugin bridge. JS first calls getOcrToken
 * with a callback id and a license file, and that sets hasGotToken once the SDK issues an access
 * token. initCameraQuality prepares the native quality-control helper, and destroyOCR releases it.
 * getIdCardIfo launches the capture activity and waits for its result, then recIDCard sends the
 * saved image for recognition and passes the result string to the JS callback. activity,
 * CallBackID and mWebview are shared fields that each call overwrites, so results go to whichever
 * callback id was stored last.
 */
package com.example.H5PlusPlugin;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.baidu.ocr.sdk.OCR;
import com.baidu.ocr.sdk.OnResultListener;
import com.baidu.ocr.sdk.exception.OCRError;
import com.baidu.ocr.sdk.model.AccessToken;
import com.baidu.ocr.sdk.model.IDCardParams;
import com.baidu.ocr.sdk.model.IDCardResult;
import com.baidu.ocr.ui.camera.CameraActivity;
import com.baidu.ocr.ui.camera.CameraNativeHelper;

import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.ISysEventListener;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;
import io.dcloud.common.util.ReflectUtils;

import java.io.File;

import org.json.JSONArray;

public class OcrPlugin extends StandardFeature {

    /**
     * Request code for the capture activity; both the listener in getIdCardIfo and
     * onActivityResult match results on it.
     */
    private static final int REQUEST_CODE_CAMERA = 102;
    /**
     * Set to true only by the token success callback; checkTokenStatus gates recognition on it.
     */
    private boolean hasGotToken = false;
    public Activity activity;
    public String CallBackID;
    private AlertDialog.Builder alertDialog;
    /**
     * Gallery pick codes for the front and back sides; a matching result routes the picked URI
     * through getRealPathFromURI to recIDCard.
     */
    private static final int REQUEST_CODE_PICK_IMAGE_FRONT = 201;
    private static final int REQUEST_CODE_PICK_IMAGE_BACK = 202;
    /**
     * Written by the native init error callback and read right after init to decide whether to
     * send "1".
     */
    private boolean initError = false;
    public IWebview mWebview;

    /**
     * array[0] is the callback id and array[1] is the license file name. Success reports "1" and
     * failure reports "0", both with JSUtil.OK, so JS must check the string rather than the
     * status.
     */
    public void getOcrToken(final IWebview webview, JSONArray array){
        Log.e("getOcrToken:", "进入getOcrToken");
        activity = webview.getActivity();
        CallBackID = array.optString(0);//获取JS传递过来的回调id
        final String licenseFile  = array.optString(1);
        Log.e("licenseFile:", "licenseFile:"+licenseFile);
        OCR.getInstance(activity).initAccessToken(new OnResultListener<AccessToken>() {
            @Override
            public void onResult(AccessToken accessToken) {
                // The token string itself is discarded; only the success flag matters to the rest
                // of the plugin.
                accessToken.getAccessToken();
                hasGotToken = true;
                Log.e("initAccessToken:", "OCR获取成功");
                String ReturnString = "1";
                JSUtil.execCallback(webview, CallBackID, ReturnString, JSUtil.OK, false);//JS端回调

            }
            @Override
            public void onError(OCRError error) {
                String ReturnString = "0";
                Log.e("initAccessToken:", "OCR获取token失败:"+error.toString());
                JSUtil.execCallback(webview, CallBackID, ReturnString, JSUtil.OK, false);//JS端回调
            }
        }, licenseFile, ReflectUtils.getApplicationContext());
    }

    /**
     * Shows a long toast when no token has arrived yet, and returns the flag so callers can return
     * early.
     */
    private boolean checkTokenStatus() {
        if (!hasGotToken) {
            Toast.makeText(ReflectUtils.getApplicationContext(), "token还未成功获取", Toast.LENGTH_LONG).show();
        }
        return hasGotToken;
    }

    /**
     * Passes the license currently held by the shared OCR instance to the native camera helper.
     */
    public void initCameraQuality(final IWebview webview, JSONArray array){

        activity = webview.getActivity();
        CallBackID = array.optString(0);//获取JS传递过来的回调id

        Log.e("hasGotToken:", "初始化本地质量控制模型");
        initError = false;//每次初始化重新判断
        CameraNativeHelper.init(activity, OCR.getInstance(activity).getLicense(),
                new CameraNativeHelper.CameraNativeInitCallback() {
                    @Override
                    public void onError(int errorCode, Throwable e) {
                        initError = true;//初始化调用失败
                        String msg;
                        // Codes 10, 11 and 12 map to fixed messages for so-library loading, the
                        // quality-control token and model loading; any other code is reported as
                        // its number, so 13 becomes "13".
                        switch (errorCode) {
                            case 10:
                                msg = "加载so失败，请确保apk中存在ui部分的so";
                                Log.e("CameraNativeHelper:", "加载so失败，请确保apk中存在ui部分的so");
                                break;
                            case 11:
                                msg = "授权本地质量控制token获取失败";
                                Log.e("CameraNativeHelper:", "授权本地质量控制token获取失败");
                                break;
                            case 12:
                                msg = "模型加载失败";
                                Log.e("CameraNativeHelper:", "模型加载失败");
                                break;
                            default:
                                msg = String.valueOf(errorCode);
                        }
                        // Failure is also sent with JSUtil.OK, so JS can tell it apart from
                        // success only because the text is not "1".
                        String ReturnString = "本地质量控制初始化错误，错误原因： " + msg;
                        JSUtil.execCallback(webview, CallBackID, ReturnString, JSUtil.OK, false);//JS端回调
                    }
                });
        // Sends "1" only if onError has not set initError by this point. The flag is cleared
        // before each init, so a call after a failure can succeed.
        if(!initError){
            String ReturnString = "1";
            JSUtil.execCallback(webview, CallBackID, ReturnString, JSUtil.OK, false);//JS端回调
        }

    }

    /**
     * Ignores its arguments and sends no callback.
     */
    public void destroyOCR(final IWebview webview, JSONArray array){

        Log.e("destroyOCR:", "销毁模型");
        CameraNativeHelper.release();

    }

    /**
     * 身份证识别
     */
    public void getIdCardIfo(final IWebview mWebview, JSONArray array){
        // Kept in a field because recIDCard's callbacks report to mWebview, not to a parameter.
        this.mWebview  = mWebview;
        Log.e("onResult:", "进入getIdCardIfo");
        // Without a token this returns before the callback id is stored, so JS gets only the toast
        // and no callback.
        if (!checkTokenStatus()) {
            return;
        }
        activity = mWebview.getActivity();
        CallBackID = array.optString(0);//获取JS传递过来的回调id
        final IApp app = mWebview.obtainFrameView().obtainApp();

        // Registered before the activity is launched so its result is caught; the listener
        // unregisters itself on the first activity-result event, so each call handles a single
        // result.
        app.registerSysEventListener(new ISysEventListener() {

            @Override
            public boolean onExecute(SysEventType evenType, Object pArgs){

                // The three-element array (request code, result code, Intent) is cast before the
                // event type is checked, so every event delivered here must carry that shape.
                Object body[] = (Object[])pArgs;
                int requestCode = (Integer)body[0];
                int resultCode = (Integer)body[1];
                Intent data = (Intent)body[2];

                if(evenType == SysEventType.onActivityResult){
                    app.unregisterSysEventListener(this,SysEventType.onActivityResult);

                    if (requestCode == REQUEST_CODE_PICK_IMAGE_FRONT && resultCode == Activity.RESULT_OK) {
                        Log.e("onActivityResult:","rrrrrrrrrrr");
                        Uri uri = data.getData();
                        String filePath = getRealPathFromURI(uri);
                        recIDCard("front", filePath);
                    }

                    if (requestCode == REQUEST_CODE_CAMERA && resultCode == Activity.RESULT_OK) {
                        Log.e("onActivityResult:","ttttttttttttt");
                        if (data != null) {
                            String contentType = data.getStringExtra("contentType");
                            // The capture activity writes to the path passed as outputFilePath, so
                            // the same path is rebuilt from FileUtil.getSaveFile rather than read
                            // from the Intent.
                            String filePath = FileUtil.getSaveFile(ReflectUtils.getApplicationContext()).getAbsolutePath();
                            if (!TextUtils.isEmpty(contentType)) {
                                // The contentType echoed in the result selects the side; an empty
                                // or unknown value triggers no recognition and no callback.
                                if ("IDCardFront".equals(contentType)) {
                                    recIDCard("front", filePath);
                                } else if ("IDCardBack".equals(contentType)) {
                                    recIDCard("back", filePath);
                                }
                            }
                        }
                    }
                }
                return false;
            }

        },SysEventType.onActivityResult);

        // The extras give the output path, turn on native quality control and manual mode, and
        // request the front side, so this entry point only starts a front capture.
        Intent intent = new Intent(activity, CameraActivity.class);
        intent.putExtra("outputFilePath",
                FileUtil.getSaveFile(activity.getApplication()).getAbsolutePath());
        intent.putExtra("nativeEnable",
                true);
        intent.putExtra("nativeEnableManual",
                true);
        intent.putExtra("contentType",
                "IDCardFront");
        activity.startActivityForResult(intent, REQUEST_CODE_CAMERA);
    }


    /**
     * Success reports result.toString() and failure reports "Error", both with JSUtil.OK; a null
     * result sends nothing. Both answers go to the mWebview and CallBackID values stored at the
     * time the SDK calls back.
     */
    private void recIDCard(String idCardSide, String filePath) {
        IDCardParams param = new IDCardParams();
        param.setImageFile(new File(filePath));
        // 设置身份证正反面
        param.setIdCardSide(idCardSide);
        // 设置方向检测
        param.setDetectDirection(true);
        // 设置图像压缩质量
        param.setImageQuality(20);
        OCR.getInstance(activity).recognizeIDCard(param, new OnResultListener<IDCardResult>() {
            @Override
            public void onResult(IDCardResult result) {
                if (result != null) {
                    Log.e("onResult:", result.toString());
                    String ReturnString = result.toString();//身份证识别成功
                    JSUtil.execCallback(mWebview, CallBackID, ReturnString, JSUtil.OK, false);//JS端回调
                }
            }
            @Override
            public void onError(OCRError error) {
                Log.e("onError:", error.getMessage());
                JSUtil.execCallback(mWebview, CallBackID, "Error", JSUtil.OK, false);//JS端回调
            }
        });
    }

    /**
     * Routes results the same way as the listener in getIdCardIfo, and also handles back-side
     * gallery picks, which the listener does not match.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.e("onActivityResult:","进入onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_PICK_IMAGE_FRONT && resultCode == Activity.RESULT_OK) {
            Log.e("onActivityResult:","1111111111");
            Uri uri = data.getData();
            String filePath = getRealPathFromURI(uri);
            recIDCard("front", filePath);
        }
        if (requestCode == REQUEST_CODE_PICK_IMAGE_BACK && resultCode == Activity.RESULT_OK) {
            Log.e("onActivityResult:","2222222222");
            Uri uri = data.getData();
            String filePath = getRealPathFromURI(uri);
            recIDCard("back", filePath);
        }
        if (requestCode == REQUEST_CODE_CAMERA && resultCode == Activity.RESULT_OK) {
            Log.e("onActivityResult:","333333333");
            if (data != null) {
                String contentType = data.getStringExtra("contentType");
                String filePath = FileUtil.getSaveFile(ReflectUtils.getApplicationContext()).getAbsolutePath();
                if (!TextUtils.isEmpty(contentType)) {
                    if ("IDCardFront".equals(contentType)) {
                        recIDCard("front", filePath);
                    } else if ("IDCardBack".equals(contentType)) {
                        recIDCard("back", filePath);
                    }
                }
            }
        }
    }

    /**
     * The dialog is built and shown inside runOnUiThread because Android dialogs must be shown
     * from the UI thread.
     */
    private void alertText(final String title, final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                alertDialog.setTitle(title)
                        .setMessage(message)
                        .setPositiveButton("确定", null)
                        .show();
            }
        });

    }

    /**
     * Queries the content resolver with a null projection. A null cursor falls back to the URI's
     * own path; otherwise it reads the "_data" column of the first row and closes the cursor
     * before returning.
     */
    private String getRealPathFromURI(Uri contentUri) {
        Log.e("getRealPathFromURI:","ddddd");
        Cursor cursor = activity.getContentResolver().query(contentUri, null, null, null, null);
        if (cursor == null) {
            return contentUri.getPath();
        } else {
            cursor.moveToFirst();
            int index = cursor.getColumnIndex("_data");
            String ReturnString = cursor.getString(index);
            cursor.close();
            return ReturnString;
        }
    }

}
