import static org.junit.Assert.assertNotNull;

import java.util.function.Supplier;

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
    loginForm();
  }

  DisplayAccess display() {
    return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
  }

  /** Waits up to five seconds for the probe to find something. */
  static <T> T await(String what, Supplier<T> probe) {
    for (int i = 0; i < 100; i++) {
      T found = probe.get();
      if (found != null)
        return found;
      sleep(50);
    }
    throw new AssertionError("not seen in time: " + what);
  }

  <T extends Displayable> T shown(String title, Class<T> type) {
    return await(type.getSimpleName() + " " + title, () -> {
      Displayable d = display().getCurrent();
      return type.isInstance(d) && title.equals(d.getTitle()) ? type.cast(d) : null;
    });
  }

  Form loginForm() {
    return await("login form", () -> midlet.formLog != null && display().getCurrent() == midlet.formLog ? midlet.formLog : null);
  }

  /** Waits for the wait or the chat form, whose one item shows text starting with this. */
  Form formShowing(String start) {
    return await("form showing " + start, () -> {
      Displayable d = display().getCurrent();
      return d instanceof Form && ((Form) d).get(0) instanceof StringItem
          && ((StringItem) ((Form) d).get(0)).getText().startsWith(start) ? (Form) d : null;
    });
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
    Form login = loginForm();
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
