/*
 * Two small helpers: bin2HexStr turns bytes into a String of hex through SecurityUtil.bin2Hex, and
 * readFile loads a whole file into memory at once.
 */
package com.syrorex.isecurity2_0.util;

import com.syrorex.isecurity2_0.client.SecurityUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class Utility {

    /** Uppercase hex, no separators. */
    public static String bin2HexStr(byte[] bin) {
        return new String(SecurityUtil.bin2Hex(bin));
    }

    /** The whole file. */
    public static byte[] readFile(String path) throws IOException {
        return Files.readAllBytes(Paths.get(path));
    }
}
