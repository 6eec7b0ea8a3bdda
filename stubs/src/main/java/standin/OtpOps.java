package standin;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import standin.StandIn.Fail;
import standin.StandIn.Op;
import standin.StandIn.Req;

/**
 * Stand-in for the i-Security server: one-time passwords by date and by count, and their
 * verification.
 */
class OtpOps {

    /** One issued password: its MD5 (hex), and an expiry time or a number of tries left. */
    static final class Otp {
        final String md5;
        final long expiry;
        int tries;

        Otp(String md5, long expiry, int tries) {
            this.md5 = md5;
            this.expiry = expiry;
            this.tries = tries;
        }

        boolean live() {
            return expiry > 0 ? System.currentTimeMillis() < expiry : tries > 0;
        }
    }

    static final Map<String, List<Otp>> PASSWORDS = new HashMap<String, List<Otp>>();
    static final Set<String> VERIFIED = new HashSet<String>();

    static void register(Map<Integer, Op> ops) {
        ops.put(25001, r -> issue(r, true));
        ops.put(25002, r -> issue(r, false));
        ops.put(25003, OtpOps::verify);
    }

    static synchronized List<byte[]> issue(Req r, boolean byDate) throws Exception {
        r.count(6);
        String seed = r.s(1);
        int len = r.n(2);
        int chars = r.n(3);
        boolean upper = Boolean.parseBoolean(r.s(4));
        int keep = r.n(5);
        int count = r.n(6);
        if (seed.isEmpty() || seed.length() > 64) {
            throw new Fail(2, "seed is null or seed length must between 1 and 64!");
        }
        if (len < 1 || len > 16) {
            throw new Fail(2, "password length must between 1 and 16!");
        }
        if (chars < 0 || chars > len) {
            throw new Fail(2, "charCount must between 0 and password length!");
        }
        if (keep < 1) {
            throw new Fail(2, byDate ? "password keep second must bigger than 0!" : "password verify count must bigger than 0!");
        }
        if (count < 1 || count > 10) {
            throw new Fail(2, "passwordCount can't set bigger than 10!");
        }
        if (VERIFIED.contains(seed)) {
            throw new Fail(4, "seed already verified!");
        }
        List<Otp> list = PASSWORDS.get(seed);
        if (list == null) {
            list = new ArrayList<Otp>();
            PASSWORDS.put(seed, list);
        }
        int live = 0;
        for (Otp o : list) {
            live += o.live() ? 1 : 0;
        }
        if (live >= count) {
            throw new Fail(4, "db already had enough passwords!");
        }
        for (int attempt = 0; attempt < 100; attempt++) {
            char[] pwd = new char[len];
            for (int i = 0; i < len; i++) {
                pwd[i] = (char) ('0' + KeyOps.RANDOM.nextInt(10));
            }
            for (int placed = 0; placed < chars;) {
                int at = KeyOps.RANDOM.nextInt(len);
                if (Character.isDigit(pwd[at])) {
                    pwd[at] = (char) ((upper ? 'A' : 'a') + KeyOps.RANDOM.nextInt(26));
                    placed++;
                }
            }
            String md5 = md5(new String(pwd));
            boolean taken = false;
            for (Otp o : list) {
                taken |= o.live() && o.md5.equals(md5);
            }
            if (!taken) {
                list.add(byDate ? new Otp(md5, System.currentTimeMillis() + keep * 1000L, 0) : new Otp(md5, 0, keep));
                return StandIn.reply(new String(pwd));
            }
        }
        throw new Fail(4, "password create try case already to limit try case");
    }

    static String md5(String pwd) throws Exception {
        return CryptoOps.hex(MessageDigest.getInstance("MD5").digest(pwd.getBytes()));
    }

    /** 0 live match, 1 no match, 2 matches an expired one, 3 seed already verified. */
    static synchronized List<byte[]> verify(Req r) throws Exception {
        r.count(2);
        String seed = r.s(1);
        if (seed.isEmpty()) {
            throw new Fail(2, "seed is null or seed length must between 1 and 64!");
        }
        if (VERIFIED.contains(seed)) {
            return StandIn.reply(3);
        }
        List<Otp> list = PASSWORDS.get(seed);
        int result = 1;
        for (Otp o : list == null ? new ArrayList<Otp>() : list) {
            if (o.md5.equalsIgnoreCase(r.s(2))) {
                result = o.live() ? 0 : Math.max(result, 2);
                if (result == 0) {
                    break;
                }
            }
        }
        if (result == 0) {
            VERIFIED.add(seed);
            PASSWORDS.remove(seed);
        } else if (list != null) {
            for (Iterator<Otp> it = list.iterator(); it.hasNext();) {
                Otp o = it.next();
                if (o.expiry == 0 && --o.tries <= 0) {
                    it.remove();
                }
            }
        }
        return StandIn.reply(result);
    }
}
