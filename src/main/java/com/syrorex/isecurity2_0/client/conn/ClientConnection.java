package com.syrorex.isecurity2_0.client.conn;

import com.syrorex.isecurity2_0.ISecurityAPI;
import com.syrorex.isecurity2_0.ISecurityAlgorithmException;
import com.syrorex.isecurity2_0.ISecurityCertNotFoundException;
import com.syrorex.isecurity2_0.ISecurityCryptoException;
import com.syrorex.isecurity2_0.ISecurityDataNotFoundException;
import com.syrorex.isecurity2_0.ISecurityDownloadFormatException;
import com.syrorex.isecurity2_0.ISecurityException;
import com.syrorex.isecurity2_0.ISecurityExpiredException;
import com.syrorex.isecurity2_0.ISecurityFileNotFoundException;
import com.syrorex.isecurity2_0.ISecurityFormatException;
import com.syrorex.isecurity2_0.ISecurityImplementException;
import com.syrorex.isecurity2_0.ISecurityInputFormatException;
import com.syrorex.isecurity2_0.ISecurityIssuerNotFoundException;
import com.syrorex.isecurity2_0.ISecurityIssuerVerifyException;
import com.syrorex.isecurity2_0.ISecurityKeyExistException;
import com.syrorex.isecurity2_0.ISecurityKeyLengthException;
import com.syrorex.isecurity2_0.ISecurityKeyNotFoundException;
import com.syrorex.isecurity2_0.ISecurityKeyPairNotMatchException;
import com.syrorex.isecurity2_0.ISecurityKeyTypeException;
import com.syrorex.isecurity2_0.ISecurityMemoryException;
import com.syrorex.isecurity2_0.ISecurityNoPrivateKeyException;
import com.syrorex.isecurity2_0.ISecurityNoPrivilegeException;
import com.syrorex.isecurity2_0.ISecurityNoPublicKeyException;
import com.syrorex.isecurity2_0.ISecurityNotRegisterException;
import com.syrorex.isecurity2_0.ISecurityOperationException;
import com.syrorex.isecurity2_0.ISecurityOthersException;
import com.syrorex.isecurity2_0.ISecurityParameterException;
import com.syrorex.isecurity2_0.ISecurityPasswordException;
import com.syrorex.isecurity2_0.ISecurityReferenceValidException;
import com.syrorex.isecurity2_0.ISecurityRevokedException;
import com.syrorex.isecurity2_0.ISecuritySignatureValidException;
import com.syrorex.isecurity2_0.ISecuritySocketException;
import com.syrorex.isecurity2_0.ISecuritySuspendException;
import com.syrorex.isecurity2_0.ISecurityTemplateFormatException;
import com.syrorex.isecurity2_0.ISecurityURLException;
import com.syrorex.isecurity2_0.ISecurityUploadFormatException;
import com.syrorex.isecurity2_0.ISecurityVerifyException;
import com.syrorex.isecurity2_0.Parameter;
import com.syrorex.isecurity2_0.client.util.Log;

import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Each object represent a single iSecurity client connection.
 * 
 */
public class ClientConnection
{

	// define connection pool status
	public static final byte	CONN_INIT				= 1;

	public static final byte	CONN_NORMAL				= 1;

	public static final byte	CONN_CLOSED				= 6;

	public static final byte	CONN_CRASH				= 7;

	// default char set used to decode result messages
	private final static String	DEFAULT_MSG_ENCODING	= "big5";

	private ClientSocket		conn					= null;

	private ArrayList			parms					= null;

	private int					connActionID			= 0;

	private long				lastActionTime;

	private int					port					= 0;

	private String				propName				= null;

	private byte				connStatus				= CONN_INIT;

	private Log					log						= null;

	/**
	 * construct method
	 * 
	 * @param prop
	 * @param ip
	 * @param port
	 * @param soTOMSec
	 * @roseuid 409DF9200064
	 */
	protected ClientConnection(String prop, String ip, int port, int soTOMSec) throws ISecurityException
	{
		String logAppendName = "";
		// using different log file if set config mode output as double
		if (ClientEnv.getLogMode() == ClientEnv.LOG_EACH_CHECKPOOL_EACH_CONN)
		{
			logAppendName = Log.getLogFileNameGap();
		}
		// When log mode is 1, the separator is added twice, so connection logs go to a separately
		// named file.
		log = Log.getLog("isec" + Log.getLogFileNameGap() + "conn" + logAppendName, "ClientConnection");

		// The socket is opened before the fields are set. If it throws, no connection object is
		// created.
		conn = new ClientSocket(prop, ip, port, soTOMSec, this.hashCode());
		this.port = port;
		this.propName = prop;
		parms = new ArrayList();
		lastActionTime = System.currentTimeMillis();
		connStatus = CONN_NORMAL;
	}

	/**
	 * @param action
	 * @roseuid 409D43940353
	 */
	public void execute(int action) throws ISecurityException
	{
		connActionID = action;
		lastActionTime = System.currentTimeMillis();
		String m = "[" + propName + "]conn[" + this.hashCode() + "]port[" + port + "]" + " action[" + this.connActionID + "]";
		boolean retrySuccess = false;
		long beforeExecute = 0;
		if (parms == null)
			throw new ISecurityException("conn(" + this.hashCode() + ") parms is null");

		// OP_STOP_SERVER is always rejected before anything is sent.
		if (this.connActionID == ISecurityAPI.OP_STOP_SERVER)
		{
			// If the iSecurity do not in a oop engine mode, we can not get the
			// versionID.
			throw new ISecurityException("The ActionID is invalid !");
		}

		// OP_CERTDB_INSERT_ISEC_OPRT returns silently without sending unless
		// ClientEnv.isWriteTxLog is set.
		if (this.connActionID == ISecurityAPI.OP_CERTDB_INSERT_ISEC_OPRT)
		{
			// check if we need write the transaction log.
			if (!ClientEnv.isWriteTxLog)
				return;
		}

		// assign for retry
		int tmpActionID = this.connActionID;
		// Take a shallow copy of the inputs before sending. The call below sends this.parms and
		// the result pieces are then read back from that same list through getBytes. A retry
		// therefore needs this untouched copy to resend the original request.
		ArrayList tmpParms = (ArrayList) parms.clone();

		try
		{
			// ensure the connection's status is not CONN_CLOSED.
			if (connStatus == CONN_CLOSED)
			{
				throw new InterruptedIOException("connection status is CLOSED");
			}

			log.info(m, "execute socket[" + conn.hashCode() + "]...");
			beforeExecute = System.currentTimeMillis();
			// The action ID read back from the socket is a result code, not the requested action.
			// Codes above 100 mean success. Codes 100 or below are error codes, and the error text
			// is in the first result piece.
			conn.execute(this.connActionID, parms);

			// assign to local actID for ActionResult checking
			this.connActionID = conn.getAction();

			log.debug(m, "actID[" + connActionID + "] checkActionResult start");
			checkActionResult(this.connActionID);
			// if reach here, that is just the normal process
			log.info(m, "actID[" + connActionID + "] checkActionResult operation successful (spent "
					+ (System.currentTimeMillis() - beforeExecute) + " milliseconds)");
		} catch (Throwable et)
		{
			// After a failure, getActionId reports 1, the generic error code, rather than a stale
			// or success code.
			connActionID = 1;
			log.error(m, "checkActionResult, (spent " + (System.currentTimeMillis() - beforeExecute)
					+ " milliseconds) Throwable:" + et.getMessage());
			// check if this exception can retry or not
			this.checkRetryOrThrow(et, m);

			// the Throwable can retry, set properties
			HashMap mapUseSrv = new HashMap();
			mapUseSrv.put(propName, et.getMessage());
			ArrayList vecUsedSrv = new ArrayList();
			vecUsedSrv.add(propName);

			// cause this socket have exception,
			// it have to set connection status in case that
			// other threads will use this bad connection.
			// until the connection is closed or reconnect again,
			// the socket connection status will restore to NORMAL
			this.connStatus = CONN_CRASH;

			// retry in multi server mode
			if (ClientEnv.getSetupServerSize() > 1)
				retrySuccess = retryInSetupMultiServer(m, tmpActionID, tmpParms, et);
			else
				retrySuccess = retryInSetupSingelServer(m, tmpActionID, tmpParms, et);

			// check if retry success
			if (!retrySuccess)
			{
				// The socket exception type is kept, so callers can tell a transport failure apart
				// from other failed retries.
				if (et instanceof ISecuritySocketException)
					throw new ISecuritySocketException("operation fail during retry, first exception:" + et.getMessage());
				throw new ISecurityException("operation fail during retry, first exception:" + et.getMessage());
			}
		}
	}

	/**
	 * retry the operation
	 * 
	 * @param m
	 * @param tmpActionID
	 * @param tmpParms
	 * @param et
	 * @return
	 * @throws ISecurityException
	 */
	private boolean retryInSetupMultiServer(String m, int tmpActionID, ArrayList tmpParms, Throwable et) throws ISecurityException
	{
		ClientConnection otherConn = null;
		ArrayList vecUsedSrv = new ArrayList();
		vecUsedSrv.add(propName);
		boolean retrySuccess = false;

		long beforeExecute = 0;

		// max 10mins search other connection, if fail, use reconnect and retry
		// execute
		do
		{
			if (otherConn != null)
			{
				ClientEnv.returnConnection(otherConn);
			}
			try
			{
				// get another connection
				// in here, conn status may change
				otherConn = ClientEnv.getConnectionFromAnotherProperty(vecUsedSrv, true, true);
			} catch (ISecurityException isex)
			{
				log.error(m, "retry exception, during get connection [" + isex.getMessage() + "], last exception:"
						+ et.getMessage());
				// If no other server can supply a connection, fall back to reconnecting this
				// connection's own socket.
				return this.retryInSetupSingelServer(m, tmpActionID, tmpParms, et);
			}
			// Each server tried is recorded, so the next lookup skips servers that already failed.
			vecUsedSrv.add(otherConn.propName);
			// try to execute again
			this.connActionID = tmpActionID;
			// Resend from a fresh copy on every attempt, because each execute overwrites the list
			// with results. The results land in this.parms, so callers read them from this
			// connection, not from otherConn.
			this.parms = (ArrayList) tmpParms.clone();

			try
			{
				log.info(m, "retry execute socket[" + otherConn.conn.hashCode() + "]prop[" + otherConn.conn.getPropertyName()
						+ "]...");

				beforeExecute = System.currentTimeMillis();
				otherConn.conn.execute(this.connActionID, parms, this.hashCode());

				// assign to local actID for ActionResult checking
				this.connActionID = otherConn.conn.getAction();

				log.debug(m, "retry actID[" + this.connActionID + "] checkActionResult start");
				checkActionResult(connActionID);
				log.info(m, "retry actID[" + this.connActionID + "] checkActionResult operation successful (spent "
						+ (System.currentTimeMillis() - beforeExecute) + " milliseconds)");

				retrySuccess = true;
				// as soon as the retry operation is successful, get this
				// out of check loop
				break;

			} catch (Throwable et2)
			{
				connActionID = 1;

				log.error(m, "retry checkActionResult, (spent " + (System.currentTimeMillis() - beforeExecute)
						+ " milliseconds) Throwable:" + et.getMessage());

				// A non-retryable failure on another server propagates immediately. A retryable
				// one marks that connection crashed and the loop tries the next server.
				this.checkRetryOrThrow(et2, m);

				// the retry failed on this connection, mark it as crashed
				// before it is returned
				if (otherConn != null)
					otherConn.connStatus = ClientConnection.CONN_CRASH;

				// else:
				// continue retry:

			} finally
			{
				if (otherConn != null)
				{
					// clear other connection's property.
					// warning: if this line need be remarked, need consider if
					// the connection's
					// parms is null or not in returnConnection()
					otherConn.parms = new ArrayList();
					ClientEnv.returnConnection(otherConn);
				}
			}
			// otherwise continue
			// if no other port provide this action and exceed reconnect timeout
		} while (!isLastActionExpired(600000));

		return retrySuccess;
	}

	/**
	 * retry the operation
	 * 
	 * @param m
	 * @param tmpActionID
	 * @param tmpParms
	 * @param et
	 * @return
	 * @throws ISecurityException
	 */
	private boolean retryInSetupSingelServer(String m, int tmpActionID, ArrayList tmpParms, Throwable et)
			throws ISecurityException
	{
		long beforeExecute = 0;
		boolean retrySuccess = false;
		try
		{
			log.debug(m, "reConnect...");
			// If the reconnect fails, an exception is thrown instead of returning false, so the
			// caller's "operation fail during retry" message does not appear on this path.
			this.reConnect();
		} catch (ISecurityException isex)
		{
			log.error(m, "retry exception, during get connection [" + isex.getMessage() + "], last exception:"
					+ et.getMessage());
			throw new ISecurityException("retry fail in reconnect, last exception:" + et.getMessage());
		}

		// try to execute again
		this.connActionID = tmpActionID;
		this.parms = (ArrayList) tmpParms.clone();

		try
		{
			log.info(m, "retry execute socket[" + this.conn.hashCode() + "]prop[" + conn.getPropertyName() + "]...");

			beforeExecute = System.currentTimeMillis();

			conn.execute(this.connActionID, parms);

			// assign to local actID for ActionResult checking
			this.connActionID = conn.getAction();

			log.debug(m, "retry actID[" + this.connActionID + "] checkActionResult start");
			checkActionResult(connActionID);
			log.info(m, "retry actID[" + this.connActionID + "] checkActionResult operation successful (spent "
					+ (System.currentTimeMillis() - beforeExecute) + " milliseconds)");

			retrySuccess = true;

		} catch (Throwable et2)
		{
			connActionID = 1;

			log.error(m, "retry checkActionResult, (spent " + (System.currentTimeMillis() - beforeExecute)
					+ " milliseconds) Throwable:" + et.getMessage());

			// Errors on the single retry are never retried again. ISecurity exceptions pass
			// through unchanged, and anything else is wrapped.
			if (et2 instanceof ISecurityException)
				throw (ISecurityException) et2;

			et2.printStackTrace();
			throw new ISecurityException(et2.getMessage());
		}
		return retrySuccess;
	}

	/**
	 * check if this exception need to retry or not, if not, will throw it away.
	 * throw isecurityexception or socketexception
	 * 
	 * @param et
	 * @param um
	 * @throws ISecurityException
	 */
	private void checkRetryOrThrow(Throwable et, String um) throws ISecurityException
	{
		// idx = -1 until a retry reason is found
		int idx = -1;
		String m = um + " checkRetryOrThrow";
		// check reason
		if (et instanceof FileNotFoundException)
		{
			// final unable retry
			idx = 0;
			log.warn(m, "FileNotFoundException :" + et.getMessage());
			throw new ISecurityFileNotFoundException(et.getMessage());
		} else if (et instanceof ISecurityCryptoException)
		{
			idx = 1;
			log.warn(m, "ISecurityCryptoException :" + et.getMessage());
		} else if (et instanceof SocketException
				&& et.getMessage().indexOf("There is no process to read data written to a pipe") != -1)
		{
			// socket write to a broken pipe
			idx = 2;
			log.warn(m, "SocketException :" + et.getMessage());
		} else if (et instanceof InterruptedIOException && et.getMessage().indexOf("Read timed out") != -1)
		{
			idx = 3;
			log.warn(m, " InterruptedIOException :" + et.getMessage());
		} else if (et instanceof ISecuritySocketException)
		{
			log.warn(m, "ISecuritySocketException:" + et.toString());
			idx = 10;
		} else if (et instanceof ISecurityException)
		{
			log.warn(m, "ISecurityException :" + et.getMessage());
			// Retry among ISecurityExceptions depends on matching message substrings. If the
			// server or crypto layer rewords these messages, those failures stop being retried.
			String msg = et.getMessage();
			// modify this to give out a retry index
			// Note: this may need local message.
			if (msg.indexOf("A JSAFE_Session object is not available") != -1)
				idx = 4;
			else if (msg.indexOf("Vendor defined error") != -1)
				idx = 5;
			else if (msg.indexOf("ContentInfo.SIGNED_DATA create error") != -1)
				idx = 6;
			else if (msg.indexOf("Key not set to RSA private.") != -1)
				idx = 7;
			// other unknown, simply throw this exception outside
			else
			{
				if (et instanceof ISecurityException)
					throw (ISecurityException) et;
				else
					throw new ISecurityException(et.getMessage());
			}

		} else if (et instanceof OutOfMemoryError)
		{
			log.warn(m, "OutOfMemoryError");
			idx = 8;

		} else
		{
			// Throwable
			log.warn(m, "Throwable:" + et.toString());
			idx = 9;
		}
		log.debug(m, "can retry:" + idx);
	}

	/**
	 * To check the result data to find if it is error or normal result. If
	 * error, according to the internal errorID to throw matching ISecurity
	 * Exception.
	 * 
	 * @param actID the error's ID
	 * @roseuid 40A1ED3E0341
	 */
	protected void checkActionResult(int actID) throws ISecurityException
	{
		// Only IDs above 100 count as success. Codes 1 to 36 each map to one exception type. Any
		// other value of 100 or below, including 0 and negatives, becomes
		// ISecurityOthersException.
		if (actID > 100)
			return;

		String msg = "";
		try
		{
			// Error text is the first result piece, decoded as big5. If there are no result
			// pieces, getBytes throws and the exception is caught here. The same happens when
			// decoding fails. In both cases the exception is thrown with an empty message.
			msg = new String(this.getBytes(1), DEFAULT_MSG_ENCODING);
		} catch (Exception e)
		{
			log.warn("checkActionResult", "Encoding transform incorrect.");
		}

		if (actID == ISecurityException.EX_NONE)
			throw new ISecurityException(msg);
		else if (actID == ISecurityException.EX_Parameter)
			throw new ISecurityParameterException(msg);
		else if (actID == ISecurityException.EX_Memory)
			throw new ISecurityMemoryException(msg);
		else if (actID == ISecurityException.EX_Operation)
			throw new ISecurityOperationException(msg);
		else if (actID == ISecurityException.EX_CertNotFound)
			throw new ISecurityCertNotFoundException(msg);
		else if (actID == ISecurityException.EX_Format)
			throw new ISecurityFormatException(msg);
		else if (actID == ISecurityException.EX_IssuerNotFound)
			throw new ISecurityIssuerNotFoundException(msg);
		else if (actID == ISecurityException.EX_IssuerVerify)
			throw new ISecurityIssuerVerifyException(msg);
		else if (actID == ISecurityException.EX_Expired)
			throw new ISecurityExpiredException(msg);
		else if (actID == ISecurityException.EX_NotRegister)
			throw new ISecurityNotRegisterException(msg);
		else if (actID == ISecurityException.EX_Suspend)
			throw new ISecuritySuspendException(msg);
		else if (actID == ISecurityException.EX_Revoked)
			throw new ISecurityRevokedException(msg);
		else if (actID == ISecurityException.EX_NoPublicKey)
			throw new ISecurityNoPublicKeyException(msg);
		else if (actID == ISecurityException.EX_NoPrivateKey)
			throw new ISecurityNoPrivateKeyException(msg);
		else if (actID == ISecurityException.EX_KeyPairNotMatch)
			throw new ISecurityKeyPairNotMatchException(msg);
		else if (actID == ISecurityException.EX_UploadFormat)
			throw new ISecurityUploadFormatException(msg);
		else if (actID == ISecurityException.EX_DownloadFormat)
			throw new ISecurityDownloadFormatException(msg);
		else if (actID == ISecurityException.EX_InputFormat)
			throw new ISecurityInputFormatException(msg);
		else if (actID == ISecurityException.EX_TemplateFormat)
			throw new ISecurityTemplateFormatException(msg);
		else if (actID == ISecurityException.EX_DataNotFound)
			throw new ISecurityDataNotFoundException(msg);
		else if (actID == ISecurityException.EX_FileNotFound)
			throw new ISecurityFileNotFoundException(msg);
		else if (actID == ISecurityException.EX_Password)
			throw new ISecurityPasswordException(msg);
		else if (actID == ISecurityException.EX_URL)
			throw new ISecurityURLException(msg);
		else if (actID == ISecurityException.EX_Crypto)
			throw new ISecurityCryptoException(msg);
		else if (actID == ISecurityException.EX_KeyType)
			throw new ISecurityKeyTypeException(msg);
		else if (actID == ISecurityException.EX_Algorithm)
			throw new ISecurityAlgorithmException(msg);
		else if (actID == ISecurityException.EX_KeyLength)
			throw new ISecurityKeyLengthException(msg);
		else if (actID == ISecurityException.EX_KeyNotFound)
			throw new ISecurityKeyNotFoundException(msg);
		else if (actID == ISecurityException.EX_Others)
			throw new ISecurityOthersException(msg);
		else if (actID == ISecurityException.EX_KeyExist)
			throw new ISecurityKeyExistException(msg);
		else if (actID == ISecurityException.EX_SignatureValid)
			throw new ISecuritySignatureValidException(msg);
		else if (actID == ISecurityException.EX_ReferenceValid)
			throw new ISecurityReferenceValidException(msg);
		else if (actID == ISecurityException.EX_Verify)
			throw new ISecurityVerifyException("Verify Fail: " + msg);
		else if (actID == ISecurityException.EX_Implement)
			throw new ISecurityImplementException(msg);
		else if (actID == ISecurityException.EX_NoPrivilege)
			throw new ISecurityNoPrivilegeException(msg);
		else if (actID == ISecurityException.EX_Socket)
			throw new ISecuritySocketException(msg);
		else
			throw new ISecurityOthersException("Other exception: " + msg);
	}

	/**
	 * Clear the connection's input parameters for next time's input set.
	 * 
	 * @roseuid 40B3D68C021F
	 */
	public void clearParameters()
	{
		parms.clear();
	}

	/**
	 * Append normal data into collection parameters as current one normal data
	 * piece.
	 * 
	 * @param data
	 * @roseuid 40B3D6A10017
	 */
	public void addBytes(byte[] data)
	{
		Parameter obj = new Parameter();
		obj.parmType = Parameter.PARM_BYTES;
		obj.data = data;
		parms.add(obj);
	}

	/**
	 * Append file-path data into collection parameters as current one normal
	 * data piece.
	 * 
	 * @param filePath
	 * @roseuid 40B3D6A100CB
	 */
	public void addFilePath(String filePath)
	{
		Parameter obj = new Parameter();
		obj.parmType = Parameter.PARM_FILE;
		obj.filePath = filePath;
		parms.add(obj);
	}

	/**
	 * Get the connection's latest executed action.
	 * 
	 * @return executed ActionID
	 * @roseuid 40B3D6A100EE
	 */
	public int getActionId()
	{
		return connActionID;
	}

	/**
	 * Get the number of result collection.
	 * 
	 * @return result collection's size.
	 * @roseuid 40B3D6A1015A
	 */
	public int getResultCount()
	{
		return parms.size();
	}

	/**
	 * Get the index-th normal data piece, according to input of index. The
	 * index indicates the data's (start with 1) sequence in the result
	 * collection. If such data is larger than result collection's size, will
	 * throw one ISecurity Exception.
	 * 
	 * @param index
	 * @return result collection
	 * @roseuid 40B3D6A10189
	 */
	public byte[] getBytes(int index) throws ISecurityException
	{
		// Indexes start at 1. Index 1 is the first result piece.
		if ((index < 1) || (index > parms.size()))
		{
			log.error("getBytes", "Out of result data index range, requiring " + index + " from " + parms.size());
			throw new ISecurityException("Out of result data index range !");
		}
		Parameter obj = (Parameter) parms.get(index - 1);
		return obj.data;
	}

	/**
	 * Verify the connection's socket, may try to reconnect if the socket is
	 * erroneous.
	 * 
	 * @roseuid 40A0EF8D02F0
	 */
	public void verifySocket() throws ISecurityException
	{
		conn.verifySocket();
		// This is the way a connection marked CONN_CRASH returns to CONN_NORMAL and becomes
		// available again.
		this.connStatus = ClientConnection.CONN_NORMAL;
	}

	/**
	 * close the connection, and internal socket will also be closed
	 */
	protected void close()
	{
		// Closing twice has no effect.
		if (connStatus == CONN_CLOSED)
			return;

		log.debug(
				"[" + propName + "]conn[" + this.hashCode() + "]port[" + port + "]" + " close",
				"connection closed directly");
		try
		{
			parms.clear();
			// After close, parms is null. A later execute fails with "parms is null" before the
			// closed-status check is reached.
			parms = null;
		} catch (Exception ignore)
		{
		}

		try
		{
			this.conn.close();
		} catch (Exception ignore)
		{
		}
		connStatus = ClientConnection.CONN_CLOSED;
	}

	/**
	 * return this connection, call ClientEnv.returnConnection(this)
	 */
	public void returnConnection()
	{
		try
		{
			ClientEnv.returnConnection(this);
		} catch (Exception ignore)
		{
		}
	}

	/**
	 * reconnect in internal socket, and say hello to the server again
	 */
	protected void reConnect() throws ISecurityException
	{
		// reconnet under same socket, ClientPublicKey not changed
		this.conn.reConnect();

		// get pool
		ClientPool cp = ClientEnv.getClientPool(propName);
		if (cp == null)
		{
			log.error("[" + propName + "]conn[" + this.hashCode() + "]port[" + port + "]" + " reconnect",
					"no corresponseding ClientPool");
			// A reconnect cannot finish without the pool registered under this connection's
			// property name.
			throw new ISecurityException("reconnect done, but no corresponseding ClientPool");
		} else if (cp.isServerKnowHello())
		{
			// relogin to server

			try
			{

				// Re-login after reconnect sends two pieces: the pool's login ID and a fixed
				// version string. It uses OP_HELLO through execute. A failure here can therefore
				// go through the retry logic again.
				this.clearParameters();
				this.addBytes(cp.getLoginID().getBytes());
				this.addBytes(ClientEnv.FILE_VERSION.getBytes());
				this.execute(ISecurityAPI.OP_HELLO);
			} catch (Exception ex)
			{
				// A server that does not know OP_HELLO answers with this message. It is accepted
				// as success, and any other failure aborts the reconnect.
				if (ex.getMessage().indexOf(ClientPool.SERVER_NO_HELLO_KEYWORD) == -1)
				{
					// login fail
					throw new ISecurityException("Create connection fail: " + ex.getMessage());
				}
				// else: RA not support hello, directly form secure channel
			}
		}
	}

	/**
	 * When this obj collected, call close to close this connection
	 */
	protected void finalize() throws Throwable
	{
		// Closing on collection releases the socket even if the connection was never returned or
		// closed.
		close();
		super.finalize();
	}

	/**
	 * check if the last action is expired
	 * 
	 * @param expiringLimit (milliseconds) the last action is expired if the
	 *            latest action time do not later than this expiringLimit before
	 * @return true, expired; false not expired
	 */
	public boolean isLastActionExpired(int expiringLimit)
	{
		long res = System.currentTimeMillis() - this.lastActionTime;
		// The limit is strict. With a limit of 600000, an action exactly 600000 ms old is not yet
		// expired.
		if (res > expiringLimit)
			return true;
		return false;
	}

	/**
	 * get property name of this connection
	 */
	public String getPropertyName()
	{
		return conn.getPropertyName();
	}

	/**
	 * set connection's last action time
	 */
	protected void setLastActionTime(long lastActionTime)
	{
		this.lastActionTime = lastActionTime;
	}

	/**
	 * Get whether the connection is available or not.
	 * 
	 * @return true or false
	 * @roseuid 40A104A70385
	 */
	protected boolean isAvailable()
	{
		// Only CONN_NORMAL counts as available. Crashed and closed connections are not handed out.
		if (connStatus == ClientConnection.CONN_NORMAL)
			return true;
		return false;
	}

	/**
	 * Get whether the connection is crash or not.
	 * 
	 * @return true or false
	 * @roseuid 40A104A70385
	 */
	protected boolean isCrash()
	{
		if (connStatus == ClientConnection.CONN_CRASH)
			return true;
		return false;
	}

}
