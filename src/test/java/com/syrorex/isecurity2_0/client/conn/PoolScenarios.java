/*
 * Runs one named pool scenario in a child JVM started by PoolTest. main finds a static method by
 * the first argument through reflection and hands it the whole argument array. Each scenario
 * starts servers with StandIn, then checks which property set ClientEnv serves connections from,
 * how many connections it holds, and what happens when a server stops, restarts or refuses the
 * login. hashWorks is the shared end-to-end check: a hash request sent through the pool must
 * return the same bytes as the JDK's SHA-256.
 */
package com.syrorex.isecurity2_0.client.conn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syrorex.isecurity2_0.ISecurityException;
import com.syrorex.isecurity2_0.KeyInfo;
import com.syrorex.isecurity2_0.client.CertificateTest;
import com.syrorex.isecurity2_0.client.KeyMangProc;
import com.syrorex.isecurity2_0.client.OprtTxLog;
import com.syrorex.isecurity2_0.client.PKCS7SignatureProc;
import com.syrorex.isecurity2_0.client.PKCS1SignatureProc;
import com.syrorex.isecurity2_0.client.SecurityUtil;
import com.syrorex.isecurity2_0.client.ServiceMangProc;
import com.syrorex.isecurity2_0.client.util.HTLog;
import com.syrorex.isecurity2_0.client.util.Log;
import com.syrorex.isecurity2_0.client.util.Log4jWrapper;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandIn;

/**
 * One pool scenario per JVM, run by PoolTest with its own isec2api.properties first on the class
 * path; exits 0 after printing "SCENARIO OK".
 */
public class PoolScenarios {

    /**
     * The same array is hashed locally and through the pool, so the platform charset used by
     * getBytes cannot make the two results differ.
     */
    static final byte[] DATA = "pool scenario".getBytes();

    public static void main(String[] args) {
        try {
            // args[0] names the scenario; getDeclaredMethod also finds these package-private
            // methods, and a null target works because they are static. The cast to Object passes
            // args as the single String[] parameter rather than spreading it as varargs, so
            // args[1] onward reach the scenario as extra values such as a port, a directory or a
            // unique id.
            PoolScenarios.class.getDeclaredMethod(args[0], String[].class).invoke(null, (Object) args);
            System.out.println("SCENARIO OK");
            // The explicit exit ends the JVM even while server or pool threads are still running;
            // PoolTest judges the run only by this exit code and the captured output.
            System.exit(0);
        } catch (Throwable t) {
            (t.getCause() != null ? t.getCause() : t).printStackTrace(System.out);
            // Reflection wraps a scenario's failure in InvocationTargetException, so the cause is
            // printed when there is one; it goes to standard output, which PoolTest captures and
            // shows as the assertion message.
            System.exit(1);
        }
    }

    /**
     * Hashes all of DATA (offset 0, full length) through SecurityUtil, so it passes only if a
     * request reaches a working server and the digest comes back unchanged.
     */
    static void hashWorks() throws Exception {
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(DATA), SecurityUtil.hash("SHA256", DATA, 0, DATA.length));
    }

    /**
     * Returns the connection to the pool before answering, so callers that use it in a loop hold
     * at most one connection at a time.
     */
    static String from(ClientConnection c) {
        String p = c.getPropertyName();
        ClientEnv.returnConnection(c);
        return p;
    }

    /**
     * PoolTest runs this with balance=true and one initial connection per set; with both servers
     * up, plain getConnection is expected to alternate sets, as the four-call trace isec2api,
     * backup, isec2api, backup shows.
     */
    static void balance(String[] args) throws Exception {
        new StandIn("isec2api").start();
        new StandIn("backup").start();
        // Without log file settings the logger is expected to be a Log4jWrapper; outsideSettings
        // expects HTLog once a log directory is configured.
        assertTrue(Log.getLog("isec-test", "test") instanceof Log4jWrapper);
        assertArrayEquals(new String[] { "isec2api", "backup" }, ClientEnv.getProps());
        List<String> served = new ArrayList<String>();
        for (int i = 0; i < 4; i++) {
            served.add(from(ClientEnv.getConnection()));
        }
        assertEquals(Arrays.asList("isec2api", "backup", "isec2api", "backup"), served);
        hashWorks();
        // With the flag true the named set must serve, even though the rotation alone would not
        // decide it.
        assertEquals("backup", from(ClientEnv.getConnection("backup", true)));
        // without onlyAssignedProperty the rotation still picks the server
        from(ClientEnv.getConnection("isec2api", false));
        // The named set is excluded, so with only two sets the other must answer, whether the
        // exclusion is one name or a list.
        assertEquals("backup", from(ClientEnv.getConnectionFromAnotherProperty("isec2api")));
        assertEquals("backup", from(ClientEnv.getConnectionFromAnotherProperty(new ArrayList<String>(Arrays.asList("isec2api")))));
        assertEquals("isec2api", from(ClientEnv.getConnectionFromAnotherProperty("backup", true, false)));
        ArrayList<String> both = new ArrayList<String>(Arrays.asList("isec2api", "backup"));
        try {
            // Excluding every set leaves nothing to serve, so with the first flag true the call
            // must throw; the same list with that flag false, below, still gets a connection.
            ClientEnv.getConnectionFromAnotherProperty(both, true, false);
            fail();
        } catch (ISecurityException expected) {
        }
        from(ClientEnv.getConnectionFromAnotherProperty(both, false, false));
        // A null name counts all sets together; the total can only exceed backup's count if
        // isec2api also holds a connection.
        assertTrue(ClientEnv.getConnectionNumber("backup") >= 1);
        assertTrue(ClientEnv.getConnectionNumber(null) > ClientEnv.getConnectionNumber("backup"));
        ClientEnv.printConnectionInfos();
        // close must empty every pool, so the total then drops to zero.
        ClientEnv.close();
        assertEquals(0, ClientEnv.getConnectionNumber(null));
    }

    /**
     * PoolTest runs this with balance=false: every plain request goes to the primary set, and the
     * backup serves only when named.
     */
    static void failover(String[] args) throws Exception {
        StandIn prime = new StandIn("isec2api").start();
        new StandIn("backup").start();
        for (int i = 0; i < 3; i++) {
            assertEquals("isec2api", from(ClientEnv.getConnection()));
        }
        assertEquals("backup", from(ClientEnv.getConnection("backup", false)));
        assertEquals("isec2api", from(ClientEnv.getConnection("isec2api", true)));
        ClientConnection conn = ClientEnv.getConnection();
        // Request fields are added in order: algorithm name, data, offset and length, the last two
        // as decimal text, the same values hashWorks passes.
        conn.addBytes("SHA256".getBytes());
        conn.addBytes(DATA);
        conn.addBytes("0".getBytes());
        conn.addBytes(String.valueOf(DATA.length).getBytes());
        // The primary stops after the request is built but before it is sent, so execute meets a
        // dead server; the digest is still expected in reply part 1, so the request must be
        // completed elsewhere.
        prime.close();
        conn.execute(5021);
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(DATA), conn.getBytes(1));
        ClientEnv.returnConnection(conn);
        // After the failover the pool must still serve new requests.
        hashWorks();
    }

    /**
     * One server with one initial connection: after it restarts, a request must work again and the
     * set must still count exactly one connection.
     */
    static void reconnect(String[] args) throws Exception {
        StandIn server = new StandIn("isec2api").start();
        hashWorks();
        server.close();
        server = new StandIn("isec2api").start();
        hashWorks();
        assertEquals(1, ClientEnv.getConnectionNumber("isec2api"));
        // the reconnect says hello again: a server that does not know the login id refuses it
        ClientConnection conn = ClientEnv.getConnection();
        server.close();
        // The replacement listens on the port of the closed server but expects another login id,
        // so the held connection's reconnect is refused and execute must report "retry fail in
        // reconnect".
        server = new StandIn(String.valueOf(server.getPort()), "somebody-else", "x").start();
        try {
            conn.execute(5021);
            fail();
        } catch (ISecurityException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("retry fail in reconnect"));
        }
        server.close();
    }

    static void wrongPassword(String[] args) throws Exception {
        // the server is down while the pool is built, so the login comes with the first request
        assertEquals(0, ClientEnv.getConnectionNumber("isec2api"));
        // args[1] is the port PoolTest wrote into the settings; the server there expects a
        // password other than the one the settings give, so the first getConnection must throw.
        new StandIn(args[1], "isecapi", "another-pswd").start();
        try {
            ClientEnv.getConnection();
            fail();
        } catch (ISecurityException expected) {
        }
    }

    static void recheckWithoutChecker(String[] args) throws Exception {
        // both servers are down while the pools are built: none is workable
        assertEquals(0, ClientEnv.getConnectionNumber(null));
        // Only the backup comes up; the primary stays down.
        new StandIn("backup").start();
        // no checker runs; a request 15 s after the last check checks the pools again
        Thread.sleep(15500);
        // With balance=false the primary would come first, but only the backup is workable, so it
        // serves.
        assertEquals("backup", from(ClientEnv.getConnection()));
    }

    /**
     * PoolTest sets iniConnections=3; one request is expected to fill the pool to that count.
     */
    static void initialConnections(String[] args) throws Exception {
        new StandIn("isec2api").start();
        hashWorks();
        assertEquals(3, ClientEnv.getConnectionNumber("isec2api"));
    }

    /**
     * Timeline under a 1 s idle timeout: holding three connections grows the pool to 3; after 2.5
     * s idle, the checker must shrink it back to 1; 1.5 s after the server stops, to 0; and 1.5 s
     * after a restart, it must rebuild to 1.
     */
    static void checker(String[] args) throws Exception {
        StandIn server = new StandIn("isec2api").start();
        ClientConnection[] held = { ClientEnv.getConnection(), ClientEnv.getConnection(), ClientEnv.getConnection() };
        assertEquals(3, ClientEnv.getConnectionNumber("isec2api"));
        for (ClientConnection c : held) {
            ClientEnv.returnConnection(c);
        }
        Thread.sleep(2500);
        assertEquals(1, ClientEnv.getConnectionNumber("isec2api"));
        server.close();
        Thread.sleep(1500);
        assertEquals(0, ClientEnv.getConnectionNumber("isec2api"));
        server = new StandIn("isec2api").start();
        Thread.sleep(1500);
        assertEquals(1, ClientEnv.getConnectionNumber("isec2api"));
        hashWorks();
    }

    static void outsideSettings(String[] args) throws Exception {
        new StandIn("isec2api").start();
        // The class-path settings only point to an outside file that sets a log directory, so the
        // logger here is HTLog.
        assertTrue(Log.getLog("isec-test", "test") instanceof HTLog);
        hashWorks();
        ServiceMangProc service = new ServiceMangProc();
        service.setServerLogLevel("ERROR");
        assertEquals("ERROR", service.getServerLogLevel());
        service.handShake();
        HTLog.main(new String[0]);
        File dir = new File(args[1]);
        // Daily log names carry the date as yyyy_MM_dd; both files are read from the directory
        // PoolTest passes as args[1].
        String day = HTLog.getTimeByFormat("yyyy_MM_dd");
        String pool = new String(Files.readAllBytes(new File(dir, "isec_iSec2API_" + day + ".log").toPath()));
        // The pool log must carry the expected version text.
        assertTrue(pool, pool.contains("version: 2016.1028.1715"));
        String sample = new String(Files.readAllBytes(new File(dir, "log_" + day + ".log").toPath()));
        assertTrue(sample, sample.contains("Just testing a log message with priority set to WARN"));
    }

    /**
     * PoolTest turns server.txlog off but server.p1.sign.log on, so the PKCS#1 signature must be
     * logged under its trans id while OprtTxLog.write's entry must not be.
     */
    static void logSwitches(String[] args) throws Exception {
        new StandIn("isec2api").start();
        KeyInfo priv = new KeyInfo();
        priv.algorithm = "RSA-1024";
        priv.keyLabel = "switch-rsa";
        KeyInfo pub = new KeyInfo();
        pub.algorithm = "RSA-1024";
        pub.keyLabel = "switch-rsa-pub";
        new KeyMangProc("id", "pswd").genRSAKeyPair(priv, pub);
        PKCS1SignatureProc p1 = new PKCS1SignatureProc();
        // args[1] is a fresh nanoTime value, so entries left in the shared log file by earlier
        // runs cannot match.
        p1.setTransId("SWITCH-P1-" + args[1]);
        p1.signByKeyLabel("switch-rsa", "SHA1", DATA);
        OprtTxLog.write(DATA, "", "", true, "Sign", "SWITCH-TX-" + args[1]);
        String log = new String(Files.readAllBytes(new File("target/standin-txlog.txt").toPath()), "UTF-8");
        // Tabs around the id make sure the whole trans id matches as its own field.
        assertTrue(log.contains("\tSWITCH-P1-" + args[1] + "\t"));
        assertFalse(log.contains("SWITCH-TX-" + args[1]));
    }

    /**
     * With txlog off and no per-operation switch, the PKCS#7 trans id must not appear; a log file
     * that does not exist also passes.
     */
    static void pkcs7SignLog(String[] args) throws Exception {
        CertificateTest.loadCA();
        String[] signer = CertificateTest.issue("Log Signer", "Sign", "");
        CertificateTest.db.loadSelfCertificate(signer[0], signer[1]);
        PKCS7SignatureProc p7 = new PKCS7SignatureProc();
        p7.setDataContentByString("not logged");
        p7.sign(signer[0], "SHA256", "RSA");
        p7.setTransId("P7-OFF-" + args[1]);
        p7.getSignedEnvelopByString();
        File log = new File("target/standin-txlog.txt");
        assertFalse(log.exists() && new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("P7-OFF-" + args[1]));
    }
}
