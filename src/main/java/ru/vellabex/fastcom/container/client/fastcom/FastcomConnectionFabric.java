package ru.vellabex.fastcom.container.client.fastcom;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.vellabex.fastcom.container.client.tcp.CLIConnection;
import ru.vellabex.fastcom.container.client.tcp.ProtocolError;
import ru.vellabex.fastcom.container.client.tcp.RemoteError;

/**
 * Фабрика транспортных соединений Контейнера с Агентами Fastcom.
 * Запоминает удачные адреса Агентов и Файловых Хранилищ для последующих подключений.
 */
public class FastcomConnectionFabric {
    
    /**
     * Last working host, port and SSL flag per agent name. Every access synchronizes on the map
     * itself.
     */
    private final HashMap<String, StoredConnection> stGoodAgents;
    /**
     * Last working host, port and SSL flag per storage name. Every access synchronizes on the map
     * itself.
     */
    private final HashMap<String, StoredConnection> stGoodStorages;
    
    public FastcomConnectionFabric() {
        stGoodAgents = new HashMap<>();
        stGoodStorages = new HashMap<>();
    }
    
    /**
     * Forgets all remembered addresses, so later connects start from the database or the given
     * list.
     */
    public void clear() {
        synchronized(stGoodAgents) {
            stGoodAgents.clear();
        }
        synchronized(stGoodStorages) {
            stGoodStorages.clear();
        }
    }
    
    /**
     * The query returns a ticket and the application name. The cd must run before login, since the
     * login applies to the selected application.
     */
    private void LoginToApp(final Connection pConn, final CLIConnection pCLI) throws SQLException, IOException, RemoteError, ProtocolError {
        final String aQuery = "SELECT  FA_P_BACKEND.CREATE_TICKET, GL_P_PARAM.GET_CURRENT_VALUE('FA$APPLICATION_NAME') /*FACI4J*/ FROM DUAL";
        try (PreparedStatement st = pConn.prepareStatement(aQuery)) {
            try (ResultSet rs = st.executeQuery()) {
                rs.next();
                final String aKey = rs.getString(1);
                final String aApp = rs.getString(2);
                pCLI.runCommand("cd /app/fastcom/" + aApp);
                pCLI.runCommand("login TICKET " + aKey);
            }
        }
    }
    
    /**
     * Opens a CLI connection with a 5000 timeout and logs in. Any failure, including a failed
     * login, closes the connection and yields null, so this never throws and callers treat null as
     * "try the next address".
     */
    private CLIConnection connectTo(final Connection pConn, final String pHost, final Integer pPort, final boolean pSSL) {
        try {
            final CLIConnection aCLI = new CLIConnection(pHost, pPort, 5000, pSSL);
            try {
                LoginToApp(pConn, aCLI);
                return aCLI;
            } catch (Exception ignored) {
                try {
                    aCLI.close();
                } catch (Throwable e) {
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }
    
    /**
     * Подключиться к FastCom Агенту, где находится указанная Именованная Файловая Хранилка.
     * 
     * @param pConn Соединение с СУБД
     * @param pAgentName Имя Файлового Хранилища, к которому следует подключиться.
     * @return Соединение с соответствующим Fastcom Агентом или null.
     * @throws SQLException 
     */
    public CLIConnection connectByAgent(final Connection pConn, final String pAgentName) throws SQLException {
        
        // Null arguments throw instead of returning null. SQLException from the address query
        // propagates, while connection failures only give null.
        if (pConn == null || pAgentName == null) {
            throw new NullPointerException();
        }
        
        CLIConnection aCLI = null;
        String aHost = null;
        int aPort = 0;
        String aProto = null;
        boolean aSSL = false;
        
        // Попытаться восстановить наилучшее соединение для данного хранилища:
        synchronized(stGoodAgents) {
            // An entry whose value is null is treated as absent.
            if (stGoodAgents.containsKey(pAgentName)) {
                final StoredConnection aSConn = stGoodAgents.get(pAgentName);
                if (aSConn != null) {
                    aHost = aSConn.getHost();
                    aPort = aSConn.getPort();
                    aSSL = aSConn.isSSL();
                }
            }
        }

        // The remembered address is tried first. If it fails, the entry is dropped below so the
        // next attempt goes straight to the database list.
        if (aHost != null) { // There is an existing, good-to-use connection...
            aCLI = connectTo(pConn, aHost, aPort, aSSL);
            if (aCLI != null) {
                return aCLI;
            }
        }
        
        synchronized(stGoodAgents) {
            stGoodAgents.remove(pAgentName);
        }
        
        // To speed up future Agent Connections, we try to pick up more likely choice
        // OK. Try by address list available at Server:
        final String aQuery = "SELECT  AA.P1, AA.P2, AA.FACONMETH_CODE\n" +
"  FROM  GL_T_FILE_STORAGE FS,\n" +
"        FA_T_FSTORE_AVAILABLE FSA,\n" +
"        FA_T_AGENT AG,\n" +
"        FA_T_AGENT_AVAILABLE AA\n" +
" WHERE  FS.FSTORE_TYPE='AGENT'\n" +
"        AND FS.CODE=:v1\n" +
"        AND FSA.FSTORE_CODE=FS.CODE\n" +
"        AND AG.CODE=FSA.AGENT_CODE\n" +
"        AND AA.AGENT_CODE=AG.CODE\n" +
"        AND AG.LAST_SEEN > CURRENT_TIMESTAMP - 1/1440\n" +
"        AND AA.FACONMETH_CODE IN ('CLI_TCP6','CLI_TCP4', 'CLI_TCP6S', 'CLI_TCP4S')\n" +
"        /*FACI4J*/\n" +
" ORDER  BY DECODE(AA.FACONMETH_CODE, 'CLI_TCP6S', 1, 'CLI_TCP4S', 2, 3), AA.SCORE DESC";
        
        // Rows arrive with SSL methods first (CLI_TCP6S, then CLI_TCP4S, then the rest), then by
        // descending SCORE. Only agents seen in the last minute are listed, since 1/1440 of a day
        // is one minute.
        try (final PreparedStatement st = pConn.prepareStatement(aQuery)) {
            st.setString(1, pAgentName);
            try (final ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    // A non-numeric port or a null method code throws here; the catch below skips
                    // that row and moves on to the next address.
                    try {
                        aHost = rs.getString(1);
                        aPort = Integer.parseInt(rs.getString(2));
                        aProto = rs.getString(3);
                        // SSL is taken from the method code suffix: CLI_TCP4S gives true, CLI_TCP4
                        // gives false.
                        aSSL = aProto.endsWith("S");
                        // Rows with a port outside this range are skipped without a connection
                        // attempt.
                        if (aPort < 0 || aPort > 65536) {
                            continue;
                        }
                        aCLI = connectTo(pConn, aHost, aPort, aSSL);
                        if (aCLI != null) {
                            synchronized(stGoodAgents) {
                                // Only the first address that both connected and logged in is
                                // remembered, replacing any earlier entry.
                                stGoodAgents.put(pAgentName, new StoredConnection(aHost, aPort, aSSL));
                                return aCLI;
                            }
                        }
                    } catch (Throwable ignored) {
                    }
                }
            }
        }
        
        // No listed address connected and logged in, or the storage has no recently seen agent.
        return null;
    }
    
    /**
     * Подключиться к Агенту Именованного Файлового Хранилища и авторизоваться в Приложении по Тикету.
     * Сначала пробуется ранее удачный адрес хранилища, затем адреса из списка.
    * 
    * @param pStorageName Имя Именованного Файлового Хранилища;
    * @param pAddresses Адреса Именованного Хранилища;
    * @param pAppName— Наименование Приложения;
    * @param pTicket— Тикет.
    * @return FastcomFileStorage object to operate with Storage on Server.    
    * @throws Exception
    */
    public FastcomFileStorage connectToStorage(final String pStorageName, final List<StoredConnection> pAddresses, final String pAppName, final String pTicket) throws Exception {

        // Every argument must be non-null and non-empty; the address list supplies the fallbacks.
        if (pStorageName==null || pStorageName.isEmpty()) {
            throw new IllegalArgumentException("Storage Name required to FastcomConnectionFabric.connectToStorage");
        }
        if (pAddresses == null || pAddresses.isEmpty()) {
            throw new IllegalArgumentException("Address List required to FastcomConnectionFabric.connectToStorage");
        }
        if (pAppName == null || pAppName.isEmpty()) {
            throw new IllegalArgumentException("Application Name required to FastcomConnectionFabric.connectToStorage");
        }
        if (pTicket == null || pTicket.isEmpty()) {
            throw new IllegalArgumentException("Access Ticket required to FastcomConnectionFabric.connectToStorage");
        }
        
        CLIConnection aCLI = null;
        
        try {
            StoredConnection aGood;
            synchronized(stGoodStorages) {
                aGood = stGoodStorages.get(pStorageName);
            }

            // The remembered address is only opened here; login happens after the loop. An
            // IOException forgets the address, while the other listed errors propagate to the
            // caller.
            if (aGood != null) {
                try {
                    aCLI = new CLIConnection(aGood.getHost(), aGood.getPort(), 5000, aGood.isSSL());
                } catch (IOException ex) {
                    synchronized(stGoodStorages) { // forget about invalid link
                        stGoodStorages.remove(pStorageName);
                    }
                } catch (InterruptedException | ProtocolError | RemoteError ex) {
                    throw ex;
                }
            }
            
            if (aCLI == null) {
                // Addresses are tried in list order. The first one that opens is remembered and
                // ends the loop, and failures of the others are swallowed.
                for (final StoredConnection aEntry: pAddresses) {
                    try {
                        aCLI = new CLIConnection(aEntry.getHost(), aEntry.getPort(), 5000, aEntry.isSSL());
                        synchronized(stGoodStorages) {
                            stGoodStorages.put(pStorageName, aEntry);
                        }
                        break;
                    } catch (Throwable ex) {
                    }
                }                
            }
            
            // Reached only when neither the remembered address nor any listed one opened.
            if (aCLI == null) {
                throw new IOException("Can not connect to Fastcom Agent for storage " + pStorageName);
            }
            
            aCLI.runCommand("cd /app/fastcom/" + pAppName);
            aCLI.runCommand("login TICKET " + pTicket);
            return new FastcomFileStorage(aCLI, pStorageName);
        } finally {
            if (aCLI != null) {
                aCLI.release();
            }
        }
        
    }
    
    /**
     * The same, but takes the access information as one string:
     * ticket/application;[@]host/port;[@]host/port... where '@' marks an SSL address.
     * 
     * @param pStorageName Имя Именованного Файлового Хранилища;
     * @param pAccessInfo Access set and addresses of the Named Storage, e.g. TICKET/APP;@203.0.113.10/2201;203.0.113.11/8095
     * @return FastcomFileStorage object to operate with Storage on Server.  
     * @throws Exception
     */
    public FastcomFileStorage connectToStorage(final String pStorageName, final String pAccessInfo) throws Exception {

        if (pStorageName==null || pStorageName.isEmpty()) {
            throw new IllegalArgumentException("Storage Name required to FastcomConnectionFabric.connectToStorage");
        }
        
        if (pAccessInfo == null || pAccessInfo.isEmpty()) {
            throw new IllegalArgumentException("Access Information Collection required to FastcomConnectionFabric.connectToStorage");
        }

        final String[] aPartsArray = pAccessInfo.split(";");
        
        if (aPartsArray == null || aPartsArray.length < 2) {
            throw new IllegalArgumentException("Incorrect Access Collection passed to FastcomConnectionFabric.connectToStorage");
        }
        
        String[] aPair = aPartsArray[0].split("/");
        
        if (aPair == null || aPair.length != 2) {
            throw new IllegalArgumentException("Incorrect Access Collection passed to FastcomConnectionFabric.connectToStorage");
        }
        
        String aTicket = aPair[0];
        String aAppName = aPair[1];
        
        /// parse addresses...
        final ArrayList<StoredConnection> aAddrList = new ArrayList<>();
        for (int i = 1; i < aPartsArray.length; i++) {
            aPair = aPartsArray[i].split("/");
            if (aPair == null || aPair.length != 2) {
                throw new IllegalArgumentException("Incorrect Access Collection passed to FastcomConnectionFabric.connectToStorage");
            }
            String aAddr = aPair[0];
            boolean aSSL = false;
            
            // A leading @ marks an SSL address and is stripped from the host.
            if (aAddr.startsWith("@")) {
                aAddr = aAddr.substring(1);
                aSSL = true;
            }
            
            final int aPort;
            
            try {
                // parseUnsignedInt rejects a minus sign. "4294967295" parses to -1, which the
                // range check below rejects.
                aPort = Integer.parseUnsignedInt(aPair[1]);
            } catch (Throwable ex) {
                throw new IllegalArgumentException("Incorrect Access Collection passed to FastcomConnectionFabric.connectToStorage", ex);
            }
            
            // Only ports 1..65535 are accepted; any bad part rejects the whole string.
            if (aPort < 1 || aPort > 65535) {
                throw new IllegalArgumentException("Incorrect Access Collection passed to FastcomConnectionFabric.connectToStorage");
            }
            
            aAddrList.add(new StoredConnection(aAddr, aPort, aSSL));
        }
        
        return connectToStorage(pStorageName, aAddrList, aAppName, aTicket);
    }
    
    /**
     * Вернуть объект для работы с Именованным Файловым Хранилищем, подключившись
     * к его Агенту по адресам, известным СУБД.
    * 
    * @param pConn Соединение с СУБД
    * @param pStorageName Имя Именованного Файлового Хранилища;
    * @return FastcomFileStorage FastcomFileStorage object to operate with Storage on Server, or null.
    * @throws SQLException 
     */
    public FastcomFileStorage connectToStorage(final Connection pConn, final String pStorageName) throws SQLException {
        try (final CLIConnection aCLI = connectByFileStorage(pConn, pStorageName)) {
            if (aCLI != null) {
                return new FastcomFileStorage(aCLI, pStorageName);
            }
        } catch (IOException ignored) {
        }
        
        return null;
    }
    
    /**
     * Подключиться к FastCom Агенту, где находится указанная Именованная Файловая Хранилка.
     * 
     * @param pConn Соединение с СУБД
     * @param pStorageName Имя Файлового Хранилища, к которому следует подключиться.
     * @return Соединение с соответствующим Fastcom Агентом или null.
     * @throws SQLException 
     */
    public CLIConnection connectByFileStorage(final Connection pConn, final String pStorageName) throws SQLException {
        
        // Null arguments throw instead of returning null. SQLException from the address query
        // propagates, while connection failures only give null.
        if (pConn == null || pStorageName == null) {
            throw new NullPointerException();
        }
        
        CLIConnection aCLI = null;
        String aHost = null;
        int aPort = 0;
        String aProto = null;
        boolean aSSL = false;
        
        // Попытаться восстановить наилучшее соединение для данного хранилища:
        synchronized(stGoodStorages) {
            if (stGoodStorages.containsKey(pStorageName)) {
                final StoredConnection aSConn = stGoodStorages.get(pStorageName);
                if (aSConn != null) {
                    aHost = aSConn.getHost();
                    aPort = aSConn.getPort();
                    aSSL = aSConn.isSSL();
                }
            }
        }

        if (aHost != null) { // There is an existing, good-to-use connection...
            aCLI = connectTo(pConn, aHost, aPort, aSSL);
            if (aCLI != null) {
                return aCLI;
            }
        }
        
        synchronized(stGoodStorages) {
            stGoodStorages.remove(pStorageName);
        }
        
        // To speed up future Agent Connections, we try to pick up more likely choice
        // OK. Try by address list available at Server:
        final String aQuery = "SELECT  AA.P1, AA.P2, AA.FACONMETH_CODE\n" +
"  FROM  GL_T_FILE_STORAGE FS,\n" +
"        FA_T_FSTORE_AVAILABLE FSA,\n" +
"        FA_T_AGENT AG,\n" +
"        FA_T_AGENT_AVAILABLE AA\n" +
" WHERE  FS.FSTORE_TYPE='AGENT'\n" +
"        AND FS.CODE=:v1\n" +
"        AND FSA.FSTORE_CODE=FS.CODE\n" +
"        AND AG.CODE=FSA.AGENT_CODE\n" +
"        AND AA.AGENT_CODE=AG.CODE\n" +
"        AND AG.LAST_SEEN > CURRENT_TIMESTAMP - 1/1440\n" +
"        AND AA.FACONMETH_CODE IN ('CLI_TCP6', 'CLI_TCP6S','CLI_TCP4','CLI_TCP4S')\n" +
"        /*FACI4J*/\n" +
" ORDER  BY DECODE(AA.FACONMETH_CODE, 'CLI_TCP6S', 1, 'CLI_TCP4S', 2, 3), AA.SCORE DESC";
        
        try (final PreparedStatement st = pConn.prepareStatement(aQuery)) {
            st.setString(1, pStorageName);
            try (final ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    try {
                        aHost = rs.getString(1);
                        aPort = Integer.parseInt(rs.getString(2));
                        aProto = rs.getString(3);
                        aSSL = aProto.endsWith("S");
                        if (aPort < 0 || aPort > 65536) {
                            continue;
                        }
                        aCLI = connectTo(pConn, aHost, aPort, aSSL);
                        if (aCLI != null) {
                            synchronized(stGoodStorages) {
                                // Only the first address that both connected and logged in is
                                // remembered for this storage.
                                stGoodStorages.put(pStorageName, new StoredConnection(aHost, aPort, aSSL));
                                return aCLI;
                            }
                        }
                    } catch (Throwable ignored) {
                    }
                }
            }
        }
        
        return null;
    }
}
