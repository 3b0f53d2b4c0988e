/*
 * Feeds PGDumpReader literal SQL through a StringReader and checks how nextStatement splits it.
 * Statements end on semicolons outside quotes, comments and dollar-quoted bodies; null follows the
 * last statement, and input cut off inside a quote throws.
 */
package ru.vellabex.tlc.lui.bundle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;

import org.junit.jupiter.api.Test;

class PGDumpReaderTest {

    private static PGDumpReader reader(String pText) {
        return new PGDumpReader(new BufferedReader(new StringReader(pText)));
    }

    @Test
    void splitsOnSemicolonsOutsideQuotesAndComments() throws Exception {
        // The expected values show several rules: a -- comment line before a statement is skipped,
        // text after the ending semicolon on the same line is dropped, the semicolon itself is not
        // returned, and a line comment keeps its newline.
        PGDumpReader aReader = reader("-- header\n"
                + "\n"
                + "INSERT INTO t VALUES ('it''s; fine'); text after the semicolon\n"
                + "SELECT 1 -- a comment; still the same statement\n"
                + ";\n"
                + "CREATE FUNCTION f() RETURNS int AS '\n"
                + "SELECT 2; /* not the end */\n"
                + "' LANGUAGE sql /* nor; this */;\n"
                + "CREATE FUNCTION g(a int) RETURNS int AS $body$\n"
                + "BEGIN RETURN $1; END; $$ still the body\n"
                + "$body$ LANGUAGE plpgsql;\n");
        assertEquals("INSERT INTO t VALUES ('it''s; fine')", aReader.nextStatement());
        assertEquals("SELECT 1 -- a comment; still the same statement\n", aReader.nextStatement());
        assertEquals("CREATE FUNCTION f() RETURNS int AS '\nSELECT 2; /* not the end */\n' LANGUAGE sql /* nor; this */", aReader.nextStatement());
        assertEquals("CREATE FUNCTION g(a int) RETURNS int AS $body$\nBEGIN RETURN $1; END; $$ still the body\n$body$ LANGUAGE plpgsql", aReader.nextStatement());
        assertNull(aReader.nextStatement());
    }

    @Test
    void aStatementCutByTheEndOfFileIsAnError() {
        // The single quote after DEFAULT is never closed, so the end of input arrives inside a
        // literal.
        PGDumpReader aReader = reader("CREATE TABLE t (\n  x text DEFAULT 'open\n");
        assertTrue(assertThrows(RuntimeException.class, aReader::nextStatement).getMessage().startsWith("Unexpected end of file"));
    }
}
