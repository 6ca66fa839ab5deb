/* Stand-in for the H5+ runtime, the host program that loads these plug-ins: no registry serves it. */
package io.dcloud.common.DHInterface;

/** The frame that holds a webview. */
public interface IFrameView {
    IApp obtainApp();
}
