/*
 * Stand-in for the chat server that the MChat MIDlet talks to, which can't be had; written from the
 * MIDlet's calls alone. Start: java stubs/ChatServer.java [port] (5123 by default).
 *
 * Every string is one writeUTF/readUTF. A client's first string is its nick: the reply is
 * JCOM_UserAccepted when it is not empty and no connected client has it, else JCOM_UserRejected.
 * After that each string a client sends goes to every logged-in client as "nick: text". A client
 * that disconnects frees its nick.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;

public class ChatServer {

  /** The logged-in clients by nick; writes to them are made while holding this map. */
  private static final Map<String, DataOutputStream> clients = new LinkedHashMap<>();

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 5123;
    try (ServerSocket server = new ServerSocket(port)) {
      System.out.println("Chat server stand-in listening on port " + port);
      while (true) {
        Socket socket = server.accept();
        new Thread(() -> serve(socket)).start();
      }
    }
  }

  private static void serve(Socket socket) {
    String nick = null;
    try (socket) {
      DataInputStream in = new DataInputStream(socket.getInputStream());
      DataOutputStream out = new DataOutputStream(socket.getOutputStream());
      String wanted = in.readUTF();
      synchronized (clients) {
        boolean free = !wanted.isEmpty() && !clients.containsKey(wanted);
        // Answered while holding the map, so no chat line can reach the client before the reply.
        send(out, free ? "JCOM_UserAccepted" : "JCOM_UserRejected");
        if (!free)
          return;
        nick = wanted;
        clients.put(nick, out);
      }
      while (true) {
        String line = nick + ": " + in.readUTF();
        synchronized (clients) {
          for (DataOutputStream client : clients.values())
            send(client, line);
        }
      }
    } catch (IOException e) {
      // The client left; its nick is freed below.
    } finally {
      if (nick != null)
        synchronized (clients) {
          clients.remove(nick);
        }
    }
  }

  /** A client that can't be written to is left to its own thread, which frees its nick. */
  private static void send(DataOutputStream out, String s) {
    try {
      out.writeUTF(s);
      out.flush();
    } catch (IOException e) {
      // See above.
    }
  }
}
