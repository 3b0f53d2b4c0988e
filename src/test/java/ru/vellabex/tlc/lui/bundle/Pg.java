/*
 * Gives the tests their PostgreSQL server from the LUI_TEST_PG_* environment variables, with local
 * defaults. It also provides a superuser SQL helper, unique names and config file writing. The
 * constants are read once when the class loads, and both connect and config use HOST and PORT, so
 * a written config points at the same server the tests query directly.
 */
package ru.vellabex.tlc.lui.bundle;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The PostgreSQL server that the tests use, as .ci/run hands it over in LUI_TEST_PG_*.
 */
final class Pg {

    /**
     * An unset variable gives the default; a variable set to an empty string stays empty.
     */
    static final String HOST = env("LUI_TEST_PG_HOST", "localhost");
    static final String PORT = env("LUI_TEST_PG_PORT", "5432");
    static final String USER = env("LUI_TEST_PG_USER", "postgres");
    static final String PASSWORD = env("LUI_TEST_PG_PASSWORD", "");

    private static String env(String pName, String pDefault) {
        String aValue = System.getenv(pName);
        return aValue == null ? pDefault : aValue;
    }

    static Connection connect(String pDatabase, String pUser, String pPassword) throws SQLException {
        return DriverManager.getConnection(String.format("jdbc:postgresql://%s:%s/%s", HOST, PORT, pDatabase), pUser, pPassword);
    }

    static void superSQL(String pDatabase, String... pStatements) throws SQLException {
        // Statements run in order on one Statement, and the first failure stops the rest;
        // try-with-resources closes the connection either way.
        try (Connection aConn = connect(pDatabase, USER, PASSWORD); Statement aST = aConn.createStatement()) {
            for (String aSQL : pStatements) {
                aST.execute(aSQL);
            }
        }
    }

    /**
     * A name that no earlier run has used, so that runs against one server do not collide.
     */
    static String unique(String pPrefix) {
        // Example: prefix db and a nanoTime of 1296 give db100, since 1296 is 36 squared.
        return pPrefix + Long.toString(System.nanoTime(), 36);
    }

    /**
     * Writes a config file like home/LuiBundle.xml; a null value leaves its element out.
     */
    static Path config(Path pFile, String pDatabase, String pUser, String pPassword, String pSchema, Integer pWebPort) throws IOException {
        StringBuilder aXml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf8\"?>\n<lui><db>");
        // Host and port are always written; database, username, password and schema follow in that
        // order, each only when not null.
        aXml.append("<host>").append(HOST).append("</host><port>").append(PORT).append("</port>");
        element(aXml, "database", pDatabase);
        element(aXml, "username", pUser);
        element(aXml, "password", pPassword);
        element(aXml, "schema", pSchema);
        aXml.append("</db>");
        // With no web port the whole web element is left out.
        if (pWebPort != null) {
            aXml.append("<web><listen><port>").append(pWebPort).append("</port></listen></web>");
        }
        Files.writeString(pFile, aXml.append("</lui>\n"));
        return pFile;
    }

    private static void element(StringBuilder pXml, String pName, String pValue) {
        if (pValue != null) {
            pXml.append('<').append(pName).append('>').append(pValue).append("</").append(pName).append('>');
        }
    }

    private Pg() {
    }
}
