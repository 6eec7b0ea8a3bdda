/*
 * Keeps a pool of ClientConnection objects to one server in a Hashtable that maps each connection
 * to TRUE (busy) or FALSE (free). The constructor reads the host, port, timeout, credentials and
 * sizing from a map and then runs checkPool. checkPool verifies or reconnects free connections,
 * drops stale busy ones, refills the pool to iniConnections and runs the challenge-response once.
 * getConnection requires a successful challenge-response, then takes a connection through
 * getPoolConnection, which grows the pool up to maxConnections or waits and retries; callers hand
 * connections back with returnConnection. The status bytes and the pause flag are shared state
 * read by isWorkable, isPause and getLoadingLevel.
 */
package com.syrorex.isecurity2_0.client.conn;

import com.syrorex.isecurity2_0.ISecurityAPI;
import com.syrorex.isecurity2_0.ISecurityException;
import com.syrorex.isecurity2_0.client.util.Log;
import com.syrorex.isecurity2_0.util.Des;
import com.syrorex.isecurity2_0.client.SecurityUtil;

import java.io.FileInputStream;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class ClientPool {
	/**
	 * Challenge-response states. The state only leaves YET, for OK or FAIL, inside
	 * challengeResponse, so a FAIL stays until the object is discarded.
	 */
	public static final byte CHALLENGE_RESPONSE_YET  = 0;
	public static final byte CHALLENGE_RESPONSE_OK   = 1;
	public static final byte CHALLENGE_RESPONSE_FAIL   = 6;

	/**
	 * Values of poolStatus, which starts at POOL_NO_CONNECTION until a check or a successful
	 * acquisition sets it.
	 */
	public static final byte POOL_NORMAL = 113; // 正常的
	public static final byte POOL_SERVER_BUSY = 117; // Server Busy :(
	public static final byte POOL_NO_CONNECTION = 118; //no Connection in pool
	public static final byte POOL_CLOSED = 121;
	
	//--> Is server has OP_HELLO ?
	protected static final String SERVER_NO_HELLO_KEYWORD = "No such operation - 182";
	/**
	 * This and the next message mark a challenge-response exception as a permanent FAIL; any other
	 * exception leaves the state YET so it can be tried again.
	 */
	private static final String SERVER_CHALLENGE_RESPONSE_FAIL_WRONG_VERSION = "API 版本與 Server 不符！";
	private static final String SERVER_CHALLENGE_RESPONSE_FAIL_ID_INVALID = "無此 API 使用者！";
	//<--
	
	private static final String SERVER_THREAD_REACH_LIMIT_KEYWORD = "server thread reach limit";
	
	/**
	 * One generator shared by every pool instance; it supplies the challenge nonce.
	 */
	private static final SecureRandom CHALLENGE_RANDOM = new SecureRandom();
	
	private String usingPropName = null;
	private String serverIP = null;
	private int serverPort;
	/**
	 * Milliseconds. The constructor overwrites it with soTimeoutSec * 1000, and checkPool also
	 * uses it as the age after which a busy connection is discarded.
	 */
	private int socketTimeOut= 3000;
	private int maxConnections;
	private int iniConnections;
	private int incConnections;
	private String loginId = null;
	private byte[] loginPwd = null;
	
	/**
	 * Sleep in milliseconds between the three getPoolConnection rounds, so a fully busy pool gives
	 * up after about 3 * 75 = 225 ms of waiting.
	 */
	private int iGetPoolConnInternalWait = 75;
	
	private byte challengeResponseStatus = CHALLENGE_RESPONSE_YET;
	private byte poolStatus = POOL_NO_CONNECTION;
	
	/**
	 * Starts from the ClientEnv default and can be turned off by the property file or by the first
	 * server reply to OP_HELLO.
	 */
	private boolean isServerKnowHello = ClientEnv.isDoHELLO();
	
	/**
	 * Hashtable calls lock the table itself, so the synchronized(connectionPool) blocks below make
	 * check-then-put steps atomic against other table calls.
	 */
	private Hashtable connectionPool = null;//keys:ClientConnection ; values:Boolean true(busy)/false(free)
	
	private Log log = null;
	
	//--> constructor & initial
	public ClientPool(String propertyAlias, HashMap prop){
		super();
		log = Log.getLog("isec" + Log.getLogFileNameGap() + propertyAlias, "ClientPool-" + propertyAlias);
		String sevInitKey = "server";
		String sktInitKey  = "socket";

		usingPropName = propertyAlias;
		// Integer.parseInt throws NumberFormatException on a missing key (null), so every numeric
		// entry is required for construction to succeed.
		serverIP = (String)prop.get(sevInitKey+".ipAddress");
		serverPort = Integer.parseInt((String)prop.get(sevInitKey+".listenPort"));
		socketTimeOut = Integer.parseInt((String)prop.get(sevInitKey+".soTimeoutSec"))*1000;
		loginId = (String)prop.get(sevInitKey+".connect.id");
		loginPwd = (byte[])prop.get(sevInitKey+".connect.pswd");
		maxConnections =  Integer.parseInt((String)prop.get(sktInitKey+".maxConnections"));
		iniConnections =  Integer.parseInt((String)prop.get(sktInitKey+".iniConnections"));
		incConnections =  Integer.parseInt((String)prop.get(sktInitKey+".incConnections"));


		ResourceBundle rb = null;
		// Loads an external settings file named by the bundled bundle; if any step fails,
		// including the close, it falls back to the bundled bundle alone.
		try{
			rb = ResourceBundle.getBundle(ClientEnv.PROPERTY_FILE_NAME);
			FileInputStream fis = new FileInputStream(rb.getString(ClientEnv.settingString));
			try{
				rb = new PropertyResourceBundle(fis);
			}finally{
				fis.close();
			}
		}catch( Exception e ){
			rb = ResourceBundle.getBundle(ClientEnv.PROPERTY_FILE_NAME);
		}
		try{
			// Only a trimmed, case-insensitive "false" disables hello; a missing key throws
			// MissingResourceException, which is ignored, and the default stays.
			if( rb.getString("server.connect.hello").trim().equalsIgnoreCase( "false" ) ){
				isServerKnowHello = false;
			}
		}catch( Exception e ){
		}
		
		connectionPool = new Hashtable(iniConnections, incConnections);
		try{
			// Failures are only logged, so the constructor still returns with a pool that may be
			// empty and a challenge-response that may not have run.
			checkPool();
		}catch(Exception e){
            log.warn("ClientPool", "enable check pool ex:" + e.getMessage());
		}
	}
	
	/**
	 * When hello is enabled, sends the login id and file version via OP_HELLO on the fresh
	 * connection. An error without the no-hello keyword is rethrown as ISecurityException; with
	 * it, hello is disabled for all later builds of this pool.
	 */
	protected ClientConnection buildNewConnection() throws ISecurityException{
		ClientConnection newConn = new ClientConnection(usingPropName, serverIP, serverPort, socketTimeOut);
		if( isServerKnowHello ){
			try{
				newConn.clearParameters();
				newConn.addBytes(loginId.getBytes());
	            newConn.addBytes(ClientEnv.FILE_VERSION.getBytes()); // API version
				newConn.execute(ISecurityAPI.OP_HELLO);
			}catch(Exception e){
				if( e.getMessage().indexOf(SERVER_NO_HELLO_KEYWORD) == -1 ){
					throw new ISecurityException("Create connection fail: " + e.getMessage());
				}else{
					isServerKnowHello = false;
					log.debug("buildNewConnection", "OP_HELLO fail in server prop [" + usingPropName + "]: " + e.getMessage());
				}
			}
		}
		// Leaves the parameter list empty so the first caller starts from a clean request.
		newConn.clearParameters();
		return newConn;
	}
	
	/**
	 * Returns at once unless the state is YET, so a success or permanent failure is never
	 * repeated.
	 */
	public void challengeResponse() throws ISecurityException{
		if( challengeResponseStatus != CHALLENGE_RESPONSE_YET ){
			return;
		}
		
		ClientConnection conn = null;
		String enc = null;
		String random = null;
		boolean isOK = false;
		String tag = "challengeResponse";
		
		// Builds an 8-character nonce from a random double scaled to [0,10), e.g. 7.2839451123
		// gives "7.283945".
		random = String.valueOf(CHALLENGE_RANDOM.nextDouble() * 10).substring(0,8); //取亂數
		// The nonce bytes are DES-encrypted with the stored password bytes and hex-encoded; both
		// the plain and the encrypted forms are sent.
		enc = new String( SecurityUtil.bin2Hex( Des.encrypt( loginPwd, random.getBytes()) ) );
		try{
			// Uses getPoolConnection rather than getConnection, which would call back into this
			// method while the state is still YET.
			conn = getPoolConnection();
			conn.addBytes(loginId.getBytes());
			conn.addBytes(random.getBytes());
			conn.addBytes(enc.getBytes());
			conn.addBytes(ClientEnv.VERSION.getBytes()); // API tag
			conn.execute(ISecurityAPI.OP_CHALLENGE_RESPONSE);
			// The first result is read as a boolean; Boolean's String constructor gives true only
			// for "true" in any case.
			isOK = (new Boolean( new String(conn.getBytes(1) ) )).booleanValue();
			if( isOK ){
				challengeResponseStatus = CHALLENGE_RESPONSE_OK;
				// A successful check also marks the pool usable for isWorkable.
				poolStatus = POOL_NORMAL;
			}else{
				challengeResponseStatus = CHALLENGE_RESPONSE_FAIL;
				log.error(tag, "fail to challenge response with server prop[ " + usingPropName + "]" );
			}
		}catch(ISecurityException ise){
			log.error(tag, "exception : " + ise.getMessage() );
			try{
				// Tries to read a result even after the error; if conn is null because acquisition
				// failed, the NullPointerException is caught and only logged.
				isOK = (new Boolean( new String(conn.getBytes(1) ) )).booleanValue();
			}catch(Exception e){
				log.debug(tag, "Get result exception:" + e.getMessage() );
			}
			
			// Only the wrong-version and unknown-user messages make the failure permanent; other
			// errors keep YET so a later getConnection or checkPool retries.
			if( !isOK ){
				if( ise.getMessage().indexOf(SERVER_CHALLENGE_RESPONSE_FAIL_WRONG_VERSION) != -1
					|| ise.getMessage().indexOf(SERVER_CHALLENGE_RESPONSE_FAIL_ID_INVALID) != -1 ){
					challengeResponseStatus = CHALLENGE_RESPONSE_FAIL;
				}
			}
			
			throw ise;
		}finally{
			log.debug("challengeResponse", " result : " + getChallengeResponseCodeMsg(challengeResponseStatus) );
			// returnConnection ignores null, so this is harmless when no connection was obtained.
			returnConnection( conn );
		}
	}

	/** Verifies pooled connections, drops idle or broken ones and refills to the initial size. */
	protected final synchronized void checkPool(){
		// Skips the check for a permanently failed challenge-response or a closed pool.
		String tag = "\tcheck(" + serverPort + ")" + "\t";
		if( challengeResponseStatus == CHALLENGE_RESPONSE_FAIL ){
            log.debug(tag, "pool prop[" + usingPropName + "] cannot check pool because fail in C/R");
			return;
		}
		if( poolStatus == POOL_CLOSED ){
            log.debug(tag, "pool prop[" + usingPropName + "] cannot check pool because closed");
			return;
		}
		
		// With no table, it creates an empty one and returns without building connections; a later
		// check fills it.
		if( connectionPool == null ){
			connectionPool = new Hashtable(iniConnections, incConnections);
			poolStatus = POOL_NO_CONNECTION;
			return;
		}

        log.debug(tag, "pool prop[" + usingPropName + "] start.. bldConnections[" + connectionPool.size() + "]status[" + poolStatus + "]" );
        
		long millis_s = System.currentTimeMillis();
		ClientConnection conn = null;
		Boolean b = null;
		int build_count = 0;
		int checked_count = 0;
		int reconnect_count = 0;
		int verify_bad_count = 0;
        int crash_count = 0;

		// build_count starts at the current size and grows with each connection added by the
		// refill loop below.
		build_count = connectionPool.size();
        // Iterates over a snapshot so entries can be removed or updated during the loop.
        ClientConnection[] ccs = (ClientConnection[])connectionPool.keySet().toArray(new ClientConnection[0]);
        for(int i = 0; ccs != null && i < ccs.length; i++){
            conn = ccs[i];
            b = (Boolean)connectionPool.get(conn);

            checked_count++;
            if( conn.isCrash() ){
                crash_count++;
            }
            // A busy connection is dropped only if its last action is older than socketTimeOut and
            // it is still busy under the lock; closing happens outside the lock.
            if( Boolean.TRUE.equals(b) ){//busy
                boolean isRemoved = false;
                synchronized(connectionPool){
                    if( conn.isLastActionExpired(socketTimeOut) ){//check lastActionTime
                        if( Boolean.TRUE.equals(connectionPool.get(conn)) ){
                            connectionPool.remove(conn);//check pool conn
                            isRemoved = true;
                        }
                    }
                }
                if( isRemoved ){
                    conn.close();
                }
            }else{//free
                // Claims a free connection by marking it busy, so getPoolConnection cannot hand it
                // out while it is being verified.
                synchronized(connectionPool){
                	if( Boolean.TRUE.equals(connectionPool.get(conn)) ){
                		//conn is used between snapshot & synchronized
                		continue;
                	}
                	connectionPool.put(conn, Boolean.TRUE);//busy
                }

                // Trims idle connections only while the pool is above iniConnections, e.g. with
                // iniConnections 5 and size 7, two expired free ones are closed and trimming stops
                // at 5.
                if( connectionPool.size() > iniConnections && conn.isLastActionExpired(ClientEnv.getIdleConnectionTimeout() ) ) {
            		log.debug(tag, "pool prop[" + usingPropName + "] conn(" + checked_count + ")[" + conn.hashCode() + "] close.");
                    connectionPool.remove(conn);
                    conn.close();
                }else{
                    //verify each connection before clean up unused connection
                    boolean isConnClosed = false;
                    try {
                        conn.clearParameters();

                        // A failed check gets one reconnect plus a second check; if that also
                        // fails, the connection is removed and closed.
                        conn.verifySocket();

                        log.debug(tag, "pool prop[" + usingPropName + "] conn(" + checked_count + ")[" + conn.hashCode() + "] good.");

                        conn.clearParameters();
                    } catch (Exception ex) {
                        log.debug(tag, "pool prop[" + usingPropName + "] conn(" + checked_count + ")[" + conn.hashCode() + "] bad. ex:" + ex );

                        verify_bad_count++;
                        try {
                            log.debug(tag, "pool prop[" + usingPropName + "] conn(" + checked_count + ")[" + conn.hashCode() + "] reConnect..");

                            conn.reConnect();
                            conn.verifySocket();

                            conn.clearParameters();

                            log.debug(tag, "pool prop[" + usingPropName + "] conn(" + checked_count + ")[" + conn.hashCode() + "] reConnect done..");

                            reconnect_count++;
                        } catch (Exception ex1) {
                            log.info(tag, "pool prop[" + usingPropName + "] conn(" + checked_count + ")[" + conn.hashCode() + "] reConnect ex:" + ex1);

                            connectionPool.remove(conn);//check pool conn
                            conn.close();

                            isConnClosed = true;
                        }
                    }finally{
                        // Any connection not closed goes back to free, so the claim taken above
                        // never outlives the check.
                        if( !isConnClosed ){
                        	connectionPool.put(conn, Boolean.FALSE);//free
                        }
                    }
                }
            }
        }

        // Refills to iniConnections, with two build attempts per missing connection; if both fail,
        // the loop stops, leaving the pool short.
        for (int i = 0 ; iniConnections > connectionPool.size(); i++) {
            ClientConnection iniConn = null;
            try {
                iniConn = buildNewConnection();
                connectionPool.put(iniConn, Boolean.FALSE);//free
                build_count++;
                log.debug(tag, "pool prop[" + usingPropName + "] conn(" + checked_count + ")[" + iniConn.hashCode() + "] build connection to fit initial needs.");
            } catch (ISecurityException e) {
                try {
                    iniConn = buildNewConnection();
                    connectionPool.put(iniConn, Boolean.FALSE);//free
                    build_count++;
                    log.debug(tag, "pool prop[" + usingPropName + "] conn(" + checked_count + ")[" + iniConn.hashCode() + "] build connection to fit initial needs.");
                } catch (ISecurityException e2) {
                    log.debug(tag, "pool prop[" + usingPropName + "] conn(" + checked_count + ") build initial needs fail. ex:" + e.getMessage());
                    break;
                }
            }
        } //build
        
		// Compares the remaining size with the count of connections that failed both the check and
		// the reconnect, e.g. size 2, 3 bad and 1 reconnected gives 2 == 2 and POOL_NO_CONNECTION.
		if( connectionPool.size() == verify_bad_count - reconnect_count ){
			poolStatus = POOL_NO_CONNECTION;
		}else{

				poolStatus = POOL_NORMAL;
				isPause = false;
				
				if( challengeResponseStatus == CHALLENGE_RESPONSE_YET ){
					try{
						// Catches Throwable so a challenge-response problem cannot abort the
						// check; the state is left as challengeResponse set it.
						challengeResponse();
					}catch(Throwable e){
						log.error(tag, "challenge response fail: " + e.getMessage());
					}
				}
		}
		long millis_e = System.currentTimeMillis();
		log.info(tag, "pool prop[" + usingPropName + "] end.. bldConnections[" + connectionPool.size() + "]" +
				" pool_num[" + build_count + "]" +
				" check[" + connectionPool.size() + "]" +
                " verify_bad[" + verify_bad_count + "]" +
                " reconnect[" + reconnect_count + "]" +
                " crash[" + crash_count + "]" +
                " spent[" + ((millis_e-millis_s)/1000.0) + "]" );
	}

	/**
	 * Sets POOL_CLOSED first so checkPool refuses to run again; after the table is set to null,
	 * returnConnection and the counters treat the pool as empty.
	 */
	public synchronized void close(){
        log.info("close", "prop [" + usingPropName + "]**********close()");
		poolStatus = POOL_CLOSED;
		if( connectionPool == null ){
			return;
		}
		
        ClientConnection[] ccs = (ClientConnection[])connectionPool.keySet().toArray(new ClientConnection[0]);
        for(int i = 0; ccs != null && i < ccs.length; i++){
            connectionPool.remove( ccs[i] );
            ccs[i].close();
        }
		connectionPool.clear();
		connectionPool = null;
	}
	
	/**
	 * Closes and removes every connection, busy ones included, without changing poolStatus; a
	 * later checkPool rebuilds up to iniConnections.
	 */
	public void releaseAllConnection(){
        log.debug(" releaseAllConnection ", "pool prop[" + usingPropName + "] start... bldConnections[" + connectionPool.size() + "]");
        int i = 0;
        ClientConnection[] ccs = (ClientConnection[])connectionPool.keySet().toArray(new ClientConnection[0]);
        for(int j = 0; ccs != null && j < ccs.length; j++){
        	i++;
			ClientConnection conn = ccs[j];
			connectionPool.remove(conn);
			conn.close();
            log.debug(" releaseAllConnection ", "pool prop[" + usingPropName + "] conn(" + i + ")[" + conn.hashCode() + "] release.");
		}
	}
	
	public byte getChallengeResponseStatus(){
		return challengeResponseStatus;
	}
	
	//--> operation
	public ClientConnection getConnection() throws ISecurityException{
		// Runs the challenge-response lazily on first use; any state other than OK afterwards is
		// an error, and an exception from challengeResponse itself also propagates.
		if( challengeResponseStatus != CHALLENGE_RESPONSE_OK ){
			if( challengeResponseStatus == CHALLENGE_RESPONSE_YET ){
				challengeResponse();
			}
			if( challengeResponseStatus != CHALLENGE_RESPONSE_OK ){
				throw new ISecurityException("the pool prop["+usingPropName+"] challenge response fail.");
			}
		}
		
		try{
			ClientConnection rtnConn = getPoolConnection();
			poolStatus = POOL_NORMAL;
			isPause = false;
			return rtnConn;
		}catch(ISecurityException isex){
			// Any acquisition failure pauses the pool for 30 seconds, during which getLoadingLevel
			// reports Integer.MAX_VALUE.
			isPause = true;
			lPauseMS = System.currentTimeMillis();
			if( isex.getMessage().indexOf(SERVER_THREAD_REACH_LIMIT_KEYWORD) != -1 ){
				poolStatus = POOL_SERVER_BUSY;
				throw isex;
			}
			throw isex;
		}
	}
	
	protected String getLoginID(){
		return loginId;
	}

	/**
	 * Makes up to three rounds of taking a free connection, growing the pool or waiting, and then
	 * throws.
	 */
	private ClientConnection getPoolConnection() throws ISecurityException{
		String tag = "\tgetPoolConnection(" + serverPort + ")" + "\t";
		
		for(int trys=0; trys<3; trys++){
			if( connectionPool.containsValue(Boolean.FALSE) ){
				//find free conn first
	                ClientConnection[] ccs = (ClientConnection[])connectionPool.keySet().toArray(new ClientConnection[0]);
			    	for(int i = 0; ccs != null && i < ccs.length; i++){
			    		ClientConnection conn = ccs[i];
	                	boolean isGetFreeConn = false;
	                	// An unlocked pre-check, repeated under the lock before claiming, since
	                	// another thread may take the connection in between.
	                	if (Boolean.FALSE.equals(connectionPool.get(conn))) {
							synchronized (connectionPool) {
								// conn is used between snapshot &
								// synchronized
								if (Boolean.FALSE.equals(connectionPool
										.get(conn))) {
									connectionPool.put(conn, Boolean.TRUE);
									isGetFreeConn = true;
								}
							}
	                	}
	
						if (isGetFreeConn) {
							// A claimed connection that is not available is removed and closed,
							// and the scan continues; if none is usable, the round ends with the
							// sleep.
							if (conn.isAvailable()) {
								conn.clearParameters();
								conn.setLastActionTime(System.currentTimeMillis());
								return conn;
							} else {
								log
										.debug(tag, "get unworkable conn["
												+ conn.hashCode() + "], "
												+ "close it and find another one");

								connectionPool.remove(conn);
								conn.close();
							}
						}
	                }
			}else if( connectionPool.size() >= maxConnections ){//no free conn and pool is full
                log.debug(tag, "pool prop[" + usingPropName + "] no free connection exist [" + connectionPool.size() + "/" + maxConnections + "], " +
                		"wait " + iGetPoolConnInternalWait + " millisecond");
			}else{//create new connection
				ClientConnection conn = null;
				synchronized(connectionPool){
					// Builds up to incConnections new connections while below maxConnections, e.g.
					// max 10, size 8 and inc 5 builds 2 and returns the second as busy. A build
					// error leaves this method at once, keeps any built ones free, and the lock is
					// held during network setup.
					for(int i=0; i<incConnections && connectionPool.size() < maxConnections; i++){
						conn = buildNewConnection();
	                    log.debug(tag, "increase connection for needs." );
	                    connectionPool.put(conn, Boolean.FALSE);//free
					}
					
					if( conn != null ){//build new conn for myself
                        connectionPool.put(conn, Boolean.TRUE);//busy
					}
				}
				
				if( conn != null ){
					conn.clearParameters();
					conn.setLastActionTime(System.currentTimeMillis());
					return conn;
				}
			}
            try{
            	Thread.sleep(iGetPoolConnInternalWait);
            }catch(InterruptedException ex){}
		}
		
		// The message tells an empty pool apart from one where every connection is busy.
		if( connectionPool.size() == 0 ){
			throw new ISecurityException("no connection exist, please check property file and make sure i-Security servers are started.");
		}
		throw new ISecurityException("no free connection existed in property " + usingPropName + ".");
	}
	
	public String getUsingPropName(){
		return usingPropName;
	}
	
    protected boolean isServerKnowHello(){
    	return isServerKnowHello;
    }
	
	/**
	 * Has a side effect: an empty pool is marked POOL_NO_CONNECTION before the checks, so it then
	 * reports false.
	 */
	protected boolean isWorkable(){
		if( connectionPool.size() <= 0 ){
			poolStatus = POOL_NO_CONNECTION;
		}
		if( challengeResponseStatus != CHALLENGE_RESPONSE_OK ){
			return false;
		}
		
		if( poolStatus == POOL_NORMAL ){
				return true;
		}else if( poolStatus == POOL_SERVER_BUSY ){
				return true;
		}
		
		return false;
	}
	
	/** 檢測 Pool 內是否尚有未使用之連線 **/
	public boolean hasFreeConnection(){
		return connectionPool.containsValue(Boolean.FALSE);
	}

	
	/**
	 * Resets parameters and the timestamp. Only connections still in the table become free; ones
	 * removed meanwhile, e.g. by checkPool or releaseAllConnection, are closed.
	 */
	public void returnConnection(ClientConnection returned){
		if( connectionPool == null ){
			return;
		}

		if( returned == null ){
			return;
		}
		
		returned.clearParameters();
		returned.setLastActionTime(System.currentTimeMillis());
		if( connectionPool.containsKey( returned ) ){
				connectionPool.put(returned, Boolean.FALSE); // set FREE
                log.debug("returnConnection", "connection[" + returned.hashCode() + "] reture to pool prop[" + usingPropName + "]");
		}else{
			returned.close();
		}
	}
	
	/**
	 * Writes one line per pooled connection to standard error.
	 */
	public void printConnectionInfo(){
		Iterator iter = connectionPool.keySet().iterator();
        while(iter.hasNext()){
			ClientConnection conn = (ClientConnection)iter.next();
			System.err.println("|" + "conn(" + conn.hashCode() + ")(" + conn.getPropertyName() + ")");
		}
	}
	
	public int getConnectionNumber(){
		return connectionPool==null ? 0 : connectionPool.size();
	}
	
	public int getFreeConnectionNumber(){
		if( connectionPool==null ){
			return 0;
		}
		// The Hashtable iterator can throw ConcurrentModificationException if the table changes;
		// that is logged and the partial count returned.
		int iFreeNo = 0;
		try{
			Iterator it = connectionPool.values().iterator();
			while(it.hasNext()){
				if( Boolean.FALSE.equals(it.next()) ){
					iFreeNo++;	
				}
			}
			return iFreeNo;
		}catch(Exception e){
            log.warn("getFreeConnectionNumber()", e.getMessage());
		}
		return iFreeNo;
	}

	/**
	 * Set by getConnection on failure; isPause clears it automatically once more than 30000 ms
	 * have passed since lPauseMS.
	 */
	private boolean isPause = false;
	private long lPauseMS = 0;
	public boolean isPause(){
		if( isPause && (System.currentTimeMillis() - lPauseMS > 30000) ){//auto continue
			isPause = false;
		}
		return isPause;
	}
	/**
	 * Returns the busy count as a load figure, e.g. max 10 with 4 busy gives 4. Integer.MAX_VALUE
	 * means no table, an empty pool, a pause or all maxConnections busy.
	 */
	public int getLoadingLevel(){
		if( connectionPool==null ){
			return Integer.MAX_VALUE;
		}
		if( connectionPool.size() == 0 ){
			return Integer.MAX_VALUE;
		}
		if( isPause() ){
			return Integer.MAX_VALUE;
		}
		int iBusyNo = 0;
		Boolean[] states = (Boolean[])connectionPool.values().toArray(new Boolean[0]);
		if( states != null ){
			for(int i=0; i<states.length; i++){
				if( Boolean.TRUE.equals(states[i]) ){
					iBusyNo++;	
				}
			}
		}
		if( maxConnections == iBusyNo )
			return Integer.MAX_VALUE;

		return iBusyNo;
	}
	public int getBusyConnectionNumber(){
		if( connectionPool==null ){
			return 0;
		}
		int iBusyNo = 0;
		try{
			Iterator it = connectionPool.values().iterator();
			while(it.hasNext()){
				if( Boolean.TRUE.equals(it.next()) ){
					iBusyNo++;	
				}
			}
			return iBusyNo;
		}catch(Exception e){
            log.warn("getBusyConnectionNumber()", e.getMessage());
		}
		return iBusyNo;
	}
	

	/**
	 * Maps a challenge-response state byte to a display message, with a fallback for unknown
	 * values.
	 */
	public static String getChallengeResponseCodeMsg(byte bState){
		if( bState == CHALLENGE_RESPONSE_YET )
			return "尚未驗證";
		if( bState == CHALLENGE_RESPONSE_OK )
			return "驗證成功";
		if( bState == CHALLENGE_RESPONSE_FAIL )
			return "驗證失敗";
		return "不明";
	}
	
	public int getMaxConnections() {return maxConnections;}
}
