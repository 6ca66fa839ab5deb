/* Stand-in for the H5+ runtime, the host program that loads these plug-ins: no registry serves it. */
package io.dcloud.common.util;

import io.dcloud.common.DHInterface.IWebview;

/** Sends plug-in replies to the page. */
public class JSUtil {
    public static final int OK = 1;

    public static void execCallback(IWebview webview, String callbackId, String message, int status, boolean isJson) {
        execCallback(webview, callbackId, message, status, isJson, false);
    }

    public static void execCallback(IWebview webview, String callbackId, String message, int status,
                                    boolean isJson, boolean keepCallback) {
        webview.execCallback(callbackId, message, status, isJson, keepCallback);
    }
}
