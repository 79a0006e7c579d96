import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/** Starts MChat in the headless emulator and works it as a user does, through the soft keys. */
public abstract class PhoneTest {

  MChat midlet;

  @Before
  public void startMidlet() {
    System.setProperty("java.awt.headless", "true");
    Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "MChat"});
    midlet = (MChat) MIDletBridge.getCurrentMIDlet();
    waitFor("MChat", Form.class);
  }

  DisplayAccess display() {
    return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
  }

  /** Waits up to five seconds for a screen of this title and type to be shown. */
  <T extends Displayable> T waitFor(String title, Class<T> type) {
    for (int i = 0; i < 100; i++) {
      Displayable d = display().getCurrent();
      if (type.isInstance(d) && title.equals(d.getTitle()))
        return type.cast(d);
      sleep(50);
    }
    throw new AssertionError("not shown: " + type.getSimpleName() + " " + title + ", but " + display().getCurrent());
  }

  /** Waits up to five seconds for the form's first item to show this text. */
  void waitForText(Form form, String text) {
    StringItem item = (StringItem) form.get(0);
    for (int i = 0; i < 100 && !text.equals(item.getText()); i++)
      sleep(50);
    org.junit.Assert.assertEquals(text, item.getText());
  }

  /** Presses the soft key of this label on the screen now shown. */
  void press(String label) {
    Command command = null;
    for (Object ui : display().getCurrentUI().getCommandsUI())
      if (((CommandUI) ui).getCommand().getLabel().equals(label))
        command = ((CommandUI) ui).getCommand();
    assertNotNull("no command " + label, command);
    display().commandAction(command, display().getCurrent());
  }

  /** Types into the login form's fields and presses Connect. */
  void connect(String server, String port, String nick) {
    Form login = waitFor("MChat", Form.class);
    assertTrue(login == midlet.formLog);
    ((TextField) login.get(0)).setString(server);
    ((TextField) login.get(1)).setString(port);
    ((TextField) login.get(2)).setString(nick);
    press("Connect");
  }

  static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
  }
}
