/*
 * Drives the Swing windows from the test thread. Anything that may open a modal dialog is posted
 * with invokeLater and then waited out with flush, while reads and direct changes run on the event
 * thread through onEdt, which returns their result. Dialogs, option panes, choosers and components
 * are found by polling the showing windows through waitFor. find walks component trees, and
 * button, labelled and the waitShowing methods build on it. mapMouse turns world coordinates into
 * canvas pixels the way the canvas fits its extent, and mapUnitPixels sets an extent that makes
 * this one pixel per unit.
 */
package org.altevex.gis;

import com.decerns.gislib2.MapPane;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/** Drives the program's windows from the test thread as a user would. */
public final class GuiDriver {

    private GuiDriver() {
    }

    /** Runs the action on the event thread without waiting: it may open a modal dialog. */
    public static void later(Runnable action) {
        SwingUtilities.invokeLater(action);
    }

    /** Clicks the button (or menu item) on the event thread; returns when that is done or has opened a modal dialog. */
    public static void click(AbstractButton b) {
        // doClick is posted, not waited for, because a modal dialog it opens would hold
        // invokeAndWait until the dialog closed.
        later(b::doClick);
        flush();
    }

    /** Clicks the frame's menu item with that name (MainMenu ids such as "file01"), as click does. */
    public static void menu(MainFrame f, String name) {
        // An unknown name gives a null item, and the method reference in click then fails with a
        // NullPointerException on the test thread.
        click(onEdt(() -> f.getMainMenu().getMenuItemByName(name)));
    }

    /** Clicks the menu item and answers its file chooser with f; returns the chooser's title. */
    public static String menuFile(MainFrame frame, String name, File f) {
        menu(frame, name);
        return chooseFile(f);
    }

    /** Sets the text as typed into the field. */
    public static void type(JTextComponent field, String text) {
        // setText changes the document directly, so document listeners fire but no key events are
        // sent.
        onEdt(() -> field.setText(text));
    }

    /** Types each value into the text field beside its label: fill(c, label1, value1, label2, value2, ...). */
    public static void fill(Container c, String... labelsAndValues) {
        // Labels and values come in pairs. An odd count fails with an index error after the
        // earlier pairs are typed, and a label that isn't found makes type fail on null.
        for (int i = 0; i < labelsAndValues.length; i += 2) type(labelled(c, labelsAndValues[i], JTextComponent.class), labelsAndValues[i + 1]);
    }

    public static void onEdt(Runnable action) {
        onEdt(() -> {
            action.run();
            return null;
        });
    }

    /** Runs the call on the event thread and waits for its result. */
    public static <T> T onEdt(Callable<T> call) {
        FutureTask<T> task = new FutureTask<T>(call);
        try {
            // invokeAndWait can't be called from the event thread itself, so there the task runs
            // in place.
            if (SwingUtilities.isEventDispatchThread()) task.run();
            else SwingUtilities.invokeAndWait(task);
            // FutureTask keeps any exception the call throws, so invokeAndWait returns normally
            // and get rethrows it as an ExecutionException.
            return task.get();
        } catch (ExecutionException ex) {
            // Errors such as failed assertions and runtime exceptions keep their own type; checked
            // ones are wrapped.
            if (ex.getCause() instanceof Error) throw (Error) ex.getCause();
            throw ex.getCause() instanceof RuntimeException ? (RuntimeException) ex.getCause() : new RuntimeException(ex.getCause());
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /** Waits until the events queued so far are handled (or a modal dialog opened by them shows). */
    public static void flush() {
        // The first no-op runs after everything queued before it. The second is queued only after
        // that, so events those handlers posted in turn are done too. An open modal dialog keeps
        // the queue moving, so this returns while the dialog is up.
        onEdt(() -> {});
        onEdt(() -> {});
    }

    /** Waits up to 10 s for the call to give a non-null value on the event thread. */
    public static <T> T waitFor(String what, Callable<T> call) {
        // Each try runs on the event thread, 40 ms apart; an interrupt ends the wait early with
        // the same failure.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end;) {
            T t = onEdt(call);
            if (t != null) return t;
            try {
                Thread.sleep(40);
            } catch (InterruptedException ex) {
                break;
            }
        }
        throw new AssertionError("No " + what + " within 10 s");
    }

    /** The showing dialog with that title; null: the innermost showing dialog (it owns no showing window). */
    public static JDialog waitDialog(String title) {
        return waitFor("dialog " + title, () -> {
            for (Window w : Window.getWindows()) {
                // Windows are tried in Window.getWindows order, and the first match wins.
                if (w instanceof JDialog && w.isShowing() && (title == null ? !ownsShowing(w) : title.equals(((JDialog) w).getTitle()))) {
                    return (JDialog) w;
                }
            }
            return null;
        });
    }

    private static boolean ownsShowing(Window w) {
        for (Window o : w.getOwnedWindows()) if (o.isShowing()) return true;
        return false;
    }

    /** Waits for a component of that class in a showing window. */
    public static <T> T waitShowing(Class<T> type) {
        return waitFor(type.getSimpleName(), () -> {
            for (Window w : Window.getWindows()) {
                // Only the window has to be showing, not the component itself.
                T t = w.isShowing() ? find(w, type, null) : null;
                if (t != null) return t;
            }
            return null;
        });
    }

    /** Waits for an option pane, presses its button with that text and returns the pane's message. */
    public static String answerOption(String buttonText) {
        JOptionPane pane = waitShowing(JOptionPane.class);
        // The message is read before the click closes the pane. String.valueOf turns a non-string
        // message into its toString, so an exception given as the message reads as its class name
        // and text.
        String msg = onEdt(() -> String.valueOf(pane.getMessage()));
        click(button(pane, buttonText));
        return msg;
    }

    /** Answers the showing file chooser with that file; returns the chooser's title. */
    public static String chooseFile(File f) {
        JFileChooser fc = waitShowing(JFileChooser.class);
        String title = onEdt(() -> {
            fc.setSelectedFile(f);
            return fc.getDialogTitle();
        });
        // Approving is posted, because it may open a modal dialog such as an error pane.
        later(fc::approveSelection);
        flush();
        return title;
    }

    /** The first component of that class in c (tree order) meeting the test (null: any). */
    public static <T> T find(Container c, Class<T> type, Predicate<T> test) {
        for (Component k : c.getComponents()) {
            if (type.isInstance(k) && (test == null || test.test(type.cast(k)))) return type.cast(k);
            // Each component is tested before its children, so the outermost match in component
            // order is returned.
            T t = k instanceof Container ? find((Container) k, type, test) : null;
            if (t != null) return t;
        }
        return null;
    }

    /** The first showing button with that text in c. */
    public static AbstractButton button(Container c, String text) {
        // Only showing buttons count, so a hidden one with the same text on another page is
        // skipped. A missing button fails at once, with no waiting.
        AbstractButton b = onEdt(() -> find(c, AbstractButton.class, k -> text.equals(k.getText()) && k.isShowing()));
        if (b == null) throw new AssertionError("No button " + text);
        return b;
    }

    /** The first component of that class beside the label with that text (same panel or below it). */
    public static <T> T labelled(Container c, String label, Class<T> type) {
        return onEdt(() -> {
            JLabel l = find(c, JLabel.class, k -> label.equals(k.getText()));
            // The label text must match exactly, trailing spaces included. The search then covers
            // the label's whole parent in tree order, so the component found may come before the
            // label; with no such label the result is null.
            return l == null ? null : find(l.getParent(), type, null);
        });
    }

    /** Waits for a showing component of that class meeting the test in any showing window (e.g. an item of a popup menu). */
    public static <T extends Component> T waitShowing(Class<T> type, Predicate<T> test) {
        return waitFor(type.getSimpleName(), () -> {
            for (Window w : Window.getWindows()) {
                T t = w.isShowing() ? find(w, type, k -> k.isShowing() && test.test(k)) : null;
                if (t != null) return t;
            }
            return null;
        });
    }

    /**
     * Presses the left button on the map canvas at world point (x1, y1) and releases it at (x2, y2) (a click
     * when equal; clicks = click count), the points placed as the canvas fits its controller's extent.
     */
    public static void mapMouse(MapPane p, double x1, double y1, double x2, double y2, int clicks) {
        later(() -> {
            // The canvas is painted once into a scratch image of its own size during the same
            // event-thread turn, so the events that follow meet a canvas that has drawn the
            // current extent.
            p.paint(new BufferedImage(p.getWidth(), p.getHeight(), BufferedImage.TYPE_INT_ARGB).getGraphics());
            Rectangle2D e = p.getMapController().getMapExtent();
            // The extent is fitted whole and centred, so the tighter axis sets one scale for both
            // axes.
            double s = Math.min(p.getWidth() / e.getWidth(), p.getHeight() / e.getHeight());
            for (int i = 0; i < 2; i++) {
                int x = (int) Math.round(p.getWidth() / 2.0 + s * ((i == 0 ? x1 : x2) - e.getCenterX()));
                // Screen y grows downwards, hence the minus. Example: after mapUnitPixels(p,
                // 499900, 5999900), s is 1 and the centre is 499900 + w/2, so x 500000 falls at
                // pixel 100 and y 6000200 at pixel h - 300.
                int y = (int) Math.round(p.getHeight() / 2.0 - s * ((i == 0 ? y1 : y2) - e.getCenterY()));
                p.dispatchEvent(new MouseEvent(p, i == 0 ? MouseEvent.MOUSE_PRESSED : MouseEvent.MOUSE_RELEASED,
                        System.currentTimeMillis(), i == 0 ? InputEvent.BUTTON1_DOWN_MASK : 0, x, y, clicks, false, MouseEvent.BUTTON1));
            }
        });
        flush();
    }

    /** Sets the map extent to the canvas size in map units with (x, y) at its lower left: a pixel is a unit, so clicks hit whole coordinates. */
    public static void mapUnitPixels(MapPane p, double x, double y) {
        // With the extent's size in units equal to the canvas size in pixels, the scale in
        // mapMouse is exactly 1 and the half-pixel centre offsets cancel.
        onEdt(() -> p.getMapController().setMapExtent(new Rectangle2D.Double(x, y, p.getWidth(), p.getHeight())));
    }
}
// READY
