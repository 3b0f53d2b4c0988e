/*
 * STAND-IN for the application's Oracle database, which cannot be had here: an in-memory HSQLDB
 * database in its Oracle syntax mode, holding the tables and functions through which
 * FastcomConnectionFabric finds agents and tickets. The connection it gives adapts only what
 * HSQLDB cannot read in the given SQL: a package function called without parentheses, and
 * 1/1440 (one minute), which HSQLDB would divide as integers.
 */
package fastcomstub;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class ApplicationDatabase {

    private static final String[] SCHEMA = {
        "CREATE TABLE GL_T_FILE_STORAGE (CODE VARCHAR(100) PRIMARY KEY, FSTORE_TYPE VARCHAR(30) NOT NULL)",
        "CREATE TABLE FA_T_AGENT (CODE VARCHAR(100) PRIMARY KEY, LAST_SEEN TIMESTAMP)",
        "CREATE TABLE FA_T_FSTORE_AVAILABLE (FSTORE_CODE VARCHAR(100) REFERENCES GL_T_FILE_STORAGE, AGENT_CODE VARCHAR(100) REFERENCES FA_T_AGENT)",
        "CREATE TABLE FA_T_AGENT_AVAILABLE (AGENT_CODE VARCHAR(100) REFERENCES FA_T_AGENT, FACONMETH_CODE VARCHAR(30), P1 VARCHAR(250), P2 VARCHAR(30), SCORE INTEGER)",
        "CREATE TABLE GL_T_PARAM (NAME VARCHAR(100) PRIMARY KEY, PARAM_VALUE VARCHAR(4000))",
        "CREATE SCHEMA GL_P_PARAM",
        "CREATE FUNCTION GL_P_PARAM.GET_CURRENT_VALUE(P_NAME VARCHAR(100)) RETURNS VARCHAR(4000) READS SQL DATA "
        + "RETURN (SELECT PARAM_VALUE FROM PUBLIC.GL_T_PARAM WHERE NAME = P_NAME)",
        // The agents accept the ticket that the parameter FA$TICKET holds
        "CREATE SCHEMA FA_P_BACKEND",
        "CREATE FUNCTION FA_P_BACKEND.CREATE_TICKET() RETURNS VARCHAR(4000) READS SQL DATA "
        + "RETURN GL_P_PARAM.GET_CURRENT_VALUE('FA$TICKET')"
    };

    /**
     * Opens the in-memory database of that name, making its tables and functions on first use.
     */
    public static Connection open(String pName) throws SQLException {
        Connection aConn = DriverManager.getConnection("jdbc:hsqldb:mem:" + pName + ";sql.syntax_ora=true", "SA", "");
        try (Statement aST = aConn.createStatement();
                ResultSet aRS = aConn.getMetaData().getTables(null, "PUBLIC", "GL_T_FILE_STORAGE", null)) {
            if (!aRS.next()) {
                for (String aSQL : SCHEMA) {
                    aST.execute(aSQL);
                }
            }
        }
        return (Connection) Proxy.newProxyInstance(ApplicationDatabase.class.getClassLoader(), new Class<?>[]{Connection.class},
                (pProxy, pMethod, pArgs) -> {
                    if (pMethod.getName().startsWith("prepare") && pArgs[0] instanceof String) {
                        pArgs[0] = adapt((String) pArgs[0]);
                    }
                    try {
                        return pMethod.invoke(aConn, pArgs);
                    } catch (InvocationTargetException ex) {
                        throw ex.getCause();
                    }
                });
    }

    static String adapt(String pSQL) {
        return pSQL.replaceAll("\\b(\\w+_P_\\w+\\.\\w+)\\b(?!\\s*\\()", "$1()").replace("1/1440", "1E0/1440");
    }
}
