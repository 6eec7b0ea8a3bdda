/*
 * Starts each PoolScenarios case as a separate java process with a fresh isec2api.properties
 * written to a temp directory at the front of the class path, so each case gets its own pool
 * settings. server and twoServers build the settings text. run waits up to 120 s and fails with
 * the child's combined output as the message unless the exit code is 0.
 */
package com.syrorex.isecurity2_0.client.conn;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Runs each PoolScenarios case in its own JVM, with an isec2api.properties of its own first on
 * the class path (the pool settings are read once per JVM).
 */
public class PoolTest {

    /**
     * Binding port 0 gets a port from the OS; closing it frees the port so a server started later
     * can listen there.
     */
    static int freePort() throws IOException {
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        return port;
    }

    /**
     * prefix is empty for the primary set and "backup." for the second; ini sets iniConnections.
     * Each block allows up to 5 connections, grows by 1, uses a 5 s socket timeout and the same
     * login.
     */
    static String server(String prefix, int port, int ini) {
        return prefix + "server.start=true\n" + prefix + "server.ipAddress=127.0.0.1\n" + prefix + "server.listenPort=" + port
                + "\n" + prefix + "server.soTimeoutSec=5\n" + prefix + "socket.maxConnections=5\n" + prefix
                + "socket.iniConnections=" + ini + "\n" + prefix + "socket.incConnections=1\n" + prefix
                + "server.connect.id=isecapi\n" + prefix + "server.connect.pswd=isecapi-pswd\n";
    }

    /**
     * backup.server=backup names the second set. balance=true makes plain requests alternate
     * between the sets, and false sends them to the primary first, as the balance and failover
     * scenarios expect. Each call takes two new ports.
     */
    static String twoServers(boolean balance) throws IOException {
        return server("", freePort(), 1) + server("backup.", freePort(), 1) + "backup.server=backup\n"
                + "backup.server.balance=" + balance + "\npool.conn.GetConnectionTimeoutSec=5\n";
    }

    static void run(String scenario, String settings, String... args) throws Exception {
        File dir = Files.createTempDirectory("isec2api").toFile();
        Files.write(new File(dir, "isec2api.properties").toPath(), settings.getBytes("ISO-8859-1"));
        // Under Surefire the test class path is in surefire.test.class.path; otherwise the JVM's
        // own class path is used.
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        // Five fixed entries (java, -cp, class path, class, scenario) followed by the extra args.
        String[] cmd = new String[5 + args.length];
        cmd[0] = System.getProperty("java.home") + "/bin/java";
        cmd[1] = "-cp";
        // The temp directory comes first, so its isec2api.properties is found before any other
        // copy on the class path.
        cmd[2] = dir.getPath() + File.pathSeparator + cp;
        cmd[3] = PoolScenarios.class.getName();
        cmd[4] = scenario;
        System.arraycopy(args, 0, cmd, 5, args.length);
        File out = new File(dir, "out.txt");
        // Standard error is merged into standard output, and both go to out.txt.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
        if (!p.waitFor(120, TimeUnit.SECONDS)) {
            p.destroyForcibly();
        }
        String output = new String(Files.readAllBytes(out.toPath()), "UTF-8");
        // The child's output is the assertion message, so a failing run shows the scenario's stack
        // trace.
        assertEquals(output, 0, p.exitValue());
    }

    @Test
    public void balancingOverTwoServers() throws Exception {
        run("balance", twoServers(true));
    }

    @Test
    public void operationMovesToTheBackupWhenItsServerStops() throws Exception {
        run("failover", twoServers(false));
    }

    @Test
    public void reconnectAfterRestart() throws Exception {
        run("reconnect", server("", freePort(), 1));
    }

    @Test
    public void oneCheckFillsThePoolToTheInitialCount() throws Exception {
        run("initialConnections", server("", freePort(), 3));
    }

    @Test
    public void refusedLoginGivesNoConnection() throws Exception {
        int port = freePort();
        run("wrongPassword", server("", port, 1), String.valueOf(port));
    }

    @Test
    public void withoutCheckerARequestChecksThePoolsAgain() throws Exception {
        // With IntervalMin set to -1, the scenario expects that no background checker runs.
        run("recheckWithoutChecker", twoServers(false) + "debug.pool.check.IntervalMin=-1\n");
    }

    @Test
    public void checkerDropsAndRebuildsConnections() throws Exception {
        run("checker", server("", freePort(), 1) + "debug.pool.check.IntervalMin=200\npool.check.IdleConnectionTimeoutSec=1\n");
    }

    @Test
    public void outsideSettingsFileAndDailyLogFiles() throws Exception {
        File logs = Files.createTempDirectory("isec-logs").toFile();
        File outside = File.createTempFile("outside", ".properties");
        Files.write(outside.toPath(), (server("", freePort(), 1) + "log.file.path=" + logs.getPath()
                + "\nlog.level=DEBUG\nlog.file.name.gap=_\n").getBytes("ISO-8859-1"));
        // The class-path file holds only system.directory.set, pointing to the outside file with
        // the server and log settings; the log directory is passed so the scenario can read the
        // daily files.
        run("outsideSettings", "system.directory.set=" + outside.getPath() + "\n", logs.getPath());
    }

    @Test
    public void perOperationLogSwitchOverridesTheTxLogSwitch() throws Exception {
        // nanoTime gives each run its own trans id suffix in the shared log file.
        run("logSwitches", server("", freePort(), 1) + "server.txlog=false\nserver.p1.sign.log=true\n",
                String.valueOf(System.nanoTime()));
    }

    @Test
    public void txLogSwitchAlsoStopsThePkcs7SignLog() throws Exception {
        run("pkcs7SignLog", server("", freePort(), 1) + "server.txlog=false\n", String.valueOf(System.nanoTime()));
    }
}
