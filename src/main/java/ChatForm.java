/*
 * Drives one chat session: the constructor shows a wait screen, builds the chat screen, then
 * starts a background thread that calls connect and then registration. connect opens a socket to
 * the server and port held by the owner and wraps its data streams. registration sends the nick
 * and, on the reply "JCOM_UserAccepted", shows the chat screen and starts a second thread that
 * runs run and reads server messages. Messages are sent from the UI thread through a text box. The
 * bolAbort flag is checked between steps so that a late connection does not take over the screen;
 * disconnect closes the streams and connection and sets them back to null.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class ChatForm extends Form implements CommandListener, Runnable {

  /**
   * Kept so the anonymous text box listener can return to this form, since inside that listener
   * this names the listener.
   */
  private ChatForm chfoMe;
  MChat midOwner;
  
  private StringItem stitOutput;
  private Command cmdWrite;
  private Command cmdExit;
  
  private Form formWait;
  StringItem stitWaitOutput;
  private Command cmdWaitCancel;
  
  private TextBox txtboxWrite;
  private Command cmdSend;
  private Command cmdBack;
  
  private Thread tCon;
  /**
   * Set by disconnect when a connect thread is held (Cancel or Exit) or by a failed connect; the
   * connect thread stops at its next check.
   */
  boolean bolAbort = false;

  private Thread runner;
  /**
   * Filled by connect and closed and set back to null by disconnect; the null checks elsewhere
   * test whether a session is open.
   */
  StreamConnection strmconServer = null;
  DataInputStream datinpstrServer = null;
  DataOutputStream datoutpstrServer = null;

  /**
   * initialize the window.
   */
  public ChatForm(MChat mid) {
    super("MChat");

    chfoMe = this;
    midOwner = mid;

    //show wait form
    formWait = new Form("MChat");

    stitWaitOutput = new StringItem("", "initialising ...");
    formWait.append(stitWaitOutput);
    
    cmdWaitCancel = new Command("Cancel", Command.CANCEL, 0);
    formWait.addCommand(cmdWaitCancel);

    formWait.setCommandListener(this);

    // The wait form is shown first; this form becomes current only after registration receives
    // acceptance.
    Display.getDisplay(midOwner).setCurrent(formWait);
    
    //preapre the chat form
    stitOutput = new StringItem("", "initialising ...");
    append(stitOutput);
    
    cmdWrite = new Command("Write", Command.SCREEN, 0);
    addCommand(cmdWrite);
    cmdExit = new Command("Exit", Command.SCREEN, 1);
    addCommand(cmdExit);
    setCommandListener(this);

    //start the action    
    runner = null;
    tCon = null;
    // Connecting and logging in run off the UI thread because Connector.open and readUTF block;
    // the checks before and after connect let a Cancel during a slow open end the sequence.
    tCon = new Thread() {
      public void run() {
        if (bolAbort) return;

        connect();

        if (bolAbort) return;

        // Reached only when connect neither threw nor set the abort flag but still left a stream
        // unset; the message stays on the wait form.
        if ((strmconServer == null) || (datinpstrServer == null) || (datoutpstrServer == null)) {
          stitWaitOutput.setText("Error:\nConnect to server failed.\nIP: "+midOwner.strServIP + "\nPort: "+midOwner.intPort+"\nNo JChat server running or Firewall is used!?");
          return;
        }
        
        registration();
      }
    };
    tCon.start();
  }

  /**
   * leave the chat form and go back to the jchatlog form.
   */
  public void exitScreen() {
    // With nothing open this only sets the status text and flags, because each close is guarded by
    // a null check.
    disconnect(); //for the case that we get here directly as there might have been no disconnect before

    Display.getDisplay(midOwner).setCurrent(midOwner.formLog);
  }

  /**
   * connect to server.
   */
  public void connect() {
    stitWaitOutput.setText("connecting ...");

    String url = "socket://"+midOwner.strServIP+":"+midOwner.intPort;
    
    //connect server
    try {
      strmconServer = (StreamConnection) Connector.open(url, Connector.READ_WRITE);

      // The abort check after open covers a Cancel that arrived while open was blocking.
      if ((strmconServer != null) && (!bolAbort)) {
        datinpstrServer = new DataInputStream(strmconServer.openDataInputStream());
        datoutpstrServer = new DataOutputStream(strmconServer.openDataOutputStream());
      } else if (strmconServer != null) {
        // Cancel came while opening, so disconnect has already run and cannot close this.
        strmconServer.close();
      }
    } catch (Exception e) {
      Alert a = new Alert("Exception", "Error while connecting to server:\nIP: "+midOwner.strServIP + "\nPort: "+midOwner.intPort+"\nException: "+e, null, null);
      a.setTimeout(Alert.FOREVER);

      Display.getDisplay(midOwner).setCurrent(a, formWait);

      // The flag makes the connect thread return before its stream check, so the generic failure
      // text does not replace this message.
      bolAbort = true;
      stitWaitOutput.setText("Connection aborted.");
    }
  }
  
  /**
   * disconnect from server.
   */ 
  private void disconnect() {
    stitOutput.setText("disconnecting ...");
    
    // Clearing the thread references does not stop the threads: the connect thread stops when it
    // sees bolAbort, and the reader thread ends when its next read throws.
    if (tCon != null) {
      bolAbort = true;
      tCon = null;
    }
    if (runner != null)
      runner = null;
    try {
      // Input, output, then connection are closed in that order; if one close throws, the rest are
      // skipped and an alert is shown over this form.
      if (datinpstrServer != null) {
        datinpstrServer.close();
        datinpstrServer = null;
      }
      if (datoutpstrServer != null) {
        datoutpstrServer.close();
        datoutpstrServer = null;
      }
      if (strmconServer != null) {
        strmconServer.close();
        strmconServer = null;
      }
    } catch (Exception e) {
      Alert a = new Alert("Exception", "Error while disconnecting:\n"+e+"\n", null, null);
      a.setTimeout(5000);

      Display.getDisplay(midOwner).setCurrent(a, chfoMe);
    }
  }
  
  /**
   * log in to jchat.
   */
  public void registration() {
    stitWaitOutput.setText("logging in ...");
    
    if (datoutpstrServer == null)
      return;

    if (bolAbort) {
      stitWaitOutput.setText("\nError:\nAction aborted.\n");

      disconnect();

      return;
    }

    try {
      // Login is one UTF string sent and one UTF reply read; any reply other than the acceptance
      // token counts as a rejection.
      datoutpstrServer.writeUTF(midOwner.strNick);
      datoutpstrServer.flush();

      //if we got the command to accept, all is fine so far
      if (datinpstrServer.readUTF().equals("JCOM_UserAccepted")) {

        // If Cancel came while waiting for the reply, the chat screen is not shown.
        if (bolAbort)
          return;
        
        //open the next window
        Display.getDisplay(midOwner).setCurrent(this);

        stitOutput.setText("User accepted.");

        //start waiting for server messages until the connection ends
        if (runner == null) {
          runner = new Thread(this);
          runner.start();
        }

      } else { //user did not get accepted
        stitWaitOutput.setText("\nError:\nYour name was not accepted.\n");

        disconnect();
      }
    } catch (Exception e) {
      stitWaitOutput.setText("\nError while registration:\n"+e+"\n");

      disconnect();
    }
  }

  public void commandAction(Command c, Displayable s) {
    if (c == cmdWrite) {
      // A new text box of at most 80 characters is built each time Write is chosen.
      txtboxWrite = new TextBox("MChat Write", "", 80, TextField.ANY);

      cmdSend = new Command("Send", Command.SCREEN, 0);
      txtboxWrite.addCommand(cmdSend);
      cmdBack = new Command("Back", Command.SCREEN, 1);
      txtboxWrite.addCommand(cmdBack);

      txtboxWrite.setCommandListener(new CommandListener() {
        public void commandAction(Command d, Displayable t) {
          if (d == cmdBack) {
            Display.getDisplay(midOwner).setCurrent(chfoMe);
          } else if (d == cmdSend) {
            try {
              // Runs on the UI thread; if the stream is already null after a disconnect, the
              // exception is caught and shown in the output item.
              datoutpstrServer.writeUTF(txtboxWrite.getString());
              datoutpstrServer.flush();
            } catch (Exception f) {
              stitOutput.setText("Error while sending Message.\nException: "+f+"\n");
            }

            // Returns to the chat form whether or not the send succeeded.
            Display.getDisplay(midOwner).setCurrent(chfoMe);
          }
        }
      });
      
      Display.getDisplay(midOwner).setCurrent(txtboxWrite);    
    } else if (c == cmdExit) {
      exitScreen();
    } else if (c == cmdWaitCancel) {
      // Cancel on the wait form and Exit on the chat form both return to the login form through
      // exitScreen.
      exitScreen();
    }
  }

  /**
   * Each message replaces the output text, so only the latest one is visible; messages starting
   * with JCOM_ count as control messages and are not shown. The loop ends on the first read
   * failure.
   */
  public void run() {
    String s = "";
    
    while (true) {
      try {
        s = datinpstrServer.readUTF();
      } catch (Exception e) {
        stitOutput.setText("Error:\nConnection to server lost.\nException: "+e+"\n");
        return;
      }
      if (!s.startsWith("JCOM_"))
        stitOutput.setText(s+"\n");
    }
  }

}
