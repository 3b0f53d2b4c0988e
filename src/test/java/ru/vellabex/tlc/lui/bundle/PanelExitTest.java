package ru.vellabex.tlc.lui.bundle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.WindowEvent;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * OK and the window's close button end the whole program, so each runs in a JVM of its own.
 */
class PanelExitTest {

    /**
     * The child: opens the panel from the config in pArgs[0], then presses OK or closes the window
     * as pArgs[1] says. Exit code 3 means the program did not end.
     */
    public static void main(String[] pArgs) throws Exception {
        LUIBundleDialog aPanel = Gui.openPanel("-c", pArgs[0]);
        if ("ok".equals(pArgs[1])) {
            Gui.click(aPanel, "mButtonOK");
        } else {
            Gui.onEdt(() -> aPanel.dispatchEvent(new WindowEvent(aPanel, WindowEvent.WINDOW_CLOSING)));
        }
        Thread.sleep(20000);
        System.exit(3);
    }

    @Test
    void okAndClosingThePanelEndTheProgram(@TempDir Path pDir) throws Exception {
        Path aConfig = Pg.config(pDir.resolve("LuiBundle.xml"), null, null, null, null, null);
        for (String aHow : new String[]{"ok", "close"}) {
            Process aChild = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-cp", System.getProperty("java.class.path"), PanelExitTest.class.getName(), aConfig.toString(), aHow)
                    .inheritIO().start();
            assertTrue(aChild.waitFor(60, TimeUnit.SECONDS));
            assertEquals(0, aChild.exitValue(), aHow);
        }
    }
}
