package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * Stand-in for the i-Security crypto server, which can't be had here. It speaks the server's wire
 * protocol over a real socket on 127.0.0.1 and computes every reply from the request and its
 * in-memory state. One instance serves one server entry of the isec2api settings; the op groups
 * register their handlers in {@link #OPS}.
 */
public class StandIn {

    /** One server operation: the request fields in, the reply fields out; Fail for an error reply. */
    public interface Op {
        List<byte[]> run(Req req) throws Exception;
    }

    /** An error reply: result code 1..36 and its message. */
    public static class Fail extends Exception {
        final int code;

        public Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    /** The request of one operation; fields count from 1 as the client's getBytes does. */
    public static final class Req {
        public final int op;
        public final List<byte[]> f;

        Req(int op, List<byte[]> f) {
            this.op = op;
            this.f = f;
        }

        public int size() {
            return f.size();
        }

        public byte[] b(int i) {
            return f.get(i - 1);
        }

        public String s(int i) {
            return new String(b(i), StandardCharsets.UTF_8);
        }

        public int n(int i) throws Fail {
            try {
                return Integer.parseInt(s(i).trim());
            } catch (NumberFormatException ex) {
                throw new Fail(2, "field " + i + " is not a number: " + s(i));
            }
        }

        /** Fails with code 2 unless the request has one of the given field counts. */
        public void count(int... allowed) throws Fail {
            for (int c : allowed) {
                if (f.size() == c) {
                    return;
                }
            }
            throw new Fail(2, "op " + op + ": wrong number of fields " + f.size());
        }
    }

    static final int VERIFY = 168;
    static final int CLOSE = 0x6e;
    static final int HELLO = 182;
    static final int CHALLENGE = 180;
    static final String API_VERSION = "11.11.21";
    static final String API_TAG = "2016.1028.1715";
    static final Charset BIG5 = Charset.forName("big5");

    /** Handlers of every op group, shared by all instances (state lives for the process). */
    static final Map<Integer, Op> OPS = new HashMap<Integer, Op>();
    /** The stand-in's own settings (stubs/standin.properties). */
    static final Properties OWN = new Properties();
    private static volatile String logLevel = "INFO";

    static {
        try {
            InputStream in = StandIn.class.getClassLoader().getResourceAsStream("standin.properties");
            if (in != null) {
                OWN.load(in);
                in.close();
            }
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
        OPS.put(131, StandIn::logLevel);
        CryptoOps.register(OPS);
        KeyOps.register(OPS);
        CertOps.register(OPS);
        SignOps.register(OPS);
        OtpOps.register(OPS);
        FediOps.register(OPS);
    }

    private final int port;
    private final String id;
    private final byte[] pswd;
    private final Set<Socket> open = Collections.synchronizedSet(new HashSet<Socket>());
    private ServerSocket server;
    private Thread acceptor;

    /** Serves the server entry propName of the isec2api settings ("isec2api" is the unprefixed one). */
    public StandIn(String propName) {
        this(settings(propName, "server.listenPort"), settings(propName, "server.connect.id"),
                settings(propName, "server.connect.pswd"));
    }

    public StandIn(String port, String id, String pswd) {
        this.port = Integer.parseInt(port.trim());
        this.id = id.trim();
        // the client cuts or zero-pads the password to 16 bytes (ClientPoolMng)
        this.pswd = Arrays.copyOf(pswd.trim().getBytes(), 16);
    }

    /** The isec2api setting key of entry propName, read as the library reads it. */
    static String settings(String propName, String key) {
        ResourceBundle rb = ResourceBundle.getBundle("isec2api");
        try {
            FileInputStream fis = new FileInputStream(rb.getString("system.directory.set"));
            try {
                rb = new PropertyResourceBundle(fis);
            } finally {
                fis.close();
            }
        } catch (Exception ex) {
            // no outside file: the bundle stands
        }
        return rb.getString(("isec2api".equals(propName) ? "" : propName + ".") + key);
    }

    public synchronized StandIn start() throws IOException {
        try {
            CaServer.get();
        } catch (Exception ex) {
            throw new IOException("CA stand-in: " + ex, ex);
        }
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
        acceptor = new Thread(this::accept, "standin-" + port);
        acceptor.setDaemon(true);
        acceptor.start();
        return this;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Stops listening and drops every open connection; the port is free again on return. */
    public synchronized void close() {
        try {
            server.close();
            // the listening socket is released when the accepting thread leaves accept()
            acceptor.join(5000);
        } catch (IOException | InterruptedException ignore) {
        }
        synchronized (open) {
            for (Socket s : open) {
                try {
                    s.close();
                } catch (IOException ignore) {
                }
            }
            open.clear();
        }
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                final Socket s = server.accept();
                open.add(s);
                Thread t = new Thread(() -> serve(s), "standin-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException ex) {
                // closed
            }
        }
    }

    private void serve(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            while (true) {
                int action = in.readInt();
                if (action == VERIFY) {
                    out.writeInt(VERIFY);
                    out.flush();
                    continue;
                }
                if (action == CLOSE) {
                    break;
                }
                int count = in.readInt();
                List<byte[]> fields = new ArrayList<byte[]>();
                for (int i = 0; i < count; i++) {
                    long len = in.readLong();
                    byte[] b = new byte[(int) len];
                    in.readFully(b);
                    fields.add(b);
                }
                int code = action;
                List<byte[]> reply;
                try {
                    reply = dispatch(new Req(action, fields));
                } catch (Fail f) {
                    code = f.code;
                    reply = Collections.singletonList(String.valueOf(f.getMessage()).getBytes(BIG5));
                } catch (Exception ex) {
                    code = 24;
                    reply = Collections.singletonList(String.valueOf(ex).getBytes(BIG5));
                }
                out.writeInt(code);
                out.writeInt(reply.size());
                for (byte[] b : reply) {
                    out.writeLong(b.length);
                    out.write(b);
                }
                out.flush();
            }
        } catch (EOFException ex) {
            // client went away
        } catch (IOException ex) {
            // socket closed
        } finally {
            open.remove(s);
            try {
                s.close();
            } catch (IOException ignore) {
            }
        }
    }

    List<byte[]> dispatch(Req req) throws Exception {
        if (req.op == HELLO) {
            req.count(0, 2);
            if (req.size() == 2) {
                checkUser(req.s(1), req.s(2));
            }
            return Collections.emptyList();
        }
        if (req.op == CHALLENGE) {
            req.count(4);
            checkUser(req.s(1), API_VERSION);
            if (!API_TAG.equals(req.s(4))) {
                throw new Fail(1, "API 版本與 Server 不符！");
            }
            byte[] enc = CryptoOps.cipher("DES2", pswd, null, req.b(2), true);
            boolean ok = CryptoOps.hex(enc).equalsIgnoreCase(req.s(3));
            return reply(String.valueOf(ok));
        }
        Op op = OPS.get(req.op);
        if (op == null) {
            throw new Fail(1, "No such operation - " + req.op);
        }
        return op.run(req);
    }

    private void checkUser(String user, String version) throws Fail {
        if (!id.equals(user)) {
            throw new Fail(1, "無此 API 使用者！");
        }
        if (!API_VERSION.equals(version)) {
            throw new Fail(1, "API 版本與 Server 不符！");
        }
    }

    /** 131: one server-wide log level, SET or GET. */
    static List<byte[]> logLevel(Req req) throws Fail {
        if (req.size() == 1 && "GET".equals(req.s(1))) {
            return reply(logLevel);
        }
        if (req.size() == 2 && "SET".equals(req.s(1))
                && Arrays.asList("DEBUG", "INFO", "WARN", "ERROR", "FATAL").contains(req.s(2))) {
            logLevel = req.s(2);
            return Collections.emptyList();
        }
        throw new Fail(2, "log level: bad mode or level");
    }

    /** Appends one TAB-separated line to the stand-in's transaction-log file. */
    static synchronized void txlog(Object... columns) throws IOException {
        StringBuilder line = new StringBuilder();
        for (Object c : columns) {
            line.append(line.length() == 0 ? "" : "\t").append(c == null ? "" : c);
        }
        java.io.File file = new java.io.File(OWN.getProperty("txlog.file", "standin-txlog.txt").trim());
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        java.io.Writer w = new java.io.OutputStreamWriter(new java.io.FileOutputStream(file, true), StandardCharsets.UTF_8);
        try {
            w.write(line.append('\n').toString());
        } finally {
            w.close();
        }
    }

    /** Reply fields: text as UTF-8, byte arrays as they are. */
    static List<byte[]> reply(Object... fields) {
        List<byte[]> r = new ArrayList<byte[]>();
        for (Object o : fields) {
            r.add(o instanceof byte[] ? (byte[]) o : String.valueOf(o).getBytes(StandardCharsets.UTF_8));
        }
        return r;
    }

    /** Starts the stand-in for a server entry (default isec2api) and keeps it listening. */
    public static void main(String[] args) throws Exception {
        StandIn s = new StandIn(args.length > 0 ? args[0] : "isec2api").start();
        System.out.println("i-Security stand-in listening on 127.0.0.1:" + s.getPort());
        System.out.println("CA stand-in at " + CaServer.get().base());
        Thread.currentThread().join();
    }
}
