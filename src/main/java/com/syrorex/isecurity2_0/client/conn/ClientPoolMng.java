/*
 * Builds one ClientPool per configured property name, stores them in a map keyed by each pool's
 * property name, and hands out connections from them. The constructor reads server settings from a
 * bundle and creates a pool for each server whose server.start is TRUE. It then either starts a
 * background PoolChecker thread or checks every pool once. getConnection first tries the prime
 * pool (or the next pool in round-robin order), may force a pool check when none is workable, then
 * retries the workable pools in list order until a timeout. The checker thread, checkPools and
 * getConnection all read and write workablePool, primeProp, lastCheck and checkPoolStatus. The
 * checker stops itself after an idle period and releases all connections, and the next
 * getConnection call starts it again.
 */
package com.syrorex.isecurity2_0.client.conn;

import com.syrorex.isecurity2_0.ISecurityException;
import com.syrorex.isecurity2_0.ISecuritySocketException;
import com.syrorex.isecurity2_0.client.util.Log;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Manages the connection pools of all configured properties.
 */
public class ClientPoolMng {
	/**
	 * Checker state: DISABLE when no positive interval is configured, ENABLE while a PoolChecker
	 * runs, and STOP after close() or after the checker exits; getConnection restarts the checker
	 * when it sees STOP.
	 */
	private byte checkPoolStatus;
	private static final byte CHECKPOOL_DISABLE = 0x70;
	private static final byte CHECKPOOL_ENABLE = 0x71;
	private static final byte CHECKPOOL_STOP = 0x72;
	/**
	 * Round-robin cursor into props, shared by every manager because it is static; it is read and
	 * advanced modulo props.size() while holding the pools monitor.
	 */
	private static int balance = 0;
	/**
	 * Static monitor that keeps the on-demand checkPools call in getConnection to one thread at a
	 * time.
	 */
	private static Object lock = new Object();

	private ArrayList props = null;
	private long checkPoolInterval;
	/**
	 * Time of the latest getConnection call; the checker thread compares it with the initial
	 * connection timeout to decide when to stop.
	 */
	private long lastGetConnection = System.currentTimeMillis();
	private long lastCheck = System.currentTimeMillis();
	/**
	 * Property whose pool getConnection() tries first; it starts as the first list entry and may
	 * be switched by checkPools or getConnection.
	 */
	private String primeProp = null;
	/**
	 * Number of pools last seen as workable; checkPools recounts it, and so does each pass of the
	 * retry loop in getConnection.
	 */
	private int workablePool = 0;
	private HashMap pools = new HashMap();
	private String[] strArrProps = null;
	private PoolChecker poolChecker = null;
	private Log log = null;

	/**
	 * The first property uses unprefixed keys and later ones use keys prefixed with "name."; an
	 * empty list returns at once, leaving log null and no pools registered.
	 */
	public ClientPoolMng(ArrayList comingProps) {

		props = comingProps;

		if (comingProps.size() <= 0) {
			return;
		}

		primeProp = (String) props.get(0);
		String m = " INIT ";

		log = Log.getLog("isec" + Log.getLogFileNameGap() + "PoolMng", "ClientPoolMng");

		boolean hasEnable = false;

		ResourceBundle bundle = null;

		try {

			// The settings file path comes from the settingString key of the default bundle; if
			// that key or file is missing, the catch falls back to the classpath bundle as it is.
			bundle = ResourceBundle.getBundle(ClientEnv.PROPERTY_FILE_NAME);

			FileInputStream fis = new FileInputStream(
					bundle.getString(ClientEnv.settingString));

			// The finally closes the file stream even when parsing it fails.
			try {
				bundle = new PropertyResourceBundle(fis);
			} finally {
				fis.close();
			}

		} catch (Exception e) {
			// using default in jar or classes path:
			bundle = ResourceBundle.getBundle(ClientEnv.PROPERTY_FILE_NAME);
		}

		strArrProps = new String[props.size()];
		for (int i = 0; i < props.size(); i++) {
			ClientPool instance = null;
			String propName = (String) props.get(i);
			String sevInitKey = "";

			// Example: for props ["a", "b"], entry 0 reads "server.start" and entry 1 reads
			// "b.server.start".
			if (i != 0) {
				sevInitKey = propName + ".";
			}

			try {

				log.debug(m, "Trying to enable server [" +
						propName + "] ...");

				// A missing key throws MissingResourceException, caught below, so that server gets
				// no pool; any value other than TRUE (case ignored) also skips it.
				if (bundle.getString(sevInitKey + "server.start").trim().equalsIgnoreCase("TRUE")) {
					HashMap hmCfg = new HashMap();
					hmCfg.put("server.start", 			bundle.getString(sevInitKey + "server.start").trim());
					hmCfg.put("server.ipAddress", 		bundle.getString(sevInitKey + "server.ipAddress").trim());
					hmCfg.put("server.listenPort", 		bundle.getString(sevInitKey + "server.listenPort").trim());
					hmCfg.put("server.soTimeoutSec", 	bundle.getString(sevInitKey + "server.soTimeoutSec").trim());
					hmCfg.put("socket.maxConnections", 	bundle.getString(sevInitKey + "socket.maxConnections").trim());
					hmCfg.put("socket.iniConnections", 	bundle.getString(sevInitKey + "socket.iniConnections").trim());
					hmCfg.put("socket.incConnections", 	bundle.getString(sevInitKey + "socket.incConnections").trim());
					hmCfg.put("server.connect.id", 		bundle.getString(sevInitKey + "server.connect.id").trim());

					/** @todo Security concern */
					byte[] loginpwd = new byte[16];
					try {
						// The password is fitted into 16 bytes using the platform default charset:
						// longer values are cut to 16 bytes, and shorter ones are zero-padded, so
						// a 5-byte value gives 5 bytes followed by 11 zero bytes. If the key is
						// missing, only a warning is logged.
						byte[] bPswd = bundle.getString(sevInitKey + "server.connect.pswd").trim().getBytes();
						if (bPswd.length >= 16)
							for (int j = 0; j < 16; j++)
								loginpwd[j] = bPswd[j];
						else {
							for (int j = 0; j < bPswd.length; j++)
								loginpwd[j] = bPswd[j];
							for (int j = bPswd.length; j < 16; j++)
								loginpwd[j] = (byte) 0x00;
						}
					} catch (Exception ex) {
						log.warn(m, "No Login ID's password found");
					}
					hmCfg.put("server.connect.pswd", loginpwd);

					instance = new ClientPool(propName, hmCfg);
					hasEnable = true;
				}

				log.debug(m, "Server [" +
						propName + "] is enable.");
			} catch (Exception e) {
				log.warn(m, "Server [" + propName + "] is disable: " +
					e.getMessage());
			}

			// Only created pools are registered, so pools holds no entry for disabled properties.
			if (instance != null) {
				pools.put(instance.getUsingPropName(), instance);
				strArrProps[i] = instance.getUsingPropName();
				// This is the default properties.
				if (instance.isWorkable()) {
					workablePool ++;
					if (primeProp == null) {
						primeProp = instance.getUsingPropName();
					}
				}
			}
		}

		checkPoolStatus = CHECKPOOL_DISABLE;

		// With a positive interval the background checker is started; otherwise every pool is
		// checked once now, and the status stays DISABLE.
		if (hasEnable) {
			checkPoolInterval = ClientEnv.getCheckPoolInterval();
			if (checkPoolInterval > 0) {
				enablePoolChecker();
			} else {
				checkPools();
			}
		}
	}

	/**
	 * Calls checkPool on each registered pool and recounts workablePool from the results; an
	 * exception from one pool is logged and the remaining pools are still checked.
	 */
	protected final void checkPools() {
		// Set at the start of the check, so the 15-second rule in getConnection measures from when
		// the check began.
		lastCheck = System.currentTimeMillis();
		String m = "\tcheckPools\t";
		log.debug(m, "poolMng hasProp(" + pools.size() + ") available(" +
							workablePool + ") default(" + primeProp + ") start...");
		int availablePool = 0;

		Iterator enu = pools.keySet().iterator();
		while (enu.hasNext()) {
			String pn = (String) enu.next();
			ClientPool pool = (ClientPool) pools.get(pn);

			try {
				log.debug(m, "start check property " + pn + "'s pool");
				pool.checkPool();
				if (pool.isWorkable()) {
					// if isec2api recovery prime it
					// if isec2api disconnect, it should invisible here
					if (pn.equalsIgnoreCase(ClientEnv.PROPERTY_FILE_NAME)) {
						if (pool.hasFreeConnection() && !pn.equals(primeProp)) {
							primeProp = pn;
							log.debug(m, "isec2api is available, set to prime");
						}
					}
					availablePool++;
				}
			} catch (Throwable e) {
				// need consider robust
				log.warn(m, "exception during check pool prop[" + pool.getUsingPropName() + "]: " + e.getMessage());
			}

		}
		workablePool = availablePool;

		log.debug(m, "poolMng available pool (" + workablePool + ") end...");
	}

	/**
	 * Close all connection pools.
	 */
	public void close() {
		// Setting STOP first ends the checker loop, and the interrupt wakes the thread from its
		// sleep; a later getConnection re-enables the checker because it sees STOP.
		this.checkPoolStatus = CHECKPOOL_STOP;
		if (poolChecker != null) {
			try {
				poolChecker.interrupt();
			} catch (Exception ex) {
			}
		}
		// Each pool's exception is swallowed, so every pool is still closed.
		Iterator enu = pools.keySet().iterator();
		while (enu.hasNext()) {
			try {
				String pn = (String) enu.next();
				ClientPool pool = (ClientPool) pools.get(pn);

				pool.close();
			} catch (Exception ex) {
			}
		}
	}

	public void releaseAllConnection() {
		Iterator enu = pools.keySet().iterator();
		while (enu.hasNext()) {
			try {
				String pn = (String) enu.next();
				ClientPool pool = (ClientPool) pools.get(pn);
				pool.releaseAllConnection();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Starts from the prime property, allows fallback to other pools, and makes whichever pool
	 * serves the connection the new prime.
	 */
	public ClientConnection getConnection() throws ISecurityException {
		return getConnection(primeProp, false, true);
	}

	// return an active connection
	public ClientConnection getConnection(String propName, boolean onlyAssignedProperty, boolean setItPrimeWhenAvailable)
			throws ISecurityException {

		// A stopped checker is restarted here, so an idle manager resumes checking on first use.
		if (checkPoolStatus == CHECKPOOL_STOP) {
			enablePoolChecker();
		}

		lastGetConnection = System.currentTimeMillis();

		String m = "  getConnection(,)  ";

		ClientConnection rtnConn;

		// Only the named pool is used: an unknown name throws ISecurityException, and a failure
		// inside that pool propagates with no fallback.
		if (onlyAssignedProperty) {
			if (!pools.containsKey(propName)) {
				throw new ISecurityException("server connect by prop[" + propName + "]");
			}

			rtnConn = ((ClientPool) pools.get(propName)).getConnection();

			if (setItPrimeWhenAvailable) {
				primeProp = propName;
				log.info(m, "get connection[" + rtnConn.hashCode() + "] from [" + propName + "] set it to prime");
			} else {
				log.info(m, "get connection[" + rtnConn.hashCode() + "] from [" + propName + "]");
			}

			return rtnConn;
		}

		try {
			String strTargetProp = propName;
			// With balance on, each step takes props[balance] and advances the cursor, stopping at
			// the first workable pool; for 3 props and a cursor of 2, it tries index 2, then 0,
			// then 1. If none is workable, the requested property is used.
			if (ClientEnv.isBalance()) {
				int p = props.size();
				for (int i = 0; i < p; i++ ) {
					ClientPool cp = null;
					Object propKey = null;
					synchronized (pools) {
						propKey = props.get(balance);
						balance = (balance + 1) % p;
					}
					cp = (ClientPool) pools.get(propKey);
					if (cp.isWorkable()) {
						strTargetProp = cp.getUsingPropName();
						break;
					}
				}
			}

			ClientPool prime = ((ClientPool) pools.get(strTargetProp));
			rtnConn = prime.getConnection();

			log.info(m, "get connection[" + rtnConn.hashCode() + "] from [" + rtnConn.getPropertyName() + "]");

			// Any exception here, including one from a property with no registered pool, is
			// logged, and the fallback steps below run.
			return rtnConn;
		} catch (Exception e) {
			// log if unable to get connection from designated prop.
			log.info(m, "can not get the connection from property [" + propName + "] : " + e.getMessage());
		}

		// A check is forced only when no pool is workable. With a positive interval, it runs only
		// if more than 15 s remain before the scheduled check; for a 60 s interval and a check 10
		// s ago, 50 s remain, so it runs. With no interval, it runs once more than 15 s have
		// passed since the last check.
		if (workablePool <= 0) {
			// robust for the (pool+period+timeout>=interval)
			synchronized (lock) {
				if ((lastCheck
						+ checkPoolInterval - System.currentTimeMillis() > 15 * 1000)
						|| (checkPoolInterval <= 0 && System.currentTimeMillis()
								- lastCheck > 15 * 1000)) {
					checkPools();
				}
			}
		}

		long nowTime = System.currentTimeMillis();
		// Each pass walks props in list order, skips pools that are not workable, returns the
		// first connection obtained and sleeps 500 ms after each failing pool; the timeout is
		// tested only between passes.
		while (workablePool > 0
				&& (System.currentTimeMillis() - nowTime) < ClientEnv
						.getGetConnectionTimeout()) {
			// need a outer loop when it have no free Connection. also to
			// restrict timeout.
			// the number of workable pools is recounted on every pass
			int exist = 0;
			for (int i = 0; i < props.size(); i++) {
				ClientPool pool = (ClientPool) pools.get(props.get(i));
				try {

					// skip pools that are not workable
					if(!pool.isWorkable()){
						continue;
					}

					exist++;

					rtnConn = pool.getConnection();

					// The serving pool becomes prime only when setItPrimeWhenAvailable is true.
					if (primeProp.equals(pool.getUsingPropName()) == false
							&& setItPrimeWhenAvailable) {
						primeProp = pool.getUsingPropName();
						log.info(m, "get connection[" + rtnConn.hashCode() + "] from [" + props.get(i) + "] set it to prime");
					} else {
						log.info(m, "get connection[" + rtnConn.hashCode() + "] from [" + primeProp + "]");
					}

					return rtnConn;
				} catch (Exception e) {
					log.debug(m, "can not get the connection from [" + props.get(i) + "] : " +
						e.getMessage());

					/**
					 * @todo can improve ? 100 ms? +time ?
					 */
					// wait before trying the next pool
					try {
						Thread.sleep(500);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}
			}
			// If no pool was workable in this pass, exist is 0 and the loop ends.
			workablePool = exist;
		}
		log.info(m, "get connection fail, number of workablePool[" + workablePool + "]");

		// The message tells apart pools that exist but had no free connection from having no
		// workable pool at all.
		if (workablePool > 0) {
			throw new ISecuritySocketException(
					"[ClientPoolMng][getConnection] no free connection existed in pool.");
		} else {
			throw new ISecuritySocketException(
					"pool have no available connection. please check property files and i-Security servers.");
		}
	}

	protected String[] getProperties() {
		return (String[]) props.toArray(new String[0]);
	}

	/**
	 * Null is ignored; a connection goes back to the pool named by its property, and one whose
	 * property has no pool is closed instead.
	 */
	public void returnConnection(ClientConnection returned) {
		if (returned == null) {
			return;
		}

		String prop = returned.getPropertyName();
		if (pools.containsKey(prop)) {
			((ClientPool) pools.get(prop)).returnConnection(returned);
		} else {
			// the connection belongs to no known pool: close it
			returned.close();
		}
	}

	/**
	 * Synchronized so that concurrent callers seeing STOP start only one new thread; a checker
	 * that is still alive is interrupted before its replacement starts.
	 */
	private synchronized void enablePoolChecker() {
		if (checkPoolStatus == CHECKPOOL_ENABLE) {
			// the poolChecker is running now.
			return;
		}
		if (checkPoolInterval <= 0) {
			checkPoolStatus = CHECKPOOL_DISABLE;
			return; // no need to enable checkPool?
		}

		if (poolChecker != null && poolChecker.isAlive()) {
			try {
				poolChecker.interrupt();
			} catch (Exception ex) {
			}
		}

		poolChecker = new PoolChecker();
		poolChecker.start();

		checkPoolStatus = CHECKPOOL_ENABLE;
	}

	/**
	 * Prints the connection information of every pool.
	 */
	public void printConnectionInfo() {
		Iterator em = pools.values().iterator();
		while (em.hasNext()) {
			ClientPool elem = (ClientPool) em.next();
			elem.printConnectionInfo();
		}
	}

	/**
	 * Returns 0 for a property with no registered pool.
	 */
	public int getConnectionNumber(String sProp) {
		ClientPool cpPool = (ClientPool) pools.get(sProp);
		if (cpPool == null) {
			return 0;
		} else {
			return cpPool.getConnectionNumber();
		}
	}

	/**
	 * Get total connection number of all pools.
	 *
	 * @return total connection number of all pools.
	 */
	public int getConnectionNumber() {
		int iRtn = 0;
		Iterator em = pools.values().iterator();
		while (em.hasNext()) {
			ClientPool elem = (ClientPool) em.next();
			iRtn += elem.getConnectionNumber();
		}
		return iRtn;
	}

	protected ClientPool getClientPool(String prop) {
		return (ClientPool) pools.get(prop);
	}

	/**
	 * Background thread that runs checkPools every checkPoolInterval ms while the status is
	 * ENABLE; when it exits it sets STOP and releases every pool's connections.
	 */
	private class PoolChecker extends Thread {

		public PoolChecker() {
		}

		public void run() {
			String m = "\tpool checker\t";
			log.info(m, "enable check pool.");

			try {
				Thread.sleep(300);
			} catch (Exception ex) {
			}

			while (checkPoolStatus == CHECKPOOL_ENABLE) {
				// With a nonzero initial connection timeout of 600000 ms, no getConnection call
				// for 11 minutes breaks the loop.
				if (ClientEnv.getInitialConnTimeout() != 0
						&& System.currentTimeMillis() - lastGetConnection > ClientEnv.getInitialConnTimeout()
						) {
					// getConnection had no action in this time, it will
					// discontinue ...
					break;
				}
				checkPools();

				try {
					// An interrupt from close or enablePoolChecker ends the sleep early, and the
					// loop condition is then tested again.
					Thread.sleep(checkPoolInterval);
				} catch (Exception ex) {
				}
			}
			checkPoolStatus = CHECKPOOL_STOP;
			releaseAllConnection(); // silence all of the connections if this
									// check thread exits.

			log.info(m, "pool is silence.");
		}

	}
}
