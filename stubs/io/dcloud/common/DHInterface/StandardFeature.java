/* Stand-in for the H5+ runtime, the host program that loads these plug-ins: no registry serves it. */
package io.dcloud.common.DHInterface;

import android.content.Intent;

/** Base of a plug-in feature; the host creates it from the class named in dcloud_properties.xml. */
public class StandardFeature implements ISysEventListener {

    @Override
    public boolean onExecute(SysEventType type, Object pArgs) {
        if (type == SysEventType.onActivityResult) {
            Object[] body = (Object[]) pArgs;
            onActivityResult((Integer) body[0], (Integer) body[1], (Intent) body[2]);
        }
        return false;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
