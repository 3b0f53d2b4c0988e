/*
 * Holds one server status line as code plus text; analyze() returns false for 1xx, true for
 * 2xx–3xx, and throws otherwise.
 */
package ru.vellabex.fastcom.container.client.tcp;

public class Answer {
    public int code;
    public String text;

    public boolean analyze() throws ProtocolError, RemoteError {
        if (code < 100 || code >= 600)
            throw new ProtocolError("Unexpected answer code: " + code);
        if (code >= 400)
            throw new RemoteError(this);
        return (code >= 200);
    }
}
