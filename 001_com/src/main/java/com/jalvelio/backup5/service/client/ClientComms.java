package com.jalvelio.backup5.service.client;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;

/**
 * Manages the remote comms to the backup5 service. Most public methods
 * throw IOExceptions so it is important that they be handled by the caller.
 */
public class ClientComms {

	Socket s;
	InputStream in;
	OutputStream out;
	BufferedReader reader;
	BufferedWriter writer;
	DataInputStream din;
	DataOutputStream dout;


	/**
	 * Open a service communication link
	 */
	public ClientComms(String server, int port) throws IOException {
		s = new Socket(server, port);
		// Every blocking read gives up after 10 seconds with a SocketTimeoutException, which is an
		// InterruptedIOException.
		s.setSoTimeout(10000);
		out = s.getOutputStream();
		in = s.getInputStream();
		// All readers and writers wrap the same socket streams, so each reply must be read through
		// the wrapper that matches its format.
		reader = new BufferedReader(new InputStreamReader(in));
		din = new DataInputStream(in);
		dout = new DataOutputStream(out);
		writer = new BufferedWriter(new OutputStreamWriter(out));

		try {
			//check that service is correct
			int i;
			// Bytes are skipped up to the '>' greeting. If the stream ends first, MONITOR is still
			// sent, and the following read gets -1 and fails the check.
			while ((i = in.read()) > -1) {
				//wait for protocol indicator
				if (i == '>') {
					break;
				}
			}
			writer.write("MONITOR\r\n");
			writer.flush();
			// The service answers MONITOR with the single byte 1.
			if (in.read() != 1) {
				throw new IOException("service protocol mismatch");
			}
		} catch (IOException e) {
			try {
				s.close();
			} catch (IOException ce) {
				// keep the original exception
			}
			throw e;
		}
	}

	/**
	 * signal immediate backup
	 */
	synchronized public void backupNow() throws IOException {
		// Each request is a one-byte command code. Commands like this one get no reply. Methods
		// are synchronized so a command and its reply are never interleaved with another caller's.
		out.write(1);
	}

	/**
	 * cancel a process
	 */
	synchronized public void cancelProcess() throws IOException {
		out.write(4);
	}


	/**
	 * Disconnect from the backup5 service
	 */
	synchronized public void disconnect() {
		try {
			s.close();
		} catch (java.io.IOException ioe) {
			ioe.printStackTrace();
		}
	}

	/**
	 * get the current progress maximum, used by the client
	 */
	synchronized public int getCurrentMax() throws IOException {
		out.write(11);
		// Integer replies are 4-byte big-endian values.
		return din.readInt();
	}

	/**
	 * get the main progress description display string
	 */
	synchronized public String getCurrentMessage() throws IOException {
		out.write(2);
		// Text replies are one line; readLine returns null at end of stream.
		return reader.readLine();

	}

	/**
	 * get the current process string
	 */
	synchronized public String getCurrentProcess() throws IOException {
		out.write(3);
		return reader.readLine();

	}

	/**
	 * get the current progress value, used by the client as it is incremented
	 */
	synchronized public int getCurrentVal() throws IOException {
		out.write(12);
		return din.readInt();
	}

	/**
	 * returns the last backup description message
	 */
	synchronized public String getLastBackupMessage() throws IOException {
		out.write(8);
		return reader.readLine();
	}

	/**
	 * get the current main progress maximum
	 */
	synchronized public int getProgressMax() throws IOException {
		out.write(5);
		return din.readInt();
	}

	/**
	 * get a indexed progress message or string i-th
	 */
	synchronized public String getProgressMessage(int i) throws IOException {
		out.write(9);
		// The message index follows the command byte as a 4-byte int.
		dout.writeInt(i);
		return reader.readLine();
	}

	/**
	 * get the current message count
	 */
	synchronized public int getProgressMessageCount() throws IOException {
		out.write(10);
		return din.readInt();
	}

	/**
	 * get the current main progress value
	 */
	synchronized public int getProgressVal() throws IOException {
		out.write(6);
		return din.readInt();
	}

	/**
	 * get the current task identifier
	 */
	synchronized public int getTaskId() throws IOException {
		out.write(7);
		return din.readInt();
	}

	/**
	 * get the current transaction state
	 */
	synchronized public int getTransactionState() throws IOException {
		out.write(16);
		return din.readInt();
	}

	/**
	 * start the remote management service
	 */
	synchronized public String startRPCServer() throws IOException {
		out.write(15);
		return reader.readLine();
	}

	/**
	 * stop the remote management service
	 */
	synchronized public void stopRPCServer() throws IOException {
		out.write(14);
	}

	/**
	 * stop the backup5 service
	 */
	synchronized public void stopService() throws IOException {
		out.write(13);
	}
}
