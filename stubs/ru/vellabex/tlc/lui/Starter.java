/*
 * STAND-IN for the starter of the LUI server libraries, which this repository lacks. Only the
 * member that the bundle calls.
 */
package ru.vellabex.tlc.lui;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class Starter {

    /**
     * @return a name for this server process: the host name and the process id.
     */
    public static String generateServerName() {
        String aHost;
        try {
            aHost = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException ex) {
            aHost = "localhost";
        }
        return aHost + ":" + ProcessHandle.current().pid();
    }
}
