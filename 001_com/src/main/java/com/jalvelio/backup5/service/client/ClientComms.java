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

import com.jalvelio.backup5.service.ServiceCommands;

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
		out.write(ServiceCommands.BACKUP_NOW);
	}

	/**
	 * cancel a process
	 */
	synchronized public void cancelProcess() throws IOException {
		out.write(ServiceCommands.CANCEL_PROCESS);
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
		out.write(ServiceCommands.GET_CURRENT_PROGRESS_MAX);
		// Integer replies are 4-byte big-endian values.
		return din.readInt();
	}

	/**
	 * get the main progress description display string
	 */
	synchronized public String getCurrentMessage() throws IOException {
		out.write(ServiceCommands.GET_CURRENT_MESSAGE);
		// Text replies are one line; readLine returns null at end of stream.
		return reader.readLine();

	}

	/**
	 * get the current process string
	 */
	synchronized public String getCurrentProcess() throws IOException {
		out.write(ServiceCommands.GET_MESSAGE);
		return reader.readLine();

	}

	/**
	 * get the current progress value, used by the client as it is incremented
	 */
	synchronized public int getCurrentVal() throws IOException {
		out.write(ServiceCommands.GET_CURRENT_PROGRESS_VAL);
		return din.readInt();
	}

	/**
	 * returns the last backup description message
	 */
	synchronized public String getLastBackupMessage() throws IOException {
		out.write(ServiceCommands.GET_LAST_BACKUP_MESSAGE);
		return reader.readLine();
	}

	/**
	 * get the current main progress maximum
	 */
	synchronized public int getProgressMax() throws IOException {
		out.write(ServiceCommands.GET_PROGRESS_MAX);
		return din.readInt();
	}

	/**
	 * get a indexed progress message or string i-th
	 */
	synchronized public String getProgressMessage(int i) throws IOException {
		out.write(ServiceCommands.GET_PROGRESS_MESSAGE);
		// The message index follows the command byte as a 4-byte int.
		dout.writeInt(i);
		return reader.readLine();
	}

	/**
	 * get the current message count
	 */
	synchronized public int getProgressMessageCount() throws IOException {
		out.write(ServiceCommands.GET_PROGRESS_MESSAGE_COUNT);
		return din.readInt();
	}

	/**
	 * get the current main progress value
	 */
	synchronized public int getProgressVal() throws IOException {
		out.write(ServiceCommands.GET_PROGRESS_VAL);
		return din.readInt();
	}

	/**
	 * get the current task identifier
	 */
	synchronized public int getTaskId() throws IOException {
		out.write(ServiceCommands.GET_TASK_ID);
		return din.readInt();
	}

	/**
	 * get the current transaction state
	 */
	synchronized public int getTransactionState() throws IOException {
		out.write(ServiceCommands.GET_TRANSACTION_STATE);
		return din.readInt();
	}

	/**
	 * start the remote management service
	 */
	synchronized public String startRPCServer() throws IOException {
		out.write(ServiceCommands.START_RPC_SERVER);
		return reader.readLine();
	}

	/**
	 * stop the remote management service
	 */
	synchronized public void stopRPCServer() throws IOException {
		out.write(ServiceCommands.STOP_RPC_SERVER);
	}

	/**
	 * stop the backup5 service
	 */
	synchronized public void stopService() throws IOException {
		out.write(ServiceCommands.STOP_SERVICE);
	}
}
