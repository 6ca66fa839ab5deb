/* Stand-in for the H5+ runtime, the host program that loads these plug-ins: no registry serves it. */
package io.dcloud.common.DHInterface;

/** Listens for the host's system events, such as an activity result. */
public interface ISysEventListener {
    /**
     * Only onActivityResult here; the runtime's enum has more events.
     */
    enum SysEventType { onActivityResult }

    /** For onActivityResult, pArgs is {requestCode, resultCode, data}. */
    boolean onExecute(SysEventType type, Object pArgs);
}
