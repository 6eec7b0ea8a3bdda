package com.syrorex.isecurity2_0.util;

import com.syrorex.isecurity2_0.ISecurityCryptoException;

import java.util.Arrays;

/**
 * Holds static cipher helpers only.
 */
public class Des {

    /**
     * ECB without padding: an 8-byte key is DES, 16 bytes two-key 3DES (K1K2K1), 24 bytes 3DES.
     * The data is a whole number of 8-byte blocks. SymKey pads, and in ECB each block is
     * enciphered on its own, so its output cut to the data length is the unpadded cipher text.
     */
    public static byte[] encrypt(byte[] key, byte[] data) throws ISecurityCryptoException {
        try {
            // Example: 16 bytes in gives 16 bytes out, with any padding block SymKey added cut
            // away.
            return Arrays.copyOf(SymKey.des_encrypt(key, data), data.length);
        } catch (Exception ex) {
            // Any failure, such as an unsupported key length, is rethrown with only the cause's
            // message.
            throw new ISecurityCryptoException(ex.getMessage());
        }
    }
}
