/*
 * One object plays webview, frame and app for a test, so obtainFrameView and obtainApp both return
 * itself, and listeners registered through the app land in the same object the test inspects.
 * Replies may come from a plug-in's own threads, so execCallback and awaitReplies synchronize on
 * the page, and each new reply wakes a waiting test.
 */
package com.example.H5PlusPlugin;

import android.app.Activity;

import org.robolectric.Robolectric;

import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.IFrameView;
import io.dcloud.common.DHInterface.ISysEventListener;
import io.dcloud.common.DHInterface.IWebview;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The host's part around a page: its webview, frame and app; it keeps each reply as "id message". */
class PageWebview implements IWebview, IFrameView, IApp {
    final Activity activity;
    final List<String> replies = new ArrayList<>();
    final List<ISysEventListener> listeners = new ArrayList<>();

    PageWebview(Activity activity) {
        this.activity = activity;
    }

    /** A page in a newly started activity. */
    static PageWebview open() {
        return new PageWebview(Robolectric.buildActivity(Activity.class).setup().get());
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public IFrameView obtainFrameView() {
        return this;
    }

    @Override
    public IApp obtainApp() {
        return this;
    }

    @Override
    public synchronized void execCallback(String callbackId, String message, int status, boolean isJson,
                                          boolean keepCallback) {
        // The status, isJson and keepCallback arguments are dropped, so tests compare only the id
        // and the message.
        replies.add(callbackId + " " + message);
        notifyAll();
    }

    @Override
    public void registerSysEventListener(ISysEventListener listener, ISysEventListener.SysEventType type) {
        listeners.add(listener);
    }

    @Override
    public void unregisterSysEventListener(ISysEventListener listener, ISysEventListener.SysEventType type) {
        // Removes one equal entry, so a listener registered twice needs two calls to go.
        listeners.remove(listener);
    }

    /** Waits up to five seconds for the page to have count replies, for those sent from another thread. */
    synchronized List<String> awaitReplies(int count) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
        while (replies.size() < count && System.nanoTime() < end) {
            // The 100 ms bound makes each pass recheck the five-second deadline, even when no
            // reply arrives to notify.
            wait(100);
        }
        // A copy, so a caller can read it while other threads keep adding replies.
        return new ArrayList<>(replies);
    }
}
