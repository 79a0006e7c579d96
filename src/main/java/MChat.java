/*
 * Entry point: startApp builds the login form once, with server, port and nick fields and five
 * commands. On Connect, commandAction copies the field values into the public fields that ChatForm
 * reads, checks them in order, and creates a ChatForm that takes over the display. Help and About
 * show timed alerts that return to the login form, and Quit ends the MIDlet.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class MChat extends MIDlet implements CommandListener {
  
  public static final String strVersion = "0.12";

  /**
   * Overwritten from the form on each Connect and read by ChatForm when it builds the URL and logs
   * in.
   */
  public String strServIP;
  public int intPort;
  public String strNick = "yournick";

  /**
   * Public so ChatForm can return to it on exit.
   */
  public Form formLog;
  private TextField txtfServIP;
  private TextField txtfPort;
  private TextField txtfNick;

  private Command cmdLog;
  private Command cmdHelp;
  private Command cmdAbout;
  private Command cmdQuit;
  private Command cmdCancel;

  protected void startApp() {
    // A resume after pauseApp keeps the shown screen and any open chat.
    if (formLog != null)
      return;
    formLog = new Form("MChat");
    // The URL constraint with 15 characters is enough for a dotted four-part address.
    txtfServIP = new TextField("Server", "192.168.000.001", 15, TextField.URL);
    formLog.append(txtfServIP);
    // Numeric entry limited to five characters.
    txtfPort = new TextField("Port", "5123", 5, TextField.NUMERIC);
    formLog.append(txtfPort);
    txtfNick = new TextField("Nick", strNick, 15, TextField.ANY);
    formLog.append(txtfNick);
    
    cmdLog = new Command("Connect", Command.ITEM, 0);
    formLog.addCommand(cmdLog);
    cmdHelp = new Command("Help", Command.SCREEN, 1);
    formLog.addCommand(cmdHelp);
    cmdAbout = new Command("About", Command.SCREEN, 2);
    formLog.addCommand(cmdAbout);
    cmdQuit = new Command("Quit", Command.EXIT, 3);
    formLog.addCommand(cmdQuit);
    cmdCancel = new Command("Cancel", Command.CANCEL, 4);
    formLog.addCommand(cmdCancel);

    formLog.setCommandListener(this);

    Display.getDisplay(this).setCurrent(formLog);
  }
  
  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
    // Tells the platform the MIDlet has finished; Quit reaches this through destroyApp(true).
    notifyDestroyed();
  }

  public void commandAction(Command c, Displayable s) {
    if (c == cmdLog) {
      strServIP = txtfServIP.getString();
      // An empty port stays 0 and fails the port check; for example "5123" gives 5123 and passes,
      // while "" or "-5" brings up the port alert.
      intPort = 0;
      String strPort = txtfPort.getString();
      if (!strPort.equals(""))
        intPort = Integer.parseInt(strPort);
      strNick = txtfNick.getString();

      // Server, port and nick are checked in that order, and only the first failure is reported;
      // each alert returns to formLog after 5 seconds.
      if (strServIP.equals("")) {
        Alert a = new Alert("Error", "Please give in the IP of the JChat server.", null, null);
        a.setTimeout(5000);
        Display.getDisplay(this).setCurrent(a, formLog);
      } else if (intPort <= 0) {
        Alert a = new Alert("Error", "Please give in a valid port number.", null, null);
        a.setTimeout(5000);
        Display.getDisplay(this).setCurrent(a, formLog);
      } else if (strNick.equals("")) {
        Alert a = new Alert("Error", "Please give in your nickname for the chat.", null, null);
        a.setTimeout(5000);
        Display.getDisplay(this).setCurrent(a, formLog);
      } else {
        // The constructor shows its own wait screen and starts connecting; no reference is kept
        // here.
        new ChatForm(this);
      }
    } else if (c == cmdCancel) {
      //do nothing (just quit menu)
    } else if (c == cmdHelp) {
      Alert a = new Alert("MChat Help", "Enter IP and port of the JChat server and your nickname for the chat.\nSelect \"Connect\" to connect with the server via your phone's Java Standart Internet Dial-in.\nIf no error occurs, a screen opens and you're in the chat.\n", null, null);
      a.setTimeout(5000);

      Display.getDisplay(this).setCurrent(a, formLog);
    } else if (c == cmdAbout) {
      Alert a = new Alert("About MChat", "MChat "+strVersion+"\n\nFree Wireless Java client for JChat. Usage at own risk.\n\n©2002 by Sam Sample\n\nmchat@mail.example", null, null);
      a.setTimeout(5000);

      Display.getDisplay(this).setCurrent(a, formLog);
    } else if (c == cmdQuit) {
      destroyApp(true);
    }
  }

}
