/*
 * STAND-IN for the Windows launcher that starts LUI Bundle and for the Windows service manager,
 * which this machine lacks. It loads target/libluiwinhost.so (stubs/native/luiwinhost.c), whose
 * native methods of LUIBundleService call the static methods below, and starts the program as the
 * launcher would:
 *
 *   java -Djava.library.path=target -cp target/LuiBundle.jar luiwinhost.WindowsHost [options]
 *       the control panel, on a desktop reported as Windows;
 *   java -Djava.library.path=target -cp target/LuiBundle.jar luiwinhost.WindowsHost --service [options]
 *       as a service: serviceMain, with the control codes stop, shutdown, interrogate (or a number)
 *       read from standard input; each status and accept mask reported is printed.
 *
 * Installed services are kept as properties files in the folder named by the system property
 * luiwinhost.services (by default ~/.luiwinhost/services).
 */
package luiwinhost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.Properties;

import ru.vellabex.tlc.lui.bundle.LUIBundleService;

public class WindowsHost {

    public static void main(String[] pArgs) throws Exception {
        System.loadLibrary("luiwinhost");
        if (pArgs.length > 0 && pArgs[0].equals("--service")) {
            Thread aControls = new Thread(WindowsHost::readControls, "service control");
            aControls.setDaemon(true);
            aControls.start();
            LUIBundleService.serviceMain(Arrays.copyOfRange(pArgs, 1, pArgs.length));
            System.exit(0);
        }
        System.setProperty("sun.desktop", "windows");
        LUIBundleService.main(pArgs);
    }

    private static void readControls() {
        try (BufferedReader aIn = new BufferedReader(new InputStreamReader(System.in))) {
            String aLine;
            while ((aLine = aIn.readLine()) != null) {
                try {
                    switch (aLine.trim()) {
                        case "stop": LUIBundleService.serviceControl(LUIBundleService.SERVICE_CONTROL_STOP); break;
                        case "shutdown": LUIBundleService.serviceControl(LUIBundleService.SERVICE_CONTROL_SHUTDOWN); break;
                        case "interrogate": LUIBundleService.serviceControl(LUIBundleService.SERVICE_CONTROL_INTERROGATE); break;
                        default: LUIBundleService.serviceControl(Integer.parseInt(aLine.trim()));
                    }
                } catch (Exception ex) {
                    System.out.println("[service] control " + aLine + " refused: " + ex.getMessage());
                }
            }
        } catch (IOException ex) {
            // standard input closed
        }
    }

    static void setServiceStatus(int pStatus) {
        System.out.println("[service] status " + pStatus);
    }

    static void setServiceAccepts(int pAccepts) {
        System.out.println("[service] accepts " + pAccepts);
    }

    static String getExecutablePath() {
        return ProcessHandle.current().info().command().orElse("java");
    }

    static String getWinUserName() {
        return System.getProperty("user.name");
    }

    static String getJarPath() throws Exception {
        return new File(LUIBundleService.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    }

    static String[] getJVMParams() {
        return ManagementFactory.getRuntimeMXBean().getInputArguments().toArray(new String[0]);
    }

    private static File services() throws IOException {
        File aDir = new File(System.getProperty("luiwinhost.services", System.getProperty("user.home") + "/.luiwinhost/services"));
        if (!aDir.isDirectory() && !aDir.mkdirs()) {
            throw new IOException("Can not open service control manager: no folder " + aDir);
        }
        return aDir;
    }

    static void createService(String pName, String pDisplayName, int pStartType, String pBinaryPath, String[] pDependencies,
            String pUserName, String pPassword, String pDescription) throws IOException {
        File aRecord = new File(services(), pName + ".properties");
        if (aRecord.exists()) {
            throw new IOException("Can not create service: service '" + pName + "' already exists");
        }
        Properties aService = new Properties();
        aService.setProperty("name", pName);
        aService.setProperty("displayName", pDisplayName);
        aService.setProperty("startType", Integer.toString(pStartType));
        aService.setProperty("binaryPath", pBinaryPath);
        aService.setProperty("dependencies", pDependencies == null ? "" : String.join(",", pDependencies));
        aService.setProperty("account", pUserName);
        aService.setProperty("description", pDescription);
        try (OutputStream aOut = new FileOutputStream(aRecord)) {
            aService.store(aOut, "Windows service record of the stand-in service manager");
        }
    }

    static void deleteService(String pName) throws IOException {
        File aRecord = new File(services(), pName + ".properties");
        if (!aRecord.delete()) {
            throw new IOException("Can not open service: service '" + pName + "' does not exist");
        }
    }
}
