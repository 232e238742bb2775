/*
 * Wraps a Connection's socket as a line reader and a PrintStream writer. send queues each string
 * and, while the channel is open, writes every queued string in order as its own line. readLines
 * returns one batch of incoming lines. Once the stream ends or a read fails, open stays false, so
 * isOpen is false from then on.
 */
package app.transport;

import app.connection.Connection;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Channel {

	private final BufferedReader reader;
	private final PrintStream writer;
	private boolean open = true;
	private Queue<String> outbox = new ConcurrentLinkedQueue<>();
	private final Connection link;

	public Channel(final Connection s) throws IOException {
		link = s;
		reader = new BufferedReader(new InputStreamReader(link.socket.getInputStream()));
		writer = new PrintStream(link.socket.getOutputStream());
	}

	public void send(String s) {
		outbox.add(s);
		// While the channel is closed, strings stay in the outbox.
		if (!isOpen()) return;
		if (outbox.isEmpty()) return;
		while (true) {
			String t = outbox.poll();
			if (t == null) break;
			writer.println(t);
			Log.d(getClass().getName(), "sendOutputToBlumifant (" + t + ")");
		}
	}

	public void flush() {
	}

	public boolean isOpen() {
		return link.socket != null && link.socket.isConnected() && reader != null && writer != null && open;
	}

	// Reads lines up to and including the first one that contains "FR".
	public ArrayList<String> readLines() {
		String line;
		ArrayList<String> lines = new ArrayList<>();
		if (!isOpen()) return lines;
		try {
			while (true) {
				line = reader.readLine();
				if (line == null) {
					// end of stream
					open = false;
					return lines;
				}
				lines.add(line);
				if (!isOpen()) return lines;
				// Matches 'FR' anywhere in the line, and the marker line itself is the last
				// element of the batch.
				if (line.contains("FR")) return lines;
			}
		} catch (IOException e) {
			e.printStackTrace();
			open = false;
		}
		return lines;
	}
}
