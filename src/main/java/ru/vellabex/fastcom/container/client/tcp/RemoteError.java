/*
 * Failure reported by the server as a 4xx or 5xx answer; keeps the code and uses the answer text
 * as its message.
 */
package ru.vellabex.fastcom.container.client.tcp;

public class RemoteError extends AgentClientException {
    public int code;
    public RemoteError(int pCode, String pMessage) {
        super(pMessage);
        this.code = pCode;
    }
    public RemoteError(Answer pAnswer) {
        super(pAnswer.text);
        this.code = pAnswer.code;
    }
}
