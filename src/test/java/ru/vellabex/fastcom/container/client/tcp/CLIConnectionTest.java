/*
 * Drives CLIConnection directly against a local agent with the agent's text commands. It changes
 * to the application folder, logs in by ticket, and then opens, writes, reads, stats and closes a
 * file in storage "files". It also checks that a session ends after exit, that close counts
 * references, and how Answer.analyze maps each range of codes. The open helper expects a final 200
 * and an interim 101 that carries the file handle number.
 */
package ru.vellabex.fastcom.container.client.tcp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import fastcomstub.FastcomAgent;

class CLIConnectionTest {

    private static int open(CLIConnection pCLI, String pPath, String pMode) throws Exception {
        // concatArgs quotes each argument so that paths with spaces, quotes or backslashes arrive
        // at the agent as one argument.
        assertEquals(200, pCLI.runCommand(CLIConnection.concatArgs("fstore", "open", "files:" + pPath, pMode)));
        assertEquals(101, pCLI.getLastAnswers().get(0).code);
        // The handle number is the text of the first interim answer and is used later as "#n" in
        // the commands.
        return Integer.parseInt(pCLI.getLastAnswers().get(0).text);
    }

    @Test
    void commandsInterimAnswersAndBinaryTransfer(@TempDir Path pDir) throws Exception {
        try (FastcomAgent aAgent = Agents.start(pDir, null)) {
            CLIConnection aCLI = new CLIConnection("localhost", aAgent.getPort(), 5000);
            assertEquals(200, aCLI.runCommand("cd /app/fastcom/" + Agents.APP));
            assertEquals(200, aCLI.runCommand("login TICKET " + Agents.TICKET));

            // Quotes, backslashes and spaces in an argument arrive whole
            String aName = "/we\"ird \\name.bin";
            byte[] aData = new byte[200];
            for (int i = 0; i < aData.length; i++) {
                // The byte cast wraps the values: for i = 37, 37 * 7 = 259 is stored as 3.
                aData[i] = (byte) (i * 7);
            }
            int aFile = open(aCLI, aName, "c");
            // 301 means the agent now waits for binary data, which writeBinary sends; it then gets
            // the final 200.
            assertEquals(301, aCLI.runCommand("fstore write #" + aFile));
            assertEquals(200, aCLI.writeBinary(aData));
            aCLI.runCommand("fstore close #" + aFile);
            // substring(1) drops the leading slash so the name resolves inside the agent's folder.
            assertArrayEquals(aData, Files.readAllBytes(pDir.resolve(aName.substring(1))));

            aFile = open(aCLI, aName, "r");
            ByteArrayOutputStream aRead = new ByteArrayOutputStream();
            // Asking for 500 bytes, more than the 200 in the file, returns the whole file in one
            // read.
            assertEquals(200, aCLI.readBinary("fstore read #" + aFile + " 500", aRead));
            assertArrayEquals(aData, aRead.toByteArray());
            // At end of file, the read answers 299 instead of 200.
            assertEquals(299, aCLI.readBinary("fstore read #" + aFile + " 500", aRead));

            List<Integer> aCodes = new ArrayList<>();
            assertEquals(200, aCLI.runCommand(CLIConnection.concatArgs("fstore", "stat", "files:" + aName), a -> aCodes.add(a.code)));
            // stat sends six interim answers, 101 to 106, to the callback before its final 200.
            assertEquals(List.of(101, 102, 103, 104, 105, 106, 200), aCodes);
            // Handle 99 was never opened, so the agent answers 404, which runCommand raises as a
            // RemoteError.
            RemoteError aError = assertThrows(RemoteError.class, () -> aCLI.runCommand("fstore close #99", a -> { }));
            assertEquals(404, aError.code);

            // The agent ends the session after exit: reading on is an IOException
            CLIConnection aGone = new CLIConnection("localhost", aAgent.getPort(), 5000);
            assertEquals(200, aGone.runCommand("exit"));
            assertThrows(IOException.class, aGone::readAnswer);
            aGone.close();

            // Reference counting: the last close really closes
            aCLI.addRef();
            aCLI.close();
            assertTrue(aCLI.isConnected());
            aCLI.close();
            assertFalse(aCLI.isConnected());
        }
    }

    @Test
    void answerCodesOutside100To599AreProtocolErrors() throws Exception {
        Answer aAnswer = new Answer();
        aAnswer.code = 150;
        // As asserted: 150 gives false, 399 gives true, 599 throws RemoteError carrying that code,
        // and 600 or 99 throws ProtocolError.
        assertFalse(aAnswer.analyze());
        aAnswer.code = 399;
        assertTrue(aAnswer.analyze());
        aAnswer.code = 599;
        assertEquals(599, assertThrows(RemoteError.class, aAnswer::analyze).code);
        aAnswer.code = 600;
        assertThrows(ProtocolError.class, aAnswer::analyze);
        aAnswer.code = 99;
        assertThrows(ProtocolError.class, aAnswer::analyze);
    }
}
