/*
 * STAND-IN for the pooled connection of the LUI server libraries, which this repository lacks.
 * Only the members that the bundle calls.
 */
package LuiDbInterface;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class LuiDbConn {

    private final Connection mConn;

    public LuiDbConn(Connection pConn) {
        mConn = pConn;
    }

    /**
     * @return the first column of the first row as text, or null when there is no row.
     */
    public String getSelectResult(String pSQL) throws SQLException {
        try (Statement aST = mConn.createStatement(); ResultSet aRS = aST.executeQuery(pSQL)) {
            return aRS.next() ? aRS.getString(1) : null;
        }
    }

    public void close() {
        try {
            mConn.close();
        } catch (SQLException ex) {
        }
    }
}
