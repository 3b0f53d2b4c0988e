/*
 * STAND-IN for the connection pool of the LUI server libraries, which this repository lacks.
 * Only the members that the bundle calls: a small pool of JDBC connections to one database as one
 * user, each with search_path set to the LUI schema.
 */
package LuiDb;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;

import LuiDbInterface.LuiDbConn;

public class LuiDbConnectPool {

    private final String mURL;
    private final String mUser;
    private final String mPassword;
    private final String mSchema;
    private final String mName;
    private final LinkedList<LuiDbConn> mFree = new LinkedList<>();
    private final LinkedList<LuiDbConn> mAll = new LinkedList<>();

    /**
     * Connections are opened on demand by GetFree. The two flags of the real pool have no meaning
     * here.
     */
    public LuiDbConnectPool(String pURL, String pUser, String pPassword, String pSchema, boolean pFlag1, boolean pFlag2, String pName) {
        mURL = pURL;
        mUser = pUser;
        mPassword = pPassword;
        mSchema = pSchema;
        mName = pName;
    }

    /**
     * Hands out a free connection, opening a new one when none is free. The stand-in ignores the
     * selectors that the real pool takes; the bundle passes null for all of them.
     */
    public synchronized LuiDbConn GetFree(Object p1, Object p2, Object p3, Object p4, Object p5) throws SQLException {
        if (!mFree.isEmpty()) {
            return mFree.removeFirst();
        }
        Connection aConn = DriverManager.getConnection(mURL, mUser, mPassword);
        try (Statement aST = aConn.createStatement()) {
            aST.execute("SET search_path TO " + aST.enquoteIdentifier(mSchema, true) + ", pg_catalog, public");
        } catch (SQLException ex) {
            aConn.close();
            throw ex;
        }
        LuiDbConn aRet = new LuiDbConn(aConn);
        mAll.add(aRet);
        System.out.printf("%s: connected to %s as %s\n", mName, mURL, mUser);
        return aRet;
    }

    public synchronized void SetFree(LuiDbConn pConn) {
        mFree.addFirst(pConn);
    }

    public synchronized void DisconnectAll() {
        for (LuiDbConn aConn : mAll) {
            aConn.close();
        }
        mAll.clear();
        mFree.clear();
    }
}
