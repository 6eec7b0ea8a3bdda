/*
 * Checks the client connection layer: slice hashing in SecurityUtil, the server log level round
 * trip, refusal of an unknown hash algorithm, a login with the wrong password, and an unserved
 * operation code. The shared server is started once per class. The login test starts its own
 * second server and closes it in finally.
 */
package com.syrorex.isecurity2_0.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syrorex.isecurity2_0.ISecurityAlgorithmException;
import com.syrorex.isecurity2_0.ISecurityException;
import com.syrorex.isecurity2_0.TestServer;
import com.syrorex.isecurity2_0.client.conn.ClientConnection;
import com.syrorex.isecurity2_0.client.conn.ClientEnv;
import com.syrorex.isecurity2_0.client.conn.ClientPool;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandIn;

public class SessionTest {

    @BeforeClass
    public static void server() throws Exception {
        TestServer.start();
    }

    @Test
    public void poolLogsInAndHashesSlices() throws Exception {
        byte[] data = "The quick brown fox jumps over the lazy dog".getBytes("UTF-8");
        String[][] algs = { { "SHA1", "SHA-1" }, { "sha256", "SHA-256" }, { "SHA512", "SHA-512" }, { "MD5", "MD5" } };
        for (String[] alg : algs) {
            // The expected digest covers bytes 4 up to 19, the same span as offset 4 and length 15
            // (4 + 15 = 19), "quick brown fox"; names are passed in mixed case.
            byte[] want = MessageDigest.getInstance(alg[1]).digest(Arrays.copyOfRange(data, 4, 19));
            assertArrayEquals(alg[0], want, SecurityUtil.hash(alg[0], data, 4, 15));
        }
    }

    @Test
    public void serverLogLevelIsSetAndRead() throws Exception {
        ServiceMangProc service = new ServiceMangProc();
        // Two different levels are set in turn, so the read value cannot just be a default.
        service.setServerLogLevel(ServiceMangProc.LOG_LV_WARN);
        assertEquals("WARN", service.getServerLogLevel());
        service.setServerLogLevel(ServiceMangProc.LOG_LV_INFO);
        assertEquals("INFO", service.getServerLogLevel());
        // The connection must still answer after the level changes.
        service.handShake();
    }

    @Test
    public void unsupportedHashIsRefusedBeforeSending() throws Exception {
        try {
            SecurityUtil.hash("SHA384", new byte[4], 0, 4);
            fail();
        } catch (ISecurityAlgorithmException ex) {
            // the library's own text, not the server's
            assertTrue(ex.getMessage(), ex.getMessage().startsWith("Hash method not support"));
        }
    }

    @Test
    public void wrongLoginPasswordFailsChallengeResponse() throws Exception {
        // This server expects "another-password", so the pool's login below must fail.
        StandIn other = new StandIn("0", "isecapi", "another-password").start();
        try {
            HashMap<String, Object> cfg = new HashMap<String, Object>();
            cfg.put("server.ipAddress", "127.0.0.1");
            cfg.put("server.listenPort", String.valueOf(other.getPort()));
            cfg.put("server.soTimeoutSec", "5");
            cfg.put("server.connect.id", "isecapi");
            // The 12-byte password is padded with zero bytes to 16 by copyOf.
            cfg.put("server.connect.pswd", Arrays.copyOf("isecapi-pswd".getBytes(), 16));
            cfg.put("socket.maxConnections", "2");
            cfg.put("socket.iniConnections", "1");
            cfg.put("socket.incConnections", "1");
            ClientPool pool = new ClientPool("wrongpswd", cfg);
            // The status is already set right after construction, from the pool's first
            // connection.
            assertEquals(ClientPool.CHALLENGE_RESPONSE_FAIL, pool.getChallengeResponseStatus());
            try {
                // Later requests for a connection are refused with the challenge-response message.
                pool.getConnection();
                fail();
            } catch (ISecurityException ex) {
                assertTrue(ex.getMessage(), ex.getMessage().contains("challenge response fail"));
            }
            pool.close();
        } finally {
            other.close();
        }
    }

    @Test
    public void unservedOperationComesBackAsException() throws Exception {
        ClientConnection conn = ClientEnv.getConnection();
        try {
            conn.execute(9999);
            fail();
        } catch (ISecurityException ex) {
            // Exactly the base class, not a subclass, with the server's text.
            assertEquals(ISecurityException.class, ex.getClass());
            assertEquals("No such operation - 9999", ex.getMessage());
        } finally {
            // Returned in finally so the shared pool is not left short of a connection.
            ClientEnv.returnConnection(conn);
        }
    }
}
