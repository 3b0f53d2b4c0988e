/*
 * Groups several failures into one exception; each collected exception is attached as suppressed
 * rather than as the cause.
 */
package ru.vellabex.fastcom.container.client.tcp;

public class MultipleExceptions extends AgentClientException {
    public MultipleExceptions() {
        super("Multiple exceptions thrown");
    }

    public MultipleExceptions(String msg) {
        super(msg);
    }

    public MultipleExceptions(String msg, Throwable e) {
        super(msg);
        this.addSuppressed(e);
    }
}
