/*
 * Checks the login form and its soft keys in the headless emulator: default field values and
 * command order, the Help and About alerts and the way back from them, Quit ending the MIDlet,
 * Cancel keeping the form and its input, and the alerts Connect gives for bad fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;

/** The login form's jobs: start, Help, About, Quit, Cancel and Connect's checks. */
public class MChatTest extends PhoneTest {

  @Test
  public void startShowsLoginForm() {
    Form login = loginForm();
    String[] labels = {"Server", "Port", "Nick"};
    String[] values = {"192.168.000.001", "5123", "yournick"};
    for (int i = 0; i < 3; i++) {
      assertEquals(labels[i], login.get(i).getLabel());
      assertEquals(values[i], ((TextField) login.get(i)).getString());
    }
    List<String> commands = new ArrayList<String>();
    // Labels are collected in the order the emulator's UI holds the current screen's commands.
    for (Object ui : display().getCurrentUI().getCommandsUI())
      commands.add(((CommandUI) ui).getCommand().getLabel());
    assertEquals(Arrays.asList("Connect", "Help", "About", "Quit", "Cancel"), commands);
  }

  @Test
  public void helpShowsAlertThenLoginForm() {
    press("Help");
    Alert help = shown("MChat Help", Alert.class);
    assertTrue(help.getString().startsWith("Enter IP and port"));
    press("OK");
    loginForm();
  }

  @Test
  public void aboutNamesVersion() {
    press("About");
    Alert about = shown("About MChat", Alert.class);
    assertTrue(about.getString().startsWith("MChat 0.12\n"));
    press("OK");
    loginForm();
  }

  @Test
  public void quitEndsMidlet() {
    press("Quit");
    // Waits up to five seconds, 100 times 50 ms, for the MIDlet to stop being current; the
    // emulator's launcher then takes its place.
    for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == midlet; i++)
      sleep(50);
    assertTrue(MIDletBridge.getCurrentMIDlet() instanceof org.microemu.app.launcher.Launcher);
  }

  @Test
  public void cancelKeepsLoginForm() {
    Form login = loginForm();
    ((TextField) login.get(2)).setString("anna");
    press("Cancel");
    // Gives a screen change time to happen before checking that none did.
    sleep(200);
    assertSame(login, display().getCurrent());
    assertEquals("anna", ((TextField) login.get(2)).getString());
  }

  @Test
  public void connectAlertsFirstFailingField() {
    // The second case leaves both port and nick empty but expects only the port message, so only
    // the first failing field is reported; port 0 counts as invalid.
    String[][] cases = {
      {"", "5123", "anna", "Please give in the IP of the JChat server."},
      {"127.0.0.1", "", "", "Please give in a valid port number."},
      {"127.0.0.1", "0", "anna", "Please give in a valid port number."},
      {"127.0.0.1", "5123", "", "Please give in your nickname for the chat."},
    };
    for (String[] c : cases) {
      connect(c[0], c[1], c[2]);
      Alert alert = shown("Error", Alert.class);
      assertEquals(c[3], alert.getString());
      press("OK");
      // Each case must be back on the login form before connect types the next.
      loginForm();
    }
  }
}
