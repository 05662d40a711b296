package com.skyworth.framework.skysdk.ipc;

/** Stand-in for the platform SDK's application class: only its command connector listener. */
public class SkyApplication {
    public interface SkyCmdConnectorListener {
        byte[] onHandler(String fromtarget, String cmd, byte[] body);

        void onResult(String fromtarget, String cmd, byte[] body);

        byte[] requestPause(String fromtarget, String cmd, byte[] body);

        byte[] requestResume(String fromtarget, String cmd, byte[] body);

        byte[] requestRelease(String fromtarget, String cmd, byte[] body);

        byte[] requestStartToVisible(String fromtarget, String cmd, byte[] body);

        byte[] requestStartToForground(String fromtarget, String cmd, byte[] body);

        void onCmdConnectorInit();
    }
}
