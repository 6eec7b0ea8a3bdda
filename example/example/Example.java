package example;

import com.syrorex.isecurity2_0.client.SecurityUtil;
import com.syrorex.isecurity2_0.client.ServiceMangProc;
import com.syrorex.isecurity2_0.client.conn.ClientEnv;

/**
 * Uses the library as a caller does, against the server named in isec2api.properties (the
 * stand-in, when started with the README's command).
 */
public class Example {

    /**
     * Hashes the first argument, or a fixed greeting when there is none.
     */
    public static void main(String[] args) throws Exception {
        String text = args.length > 0 ? args[0] : "hello i-Security";
        try {
            ServiceMangProc service = new ServiceMangProc();
            System.out.println("server log level: " + service.getServerLogLevel());
            // Sets the server's log level to debug; the second read shows whether the change took
            // effect.
            service.setServerLogLevel(ServiceMangProc.LOG_LV_DEBUG);
            System.out.println("server log level now: " + service.getServerLogLevel());

            byte[] data = text.getBytes("UTF-8");
            byte[] digest = SecurityUtil.hash("SHA256", data, 0, data.length);
            // bin2Hex gives uppercase hex, so it is lowered here for printing.
            System.out.println("SHA256(\"" + text + "\") = "
                    + new String(SecurityUtil.bin2Hex(digest)).toLowerCase());
        } finally {
            // Runs even when a call above throws.
            ClientEnv.close();
        }
    }
}
