package com.eg;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.util.ArrayList;

/**
 * Posts to the manager on its own thread, started by the constructor, so that callers can poll
 * done and give up after their own time-out. code is the HTTP response code, 0 when the exchange
 * failed.
 */
public class ConnectionThread extends Thread {

	/**
	 * code stays 0 and data stays null when any step of the exchange throws.
	 */
	public int code = 0;
	public ArrayList data = null;
	public boolean done = false;

	private HttpURLConnection con;
	private boolean asObject;
	private ArrayList lines;
	private ArrayList objects;
	private boolean readData;

	/**
	 * Posts postData (as lines, or as one object) and reads the response lines into data.
	 */
	public ConnectionThread(HttpURLConnection con, boolean asObject, ArrayList postData) {
		// The same list is passed as both lines and objects, so either way of posting sends
		// postData.
		this(con, asObject, null, false, postData, postData, true);
	}

	/**
	 * readData decides whether the response body is read into data or left on the connection.
	 */
	public ConnectionThread(HttpURLConnection con, boolean asObject, String unused, boolean unusedFlag,
			ArrayList lines, ArrayList objects, boolean readData) {
		this.con = con;
		this.asObject = asObject;
		this.lines = lines;
		this.objects = objects;
		this.readData = readData;
		// The thread starts here, so the connection must be fully set up before the constructor is
		// called.
		start();
	}

	/**
	 * Posts and takes the response code only; the caller reads the body from the connection.
	 */
	public ConnectionThread(HttpURLConnection con, boolean asObject, String unused, boolean unusedFlag,
			ArrayList lines, ArrayList objects, int unusedInt) {
		this(con, asObject, unused, unusedFlag, lines, objects, false);
	}

	public void run() {
		try {
			OutputStream out = con.getOutputStream();
			if (asObject) {
				ObjectOutputStream oos = new ObjectOutputStream(out);
				oos.writeObject(objects);
				oos.flush();
			} else {
				PrintWriter pw = new PrintWriter(new OutputStreamWriter(out, "UTF-8"));
				for (int i = 0; lines != null && i < lines.size(); i++) {
					pw.println(lines.get(i));
				}
				pw.flush();
			}
			// Closing the output completes the request body, and only then can the response code
			// be read.
			out.close();
			// An error status still sets code, but getInputStream then throws, so data stays null.
			code = con.getResponseCode();
			if (readData) {
				ArrayList response = new ArrayList();
				BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
				for (String line = br.readLine(); line != null; line = br.readLine()) {
					response.add(line);
				}
				br.close();
				// data is assigned only after the whole body is read, so a poller never sees a
				// partial list.
				data = response;
			}
		} catch (Exception e) {
		} finally {
			// done is set on every path, success or failure, so a poller always sees the end.
			done = true;
		}
	}
}
