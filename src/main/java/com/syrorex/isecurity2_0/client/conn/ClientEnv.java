package com.syrorex.isecurity2_0.client.conn;

import com.syrorex.isecurity2_0.ISecurityException;
import com.syrorex.isecurity2_0.client.PKCS1SignatureProc;
import com.syrorex.isecurity2_0.client.PKCS7SignatureProc;
import com.syrorex.isecurity2_0.client.XMLSignatureProc;
import com.syrorex.isecurity2_0.client.util.Log;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/**
 * Holds process-wide client settings and the pool manager, all filled once by the static
 * initializer when the class is first used, so a change to the property file takes effect only in
 * a new class loader or JVM.
 */
public final class ClientEnv {

    public static final String VERSION = "2016.1028.1715";
    public static final String FILE_VERSION = "11.11.21";
    protected static final String ERR_MSG_NO_FREE_CONN = "no free conneciton exist!";
    public static final int LOG_EACH_CHECKPOOL_ONE_CONN = 0;
    public static final int LOG_EACH_CHECKPOOL_EACH_CONN = 1;

    public static final String settingString = "system.directory.set";
    public static final String PROPERTY_FILE_NAME = "isec2api";
    /**
     * 是否寫入交易 log files default true
     */
    public static boolean isWriteTxLog = true;
    public static boolean isWritePKCS7SignValueLog = false;

    //隱碼參數
    public static boolean isNewLogSetting = false;
    public static boolean isWriteP1SignLog = true;
    public static boolean isWriteP1VerifyLog = true;
    public static boolean isWriteP7SignLog = true;
    public static boolean isWriteP7VerifyLog = true;
    public static boolean isWriteXMLSignLog = true;
    public static boolean isWriteXMLVerifyLog = true;

    private static boolean isHELLO = true;
    private static boolean isBalance = true; // default for do balance
    private static Log log = null;
    private static ClientPoolMng clientPools = null;
    private static ArrayList props = new ArrayList();
    private static int checkPoolInterval = 0;
    private static int idleConnectionTimeout = 30 * 1000; // default 30 sec
    private static int iGetConnectionTimeout = 10 * 1000; // default 10sec
    private static boolean sleepWhenServerBusy = false; // default no sleep
    private static int logMode = LOG_EACH_CHECKPOOL_ONE_CONN; // default mode
    private static int initialConnTimeout = 0; // default check always

    public static ResourceBundle bundle = null;

    static {
        String tag = " INIT ";
        log = Log.getLog("isec"
                + Log.getLogFileNameGap() + "iSec2API", "ClientEnv");
        try {
            bundle = ResourceBundle.getBundle(PROPERTY_FILE_NAME);
            // The bundle named isec2api is read first only to find system.directory.set, a file
            // path; when that file exists, its properties replace the bundle entirely rather than
            // being merged with it.
            FileInputStream fis = new FileInputStream(bundle
                    .getString(settingString));
            try {
                bundle = new PropertyResourceBundle(fis);

            } catch (Exception ex) {
                log.debug(tag, "Get Outter Setting Fail : " + ex.getMessage());
                // Rethrowing sends control to the outer catch, which falls back to the isec2api
                // bundle on the class path; the same fallback applies when the key is missing or
                // the file cannot be opened.
                throw new Exception(ex.getMessage());
            } finally {
                fis.close();
            }
        } catch (Exception e) {
            try {
                bundle = ResourceBundle.getBundle(PROPERTY_FILE_NAME);
            } catch (Exception ex) {
                String errMsg = "default property file " + PROPERTY_FILE_NAME + ".properties not found";
                System.err.println(errMsg);
                log.error(tag, errMsg);
            }
        }

        // Each setting below is read in its own try block, so a missing key or a bad number keeps
        // that field's default without affecting the other settings.
        try {
            // if the property ask server not do HELLO, server shall skip follwing
            // section.
            isHELLO = (!bundle.getString("server.connect.regid").trim()
                    .equalsIgnoreCase("false"));
        } catch (Exception e) {
            // do by default
        }

        try {
            // check tx log write or not
            if (!bundle.getString("server.txlog").trim().equalsIgnoreCase(
                    "TRUE")) {
                isWriteTxLog = false;
            }
        } catch (Exception ex) {
            log.debug(tag, "No WRITE TX LOG setting, default true");
        }

        try {
            // check pkcs7 sign value log write or not
            if (bundle.getString("server.txlog.pkcs7").trim().equalsIgnoreCase(
                    "TRUE")) {
                isWritePKCS7SignValueLog = true;
            }
        } catch (Exception ex) {
            log.debug(tag, "No WRITE PKCS7 LOG setting, default false");
        }

        // 提供分別log記錄
        try {
            // check p1 sign log write or not
            if (!bundle.getString("server.p1.sign.log").trim().equalsIgnoreCase(
                    "TRUE")) {
                isWriteP1SignLog = false;
            }
            // Only the presence of server.p1.sign.log switches on per-operation log settings; the
            // other per-operation keys are applied only when this one exists.
            isNewLogSetting = true;
        } catch (Exception ex) {
            log.debug(tag, "No WRITE P1 Sign LOG setting, default true");
        }

        try {
            // check p1 verify log write or not
            if (!bundle.getString("server.p1.verify.log").trim().equalsIgnoreCase(
                    "TRUE")) {
                isWriteP1VerifyLog = false;
            }
        } catch (Exception ex) {
            log.debug(tag, "No WRITE P1 Verify LOG setting, default true");
        }

        try {
            // check p7 sign log write or not
            if (!bundle.getString("server.p7.sign.log").trim().equalsIgnoreCase(
                    "TRUE")) {
                isWriteP7SignLog = false;
            }
        } catch (Exception ex) {
            log.debug(tag, "No WRITE P7 Sign LOG setting, default true");
        }

        try {
            // check p7 verify log write or not
            if (!bundle.getString("server.p7.verify.log").trim().equalsIgnoreCase(
                    "TRUE")) {
                isWriteP7VerifyLog = false;
            }
        } catch (Exception ex) {
            log.debug(tag, "No WRITE P7 Veirfy LOG setting, default true");
        }

        try {
            // check xml sign log write or not
            if (!bundle.getString("server.xml.sign.log").trim().equalsIgnoreCase(
                    "TRUE")) {
                isWriteXMLSignLog = false;
            }
        } catch (Exception ex) {
            log.debug(tag, "No WRITE XML Sign LOG setting, default true");
        }

        try {
            // check xml verify log write or not
            if (!bundle.getString("server.xml.verify.log").trim().equalsIgnoreCase(
                    "TRUE")) {
                isWriteXMLVerifyLog = false;
            }
        } catch (Exception ex) {
            log.debug(tag, "No WRITE XML Veirfy LOG setting, default true");
        }
        //set the for static variable
        if (isNewLogSetting) {
            PKCS1SignatureProc.setWriteSignLog(isWriteP1SignLog);
            PKCS1SignatureProc.setWriteVerifyLog(isWriteP1VerifyLog);

            PKCS7SignatureProc.setWriteSignLog(isWriteP7SignLog);

            XMLSignatureProc.setWriteSignLog(isWriteXMLSignLog);
            XMLSignatureProc.setWriteVerifyLog(isWriteXMLVerifyLog);
        } else {
            PKCS1SignatureProc.setWriteSignLog(isWriteTxLog);
            PKCS1SignatureProc.setWriteVerifyLog(isWriteTxLog);

            PKCS7SignatureProc.setWriteSignLog(isWriteTxLog);

            XMLSignatureProc.setWriteSignLog(isWriteTxLog);
            XMLSignatureProc.setWriteVerifyLog(isWriteTxLog);
        }


        try {
            // check pool check interval 每隔多少分鐘, 檢查TCP Session
            checkPoolInterval = 60 * 1000 * Integer.parseInt(bundle
                    .getString("pool.check.IntervalMin").trim());
        } catch (Exception ex) {
            log.debug(tag, "No pool check interval, default 0");
        }
        try {
            // mark for debug
            checkPoolInterval = Integer.parseInt(bundle
                    .getString("debug.pool.check.IntervalMin").trim());
        } catch (Exception ex) {
            // do nothing
        }
        try {

            sleepWhenServerBusy = bundle.getString("pool.sleepWhenServerBusy").trim().equalsIgnoreCase("true");

        } catch (Exception ex) {
            // do nothing
        }

        // log mode used when checking the pool
        logMode = LOG_EACH_CHECKPOOL_ONE_CONN;
        try {
            logMode = Integer.parseInt(bundle.getString("log.mode").trim());

        } catch (Exception ex) {
            // do nothing
        }

        try {
            // check connection idle timeout
            if (checkPoolInterval != 0) {
                idleConnectionTimeout = 1000 * Integer.parseInt(bundle.getString("pool.check.IdleConnectionTimeoutSec").trim());
            }
        } catch (Exception ex) {
            log.debug(tag, "No session idle timeout limit, default 30sec");
        }

        try {
            // The value is in seconds and stored as milliseconds; for example, 15 gives 15000.
            iGetConnectionTimeout = 1000 * Integer.parseInt(bundle
                    .getString("pool.conn.GetConnectionTimeoutSec").trim());
        } catch (Exception ex) {
            log.debug(tag, "No get connection timeout limit, default 20sec");
        }

        try {
            // The value is in minutes and stored as milliseconds; for example, 2 gives 120000,
            // and that is what getInitialConnTimeout returns.
            initialConnTimeout = 60 * 1000 * Integer.parseInt(bundle
                    .getString("pool.check.InitialConnTimeoutMin").trim());
        } catch (Exception ex) {
            log.debug(tag, "No minimal connection timeout limit, default 0");
        }

        // The default property name is always the first entry, so the pool manager receives it
        // ahead of any backup servers.
        props.add(PROPERTY_FILE_NAME);
        try {
            // get more server info
            String servers = bundle.getString("backup.server").trim();
            // Empty items between commas are skipped by StringTokenizer, but duplicate names are
            // kept as they are.
            StringTokenizer token = new StringTokenizer(servers, ",");
            while (token.hasMoreTokens()) {
                props.add(token.nextToken().trim());
            }
            log.info(tag, "server(s) " + props.toString() + " info was detected. ");
            try {
                // The balance flag is read only when backup.server exists; without backup servers
                // it stays true.
                isBalance = !bundle.getString("backup.server.balance").trim().equalsIgnoreCase("false");
            } catch (Exception ex) {
                // keep default
            }

            log.debug(tag, "backup server balance [" + isBalance + "]");
        } catch (Exception ex) {
            // do nothing
        }
        // The pool manager is built last, after every setting above is in place, from the list of
        // server property names.
        clientPools = new ClientPoolMng(props);
        log.info(tag, "version: " + VERSION + ", file version:" + FILE_VERSION);
        System.out.println("version: " + VERSION + ", file version:" + FILE_VERSION);
    }

    /**
     * close the property files connections.
     */
    public static void close() {
        clientPools.close();
    }

    /**
     * get the interval to check the pool each
     *
     * @return
     */
    public static int getCheckPoolInterval() {
        return checkPoolInterval;
    }

    protected static ClientPool getClientPool(String prop) {
        return clientPools.getClientPool(prop);
    }

    public static ClientConnection getConnection() throws ISecurityException {
        // A null property means any configured pool may provide the connection.
        return getConnection(null, false);
    }

    /**
     * @param property
     * @param onlyAssignedProperty
     */
    public static ClientConnection getConnection(String property,
            boolean onlyAssignedProperty) throws ISecurityException {
        ClientConnection rtn = null;
        if (property == null) {
            rtn = clientPools.getConnection();
        } else {
            //by default assigned pool must HELLO OK
            rtn = clientPools.getConnection(property, onlyAssignedProperty, true);
        }
        return rtn;
    }

    public static ClientConnection getConnectionFromAnotherProperty(
            String notThisOne) throws ISecurityException {
        ArrayList vecUsedSrv = new ArrayList();
        vecUsedSrv.add(notThisOne);
        return getConnectionFromAnotherProperty(vecUsedSrv, true, false);
    }

    public static ClientConnection getConnectionFromAnotherProperty(
            ArrayList vecNotThisOne) throws ISecurityException {
        return getConnectionFromAnotherProperty(vecNotThisOne, true, false);
    }

    /**
     * get a connection from all server, except the not in the vecNotThisOne
     *
     * @param notThisOne
     * @param onlyOtherProperty
     * @return
     * @throws ISecurityException
     */
    public static ClientConnection getConnectionFromAnotherProperty(
            String notThisOne, boolean onlyOtherProperty, boolean setItPrimeWhenAvailable) throws ISecurityException {
        ArrayList vecUsedSrv = new ArrayList();
        vecUsedSrv.add(notThisOne);
        return getConnectionFromAnotherProperty(vecUsedSrv, onlyOtherProperty, setItPrimeWhenAvailable);
    }

    /**
     * get a connection from all server, except the not in the vecNotThisOne
     *
     * @param vecNotThisOne
     * @param onlyOtherProperty
     * @return
     * @throws ISecurityException
     */
    public static ClientConnection getConnectionFromAnotherProperty(ArrayList vecNotThisOne, boolean onlyOtherProperty, boolean setItPrimeWhenAvailable) throws ISecurityException {
        // Pools are tried in the order the manager lists them. The first one that is not excluded
        // and that supplies a connection wins; failures are logged and the loop moves on.
        final String tag = "getConnectionFromAnotherProperty";
        //request one connection with HELLO ok
        String[] eachProp = clientPools.getProperties();
        for (int ii = 0; ii < eachProp.length; ii++) {
            if (vecNotThisOne.contains(eachProp[ii])) {
                continue;
            }
            try {
                return clientPools.getConnection(eachProp[ii], true, setItPrimeWhenAvailable);
            } catch (Exception ex) {
                log.warn(tag, "get Conn from [" + eachProp[ii] + "] exception: " + ex.getMessage());
            }
        }
        // When every other pool fails, onlyOtherProperty decides whether to give up or to fall
        // back to the general request, which may return an excluded pool.
        if (onlyOtherProperty) {
            throw new ISecurityException("no more server to provide conneciton!");
        } else {
            try {
                return clientPools.getConnection();
            } catch (Exception ex) {
                log.warn(tag, "get Conn exception: " + ex.getMessage());
                throw new ISecurityException("get connection from another server fail!");
            }
        }

    }

    /**
     * return the connection timeout limit because of sleep
     *
     * @return
     */
    public static int getIdleConnectionTimeout() {
        return idleConnectionTimeout;
    }

    /**
     * return the connection timeout limit because of methodCall
     *
     * @return
     */
    public static int getGetConnectionTimeout() {
        return iGetConnectionTimeout;
    }

    /**
     * @return initial connection timeout in milliseconds
     */
    public static int getInitialConnTimeout() {
        return initialConnTimeout;
    }

    public static void printConnectionInfos() {
        clientPools.printConnectionInfo();
    }

    /**
     * get idle connection number only
     *
     * @param sProp the name of property.
     * @return idle connection number.
     */
    public static int getConnectionNumber(String sProp) {
        // Returns 0 before the pools exist instead of failing.
        if (clientPools == null) {
            return 0;
        }
        if (sProp == null) {
            return clientPools.getConnectionNumber();
        } else {
            return clientPools.getConnectionNumber(sProp);
        }
    }

    /**
     * return a connection to ClientPool.
     * If client want to return one connection means he / she does not want to
     * disconnect from server.
     *
     * @param conn the client connection
     */
    public static void returnConnection(ClientConnection conn) {
        // A null connection is ignored, so callers can return one from a finally block without
        // checking it.
        if (conn == null) {
            return;
        }
        clientPools.returnConnection(conn);
    }

    private ClientEnv() {
    }

    /**
     * @return the sleepWhenServerBusy
     */
    public static boolean isSleepWhenServerBusy() {
        return sleepWhenServerBusy;
    }

    /**
     * @return the logMode
     */
    public static int getLogMode() {
        return logMode;
    }

    /**
     * 取得設定的伺服器數量
     *
     * @return
     */
    protected static int getSetupServerSize() {
        // The list always contains at least the default property name, so this returns 1 or more.
        if (props == null) {
            return 0;
        } else {
            return props.size();
        }
    }

    protected static boolean isDoHELLO() {
        return isHELLO;
    }

    public static String[] getProps() {
        // Returns a new array each time, so callers cannot change the server list through it.
        return (String[]) props.toArray(new String[0]);
    }

    /**
     * @return the isBalance
     */
    public static boolean isBalance() {
        return isBalance;
    }

}
