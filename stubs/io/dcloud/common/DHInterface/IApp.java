/* Stand-in for the H5+ runtime, the host program that loads these plug-ins: no registry serves it. */
package io.dcloud.common.DHInterface;

/** The running web app, which hands its system events on to registered listeners. */
public interface IApp {
    void registerSysEventListener(ISysEventListener listener, ISysEventListener.SysEventType type);

    void unregisterSysEventListener(ISysEventListener listener, ISysEventListener.SysEventType type);
}
