/*
 * Drives the MIDlet's chat screens against a real chat server process started once for the class,
 * and against ServerSocket scripts where a test must choose each string the MIDlet receives. Each
 * test logs in through the login form with connect, then waits on the text of the wait or chat
 * form, presses soft keys and checks what a second member socket or the scripted socket reads.
 * Nicks held by an earlier test are freed only once the server notices that client left, so member
 * is retried through await.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The chat jobs: connect and log in, receive, write and send, leave; against the stand-in server. */
public class ChatFormTest extends PhoneTest {

  /**
   * Shared by all tests of the class: started before the first and destroyed after the last, so a
   * nick used in one test can still be held when the next starts.
   */
  static Process server;
  /**
   * Kept as text because connect types it into the login form's Port field.
   */
  static String port;

  @BeforeClass
  public static void startServer() throws IOException {
    // Picked free here and passed to the server as its one argument.
    port = "" + freePort();
    // Runs the server's source file with this JVM's own java launcher; stderr is merged into
    // stdout, so the read below sees any output.
    server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ChatServer.java", port)
        .redirectErrorStream(true).start();
    // It prints a line once it listens.
    new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
  }

  @AfterClass
  public static void stopServer() {
    server.destroy();
  }

  static int freePort() throws IOException {
    // Binding port 0 lets the OS choose an unused port, and the socket closes on return so the
    // port can be bound again.
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }

  /** A second chat member on a plain socket; null while the stand-in refuses the nick. */
  static Socket member(String nick) {
    try {
      Socket s = new Socket("127.0.0.1", Integer.parseInt(port));
      // Five seconds bound every read on this socket, so a missing message fails the test as a
      // timeout instead of hanging it.
      s.setSoTimeout(5000);
      new DataOutputStream(s.getOutputStream()).writeUTF(nick);
      // The server's first reply answers the nick; a rejection closes the socket and returns null,
      // which makes await try again, e.g. while an earlier test's bob is not yet freed.
      if (read(s).equals("JCOM_UserAccepted"))
        return s;
      s.close();
      return null;
    } catch (IOException e) {
      throw new AssertionError(e);
    }
  }

  static String read(Socket s) throws IOException {
    return new DataInputStream(s.getInputStream()).readUTF();
  }

  @Test
  public void connectLogsInWithFreeNickOnly() throws IOException {
    // Holding the nick bob first makes the MIDlet's own login as bob the rejected case.
    try (Socket bob = await("bob logged in", () -> member("bob"))) {
      connect("127.0.0.1", port, "bob");
      formShowing("\nError:\nYour name was not accepted.\n");
      // Cancel leads back to the login form, which connect waits for before typing anna.
      press("Cancel");
      connect("127.0.0.1", port, "anna");
      formShowing("User accepted.");
    }
  }

  @Test
  public void connectWithoutServerAborts() throws IOException {
    connect("127.0.0.1", "" + freePort(), "anna");
    shown("Exception", Alert.class);
    press("OK");
    formShowing("Connection aborted.");
  }

  @Test
  public void receiveShowsOtherMembersMessageAcrossPause() throws Exception {
    try (Socket bob = await("bob logged in", () -> member("bob"))) {
      connect("127.0.0.1", port, "cleo");
      formShowing("User accepted.");
      // As the emulator does when its window is minimised and restored.
      MIDletBridge.getMIDletAccess(midlet).pauseApp();
      MIDletBridge.getMIDletAccess(midlet).startApp();
      // The server relays bob's text to every logged-in client as nick: text, so cleo's chat form
      // must begin with this line.
      new DataOutputStream(bob.getOutputStream()).writeUTF("hi");
      formShowing("bob: hi\n");
    }
  }

  @Test
  public void receiveHidesJcomStringsAndTellsOfLostConnection() throws IOException {
    // Run by the test itself, so it can send JCOM strings that the real server never sends to a
    // chatting client.
    try (ServerSocket scripted = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      connect("127.0.0.1", "" + scripted.getLocalPort(), "dora");
      try (Socket s = scripted.accept()) {
        assertEquals("dora", read(s));
        DataOutputStream out = new DataOutputStream(s.getOutputStream());
        out.writeUTF("JCOM_UserAccepted");
        out.writeUTF("hello");
        out.writeUTF("JCOM_Ping");
        // Neither the accept reply nor the ping may show; only the plain line reaches the form.
        Form chat = formShowing("hello\n");
        // Gives the ping time to arrive, so the exact compare below proves it added nothing to the
        // text.
        sleep(300);
        assertEquals("hello\n", ((StringItem) chat.get(0)).getText());
      }
      // Closing the accepted socket at the end of the try makes the MIDlet's read fail, which it
      // reports on the form.
      formShowing("Error:\nConnection to server lost.\n");
    }
  }

  @Test
  public void writeSendsTextAndBackSendsNothing() throws IOException {
    try (Socket bob = await("bob logged in", () -> member("bob"))) {
      connect("127.0.0.1", port, "emil");
      Form chat = formShowing("User accepted.");
      press("Write");
      shown("MChat Write", TextBox.class).setString("not this");
      press("Back");
      // Back must return to this same chat form instance.
      await("chat form", () -> display().getCurrent() == chat ? chat : null);
      press("Write");
      shown("MChat Write", TextBox.class).setString("hello");
      press("Send");
      await("chat form", () -> display().getCurrent() == chat ? chat : null);
      // This is the first string bob receives, so the text discarded with Back never reached the
      // server, which would have relayed it first.
      assertEquals("emil: hello", read(bob));
    }
  }

  @Test
  public void leaveClosesConnectionAndReturnsLoginForm() throws IOException {
    connect("127.0.0.1", port, "finn");
    formShowing("User accepted.");
    press("Exit");
    loginForm();
    // Logging in as finn succeeds only after the server has dropped the MIDlet's connection and
    // freed the nick; the probe socket is closed at once.
    await("finn free again", () -> member("finn")).close();

    try (ServerSocket scripted = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      connect("127.0.0.1", "" + scripted.getLocalPort(), "finn");
      // The scripted server never answers the nick, so the MIDlet keeps waiting until Cancel.
      formShowing("logging in ...");
      try (Socket s = scripted.accept()) {
        assertEquals("finn", read(s));
        press("Cancel");
        // Cancel returns the very login form created at start, not a new one.
        assertSame(midlet.formLog, loginForm());
        try {
          // Reaching end of stream proves the MIDlet closed its socket; any string read instead
          // fails the test.
          read(s);
          throw new AssertionError("still open");
        } catch (EOFException closed) {
        }
      }
    }
  }
}
