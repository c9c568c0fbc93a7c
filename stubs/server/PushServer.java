package server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the push server that the app's push client (org.elderen.takeaway.client) connects
 * to, on 127.0.0.1:5222 as res/raw/elderen.properties says. One UTF-8 line each way: a client sends
 * "REGISTER app_id" and then receives "title\ttext" for every message; a connection that sends
 * "SEND title\ttext" has that message sent to every registered client and gets back how many.
 * Start:  java -cp target/classes server.PushServer
 * Send:   java -cp target/classes server.PushServer TITLE TEXT
 */
public class PushServer {
	public static final int PORT = 5222;

	private final List<Writer> clients = new CopyOnWriteArrayList<Writer>();

	public PushServer(int port) throws IOException {
		final ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		new Thread(new Runnable() {
			public void run() {
				while (true) {
					try {
						final Socket socket = server.accept();
						new Thread(new Runnable() {
							public void run() {
								serve(socket);
							}
						}).start();
					} catch (IOException e) {
						return;
					}
				}
			}
		}).start();
	}

	private void serve(Socket socket) {
		try {
			String line = new BufferedReader(new InputStreamReader(socket.getInputStream(),
					StandardCharsets.UTF_8)).readLine();
			Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
			if (line != null && line.startsWith("REGISTER ")) {
				clients.add(out);
			} else if (line != null && line.startsWith("SEND ")) {
				out.write(send(line.substring(5)) + "\n");
				out.flush();
				socket.close();
			} else {
				socket.close();
			}
		} catch (IOException e) {
			System.err.println("push: " + e);
		}
	}

	/** Sends the message to every registered client and gives how many it reached. */
	public int send(String title, String text) {
		return send(title + "\t" + text);
	}

	private synchronized int send(String message) {
		int reached = 0;
		for (Writer client : clients) {
			try {
				client.write(message + "\n");
				client.flush();
				reached++;
			} catch (IOException e) {
				clients.remove(client);
			}
		}
		return reached;
	}

	public int clients() {
		return clients.size();
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			new PushServer(PORT);
			System.out.println("push server on 127.0.0.1:" + PORT);
			return;
		}
		Socket socket = new Socket(InetAddress.getLoopbackAddress(), PORT);
		Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
		out.write("SEND " + args[0] + "\t" + args[1] + "\n");
		out.flush();
		System.out.println("sent to " + new BufferedReader(new InputStreamReader(
				socket.getInputStream(), StandardCharsets.UTF_8)).readLine() + " client(s)");
		socket.close();
	}
}
