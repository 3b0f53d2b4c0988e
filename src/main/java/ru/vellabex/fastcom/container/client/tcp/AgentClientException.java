/*
 * Base checked exception for this client; the protocol, remote and multiple-failure errors extend
 * it, so one catch covers all of them.
 */
package ru.vellabex.fastcom.container.client.tcp;

public class AgentClientException extends Exception {
    public AgentClientException() {
        super();
    }
    public AgentClientException(String msg) {
        super(msg);
    }
    public AgentClientException(Throwable e) { super(e);}
    public AgentClientException(String msg, Throwable e) {super(msg, e);}
}
