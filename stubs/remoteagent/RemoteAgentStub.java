/*
 * STAND-IN for the remote agent, the server that takes the VM agent's data. It is not the real
 * remote agent: it only prints what it receives, so the VM agent can be run and tried here.
 *
 *   java -cp target/egvmagent.jar stubs/remoteagent/RemoteAgentStub.java listen PORT
 *       takes pushes from a PUSH-mode agent (the header made by EgCrypt.oldencrypt, the machine
 *       header, the table of command to output), prints them and answers with a String
 *   java -cp target/egvmagent.jar stubs/remoteagent/RemoteAgentStub.java pull HOST PORT COMMAND
 *       sends one command to a PULL-mode agent and prints the output list that comes back
 */
import com.eg.EgCrypt;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public class RemoteAgentStub {

	public static void main(String[] args) throws Exception {
		if (args.length == 2 && args[0].equals("listen")) {
			listen(Integer.parseInt(args[1]));
		} else if (args.length == 4 && args[0].equals("pull")) {
			pull(args[1], Integer.parseInt(args[2]), args[3]);
		} else {
			System.out.println("Usage: RemoteAgentStub listen PORT | pull HOST PORT COMMAND");
		}
	}

	private static void listen(int port) throws Exception {
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		System.out.println("Remote agent stand-in listening on 127.0.0.1:" + port);
		while (true) {
			Socket socket = server.accept();
			try {
				ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
				EgCrypt.setCryptMode(0);
				String header = EgCrypt.decrypt((String) in.readObject());
				String machineHeader = (String) in.readObject();
				Hashtable outputs = (Hashtable) in.readObject();
				header = header.substring(header.indexOf(":") + 1);
				int separator = header.indexOf("^#~");
				System.out.println("==== push from component " + header.substring(0, separator)
						+ ", VM " + header.substring(separator + 3));
				System.out.println(machineHeader);
				for (Iterator it = outputs.keySet().iterator(); it.hasNext();) {
					String cmd = (String) it.next();
					System.out.println("---- " + cmd);
					printOutput((ArrayList) outputs.get(cmd));
				}
				ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
				out.writeObject("received " + outputs.size() + " outputs");
				out.flush();
			} catch (Exception e) {
				System.out.println("bad push: " + e);
			} finally {
				socket.close();
			}
		}
	}

	private static void pull(String host, int port, String cmd) throws Exception {
		Socket socket = new Socket(host, port);
		ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
		out.writeObject(cmd);
		out.flush();
		ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
		printOutput((ArrayList) in.readObject());
		socket.close();
	}

	// an output is [stdout lines, stderr lines], or an empty list when the command timed out
	private static void printOutput(ArrayList output) {
		if (output.isEmpty()) {
			System.out.println("(no output)");
		}
		for (int i = 0; i < output.size(); i++) {
			Object part = output.get(i);
			if (part instanceof ArrayList) {
				for (int j = 0; j < ((ArrayList) part).size(); j++) {
					System.out.println((i == 1 ? "stderr: " : "") + ((ArrayList) part).get(j));
				}
			} else {
				System.out.println(part);
			}
		}
	}
}
