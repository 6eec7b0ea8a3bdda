/*
 * Inherits DESKeyValue's fields and getBytes; only a no-argument constructor exists.
 */
package com.syrorex.isecurity2_0;

public class AESKeyValue extends DESKeyValue {

}
