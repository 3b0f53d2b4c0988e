/*
 * Starts the LUI web server either from the command line or graphical dialog through main, or in
 * service mode through serviceMain. parseParams fills the shared static state: graphics
 * availability, the config XML found next to the jar or executable, and a home directory derived
 * from a sibling "web" folder, with command-line options applied last. readConfigFile parses that
 * XML into stConfigDocument, consoleStart turns its values into a database pool, and runTomcat
 * starts the server over the home directory. In service mode, stServiceStatus is guarded by
 * stServiceLock; serviceControl changes it and wakes the loop in serviceMain, which then shuts the
 * server down.
 */
package ru.vellabex.tlc.lui.bundle;

import LuiDb.LuiDbConnectPool;

import LuiDbInterface.LuiDbConn;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import luiserver.LuiSrv;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import ru.vellabex.tlc.lui.Starter;

public class LUIBundleService {

    /**
     * Control codes accepted by serviceControl; only INTERROGATE, STOP and SHUTDOWN are handled
     * there, so PAUSE and CONTINUE fall into the default branch and are rejected.
     */
    public static final int SERVICE_CONTROL_STOP = 1;
    public static final int SERVICE_CONTROL_PAUSE = 2;
    public static final int SERVICE_CONTROL_CONTINUE = 3;
    public static final int SERVICE_CONTROL_INTERROGATE = 4;
    public static final int SERVICE_CONTROL_SHUTDOWN = 5;

    /**
     * Status codes passed to setServiceStatus; serviceMain and serviceControl use only
     * START_PENDING, RUNNING, STOP_PENDING and STOPPED.
     */
    public static final int SERVICE_STATUS_STOPPED = 1;
    public static final int SERVICE_STATUS_START_PENDING = 2;
    public static final int SERVICE_STATUS_STOP_PENDING = 3;
    public static final int SERVICE_STATUS_RUNNING = 4;
    public static final int SERVICE_STATUS_CONTINUE_PENDING = 5;
    public static final int SERVICE_STATUS_PAUSE_PENDING = 6;
    public static final int SERVICE_STATUS_PAUSED = 7;

    /**
     * Flag values for setServiceAccepts are powers of two, so they can be combined with OR;
     * serviceMain passes only SERVICE_ACCEPT_STOP.
     */
    public static final int SERVICE_ACCEPT_STOP = 1;
    public static final int SERVICE_ACCEPT_PAUSE_CONTINUE = 2;
    public static final int SERVICE_ACCEPT_SHUTDOWN = 4;

    /**
     * Start-type values for the pStartType argument of createService.
     */
    public static final int SERVICE_STARTUP_AUTO = 2;
    public static final int SERVICE_STARTUP_MANUAL = 3;
    public static final int SERVICE_STARTUP_DISABLED = 4;

    /**
     * Guards stServiceStatus and is the monitor that serviceMain waits on and serviceControl
     * notifies; every read and write of the status, and every setServiceStatus or
     * setServiceAccepts call in this class, happens while holding it.
     */
    static private final Object stServiceLock = new Object();
    /**
     * Last status reported; the wait loop in serviceMain ends once this becomes
     * SERVICE_STATUS_STOP_PENDING.
     */
    static private int stServiceStatus = SERVICE_STATUS_START_PENDING;

    /**
     * Native methods; the declared exceptions are not caught by serviceMain or serviceControl and
     * propagate to their callers.
     */
    protected static native void setServiceStatus(int pStatus) throws IllegalStateException, IOException;

    protected static native void setServiceAccepts(int pStatus) throws IllegalStateException, IOException;

    protected static native String getExecutablePath() throws IOException;

    protected static native String getWinUserName() throws IOException;

    public static native void createService(
        String pServiceName,
        String pDisplayName,
        int pStartType,
        String pBinaryPath,
        String[] pDependencies,
        String pUserName,
        String pPassword,
        String pDescription)
        throws IllegalArgumentException, IOException;

    public static native void deleteService(String pServiceName) throws IOException;

    /**
     * parseParams calls this inside a block that catches Throwable, so any failure here, including
     * an UnsatisfiedLinkError, only skips the lookup of a config file beside the executable.
     */
    protected static native String getJarPath();

    protected static native String[] getJVMParams();

    /**
     * stIsExe is set only after getJarPath and its URL conversion succeed in parseParams;
     * stIsWinSvc is set only by serviceMain, before parseParams runs.
     */
    private static boolean stIsExe = false;
    private static boolean stIsWinSvc = false;
    private static boolean stIsWindows = false;

    /**
     * Holds the native jar path at first; when no config is found through that path, parseParams
     * replaces it with this class's code source location.
     */
    private static URL stJarPath = null;
    private static URL stConfig = null;
    private static Document stConfigDocument = null;
    /**
     * Chooses between the dialog and the console start in main; --text clears it after detection.
     */
    private static boolean stHasGraphics = false;

    private static boolean stIsDebug = false;
    private static boolean stIsDevelopment = false;
    /**
     * Either the folder holding a "web" subfolder beside the jar, or a folder set from the command
     * line; runTomcat uses it as the servlet directory.
     */
    private static File stHomeDirectory = null;

    /**
     * Returns null until parseParams has found or been given a home directory.
     */
    public static File getServletDirectory() {
        return stHomeDirectory;
    }

    public static boolean isDevelopment() {
        return stIsDevelopment;
    }

    public static boolean isExe() {
        return stIsExe;
    }

    public static boolean isWinSvc() {
        return stIsWinSvc;
    }

    public static boolean isWindows() {
        return stIsWindows;
    }

    public static URL getConfig() {
        return stConfig;
    }

    public static Document getConfigDocument() {
        return stConfigDocument;
    }

    public static boolean hasGraphics() {
        return stHasGraphics;
    }

    public static boolean isDebug() {
        return stIsDebug;
    }

    /**
     * Starts the web server on pWebPort over the home directory. It checks the directory, finds
     * the plugin jar beside the root jar, makes sure an appfiles subfolder exists, reads the owner
     * and schema names through one pooled connection, builds LuiSrv and starts the server. On any
     * failure it runs one cleanup step and then rethrows the original exception.
     */
    public static TomcatServer runTomcat(int pWebPort, LuiDbConnectPool pPool) throws Exception {
        File aServletDirectory = getServletDirectory();
        if (aServletDirectory == null) {
            throw new RuntimeException("No webapp directory found");
        }
        if (aServletDirectory.exists() && aServletDirectory.isDirectory()) {
            TomcatServer aServer = null;
            try {
                String aBasePath = null;
                String aPluginsPath = null;

                // parseParams must have run first, because the root jar path it sets is
                // dereferenced here.
                URL aRootJarPath = getRootJarPath();
                if (!"file".contentEquals(aRootJarPath.getProtocol())) {
                    throw new RuntimeException(String.format("Loaded from %s, not from local filesystem", aRootJarPath.toExternalForm()));
                }
                // Names are appended to the folder that holds the jar, or to the classes folder
                // itself. If neither location has it, the plugins path stays null.
                aBasePath = aRootJarPath.getPath();
                if (new File(aBasePath).isFile()) {
                    aBasePath = new File(aBasePath).getParent() + File.separator;
                }
                // The top-level jar wins when both exist. Example: base /opt/lui/ tries
                // /opt/lui/LuiPlugins.jar, then /opt/lui/lib/LuiPlugins.jar.
                if (new File(aBasePath + "LuiPlugins.jar").exists()) {
                    aPluginsPath = aBasePath + "LuiPlugins.jar";
                } else if (new File(aBasePath + "lib/LuiPlugins.jar").exists()) {
                    aPluginsPath = aBasePath + "lib/LuiPlugins.jar";
                }

                HashMap<String, String> aLUIParams = new HashMap<>();
                File aAppFilesPath = new File(aServletDirectory, "appfiles");
                if (!aAppFilesPath.exists()) {
                    aAppFilesPath.mkdir();
                }
                // Stored with a trailing separator, e.g. /opt/lui/appfiles/.
                aLUIParams.put("APP_FILES_PATH", aAppFilesPath.getAbsolutePath() + File.separator);
                // One connection is borrowed for the two queries and returned before LuiSrv is
                // built; if a query throws, SetFree is skipped and the catch block disconnects the
                // whole pool instead.
                LuiDbConn lc = pPool.GetFree(null, null, null, null, null);
                aLUIParams.put("LUI_OWNER", lc.getSelectResult("select lui_f_get_lui_owner()"));
                aLUIParams.put("LUI_SCHEMA", lc.getSelectResult("select lui_f_get_lui_schema()"));
                pPool.SetFree(lc);
                // The plugin path passed here may be null when neither plugin jar location exists.
                LuiSrv aLuiSrv = new LuiSrv(pPool, "LUI", aPluginsPath, aLUIParams, "3000", Starter.generateServerName());

                aServer = new TomcatServer(aServletDirectory.getCanonicalPath(), pWebPort, aLuiSrv);
                aServer.startServer();
                return aServer;

            } catch (Exception ex) {
                // When the server was already built, only destroyServer runs; otherwise the pool
                // is disconnected. Cleanup errors are swallowed so that the first exception is the
                // one rethrown.
                if (aServer != null) {
                    try {
                        aServer.destroyServer();
                    } catch (Exception e) {
                    }
                } else {
                    try {
                        pPool.DisconnectAll();
                    } catch (Exception e) {
                    }
                }

                throw ex;
            }
        }
        // Reached when the home path does not exist or is not a directory.
        throw new RuntimeException(String.format("No webapp directory '%s", aServletDirectory.getPath()));
    }

    private static TomcatServer consoleStart() throws Exception {
        if (stConfig == null) {
            throw new IllegalArgumentException("Config file not found");
        }

        // main has already parsed this file once, but serviceMain never does, so parsing here
        // fills stConfigDocument in service mode too.
        readConfigFile(stConfig);

        if (stHomeDirectory == null) {
            throw new IllegalStateException("Home directory not configured");
        }

        if (!stHomeDirectory.exists() || !stHomeDirectory.isDirectory()) {
            throw new IllegalArgumentException("Home directory '" + stHomeDirectory.getAbsolutePath() + "' not exists");
        }

        String aPgURL = String.format("jdbc:postgresql://%s:%s/%s",
            LUIBundleDialog.getConfigValue(stConfigDocument, "lui/db/host"),
            LUIBundleDialog.getConfigValue(stConfigDocument, "lui/db/port"),
            LUIBundleDialog.getConfigValue(stConfigDocument, "lui/db/database"));

        String aUsername = LUIBundleDialog.getConfigValue(stConfigDocument, "lui/db/username");
        String aPassword = LUIBundleDialog.getConfigValue(stConfigDocument, "lui/db/password");
        String aSchemaName = LUIBundleDialog.getConfigValue(stConfigDocument, "lui/db/schema");

        LuiDbConnectPool aConnectPool
            = new LuiDbConnectPool(aPgURL, aUsername, aPassword, aSchemaName, true, false, "LUI MetaData Access");
        // Integer.parseInt runs before runTomcat is called, so a non-numeric port throws
        // NumberFormatException before any server start.
        return runTomcat(
            Integer.parseInt(
                LUIBundleDialog.getConfigValue(stConfigDocument, "lui/web/listen/port", "8081")),
            aConnectPool);
    }

    /**
     * Service-mode entry. Because stIsWinSvc is set before parseParams, graphics probing is
     * skipped and stIsWindows is forced true. It reports START_PENDING, starts the server, then
     * reports RUNNING and accepts only stop. If consoleStart throws, the exception leaves this
     * method.
     */
    public static void serviceMain(String[] pArgs) throws Exception {
        loadJDBCDrivers();
        scheduleMaintenance();
        stIsWinSvc = true;
        parseParams(pArgs);
        synchronized (stServiceLock) {
            stServiceStatus = SERVICE_STATUS_START_PENDING;
            setServiceStatus(SERVICE_STATUS_START_PENDING);
        }
        TomcatServer aTomcat = consoleStart();
        synchronized (stServiceLock) {
            stServiceStatus = SERVICE_STATUS_RUNNING;
            setServiceStatus(SERVICE_STATUS_RUNNING);
            setServiceAccepts(SERVICE_ACCEPT_STOP);
        }
        int aServiceStatus;
        // Wakes on notifyAll from serviceControl or after the timeout, and reads the status under
        // the lock; an interrupt of this thread counts as a stop request.
        do {
            synchronized (stServiceLock) {
                try {
                    stServiceLock.wait(10000); //ждём 10 секунд, что потом вновь проверить состояние сервиса
                } catch (InterruptedException ex) {
                    stServiceStatus = SERVICE_STATUS_STOP_PENDING;
                    setServiceStatus(SERVICE_STATUS_STOP_PENDING);
                }
                aServiceStatus = stServiceStatus;
            }
        } while (aServiceStatus != SERVICE_STATUS_STOP_PENDING);
        // The server is destroyed before STOPPED is reported. STOP_PENDING is sent again and held
        // for 5 seconds first, and 500 ms more pass after STOPPED.
        aTomcat.destroyServer();

        synchronized (stServiceLock) {
            setServiceStatus(SERVICE_STATUS_STOP_PENDING);
        }
        Thread.sleep(5000);

        synchronized (stServiceLock) {
            setServiceStatus(SERVICE_STATUS_STOPPED);
        }
        Thread.sleep(500);
    }

    /**
     * INTERROGATE reports the current status again. STOP and SHUTDOWN set STOP_PENDING, which ends
     * the loop in serviceMain at its next check. Any other code throws before notifyAll, so
     * waiters are woken only for handled codes.
     */
    public static void serviceControl(int pCode) throws Exception {
        synchronized (stServiceLock) {
            switch (pCode) {
                case LUIBundleService.SERVICE_CONTROL_INTERROGATE:
                    setServiceStatus(stServiceStatus);
                    break;
                case LUIBundleService.SERVICE_CONTROL_STOP:
                case LUIBundleService.SERVICE_CONTROL_SHUTDOWN:
                    stServiceStatus = LUIBundleService.SERVICE_STATUS_STOP_PENDING;
                    setServiceStatus(SERVICE_STATUS_STOP_PENDING);
                    break;
                default:
                    throw new IllegalArgumentException(String.format("Unsupported service control message %d", pCode));
            }
            stServiceLock.notifyAll();
        }
    }

    public static URL getRootJarPath() {
        return stJarPath;
    }

    /**
     * Uses one worker thread from the default factory, which is non-daemon, so once a task is
     * scheduled that thread keeps the JVM running after main returns.
     */
    public static final ScheduledExecutorService stScheduler = Executors.newScheduledThreadPool(1);

    /**
     * Requests a garbage collection 5 minutes after the call and every 10 minutes after that; each
     * call adds another such task.
     */
    private static void scheduleMaintenance() {
        stScheduler.scheduleAtFixedRate(System::gc, 5, 10, TimeUnit.MINUTES);
    }

    /**
     * Registers drivers by loading their classes. PostgreSQL is required, and the process exits
     * with code 100 when that class is missing. The Oracle and MySQL drivers are optional, and
     * only their failure is printed.
     */
    private static void loadJDBCDrivers() {
        try {
            Class.forName("org.postgresql.Driver");
            System.out.println("PostgreSQL JDBC Driver Loaded");
        } catch (ClassNotFoundException ex) {
            System.err.printf("Can not load PostgreSQL JDBC Driver: \n\t%s \n\t%s\n", ex.getClass().getCanonicalName(), ex.getMessage());
            System.exit(100);
        }
        try {
            Class.forName("oracle.jdbc.OracleDriver");
            System.out.println("ORACLE JDBC Driver Loaded");
        } catch (Exception ex) {
            System.err.printf("Can not load Oracle JDBC Driver: \n\t%s \n\t%s\n", ex.getClass().getCanonicalName(), ex.getMessage());
        }

        try {
            Class.forName("com.mysql.cj.jdbc.Driver");
            System.out.println("MySQL JDBC Driver Loaded");
        } catch (Exception ex) {
            System.err.printf("Can not load MySQL JDBC Driver: \n\t%s \n\t%s\n", ex.getClass().getCanonicalName(), ex.getMessage());
        }
    }

    /**
     *
     * @param pArgs
     * -h, --home - путь к каталогу home, должен быть существующий КАТАЛОГ!
     * -c, /c, --config - путь к файлу конфигурации (XML)
     * -d, /d, --debug - вывод стека исключений
     * -t, /t, --text - запуск без графического интерфейса
     */
    public static void main(final String[] pArgs) {
        System.out.println();
        System.out.flush();
        // Drivers and the GC task are set up before parsing, so they exist even when the arguments
        // are rejected.
        loadJDBCDrivers();
        scheduleMaintenance();
        try {
            parseParams(pArgs);
            // Parsing here makes a broken config fail before the dialog opens; in text mode
            // consoleStart parses it again.
            if (stConfig != null) {
                readConfigFile(stConfig);
            }
            // With a screen available, the dialog runs and main returns after a short pause;
            // otherwise the server is started in this thread and waitFor is called on it.
            if (stHasGraphics) {
                LUIBundleDialog.runDialog(new String[]{});
                Thread.sleep(500);
            } else {
                TomcatServer aTomcat = consoleStart();
                aTomcat.waitFor();
            }
        } catch (Exception ex) {
            System.out.flush();
            System.err.flush();
            System.err.printf("\nException %s: %s\n", ex.getClass().getCanonicalName(), ex.getMessage());
            if (stIsDebug) {
                ex.printStackTrace(System.err);
            }
            System.err.flush();
            // Every failure is printed, with a stack trace only under --debug, shown in a dialog
            // when graphics are available, and ends the process with code 1.
            if (stHasGraphics) {
                JOptionPane.showMessageDialog(null, String.format("%s %s", ex.getClass().getCanonicalName(), ex.getMessage()), "Exception", JOptionPane.ERROR_MESSAGE);
            }
            System.exit(1);
        }
    }

    /**
     * Rebuilds the static state in this order: graphics detection, config lookup beside the native
     * jar or executable, then beside this class's code source, Windows detection, and home
     * detection. Command-line options come last and override what was found. Options are matched
     * case-insensitively; an unknown option, or a -h or -c without a value, throws.
     */
    private static void parseParams(String[] pArgs) {
        stHasGraphics = false;
        try {
            // Graphics are never probed in service mode, so a service always takes the console
            // path.
            if (!stIsWinSvc && !GraphicsEnvironment.isHeadless()) {
                GraphicsDevice[] aDevices = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
                stHasGraphics = !(aDevices == null || aDevices.length == 0);
            }
        } catch (HeadlessException t) {
            stHasGraphics = false;
        }

        stConfig = null;

        try {
            String aPath = getJarPath();
            stJarPath = new File(aPath).toURI().toURL();
            stIsExe = true;
            // Example: /opt/lui/lui.jar is checked for /opt/lui/lui.xml.
            if (aPath.toLowerCase().endsWith(".jar")) {
                aPath = aPath.substring(0, aPath.length() - 4) + ".xml";
                File aCfg = new File(aPath);

                if (aCfg.exists()) {
                    stConfig = aCfg.toURI().toURL();
                } else {
                    // Reached only when the jar's sibling XML is missing. A trailing 32 or 64 is
                    // dropped along with .exe, so lui64.exe, lui32.exe and lui.exe all map to
                    // lui.xml in the same folder.
                    aPath = getExecutablePath();
                    if (aPath.toLowerCase().endsWith("32.exe") || aPath.toLowerCase().endsWith("64.exe")) {
                        aPath = aPath.substring(0, aPath.length() - 6) + ".xml";
                        aCfg = new File(aPath);
                        if (aCfg.exists()) {
                            stConfig = aCfg.toURI().toURL();
                        }
                    } else if (aPath.toLowerCase().endsWith(".exe")) {
                        aPath = aPath.substring(0, aPath.length() - 4) + ".xml";
                        aCfg = new File(aPath);
                        if (aCfg.exists()) {
                            stConfig = aCfg.toURI().toURL();
                        }
                    }
                }
            }

        } catch (Throwable t) {
        }
        if (stConfig == null) { // Ищем рядом джарник или ресурс
            // Runs when the native lookup failed or found nothing, and overwrites stJarPath with
            // this class's code source. The XML is opened only to prove it is readable, and this
            // works for non-file URLs too; for example, file:/opt/lui/lui.jar leads to
            // file:/opt/lui/lui.xml.
            URL aLoc = stJarPath = LUIBundleService.class.getProtectionDomain().getCodeSource().getLocation();
            String aPath = aLoc.toExternalForm();
            if (aPath.toLowerCase().endsWith(".jar")) {
                try {
                    aLoc = new URL(aPath.substring(0, aPath.length() - 4) + ".xml");
                    try (InputStream aStream = aLoc.openStream()) {

                        stConfig = aLoc;
                    } catch (IOException ex) {

                    }
                } catch (IOException ex) {
                    // Ну здесь конфига нет
                }
            }
        }

        // Set by service mode, by an os.name containing "windows", or by sun.desktop equal to
        // "windows"; nothing here resets it to false.
        if (stIsWinSvc) {
            stIsWindows = true;
        } else if (System.getProperty("os.name").toLowerCase().contains("windows")) {
            stIsWindows = true;
        } else if ("windows".equalsIgnoreCase(System.getProperty("sun.desktop"))) {
            stIsWindows = true;
        }

        // Home is the folder that contains "web", not "web" itself. Example: /opt/lui/lui.jar with
        // /opt/lui/web present gives home /opt/lui; a classes folder is checked directly for its
        // own "web" child.
        if (stJarPath != null && "file".contentEquals(stJarPath.getProtocol())) {
            String aServletPath = stJarPath.getPath();
            File aTmp = new File(aServletPath);
            if (aTmp.exists()) {
                if (aTmp.isFile()) {
                    aTmp = aTmp.getParentFile();
                }
                aTmp = new File(aTmp, "web");
                if (aTmp.exists() && aTmp.isDirectory()) {
                    stHomeDirectory = aTmp.getParentFile();
                }
            }
        }

        // A queue lets -h and -c take the next argument as their value; a repeated -h or -c
        // replaces the earlier value.
        LinkedList<String> aArgs = new LinkedList<>(Arrays.asList(pArgs));
        String aArg;
        while ((aArg = aArgs.pollFirst()) != null) {
            String aCmd = aArg.toLowerCase();
            switch (aCmd) {
                case "---development":
                    stIsDevelopment = true;
                    stHomeDirectory = new File("C:\\Users\\developer\\Documents\\NetBeansProjects\\LUI\\LuiBundle\\dist");
                    break;

                case "-d":
                case "--debug":
                case "/d":
                    stIsDebug = true;
                    break;

                case "/t":
                case "-t":
                case "--text":
                    stHasGraphics = false;
                    break;

                case "-h":
                case "--home":
                    String aServletPath = aArgs.pollFirst();
                    if (aServletPath == null) {
                        throw new RuntimeException("Incorrect parameters line. Path to Home directory must follows the '" + aArg + "'");
                    }
                    File aServletDirectory = new File(aServletPath);
                    // Must be an existing directory; it replaces any home found beside the jar.
                    if (!aServletDirectory.exists() || !aServletDirectory.isDirectory()) {
                        throw new RuntimeException("Incorrect Home directory: '" + aServletPath + "'");
                    }
                    stHomeDirectory = aServletDirectory;
                    break;

                case "/c":
                case "-c":
                case "--config":
                    String aConfigPath = aArgs.pollFirst();
                    if (aConfigPath == null) {
                        throw new RuntimeException("Incorrect parameters line. Path to config file must follows the '" + aArg + "'");
                    }
                    File aCfg = new File(aConfigPath);
                    // Only existence is checked here; the file is parsed later by readConfigFile.
                    if (!aCfg.exists()) {
                        throw new RuntimeException("Config file '" + aConfigPath + "' not exists");
                    }
                    try {
                        stConfig = aCfg.toURI().toURL();
                    } catch (MalformedURLException ex) {
                        throw new RuntimeException("Incorrect config file path: " + aConfigPath);
                    }
                    break;

                default:
                    throw new RuntimeException("Unexpected command line parameter '" + aArg + "'");
            }
        }

        System.out.printf("Using config: %s\n", stConfig);
        if (stHomeDirectory != null) {
            System.out.printf("Using Home directory: %s\n", stHomeDirectory.getAbsolutePath());
        }
    }

    /**
     * Parses the whole file into stConfigDocument, which consoleStart reads values from and
     * saveConfig writes back. Each failure becomes a RuntimeException that carries the cause's
     * class and message but not the cause itself, so a --debug stack trace starts here; on failure
     * the previous document stays in place.
     */
    private static void readConfigFile(URL pConfigPath) {
        try (InputStream aCfgStream = pConfigPath.openStream()) {
            DocumentBuilderFactory aDBF = DocumentBuilderFactory.newInstance();
            // Внешние сущности в конфигурации не разрешаются
            aDBF.setFeature("http://xml.org/sax/features/external-general-entities", false);
            aDBF.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder aBuilder = aDBF.newDocumentBuilder();
            Document aDoc = aBuilder.parse(aCfgStream, pConfigPath.toExternalForm());

            // Merges adjacent text nodes so that each value is read as a single text node.
            aDoc.getDocumentElement().normalize();
            stConfigDocument = aDoc;
        } catch (IOException ex) {
            throw new RuntimeException("Can not read config file: " + ex.getClass() + " " + ex.getMessage());
        } catch (ParserConfigurationException ex) {
            throw new RuntimeException("Corrupt XML parser:" + ex.getClass().getCanonicalName() + " " + ex.getMessage());
        } catch (SAXException ex) {
            throw new RuntimeException("Could not parse config file:" + ex.getClass().getCanonicalName() + " " + ex.getMessage());
        }
    }

    /**
     * Overwrites the file stConfig points to with stConfigDocument. It requires a config to have
     * been located and read, and accepts only an existing, writable local file.
     */
    static void saveConfig() throws Exception {
        if (!"file".contentEquals(stConfig.getProtocol())) {
            throw new RuntimeException(String.format("Config file '%s' is not a local file, and could not be saved", stConfig.toExternalForm()));
        }

        stConfigDocument.normalizeDocument();

        TransformerFactory aTF = TransformerFactory.newInstance();
        Transformer aT = aTF.newTransformer();
        DOMSource aDS = new DOMSource(stConfigDocument);
        // Percent-escapes in the URL path are decoded, and '+' stays. Example: My%20Docs+1 becomes
        // My Docs+1.
        File aOutFile = new File(stConfig.toURI());
        System.out.printf("Writing config to %s\n", aOutFile.getCanonicalPath());
        if (!aOutFile.exists()) {
            throw new RuntimeException("File not found: " + aOutFile.getCanonicalPath());
        }
        if (!aOutFile.isFile()) {
            throw new RuntimeException("Is not a file: " + aOutFile.getCanonicalPath());
        }
        if (!aOutFile.canWrite()) {
            throw new RuntimeException("File can not be written: " + aOutFile.getCanonicalPath());
        }
        // Output is indented UTF-8 XML 1.0 with a 4-space indent, set through the Apache XSLT
        // output property used by the JDK's built-in transformer.
        StreamResult aSR = new StreamResult(aOutFile);
        aT.setOutputProperty(OutputKeys.ENCODING, "utf8");
        aT.setOutputProperty(OutputKeys.METHOD, "xml");
        aT.setOutputProperty(OutputKeys.INDENT, "yes");
        aT.setOutputProperty(OutputKeys.VERSION, "1.0");
        aT.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
        aT.transform(aDS, aSR);
    }

}
