/*
 * Holds the parts of an X.500 distinguished name (country, organization, organizational units,
 * common name, locality, state) and moves them between three forms: a comma-separated attribute
 * string, a rebuilt string in either of two orders, and a length-prefixed byte array.
 * putX500NameString splits the input on unescaped commas, maps the recognised keys onto the public
 * fields, and may reverse the multi-valued lists so they are stored in a fixed order. getBytes and
 * the byte-array constructor must write and read the fields in the same sequence.
 */
package com.syrorex.isecurity2_0;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * PKI憑證主體X500DN
 **/
public class X500NameStruct {
	public String countryName = null;
	public String organizationName = null;
	/**
	 * Organizational unit values in stored order, or null when none was parsed or decoded.
	 */
	public Vector organizationUnitName = null;
	public String commonName = null;
	public String stateName = null;
	public String localityName = null;
	/**
	 * All O values in stored order; organizationName keeps only the last one seen.
	 */
	public Vector organizationNameVector = null;

	public X500NameStruct() {
	}

	public X500NameStruct(String x500NameString) throws ISecurityFormatException {
		putX500NameString(x500NameString);
	}

	/**
	 * parse x500 name string into the name fields
	 *
	 * @param x500NameString input x500 name string
	 * @throws ISecurityFormatException if x500NameString is null or empty
	 **/
	public final void putX500NameString(String x500NameString) throws ISecurityFormatException {
		// The fields are reset before the null check, so a rejected string still leaves these five
		// cleared.
		countryName = null;
		organizationName = null;
		organizationUnitName = null;
		commonName = null;
		organizationNameVector = null;

		if (x500NameString == null || x500NameString.length() == 0) throw new ISecurityFormatException("X500Name is invalid");

		// Returning the delimiters lets the loop see each backslash and comma. A backslash adds
		// the following token verbatim, and a comma starts a new attribute only when the next
		// token contains '='. For example O=A,B,C=TW yields the pieces O=A,B and C=TW, and
		// CN=A\,B,O=Org yields CN=A,B and O=Org.
		StringTokenizer stk = new StringTokenizer(x500NameString, "\\,", true);
		int tokenNo = stk.countTokens();
		StringBuffer sb = new StringBuffer();
		Vector vector = new Vector();
		String token, next;
		for (int i = 0; i < tokenNo; i++) {
			token = stk.nextToken();
			if (token.equals("\\")) {
				sb.append(stk.nextToken());
				// The extra token was consumed with nextToken, so the counter is advanced to stay
				// in step with countTokens.
				i++;
			}
			else if (!token.equals(",")) {
				sb.append(token);
			}
			else {
				next = stk.nextToken();
				i++;
				if (next.indexOf("=") == -1) {
					sb.append(",");
					sb.append(next);
				}
				else {
					vector.addElement(sb.toString());
					sb = new StringBuffer(next);
				}
			}
		}
		// The piece after the last separating comma has no following comma to flush it.
		if (sb.length() != 0) vector.addElement(sb.toString());//最後一段的處理

		//將X500Name解析
		for (int i = 0; i < vector.size(); i++) {
			token = (String) vector.get(i);
			// Key and value split at the first '=', so a value may itself contain '='. Keys are
			// compared exactly, so a space after a comma, as in ' C=TW', gives the key ' C' and
			// that piece is ignored, as are keys other than C, O, OU, CN, L and S.
			int pos = token.indexOf("=");
			if (pos != -1) {
				String attr = token.substring(0, pos);
				String data = token.substring(pos + 1);
				if (attr.equals("C")) {
					countryName = data;
				}
				else if (attr.equals("O")) {
					organizationName = data;
					if (organizationNameVector == null) {
						organizationNameVector = new Vector(1);
					}
					organizationNameVector.add(data);
				}
				else if (attr.equals("OU")) {
					if (organizationUnitName == null) organizationUnitName = new Vector(1);
					organizationUnitName.add(data);
				}
				else if (attr.equals("CN")) {
					commonName = data;
				}
				else if (attr.equals("L")) {//locality
					localityName = data;
				}
				else if (attr.equals("S")) {
					stateName = data;
				}
			}
		}


		// indexOf returns -1 when C= is absent, so the lists are reversed only when both keys are
		// present and CN= comes first.
		if (x500NameString.indexOf("CN=") > -1 && x500NameString.indexOf("CN=") < x500NameString.indexOf("C=")) {
			//CN在C前面時,將OU與O的順序反轉
			//ex:CN=12345678,OU=Unit2,OU=Unit1,O=Org,C=TW
			//   OU順序變為:Unit1,Unit2
			if (organizationUnitName != null) {
				reverseVector(organizationUnitName);
			}
			if (organizationNameVector != null && organizationNameVector.size() > 1) {
				reverseVector(organizationNameVector);
			}
		}

	}

	/**
	 * Reverses the list in place through a temporary copy, so any holder of the same Vector sees
	 * the new order.
	 */
	private void reverseVector(Vector vector) {
		//排序反轉
		int cnt = vector.size();
		ArrayList tmp = new ArrayList();
		for (int i = 0; i < cnt; i++) {
			tmp.add(vector.get(cnt - 1 - i));
		}
		vector.clear();
		for (int i = 0; i < cnt; i++) {
			vector.add(tmp.get(i));
		}
		tmp.clear();
	}

	/**
	 * convert x500 name to string
	 *
	 * @return String
	 **/
	public String getX500NameString() {
		// Joins C, O, OU, CN, L and S in that order, comma-separated, without escaping commas
		// inside values, and returns an empty string when every field is null. After parsing
		// CN=12345678,OU=Unit2,OU=Unit1,O=Org,C=TW it gives
		// C=TW,O=Org,OU=Unit1,OU=Unit2,CN=12345678.
		String names = "";
		if (this.countryName != null) {
			names = names + "C=" + this.countryName;
		}
		// The list takes precedence over organizationName when both are set, so a lone O is not
		// written twice.
		if (this.organizationNameVector != null) {
			for (int i = 0; i < this.organizationNameVector.size(); i++) {
				if (names.length() > 0) names = names + ",";
				names = names + "O=" + this.organizationNameVector.get(i);
			}
		}
		else if (this.organizationName != null) {
			if (names.length() > 0) {
				names = names + ",";
			}
			names = names + "O=" + this.organizationName;
		}
		if (this.organizationUnitName != null) {
			for (int i = 0; i < this.organizationUnitName.size(); i++) {
				if (names.length() > 0) names = names + ",";
				names = names + "OU=" + this.organizationUnitName.get(i);
			}
		}
		if (this.commonName != null) {
			if (names.length() > 0) {
				names = names + ",";
			}
			names = names + "CN=" + this.commonName;
		}
		if (this.localityName != null) {
			if (names.length() > 0) {
				names = names + ",";
			}
			names = names + "L=" + this.localityName;
		}
		if (this.stateName != null) {
			if (names.length() > 0) {
				names = names + ",";
			}
			names = names + "S=" + this.stateName;
		}
		return names;
	}

	public String getX500NameStringInverse() {
		// Writes S, L and CN, then the OUs last to first, the Os first to last and C at the end.
		// For the name traced in getX500NameString this gives back
		// CN=12345678,OU=Unit2,OU=Unit1,O=Org,C=TW.
		String names = "";
		if (this.stateName != null) names = names + "S=" + this.stateName;
		if (this.localityName != null) {
			if (names.length() > 0) names = names + ",";
			names = names + "L=" + this.localityName;
		}
		if (this.commonName != null) {
			if (names.length() > 0) names = names + ",";
			names = names + "CN=" + this.commonName;
		}
		if (this.organizationUnitName != null) {
			for (int i = this.organizationUnitName.size() - 1; i >= 0; i--) {
				if (names.length() > 0) names = names + ",";
				names = names + "OU=" + this.organizationUnitName.get(i);
			}
		}
		if (this.organizationNameVector != null) {
			for (int i = 0; i < this.organizationNameVector.size(); i++) {
				if (names.length() > 0) names = names + ",";
				names = names + "O=" + this.organizationNameVector.get(i);
			}
		}
		if (this.countryName != null) {
			if (names.length() > 0) names = names + ",";
			names = names + "C=" + this.countryName;
		}
		return names;
	}

	/**
	 * The layout is country, organization, OU count with each OU, common name, locality, O count
	 * with each O, then state. Each string is a 4-byte big-endian length followed by its
	 * platform-charset bytes, and 0 stands for null or an empty list.
	 */
	public final byte[] getBytes() {
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		DataOutputStream dataOut = new DataOutputStream(byteOut);
		byte data[];
		try {
			if (this.countryName == null) {
				dataOut.writeInt(0);
			}
			else {
				data = this.countryName.getBytes();
				dataOut.writeInt(data.length);
				dataOut.write(data, 0, data.length);
			}
			if (this.organizationName == null) {
				dataOut.writeInt(0);
			}
			else {
				data = this.organizationName.getBytes();
				dataOut.writeInt(data.length);
				dataOut.write(data, 0, data.length);
			}
			if (this.organizationUnitName != null) {
				String ouName;
				int count = this.organizationUnitName.size();
				dataOut.writeInt(count);
				for (int i = 0; i < count; i++) {
					ouName = (String) this.organizationUnitName.get(i);
					data = ouName.getBytes();
					dataOut.writeInt(data.length);
					dataOut.write(data, 0, data.length);
				}
			}
			else {
				dataOut.writeInt(0);
			}
			if (this.commonName == null) {
				dataOut.writeInt(0);
			}
			else {
				data = this.commonName.getBytes();
				dataOut.writeInt(data.length);
				dataOut.write(data, 0, data.length);
			}
			if (this.localityName == null) {
				dataOut.writeInt(0);
			}
			else {
				data = this.localityName.getBytes();
				dataOut.writeInt(data.length);
				dataOut.write(data, 0, data.length);
			}

			if (this.organizationNameVector != null) {
				String tmpName;
				int count = this.organizationNameVector.size();
				dataOut.writeInt(count);
				for (int i = 0; i < count; i++) {
					tmpName = (String) this.organizationNameVector.get(i);
					data = tmpName.getBytes();
					dataOut.writeInt(data.length);
					dataOut.write(data, 0, data.length);
				}
			}
			else {
				dataOut.writeInt(0);
			}

			if (this.stateName == null) {
				dataOut.writeInt(0);
			}
			else {
				data = this.stateName.getBytes();
				dataOut.writeInt(data.length);
				dataOut.write(data, 0, data.length);
			}
		}
		catch (IOException e) {
		}

		return byteOut.toByteArray();
	}

	/**
	 * Reads the getBytes layout in the same order; a zero length or count yields null, so an empty
	 * string comes back as null.
	 */
	public X500NameStruct(byte byteArray[]) {
		ByteArrayInputStream byteIn = new ByteArrayInputStream(byteArray);
		DataInputStream dataIn = new DataInputStream(byteIn);
		try {
			int len = 0;
			len = dataIn.readInt();
			byte data[];
			if (len == 0) {
				this.countryName = null;
			}
			else {
				data = new byte[len];
				dataIn.read(data, 0, len);
				this.countryName = new String(data);
			}
			len = dataIn.readInt();
			if (len == 0) {
				this.organizationName = null;
			}
			else {
				data = new byte[len];
				dataIn.read(data, 0, len);
				this.organizationName = new String(data);
			}
			// Each OU entry carries its own length, and a zero-length entry becomes an empty
			// string rather than null.
			int count = dataIn.readInt();
			if (count != 0) {
				String ouName;
				this.organizationUnitName = new Vector(count);
				for (int i = 0; i < count; i++) {
					len = dataIn.readInt();
					data = new byte[len];
					dataIn.read(data, 0, len);
					ouName = new String(data);
					this.organizationUnitName.add(ouName);
				}
			}
			else {
				this.organizationUnitName = null;
			}
			len = dataIn.readInt();
			if (len == 0) {
				this.commonName = null;
			}
			else {
				data = new byte[len];
				dataIn.read(data, 0, len);
				this.commonName = new String(data);
			}
			len = dataIn.readInt();
			if (len == 0) {
				this.localityName = null;
			}
			else {
				data = new byte[len];
				dataIn.read(data, 0, len);
				this.localityName = new String(data);
			}

			int oNameCount = dataIn.readInt();
			if (oNameCount != 0) {
				String oName;
				this.organizationNameVector = new Vector(oNameCount);
				for (int i = 0; i < oNameCount; i++) {
					len = dataIn.readInt();
					data = new byte[len];
					dataIn.read(data, 0, len);
					oName = new String(data);
					this.organizationNameVector.add(oName);
				}
			}
			else {
				this.organizationNameVector = null;
			}

			// The state is read under its own catch, so a buffer that stops after the O list still
			// decodes, with stateName null.
			try {
				len = dataIn.readInt();
				if (len == 0) {
					this.stateName = null;
				}
				else {
					data = new byte[len];
					dataIn.read(data, 0, len);
					this.stateName = new String(data);
				}
			}
			catch (Exception ex) {
				this.stateName = null;
			}
		}
		catch (IOException e) {
		}
	}

}
