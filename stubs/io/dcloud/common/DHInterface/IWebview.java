/* Stand-in for the H5+ runtime, the host program that loads these plug-ins: no registry serves it. */
package io.dcloud.common.DHInterface;

import android.app.Activity;

/** The page that called a plug-in. */
public interface IWebview {
    Activity getActivity();

    IFrameView obtainFrameView();

    /** Hands a plug-in's reply to the page's callback. */
    void execCallback(String callbackId, String message, int status, boolean isJson, boolean keepCallback);
}
