package ru.vellabex.tlc.lui.bundle;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Window;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Drives the program's Swing windows from a test thread: the program runs on its own thread and
 * on the event thread, as it does when started by a user.
 */
final class Gui {

    static final long TIMEOUT_MS = 60000;

    /**
     * Starts LUIBundleService.main with the given arguments and waits for the control panel.
     */
    static LUIBundleDialog openPanel(String... pArgs) {
        Thread aMain = new Thread(() -> LUIBundleService.main(pArgs), "main");
        aMain.setDaemon(true);
        aMain.start();
        return (LUIBundleDialog) await(w -> w instanceof LUIBundleDialog);
    }

    static Window await(Predicate<Window> pWhich) {
        return waitFor(() -> Arrays.stream(Window.getWindows()).filter(w -> w.isShowing() && pWhich.test(w)).findFirst().orElse(null));
    }

    /**
     * Polls until the supplier gives something other than null or false.
     */
    static <T> T waitFor(Supplier<T> pWhat) {
        long aEnd = System.currentTimeMillis() + TIMEOUT_MS;
        for (;;) {
            T aRet = onEdt(pWhat::get);
            if (aRet != null && !Boolean.FALSE.equals(aRet)) {
                return aRet;
            }
            if (System.currentTimeMillis() > aEnd) {
                fail("Timed out waiting");
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * Waits for the next message box, answers it with pValue and gives back its title and message.
     */
    static String[] answer(Object pValue) {
        JDialog aDialog = (JDialog) await(w -> w instanceof JDialog && optionPane((JDialog) w) != null);
        JOptionPane aPane = optionPane(aDialog);
        String[] aRet = {aDialog.getTitle(), String.valueOf(aPane.getMessage())};
        onEdt(() -> {
            aPane.setValue(pValue);
            return null;
        });
        waitFor(() -> !aDialog.isShowing());
        return aRet;
    }

    static String[] answer() {
        return answer(JOptionPane.OK_OPTION);
    }

    private static JOptionPane optionPane(JDialog pDialog) {
        return pDialog.getContentPane().getComponentCount() > 0 && pDialog.getContentPane().getComponent(0) instanceof JOptionPane
                ? (JOptionPane) pDialog.getContentPane().getComponent(0) : null;
    }

    /**
     * Presses the button on the event thread without waiting, since the press may open a modal
     * window.
     */
    static void click(AbstractButton pButton) {
        SwingUtilities.invokeLater(pButton::doClick);
    }

    static void click(Object pOwner, String pButton) {
        click((AbstractButton) field(pOwner, pButton));
    }

    static <T> T onEdt(Callable<T> pWhat) {
        if (SwingUtilities.isEventDispatchThread()) {
            try {
                return pWhat.call();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
        AtomicReference<T> aRet = new AtomicReference<>();
        try {
            SwingUtilities.invokeAndWait(() -> {
                try {
                    aRet.set(pWhat.call());
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            });
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        return aRet.get();
    }

    static void onEdt(Runnable pWhat) {
        onEdt(() -> {
            pWhat.run();
            return null;
        });
    }

    /**
     * A private member of a window or step, looked up through its class and superclasses.
     */
    @SuppressWarnings("unchecked")
    static <T> T field(Object pOwner, String pName) {
        for (Class<?> aClass = pOwner.getClass(); aClass != null; aClass = aClass.getSuperclass()) {
            try {
                Field aField = aClass.getDeclaredField(pName);
                aField.setAccessible(true);
                return (T) aField.get(pOwner);
            } catch (NoSuchFieldException ex) {
                // look in the superclass
            } catch (IllegalAccessException ex) {
                throw new RuntimeException(ex);
            }
        }
        throw new IllegalArgumentException(pName);
    }

    static String text(Object pOwner, String pField) {
        return onEdt(() -> ((javax.swing.text.JTextComponent) field(pOwner, pField)).getText());
    }

    static void setText(Object pOwner, String pField, String pText) {
        onEdt(() -> ((javax.swing.text.JTextComponent) field(pOwner, pField)).setText(pText));
    }

    private Gui() {
    }
}
