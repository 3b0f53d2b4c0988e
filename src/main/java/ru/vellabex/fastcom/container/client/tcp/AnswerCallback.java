/*
 * Receives each status line of a command as it arrives, intermediate and final alike.
 */
package ru.vellabex.fastcom.container.client.tcp;

public interface AnswerCallback {
    void onAnswer(Answer pAnswer) throws AgentClientException, Exception;
}
