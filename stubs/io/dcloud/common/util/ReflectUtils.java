/* Stand-in for the H5+ runtime, the host program that loads these plug-ins: no registry serves it. */
package io.dcloud.common.util;

import android.content.Context;

public class ReflectUtils {
    /** The running Application, from the framework's ActivityThread. */
    public static Context getApplicationContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
