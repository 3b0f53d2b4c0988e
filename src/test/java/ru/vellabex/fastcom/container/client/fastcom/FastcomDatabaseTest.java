/*
 * Checks that FastcomConnectionFabric finds agents, the application name and the ticket through
 * the application database. It starts three local agents: plain, TLS, and a stale one that only an
 * outdated agent record points to. It then fills the parameter, storage, agent and address tables.
 * Storage "files" must be reached through the live agent. Storage "lonely", served only by the
 * stale agent, must give null, and so must a connect after the ticket in the database has been
 * changed.
 */
package ru.vellabex.fastcom.container.client.fastcom;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import fastcomstub.ApplicationDatabase;
import fastcomstub.FastcomAgent;
import ru.vellabex.fastcom.container.client.tcp.Agents;
import ru.vellabex.fastcom.container.client.tcp.CLIConnection;

/**
 * Agents and tickets found through the application database.
 */
class FastcomDatabaseTest {

    @Test
    void connectsToTheLiveAgentsThatTheDatabaseNamesSslFirst(@TempDir Path pDir) throws Exception {
        Path aPlain = Files.createDirectory(pDir.resolve("plain"));
        Path aTls = Files.createDirectory(pDir.resolve("tls"));
        Path aStale = Files.createDirectory(pDir.resolve("stale"));
        // This marker exists only in the TLS agent's folder, so seeing it in a listing shows which
        // agent answered.
        Files.writeString(aTls.resolve("tls.txt"), "t");
        try (FastcomAgent aPlainAgent = Agents.start(aPlain, null);
                FastcomAgent aTlsAgent = Agents.start(aTls, Agents.trustedKeyStore(pDir));
                FastcomAgent aStaleAgent = Agents.start(aStale, null);
                Connection aConn = ApplicationDatabase.open("fastcom");
                Statement aST = aConn.createStatement()) {
            aST.execute("INSERT INTO GL_T_PARAM VALUES ('FA$APPLICATION_NAME', '" + Agents.APP + "'), ('FA$TICKET', '" + Agents.TICKET + "')");
            aST.execute("INSERT INTO GL_T_FILE_STORAGE VALUES ('files', 'AGENT'), ('lonely', 'AGENT')");
            // OLD's heartbeat is two minutes old, so only LIVE counts as running.
            aST.execute("INSERT INTO FA_T_AGENT VALUES ('LIVE', CURRENT_TIMESTAMP), ('OLD', CURRENT_TIMESTAMP - INTERVAL '2' MINUTE)");
            aST.execute("INSERT INTO FA_T_FSTORE_AVAILABLE VALUES ('files', 'LIVE'), ('files', 'OLD'), ('lonely', 'OLD')");
            // OLD points at the stale agent, whose folder has no marker, so picking OLD would make
            // the listing below fail. LIVE has a plain address with value 50 and a TLS address
            // with value 1.
            aST.execute("INSERT INTO FA_T_AGENT_AVAILABLE VALUES ('OLD', 'CLI_TCP4', 'localhost', '" + aStaleAgent.getPort() + "', 100), "
                    + "('LIVE', 'CLI_TCP4', 'localhost', '" + aPlainAgent.getPort() + "', 50), "
                    + "('LIVE', 'CLI_TCP4S', 'localhost', '" + aTlsAgent.getPort() + "', 1)");

            FastcomConnectionFabric aFabric = new FastcomConnectionFabric();
            try (FastcomFileStorage aStorage = aFabric.connectToStorage(aConn, "files")) {
                // The marker in the listing shows that the LIVE agent's CLI_TCP4S address was used
                // rather than its plain one.
                assertTrue(aStorage.dir("/").stream().anyMatch(e -> e.name.equals("tls.txt")));
            }
            try (CLIConnection aCLI = aFabric.connectByAgent(aConn, "files")) {
                assertNotNull(aCLI);
            }
            // Only OLD serves "lonely", so no live agent is found and the fabric returns null
            // rather than throwing.
            assertNull(aFabric.connectToStorage(aConn, "lonely"));

            // The ticket comes from the database too
            aST.execute("UPDATE GL_T_PARAM SET PARAM_VALUE = 'WRONG' WHERE NAME = 'FA$TICKET'");
            // A new fabric is used so that nothing remembered from the connects above can bypass
            // the database lookup. With the wrong ticket, the result must be null.
            assertNull(new FastcomConnectionFabric().connectByFileStorage(aConn, "files"));
        }
    }
}
