/*
 * Wraps one TCP socket to a server and runs request/response exchanges over it in a
 * length-prefixed binary format, using DataOutputStream and DataInputStream. execute writes the
 * action code, the parameter count and each parameter (file contents or a byte array) behind a
 * long length. It then reads the reply's action code and parameters back into the same list.
 * verifySocket sends a probe value and expects the same value echoed back. reConnect replaces the
 * socket and streams with a new connection to the same host and port, and close sends a final int
 * before closing.
 */
package com.syrorex.isecurity2_0.client.conn;

import com.syrorex.isecurity2_0.ISecurityAPI;
import com.syrorex.isecurity2_0.ISecurityException;
import com.syrorex.isecurity2_0.ISecuritySocketException;
import com.syrorex.isecurity2_0.Parameter;
import com.syrorex.isecurity2_0.client.util.Log;
import com.syrorex.isecurity2_0.util.TimedSocket;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;

/**
 * Socket connection used by the client.
 */
public class ClientSocket {
	private Socket socket = null;
	/**
	 * Action code of the last request; after receive it holds the action code of the reply.
	 */
	private int actID = 0;
	/**
	 * id of the owning connection, shown in the log messages
	 */
	private int father = 0;
	private DataInputStream inStream = null;
	private DataOutputStream outStream = null;
	private String ip = null;
	private int port = 0;
	/**
	 * Read timeout in milliseconds, applied to the socket after both connect and reconnect.
	 */
	private int tomsec = 0;
	private String propName = null;

	private final static int iniTO = 5000; // timeout for connecting or reconnecting.

	private Log log = null;

	protected ClientSocket(String prop, String ip, int port, int toMSec,
			int father) throws ISecurityException {
		try {
			/**
			 * In log mode 1 the thread id is appended to the log name to
			 * separate the logs of different connections.
			 */
			String logAppendName = "";
			if (ClientEnv.getLogMode() == ClientEnv.LOG_EACH_CHECKPOOL_EACH_CONN) {
				logAppendName = Log.getLogFileNameGap();
			}

			this.log = Log
					.getLog("isec" + Log.getLogFileNameGap() + "conn"
							+ logAppendName, "ClientSocket");
			this.father = father;
			this.ip = ip;
			this.port = port;
			this.tomsec = toMSec;

			// Connecting is limited to iniTO ms; linger with zero time makes close reset the
			// connection at once, and TCP_NODELAY sends small writes without delay.
			this.socket = TimedSocket.getSocket(this.ip, this.port, iniTO);
			this.socket.setSoLinger(true, 0);
			this.socket.setSoTimeout(this.tomsec);
			this.socket.setTcpNoDelay(true);
			this.inStream = new DataInputStream(this.socket.getInputStream());
			this.outStream = new DataOutputStream(this.socket
					.getOutputStream());

			this.socket.setSoTimeout(toMSec);

			this.propName = prop;
		} catch (Exception ex) {
			// Any failure is rethrown as ISecurityException carrying only the message.
			throw new ISecurityException(ex.getMessage());
		}
	}

	protected void execute(int action, ArrayList parms) throws IOException,
			ISecuritySocketException {
		// Uses the owning connection id given at construction in the log prefix.
		execute(action, parms, this.father);
	}

	protected void execute(int action, ArrayList parms, int father)
			throws IOException, ISecuritySocketException {

		this.actID = action;

		String m = "[" + propName + "]conn[" + father + "]socket[" + hashCode()
				+ "] execute(" + this.port + ") action[" + this.actID + "]";

		// send parameter
		try {
			log.debug(m, "send()..");
			send(parms);

			// get messages
			log.debug(m, "receive()..");
			// receive clears and refills parms, so after execute the list holds the reply and no
			// longer the request.
			receive(parms);

			log.debug(m, "receive() done");
		} catch (SocketException ioex) {
			// socket exceptions are reported as ISecuritySocketException
			throw new ISecuritySocketException(ioex.getMessage());
		}
	}

	protected int getAction() {
		return this.actID;
	}

	protected void verifySocket() throws ISecurityException {
		String m = "[" + hashCode() + "] verifySocket(" + ip + ")(" + port
				+ ") ";
		int tomsec = 0;

		try {
			// The old read timeout is kept so it can be restored after the 2000 ms probe.
			tomsec = this.socket.getSoTimeout();
			this.socket.setSoTimeout(2000); // const 2000
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		try {

			outStream.writeInt(ISecurityAPI.OP_VERIFY_SOCKET);
			outStream.flush();
			int rsp = inStream.readInt();

			// The old timeout is restored only on success; any other reply or error throws
			// "Connection is closed !".
			if (rsp == ISecurityAPI.OP_VERIFY_SOCKET) {
				socket.setSoTimeout(tomsec);
				return;
			}
		} catch (Exception ex) {
			log.debug(m, "verify ex[" + ex + "]");
		}
		throw new ISecurityException("Connection is closed !");
	}

	/**
	 * Wire format: int action, int count, then for each parameter a long length and its bytes. A
	 * file must exist and be at most 10240000 bytes, and is copied in 10240-byte chunks; a null or
	 * empty path throws IOException.
	 */
	private void send(ArrayList parms) throws IOException {
		this.outStream.writeInt(this.actID);
		this.outStream.writeInt(parms.size());

		for (int i = 0; i < parms.size(); i++) {

			Parameter obj = (Parameter) parms.get(i);
			if (obj.parmType == Parameter.PARM_FILE) {
				if (obj.filePath != null && !obj.filePath.equals("")) {
					File file = new File(obj.filePath);
					if (!file.isFile()) {
						throw new IOException("File is invalid !");
					}

					/**
					 * @todo maybe no limit
					 */
					if (file.length() > 10240000) {
						throw new IOException("File size is too large !");
					}

					this.outStream.writeLong(file.length());
					FileInputStream fis = new FileInputStream(file);
					byte[] inData = new byte[10240];
					int readLen = 0;
					while ((readLen = fis.read(inData)) > 0) {
						outStream.write(inData, 0, readLen);
					}
					fis.close();
				} else {
					throw new IOException("File Path is invalid !");
				}
			} else { // byte
				this.outStream.writeLong(obj.data.length);
				this.outStream.write(obj.data, 0, obj.data.length);
			}
		}
		this.outStream.flush();
	}

	private void receive(ArrayList parms) throws IOException {
		this.actID = this.inStream.readInt();
		parms.clear();
		int argNum = this.inStream.readInt();

		for (int i = 0; i < argNum; i++) {
			Parameter obj = new Parameter();
			obj.parmType = Parameter.PARM_BYTES;
			// read the whole block before going on
			long dataLen = this.inStream.readLong();
			// Lengths outside 0..Integer.MAX_VALUE are rejected before any allocation, and every
			// received parameter is marked PARM_BYTES.
			if (dataLen < 0 || dataLen > Integer.MAX_VALUE) {
				throw new IOException("Invalid data length !");
			}
			obj.data = readBlock((int) dataLen);

			parms.add(obj);
		}
	}

	/**
	 * The buffer is capped at 10240 bytes. A block that fits is read whole with readFully (length
	 * 0 gives an empty array). Larger blocks are read in chunks, so 25000 bytes arrive as reads of
	 * up to 10240, 10240 and 4520 bytes. A stream that ends early throws EOFException.
	 */
	private byte[] readBlock(int dataLen) throws IOException {
		byte[] buf = new byte[Math.min(dataLen, 10240)];
		if (dataLen == buf.length) {
			this.inStream.readFully(buf);
			return buf;
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream(buf.length);
		int remaining = dataLen;
		while (remaining > 0) {
			int readLen = this.inStream.read(buf, 0, Math.min(buf.length, remaining));
			if (readLen < 0) {
				throw new EOFException("Unexpected end of stream");
			}
			bos.write(buf, 0, readLen);
			remaining -= readLen;
		}
		return bos.toByteArray();
	}

	protected void close() {
		try {
			// Failures while writing this final int or closing the streams are ignored, so the
			// socket itself is still closed below.
			this.outStream.writeInt(0x6e);
			this.outStream.flush();

			this.inStream.close();
			this.outStream.close();
		} catch (Exception ex) {
		}

		try {
			this.socket.close();
		} catch (Exception ex) {
		}
	}

	/**
	 * The old streams and socket are closed with errors ignored; the new socket gets the same
	 * options as in the constructor, while propName and father stay unchanged.
	 */
	protected void reConnect() throws ISecurityException {
		try {
			this.outStream.close();
			this.inStream.close();
		} catch (Exception ex) {
		}

		try {
			this.socket.close();
		} catch (Exception ex) {
		}

		try {
			this.socket = TimedSocket.getSocket(this.ip, this.port, iniTO);
			this.socket.setSoLinger(true, 0);
			this.socket.setSoTimeout(this.tomsec);
			this.socket.setTcpNoDelay(true);
			this.inStream = new DataInputStream(this.socket.getInputStream());
			this.outStream = new DataOutputStream(this.socket
					.getOutputStream());

			this.socket.setSoTimeout(tomsec);
		} catch (Exception ex1) {
			throw new ISecurityException(ex1.getMessage());
		}
	}

	/**
	 * Frees the socket resources when garbage collected.
	 */
	protected void finalize() throws Throwable {
		// close swallows its own exceptions, so super.finalize still runs when the socket is
		// already closed.
		this.close();
		super.finalize();
	}

	protected String getPropertyName() {
		return this.propName;
	}
}
