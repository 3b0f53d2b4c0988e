/*
 * Exercises FastcomFileStorage against local agents: connecting by access string or address list,
 * refusing malformed strings and wrong tickets, listing, stat, metadata, rename and removal,
 * writing in each open mode, and how long the connection lives. Two agents, one plain and one TLS,
 * serve the same folder stFiles, are started once for the whole class and are stopped after it.
 * The tests' access strings take the form ticket/application, then one or more ";host/port"
 * addresses tried in order, with '@' before a host for TLS. Files one test creates stay in the
 * shared folder, so each test works in its own paths.
 */
package ru.vellabex.fastcom.container.client.fastcom;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import fastcomstub.FastcomAgent;
import ru.vellabex.fastcom.container.client.fastcom.FastcomFileStorage.DirEntry;
import ru.vellabex.fastcom.container.client.fastcom.FastcomFileStorage.OpenMode;
import ru.vellabex.fastcom.container.client.tcp.Agents;
import ru.vellabex.fastcom.container.client.tcp.RemoteError;

class FastcomStorageTest {

    @TempDir
    static Path stDir;
    static Path stFiles;
    static FastcomAgent stAgent;
    static FastcomAgent stTlsAgent;

    @BeforeAll
    static void startAgents() throws Exception {
        stFiles = Files.createDirectory(stDir.resolve("files"));
        // Both agents serve stFiles, so a storage looks the same whichever of them is reached.
        stAgent = Agents.start(stFiles, null);
        stTlsAgent = Agents.start(stFiles, Agents.trustedKeyStore(stDir));
    }

    @AfterAll
    static void stopAgents() throws Exception {
        stAgent.close();
        stTlsAgent.close();
    }

    static FastcomFileStorage connect() throws Exception {
        // Connects through the plain agent only, with a new fabric each time, so nothing is
        // remembered between tests.
        return new FastcomConnectionFabric().connectToStorage("files", Agents.TICKET + "/" + Agents.APP + ";localhost/" + stAgent.getPort());
    }

    static Map<String, DirEntry> dir(FastcomFileStorage pStorage, String pPath) throws Exception {
        // Indexes the listing by name; toMap would throw IllegalStateException if a name appeared
        // twice.
        return pStorage.dir(pPath).stream().collect(Collectors.toMap(e -> e.name, e -> e));
    }

    @Test
    void connectsByAccessStringOrAddressListAndRemembersTheGoodAddress(@TempDir Path pOther) throws Exception {
        // The socket is closed right after binding, so the port is most likely free, with nothing
        // listening when the fabric tries it.
        int aDeadPort;
        try (ServerSocket aSocket = new ServerSocket(0)) {
            aDeadPort = aSocket.getLocalPort();
        }
        Files.writeString(pOther.resolve("other.txt"), "other");
        FastcomConnectionFabric aFabric = new FastcomConnectionFabric();
        // The dead address comes first, so success shows that the fabric moves on to the next
        // address when one fails.
        try (FastcomFileStorage aStorage = aFabric.connectToStorage("files",
                Agents.TICKET + "/" + Agents.APP + ";localhost/" + aDeadPort + ";localhost/" + stAgent.getPort())) {
            assertTrue(aStorage.stat("/").isDirectory);
        }
        // The remembered agent is asked before the list: the other agent's folder is not seen
        try (FastcomAgent aOther = Agents.start(pOther, null);
                FastcomFileStorage aStorage = aFabric.connectToStorage("files",
                        List.of(new StoredConnection("localhost", aOther.getPort(), false)), Agents.APP, Agents.TICKET)) {
            assertFalse(dir(aStorage, "/").containsKey("other.txt"));
            // A new fabric remembers nothing, so it has to use the listed agent and sees
            // other.txt.
            try (FastcomFileStorage aFresh = new FastcomConnectionFabric().connectToStorage("files",
                    List.of(new StoredConnection("localhost", aOther.getPort(), false)), Agents.APP, Agents.TICKET)) {
                assertTrue(dir(aFresh, "/").containsKey("other.txt"));
            }
        }
        // '@' is TLS, checked against the agent's key
        try (FastcomFileStorage aStorage = new FastcomConnectionFabric().connectToStorage("files",
                Agents.TICKET + "/" + Agents.APP + ";@localhost/" + stTlsAgent.getPort())) {
            assertTrue(aStorage.stat("/").isDirectory);
        }
    }

    @Test
    void badAccessStringsAndTicketsAreRefused() {
        FastcomConnectionFabric aFabric = new FastcomConnectionFabric();
        // Each string is malformed: no application, no address, no application before the address,
        // no port, port 0, port 65536, port -1, or a port that is not a number. All must fail
        // before any network use.
        for (String aBad : new String[]{"T1CKET", "T1CKET/DEMO", "T1CKET;localhost/1", "T/D;localhost", "T/D;localhost/0",
            "T/D;localhost/65536", "T/D;localhost/-1", "T/D;localhost/x"}) {
            assertThrows(IllegalArgumentException.class, () -> aFabric.connectToStorage("files", aBad), aBad);
        }
        // A well-formed string with a wrong ticket reaches the agent and comes back as a
        // RemoteError with code 403.
        RemoteError aError = assertThrows(RemoteError.class,
                () -> aFabric.connectToStorage("files", "WRONG/" + Agents.APP + ";localhost/" + stAgent.getPort()));
        assertEquals(403, aError.code);
    }

    @Test
    void dirStatMetaRenameAndRemove() throws Exception {
        // getParent yields the docs folder itself, after the empty subfolder has been made inside
        // it.
        Path aDocs = Files.createDirectories(stFiles.resolve("docs/empty")).getParent();
        Files.writeString(aDocs.resolve("a b.txt"), "hello");
        // The ".meta" file holds the properties of "a b.txt", in UTF-8 with non-ASCII text, and
        // has to survive the round trip unchanged.
        Files.writeString(aDocs.resolve("a b.txt.meta"), "title=Отчёт за год\nauthor=ivan\n", java.nio.charset.StandardCharsets.UTF_8);
        try (FastcomFileStorage aStorage = connect()) {
            Map<String, DirEntry> aDir = dir(aStorage, "/docs");
            // Two entries, not three: the ".meta" file shows up only as hasMeta on its data file,
            // not as an entry of its own.
            assertEquals(2, aDir.size());
            DirEntry aFile = aDir.get("a b.txt");
            assertTrue(aFile.isFile && !aFile.isDirectory && aFile.hasMeta && aFile.isReadable && aFile.isWriteable);
            assertEquals(5, aFile.size);
            // Dates are compared in whole seconds, so any sub-second part is ignored.
            assertEquals(Files.getLastModifiedTime(aDocs.resolve("a b.txt")).toMillis() / 1000, aFile.date.getTime() / 1000);
            assertTrue(aDir.get("empty").isDirectory && !aDir.get("empty").hasMeta);

            FastcomFileStorage.FileStat aStat = aStorage.stat("/docs/a b.txt");
            assertTrue(aStat.isFile && aStat.isReadable && aStat.isWriteable);
            assertEquals(5, aStat.size);
            assertEquals("text/plain", aStat.mimeType);
            assertEquals(aFile.date, aStat.lastModified);
            Properties aMeta = aStorage.getMeta("/docs/a b.txt");
            assertEquals("Отчёт за год", aMeta.getProperty("title"));
            assertEquals("ivan", aMeta.getProperty("author"));

            // The new name is a bare name: the file stays in /docs, and its .meta file is renamed
            // with it.
            aStorage.rename("/docs/a b.txt", "c.txt");
            assertTrue(Files.exists(aDocs.resolve("c.txt")) && Files.exists(aDocs.resolve("c.txt.meta")));
            aStorage.rm("/docs/c.txt");
            aStorage.rmdir("/docs/empty");
            // Zero entries shows that rm also removed c.txt.meta.
            assertEquals(0, aDocs.toFile().list().length);
            assertEquals(404, assertThrows(RemoteError.class, () -> aStorage.stat("/docs/c.txt")).code);
            // A path without a leading slash is refused with IllegalArgumentException.
            assertThrows(IllegalArgumentException.class, () -> aStorage.dir("docs"));
        }
    }

    @Test
    void streamsWriteInEachModeAndReadBack() throws Exception {
        Path aData = stFiles.resolve("data.bin");
        try (FastcomFileStorage aStorage = connect()) {
            // CREATE writes {1, 2, 0xFF}, and APPEND adds 4, giving {1, 2, 0xFF, 4}.
            try (OutputStream aOut = aStorage.openForWrite("/data.bin", OpenMode.CREATE)) {
                aOut.write(new byte[]{1, 2, (byte) 0xFF});
            }
            try (OutputStream aOut = aStorage.openForWrite("/data.bin", OpenMode.APPEND)) {
                aOut.write(4);
            }
            assertArrayEquals(new byte[]{1, 2, (byte) 0xFF, 4}, Files.readAllBytes(aData));
            // REWRITE writes from the start without truncating: only byte 8 (offset 1, length 1)
            // is written, so the content becomes {8, 2, 0xFF, 4}.
            try (OutputStream aOut = aStorage.openForWrite("/data.bin", OpenMode.REWRITE)) {
                aOut.write(new byte[]{7, 8, 9}, 1, 1);
            }
            assertArrayEquals(new byte[]{8, 2, (byte) 0xFF, 4}, Files.readAllBytes(aData));

            InputStream aIn = aStorage.openForRead("/data.bin");
            byte[] aStart = new byte[2];
            assertEquals(2, aIn.read(aStart));
            assertArrayEquals(new byte[]{8, 2}, aStart);
            // Single-byte reads return 0 to 255, so the signed byte 0xFF reads back as 255.
            assertEquals(0xFF, aIn.read());
            assertEquals(4, aIn.read());
            assertEquals(-1, aIn.read());
            aIn.close();
            // A second close must be harmless, and any read after closing throws IOException.
            aIn.close();
            assertThrows(IOException.class, aIn::read);
        }
    }

    @Test
    void theConnectionClosesWithItsLastHolder() throws Exception {
        // Shows that an open stream keeps the connection alive after the storage is closed. The
        // stream still reads, and only closing it ends the connection, after which dir fails with
        // IOException.
        Files.writeString(stFiles.resolve("held.txt"), "h");
        FastcomFileStorage aStorage = connect();
        InputStream aIn = aStorage.openForRead("/held.txt");
        aStorage.close();
        assertEquals('h', aIn.read());
        aIn.close();
        assertThrows(IOException.class, () -> aStorage.dir("/"));
    }
}
