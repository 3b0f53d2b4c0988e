/*
 * STAND-IN for a Fastcom agent, a server that this repository lacks. It speaks the line protocol
 * as ru.vellabex.fastcom.container.client uses it, over plain TCP or, given a PKCS12 key store,
 * TLS, and serves named file storages from local folders. A file's metadata is the properties
 * file <name>.meta beside it.
 *
 *   java -cp target/LuiBundle.jar fastcomstub.FastcomAgent <port> <application> <ticket>
 *        <storage>=<folder>... [--tls <keystore.p12> <password>]
 */
package fastcomstub;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class FastcomAgent implements Closeable {

    private final ServerSocket mServer;
    private final String mApplication;
    private final String mTicket;
    private final Map<String, File> mStorages;
    private final HashSet<Socket> mClients = new HashSet<>();

    /**
     * Listens on pPort (0 takes a free one) until closed. pKeyStore null means plain TCP.
     */
    public FastcomAgent(int pPort, String pApplication, String pTicket, Map<String, File> pStorages, File pKeyStore, String pPassword)
            throws IOException, GeneralSecurityException {
        mApplication = pApplication;
        mTicket = pTicket;
        mStorages = pStorages;
        if (pKeyStore == null) {
            mServer = new ServerSocket(pPort);
        } else {
            KeyStore aKeys = KeyStore.getInstance("PKCS12");
            try (InputStream aIn = new FileInputStream(pKeyStore)) {
                aKeys.load(aIn, pPassword.toCharArray());
            }
            KeyManagerFactory aKMF = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            aKMF.init(aKeys, pPassword.toCharArray());
            SSLContext aContext = SSLContext.getInstance("TLS");
            aContext.init(aKMF.getKeyManagers(), null, null);
            mServer = aContext.getServerSocketFactory().createServerSocket(pPort);
        }
        Thread aAcceptor = new Thread(this::accept, "Fastcom agent " + getPort());
        aAcceptor.setDaemon(true);
        aAcceptor.start();
    }

    public int getPort() {
        return mServer.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        mServer.close();
        synchronized (mClients) {
            for (Socket aClient : mClients) {
                aClient.close();
            }
        }
    }

    private void accept() {
        try {
            for (;;) {
                Socket aClient = mServer.accept();
                synchronized (mClients) {
                    mClients.add(aClient);
                }
                Thread aThread = new Thread(() -> new Session(aClient).run(), "Fastcom session");
                aThread.setDaemon(true);
                aThread.start();
            }
        } catch (IOException ex) {
            // closed
        }
    }

    /**
     * Splits a command line into words: "quoted" with backslash escapes, or bare.
     */
    static List<String> words(String pLine) {
        List<String> aWords = new ArrayList<>();
        int i = 0;
        while (i < pLine.length()) {
            char c = pLine.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '"') {
                StringBuilder aWord = new StringBuilder();
                for (i++; i < pLine.length() && pLine.charAt(i) != '"'; i++) {
                    c = pLine.charAt(i);
                    if (c == '\\' && i + 1 < pLine.length()) {
                        c = pLine.charAt(++i);
                        c = c == 'n' ? '\n' : c == 'r' ? '\r' : c == 't' ? '\t' : c;
                    }
                    aWord.append(c);
                }
                aWords.add(aWord.toString());
                i++;
            } else {
                int aStart = i;
                while (i < pLine.length() && !Character.isWhitespace(pLine.charAt(i))) {
                    i++;
                }
                aWords.add(pLine.substring(aStart, i));
            }
        }
        return aWords;
    }

    /**
     * A failure answered with its code.
     */
    private static class Refusal extends Exception {

        final int mCode;

        Refusal(int pCode, String pText) {
            super(pText);
            mCode = pCode;
        }
    }

    /**
     * One client connection.
     */
    private class Session {

        private final Socket mSocket;
        private BufferedReader mIn;
        private Writer mOut;
        private boolean mInApplication = false;
        private boolean mLoggedIn = false;
        private final HashMap<Integer, RandomAccessFile> mFiles = new HashMap<>();
        private final HashSet<Integer> mReadOnly = new HashSet<>();
        private int mLastFile = 0;

        Session(Socket pSocket) {
            mSocket = pSocket;
        }

        private void answer(int pCode, String pText) throws IOException {
            mOut.write(pCode + " " + pText + "\r\n");
        }

        void run() {
            try (Socket aSocket = mSocket) {
                mIn = new BufferedReader(new InputStreamReader(aSocket.getInputStream(), StandardCharsets.UTF_8));
                mOut = new OutputStreamWriter(aSocket.getOutputStream(), StandardCharsets.UTF_8);
                answer(200, "Fastcom agent stand-in ready");
                mOut.flush();
                String aLine;
                while ((aLine = mIn.readLine()) != null) {
                    List<String> aWords = words(aLine);
                    try {
                        if (aWords.isEmpty()) {
                            throw new Refusal(500, "Empty command");
                        }
                        if (!command(aWords)) {
                            mOut.flush();
                            break;
                        }
                    } catch (Refusal ex) {
                        answer(ex.mCode, ex.getMessage());
                    } catch (IOException | RuntimeException ex) {
                        answer(550, ex.getClass().getSimpleName() + ": " + ex.getMessage());
                    }
                    mOut.flush();
                }
            } catch (IOException ex) {
                // the client has gone
            } finally {
                for (RandomAccessFile aFile : mFiles.values()) {
                    try {
                        aFile.close();
                    } catch (IOException ex) {
                    }
                }
                synchronized (mClients) {
                    mClients.remove(mSocket);
                }
            }
        }

        /**
         * @return false after exit
         */
        private boolean command(List<String> pWords) throws IOException, Refusal {
            switch (pWords.get(0)) {
                case "/session/charset":
                case "/mode/adapter.base64":
                case "/mode/parser.default":
                    answer(200, "OK");
                    return true;
                case "cd":
                    mInApplication = pWords.size() == 2 && pWords.get(1).equals("/app/fastcom/" + mApplication);
                    if (!mInApplication) {
                        throw new Refusal(404, "No such application");
                    }
                    answer(200, "OK");
                    return true;
                case "login":
                    mLoggedIn = mInApplication && pWords.size() == 3 && pWords.get(1).equals("TICKET") && pWords.get(2).equals(mTicket);
                    if (!mLoggedIn) {
                        throw new Refusal(403, "Access denied");
                    }
                    answer(200, "Logged in");
                    return true;
                case "exit":
                    answer(200, "Bye");
                    return false;
                case "fstore":
                    if (!mLoggedIn) {
                        throw new Refusal(401, "Not logged in");
                    }
                    fstore(pWords.subList(1, pWords.size()));
                    return true;
                default:
                    throw new Refusal(500, "Unknown command " + pWords.get(0));
            }
        }

        private String arg(List<String> pArgs, int pIndex) throws Refusal {
            if (pArgs.size() <= pIndex) {
                throw new Refusal(501, "Missing argument");
            }
            return pArgs.get(pIndex);
        }

        /**
         * "storage:/path" as a local file.
         */
        private File file(String pArg) throws Refusal {
            int aColon = pArg.indexOf(':');
            File aRoot = aColon < 0 ? null : mStorages.get(pArg.substring(0, aColon));
            if (aRoot == null || !pArg.startsWith("/", aColon + 1)) {
                throw new Refusal(404, "No such storage path " + pArg);
            }
            return new File(aRoot, pArg.substring(aColon + 1));
        }

        private File existing(String pArg) throws Refusal {
            File aFile = file(pArg);
            if (!aFile.exists()) {
                throw new Refusal(404, "Not found " + pArg);
            }
            return aFile;
        }

        private File meta(File pFile) {
            return new File(pFile.getPath() + ".meta");
        }

        private String date(File pFile) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(pFile.lastModified());
        }

        private int descriptor(String pArg) throws Refusal {
            try {
                int aFd = Integer.parseInt(pArg.substring(1));
                if (pArg.startsWith("#") && mFiles.containsKey(aFd)) {
                    return aFd;
                }
            } catch (NumberFormatException ex) {
                // refused below
            }
            throw new Refusal(404, "Bad descriptor " + pArg);
        }

        private void fstore(List<String> pArgs) throws IOException, Refusal {
            switch (arg(pArgs, 0)) {
                case "dir": {
                    File aDir = existing(arg(pArgs, 1));
                    if (!aDir.isDirectory()) {
                        throw new Refusal(404, "Not a directory");
                    }
                    for (String aName : new TreeSet<>(Arrays.asList(aDir.list()))) {
                        File aFile = new File(aDir, aName);
                        if (!aName.endsWith(".meta")) {
                            answer(101, String.format("%c%c%c%c %d %s %s", aFile.isDirectory() ? 'd' : 'f', aFile.canRead() ? 'r' : '-',
                                    aFile.canWrite() ? 'w' : '-', meta(aFile).exists() ? 'm' : '-', aFile.length(), date(aFile), aName));
                        }
                    }
                    break;
                }
                case "stat": {
                    File aFile = existing(arg(pArgs, 1));
                    answer(101, aFile.isDirectory() ? "d" : "f");
                    answer(102, Long.toString(aFile.length()));
                    answer(103, date(aFile));
                    answer(104, aFile.canRead() ? "Y" : "N");
                    answer(105, aFile.canWrite() ? "Y" : "N");
                    String aType = URLConnection.guessContentTypeFromName(aFile.getName());
                    answer(106, aFile.isDirectory() ? "inode/directory" : aType == null ? "application/octet-stream" : aType);
                    break;
                }
                case "showmeta": {
                    File aMeta = meta(existing(arg(pArgs, 1)));
                    Properties aProps = new Properties();
                    if (aMeta.exists()) {
                        try (FileReader aIn = new FileReader(aMeta, StandardCharsets.UTF_8)) {
                            aProps.load(aIn);
                        }
                    }
                    for (String aKey : new TreeSet<>(aProps.stringPropertyNames())) {
                        answer(101, aKey + " " + aProps.getProperty(aKey));
                    }
                    break;
                }
                case "rm": {
                    File aFile = existing(arg(pArgs, 1));
                    if (aFile.isDirectory() || !aFile.delete()) {
                        throw new Refusal(409, "Can not remove " + pArgs.get(1));
                    }
                    meta(aFile).delete();
                    break;
                }
                case "rmdir": {
                    File aDir = existing(arg(pArgs, 1));
                    if (!aDir.isDirectory() || !aDir.delete()) {
                        throw new Refusal(409, "Can not remove directory " + pArgs.get(1));
                    }
                    break;
                }
                case "rename": {
                    File aFile = existing(arg(pArgs, 1));
                    File aTarget = new File(aFile.getParentFile(), arg(pArgs, 2));
                    if (aTarget.exists() || !aFile.renameTo(aTarget)) {
                        throw new Refusal(409, "Can not rename " + pArgs.get(1));
                    }
                    meta(aFile).renameTo(meta(aTarget));
                    break;
                }
                case "open": {
                    File aFile = file(arg(pArgs, 1));
                    String aMode = arg(pArgs, 2);
                    if (aMode.equals("r") ? !aFile.isFile() : !aFile.getParentFile().isDirectory() || aFile.isDirectory()) {
                        throw new Refusal(404, "Can not open " + pArgs.get(1));
                    }
                    RandomAccessFile aOpened = new RandomAccessFile(aFile, aMode.equals("r") ? "r" : "rw");
                    switch (aMode) {
                        case "a": aOpened.seek(aOpened.length()); break;
                        case "c": aOpened.setLength(0); break;
                        case "r": mReadOnly.add(mLastFile + 1); break;
                        case "rw": break;
                        default:
                            aOpened.close();
                            throw new Refusal(501, "Unknown mode " + aMode);
                    }
                    mFiles.put(++mLastFile, aOpened);
                    answer(101, Integer.toString(mLastFile));
                    break;
                }
                case "read": {
                    RandomAccessFile aFile = mFiles.get(descriptor(arg(pArgs, 1)));
                    byte[] aBuffer = new byte[Integer.parseInt(arg(pArgs, 2))];
                    int aCount = aFile.read(aBuffer);
                    if (aCount < 0) {
                        answer(299, "End of file");
                        return;
                    }
                    // 54 bytes make one 72-character line
                    for (int aPos = 0; aPos < aCount; aPos += 54) {
                        mOut.write(" " + Base64.getEncoder().encodeToString(Arrays.copyOfRange(aBuffer, aPos, Math.min(aCount, aPos + 54))) + "\r\n");
                    }
                    mOut.write("\r\n");
                    break;
                }
                case "write": {
                    int aFd = descriptor(arg(pArgs, 1));
                    if (mReadOnly.contains(aFd)) {
                        throw new Refusal(405, "Opened for reading");
                    }
                    answer(301, "Send data");
                    mOut.flush();
                    String aLine;
                    while ((aLine = mIn.readLine()) != null && !aLine.isEmpty()) {
                        mFiles.get(aFd).write(Base64.getDecoder().decode(aLine.trim()));
                    }
                    break;
                }
                case "close": {
                    int aFd = descriptor(arg(pArgs, 1));
                    mFiles.remove(aFd).close();
                    mReadOnly.remove(aFd);
                    break;
                }
                default:
                    throw new Refusal(500, "Unknown fstore command " + pArgs.get(0));
            }
            answer(200, "OK");
        }
    }

    public static void main(String[] pArgs) throws Exception {
        List<String> aArgs = new ArrayList<>(Arrays.asList(pArgs));
        File aKeyStore = null;
        String aPassword = null;
        int aTls = aArgs.indexOf("--tls");
        if (aTls >= 0) {
            aKeyStore = new File(aArgs.get(aTls + 1));
            aPassword = aArgs.get(aTls + 2);
            aArgs.subList(aTls, aTls + 3).clear();
        }
        Map<String, File> aStorages = new HashMap<>();
        for (String aStorage : aArgs.subList(3, aArgs.size())) {
            String[] aPair = aStorage.split("=", 2);
            aStorages.put(aPair[0], new File(aPair[1]));
        }
        FastcomAgent aAgent = new FastcomAgent(Integer.parseInt(aArgs.get(0)), aArgs.get(1), aArgs.get(2),
                Collections.unmodifiableMap(aStorages), aKeyStore, aPassword);
        System.out.printf("Fastcom agent stand-in on port %d, application %s, storages %s\n", aAgent.getPort(), aArgs.get(1), aStorages);
        Thread.currentThread().join();
    }
}
