/*
 * Signals a reply the client cannot parse, or a status code outside 100 to 599.
 */
package ru.vellabex.fastcom.container.client.tcp;

public class ProtocolError extends AgentClientException {
    public ProtocolError() {
        super();
    }
    public ProtocolError(String msg) {
        super(msg);
    }
    public ProtocolError(Throwable e) { super(e);}
    public ProtocolError(String msg, Throwable e) {super(msg, e);}
}
