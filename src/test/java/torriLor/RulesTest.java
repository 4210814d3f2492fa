/*
 * Checks the widget rules the screens depend on, directly against library widgets on the running
 * phone. It covers: panel focus stopping at both ends; events rising to a handler that consumes
 * them; the file browser listing roots, then ".." and filtered entries; a message painting into a
 * very narrow clip; returning to the menu; and the '*' key combinations reported by getKeyState.
 */
package torriLor;

import static org.junit.Assert.*;
import static torriLor.Phone.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import app.ui.Event;
import app.ui.FileBrowser;
import app.ui.Item;
import app.ui.Panel;

/** The widget rules the screens rest on, on a running phone. */
public class RulesTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        // Phone.start is a no-op once the phone runs, so this class can share the phone with
        // others in one JVM.
        Phone.start();
        waitFor("the menu", () -> current() == screen(), 3000);
    }

    /** The entries a file browser lists, walking down from the top; the walk stops at the end. */
    static List<String> entries(FileBrowser list) {
        for (int i = 0; i < 10; i++)
            list.handleAction(Canvas.UP);
        // The walk ends when DOWN leaves the selection unchanged, which happens because the
        // browser stops at its last entry.
        List<String> names = new ArrayList<String>(Collections.singletonList(list.getSelectedName()));
        for (list.handleAction(Canvas.DOWN); !list.getSelectedName().equals(names.get(names.size() - 1));
                list.handleAction(Canvas.DOWN))
            names.add(list.getSelectedName());
        // The entries after the first are sorted so the check does not depend on listing order,
        // while ".." stays first.
        Collections.sort(names.subList(1, names.size()));
        return names;
    }

    @Test
    public void panelSelectionStopsAtTheEnds() {
        Panel panel = new Panel("panel", null, screen().getDisplay(), 0, 0, 100, 100);
        Item first = new Item(1, "first", panel, screen().getDisplay());
        Item last = new Item(2, "last", panel, screen().getDisplay());
        panel.addChild(first);
        panel.addChild(last);
        panel.setFocused(true);
        // UP at the first item keeps the focus there.
        panel.handleAction(Canvas.UP);
        assertTrue(first.isFocused());
        panel.handleAction(Canvas.DOWN);
        // The second DOWN, already at the last item, keeps the focus there.
        panel.handleAction(Canvas.DOWN);
        assertTrue(last.isFocused());
        assertFalse(first.isFocused());
    }

    @Test
    public void anEventGoesUpToTheHandlerThatConsumesIt() {
        Panel panel = new Panel("panel", null, screen().getDisplay(), 0, 0, 100, 100);
        Item item = new Item(1, "item", panel, screen().getDisplay());
        // With no handler anywhere up the chain, the event is not consumed.
        assertFalse(item.dispatchEvent(new Event(7, item)));
        // The panel is the item's parent, so its handler sees the event and consumes code 7.
        panel.setEventHandler(event -> event.getCode() == 7);
        assertTrue(item.dispatchEvent(new Event(7, item)));
    }

    @Test
    public void fileBrowserListsRootsThenTheParentEntryAndFilteredFiles() throws Exception {
        new File(root, "sub").mkdir();
        new File(root, "a.egt").createNewFile();
        new File(root, "b.txt").createNewFile();
        FileBrowser list = new FileBrowser("files", new Panel("panel", null, screen().getDisplay(), 0, 0, 100, 100),
                screen().getDisplay(), 0, 0, 100, 100);
        // At the top only the file system root is listed, whatever it contains.
        assertEquals(Arrays.asList("root1/"), entries(list));
        list.setFilter(".egt");
        list.handleAction(Canvas.FIRE);
        assertEquals("/root1/", list.getDirectory());
        // b.txt fails the filter, while folders are always listed.
        assertEquals(Arrays.asList("..", "a.egt", "sub/"), entries(list));
        // A "/" filter leaves only folders, shown after the directory is set again.
        list.setFilter("/");
        list.setDirectory("/root1/");
        assertEquals(Arrays.asList("..", "sub/"), entries(list));
    }

    @Test(timeout = 10000)
    public void aMessagePaintsInAStripNarrowerThanACharacter() throws Exception {
        screen().showMessageTimed("Configure GPS", 2000);
        waitFor("the message", () -> current() != screen(), 1000);
        // The 5-pixel clip is narrower than one character. The test's timeout fails it if painting
        // there never returns.
        paint(new StringBuffer(), 5);
        waitFor("the menu", () -> current() == screen(), 3000);
    }

    @Test
    public void withNoScreenInFrontTheBarPaintsAndBackReturnsToTheMenu() {
        screen().handleKey(102);
        assertTrue(shown().contains("Exit\n"));
        // An event with code 0 from the root screen brings back the menu.
        screen().handleEvent(new Event(0, screen()));
        assertTrue(shown().contains("Config\nGPS\n"));
    }

    @Test
    public void starThenAKeyMakesTheCombinationThatTheNextKeyEnds() throws Exception {
        access().keyPressed(Canvas.KEY_STAR);
        // After '*' the key state is 1000 plus the '*' key code.
        waitFor("'*'", () -> screen().getKeyState() == 1000 + Canvas.KEY_STAR, 2000);
        access().keyPressed(Canvas.KEY_NUM4);
        // The key after '*' replaces it, making state 1000 plus that key's code.
        waitFor("'*' + 4", () -> screen().getKeyState() == 1000 + Canvas.KEY_NUM4, 2000);
        access().keyPressed(Canvas.KEY_NUM4);
        // The next key ends the combination and reads as a plain key, state 2000.
        waitFor("a plain key", () -> screen().getKeyState() == 2000, 2000);
    }
}
