/*
 * Holds an input either as bytes or as a file path; parmType, which defaults to PARM_BYTES, says
 * which one.
 */
package com.syrorex.isecurity2_0;

/**
 * 
 * 參數格式型態
 *
 */
public class Parameter {
	public static final int PARM_BYTES = 0;

	public static final int PARM_FILE = 1;

	public int parmType = PARM_BYTES;

	public byte[] data = null;

	public String filePath = null;
}
