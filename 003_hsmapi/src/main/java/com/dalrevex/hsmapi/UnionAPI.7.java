package com.dalrevex.hsmapi;

/**
 * Each method builds one command as a string of fixed-order text fields, passes it to
 * union_syj1001_direct_sendMsg with a 1024-byte reply buffer, then parses the reply. The reply
 * starts with a 4-character code and a 2-character error code, followed by data. Error code "00"
 * means success. Any other error code under the expected reply code is returned as an int. Any
 * other reply code throws.
 */
public class UnionAPI {
	/**
	 * The mac array receives lenOfMac*2 bytes of hex text, so it must be at least that long.
	 */
	public int union_syj1001_genPBOCMac(String hsmIp, int hsmPort,
			int timeout, int isCfg, int hsmLenOfMsgHeader, int isLenOfHsmMsg, int clientSocket, String indexOfKey,
			String KeyValByMK, String typeOfFilled, String macAlgo,
			int lenOfMac, int disperseCount, String disperseData,
			int lenOfMacData, String iniVec, String macData, byte[] mac)
			throws Exception {
		int flag = -1;
		String ordercode = "B010"; 
		
		String lenofindex = "";
		
		// a stored key index, or FFFF followed by the key encrypted under the master key
		if (((indexOfKey.charAt(1) >= '0') && (indexOfKey.charAt(1) <= '3'))
				&& (((indexOfKey.charAt(2) >= '0') && (indexOfKey.charAt(2) <= '9')) || ((indexOfKey.charAt(2) >= 'A') && (indexOfKey
						.charAt(2) <= 'F')))
				&& (((indexOfKey.charAt(3) >= '0') && (indexOfKey.charAt(3) <= '9')) || ((indexOfKey.charAt(3) >= 'A') && (indexOfKey
						.charAt(3) <= 'F')))) { 
            // This branch takes an index whose character 1 is 0-3 and whose characters 2-3 are
            // uppercase hex. Character 0 is never checked. An index shorter than four characters
            // throws StringIndexOutOfBoundsException.
            ordercode += indexOfKey; 
        } else if ("FFFF".compareTo(indexOfKey) == 0) { 
        	// FFFF always lands here because 'F' is above '3' and fails the first test.
        	ordercode += indexOfKey; 
			// The key length is sent in 16-character units with a leading zero, so a 32-character
			// key gives "02". Keys of 160 characters or more give three digits.
			lenofindex = new StringBuilder("0").append(
					new Integer(KeyValByMK.length() / 16).toString())
					.toString();
			ordercode += lenofindex;
			ordercode += KeyValByMK; 
		} else {
			throw new Exception("输入的索引号错误");
		}

		ordercode += typeOfFilled; 
		ordercode += macAlgo; 
		
		if ((lenOfMac >= 0) && (lenOfMac <= 8)) { 
			// The MAC length in bytes is sent as one hex digit after "000", so 8 becomes "0008".
			String slenofMac = "000" + Integer.toHexString(lenOfMac);
			ordercode += slenofMac;
		} else {
			throw new Exception("输入的返回mac长度错误");
		}

		if ((disperseCount >= 0) && (disperseCount <= 9)) { 
			String sdisperseCount = "000"
					+ (new Integer(disperseCount)).toString(); 
			ordercode += sdisperseCount;
		} else {
			throw new Exception("输入的离散次数错误");
		}

		// Each dispersion level needs 16 characters, so a count of 2 needs 32 characters and a
		// count of 0 needs an empty string.
		if (disperseData.length() == (16 * disperseCount)) { 
			ordercode += disperseData;
		} else {
			throw new Exception("输入的离散数据长度错误");
		}
		
		// The length is given in hex characters and sent in bytes as four lowercase hex digits, so
		// 32 becomes 16 bytes and then "0010". Inputs from 16 to 31 halve to a single hex digit
		// and throw in the default case. The accepted range is therefore 32 to 131071.
		if (lenOfMacData < 16) { 
			throw new Exception("输入的数据长度错误");
		} else {
			String slenOfMacData = Integer.toHexString(lenOfMacData / 2);

			switch (slenOfMacData.length()) {
			case 2: 
				slenOfMacData = "00" + slenOfMacData;
				break;
			case 3: 
				slenOfMacData = "0" + slenOfMacData;
				break;
			case 4: 
				break;
			default:
				throw new Exception("输入的数据长度错误");
			}
			ordercode += slenOfMacData;
		}
		ordercode += iniVec;
		
		ordercode += macData; 
		
		byte[] revbuffer = new byte[1024];
		union_syj1001_direct_sendMsg(ordercode, hsmIp, hsmPort, timeout, isCfg, hsmLenOfMsgHeader, isLenOfHsmMsg, clientSocket, revbuffer);
		// The reply is decoded with the platform default charset, so it is read as plain ASCII
		// text.
		if ("B01100".compareTo(new String(revbuffer, 0, 6)) == 0) {
			for (int i = 0; i < lenOfMac * 2; i++) {
				mac[i] = revbuffer[i + 6];
			}
			flag = 0;
		} else if ("B011".compareTo(new String(revbuffer, 0, 4)) == 0) {
			// A non-numeric error code makes Integer.valueOf throw NumberFormatException.
			flag = (int) Integer.valueOf(new String(revbuffer, 4, 2));
		} else {
			throw new Exception("指令格式错误或加密机不支持本指令");
		}

		return flag;
	}

	public int union_syj1001_verifyPBOCMac(String hsmIp, int hsmPort,
			int timeout, int isCfg, int hsmLenOfMsgHeader, int isLenOfHsmMsg, int clientSocket, String indexOfKey,
			String KeyValByMK, String typeOfFilled, String macAlgo,
			int disperseCount, String disperseData, int lenOfMac, String mac,
			int lenOfMacData, String iniVec, String macData) throws Exception {
		int flag = -1;
		String ordercode = "B012"; 
		String lenofindex = "";
		// a stored key index, or FFFF followed by the key encrypted under the master key
		if (((indexOfKey.charAt(1) >= '0') && (indexOfKey.charAt(1) <= '3'))
				&& (((indexOfKey.charAt(2) >= '0') && (indexOfKey.charAt(2) <= '9')) || ((indexOfKey.charAt(2) >= 'A') && (indexOfKey
						.charAt(2) <= 'F')))
				&& (((indexOfKey.charAt(3) >= '0') && (indexOfKey.charAt(3) <= '9')) || ((indexOfKey.charAt(3) >= 'A') && (indexOfKey
						.charAt(3) <= 'F')))) { 
            ordercode += indexOfKey; 
        } else if ("FFFF".compareTo(indexOfKey) == 0) { 
        	ordercode += indexOfKey; 
			lenofindex = new StringBuilder("0").append(
					new Integer(KeyValByMK.length() / 16).toString())
					.toString();
			ordercode += lenofindex;
			ordercode += KeyValByMK; 
		} else {
			throw new Exception("输入的索引号错误");
		}

		ordercode += typeOfFilled; 
		ordercode += macAlgo; 
		

		if ((disperseCount >= 0) && (disperseCount <= 9)) { 
			String sdisperseCount = "000"
					+ (new Integer(disperseCount)).toString(); 
			ordercode += sdisperseCount;
		} else {
			throw new Exception("输入的离散次数错误");
		}

		if (disperseData.length() == (16 * disperseCount)) { 
			ordercode += disperseData;
		} else {
			throw new Exception("输入的离散数据长度错误");
		}
		
		// Here lenOfMac counts hex characters and is sent as bytes, so 16 becomes "0008". An odd
		// length drops its last half byte.
		if ((lenOfMac >= 0) && (lenOfMac <= 16)) { 
			String slenofMac = "000" + Integer.toHexString(lenOfMac / 2);
			ordercode += slenofMac;
		} else {
			throw new Exception("输入的返回mac长度错误");
		}
		ordercode += mac;
		
		if (lenOfMacData < 16) { 
			throw new Exception("输入的数据长度错误");
		} else {
			String slenOfMacData = Integer.toHexString(lenOfMacData / 2);

			switch (slenOfMacData.length()) {
			case 2: 
				slenOfMacData = "00" + slenOfMacData;
				break;
			case 3: 
				slenOfMacData = "0" + slenOfMacData;
				break;
			case 4: 
				break;
			default:
				throw new Exception("输入的数据长度错误");
			}
			ordercode += slenOfMacData;
		}
		ordercode += iniVec;
		
		ordercode += macData; 
		byte[] revbuffer = new byte[1024];
		union_syj1001_direct_sendMsg(ordercode, hsmIp, hsmPort, timeout, isCfg, hsmLenOfMsgHeader, isLenOfHsmMsg, clientSocket, revbuffer);
		if ("B01300".compareTo(new String(revbuffer, 0, 6)) == 0) {
			flag = 0;
		} else if ("B013".compareTo(new String(revbuffer, 0, 4)) == 0) {
			flag = (int) Integer.valueOf(new String(revbuffer, 4, 2));
		} else {
			throw new Exception("指令格式错误或加密机不支持本指令");
		}

		return flag;
	}

	public int union_syj1001_genMacFromPKey(String hsmIp, int hsmPort,
			int timeout, int isCfg, int hsmLenOfMsgHeader, int isLenOfHsmMsg, int clientSocket, String pKey, byte[] mac)
			throws Exception {
		int flag = -1;
		String ordercode = "00EO"; 
		ordercode += "01";  

		ordercode += pKey; 
		byte[] revbuffer = new byte[1024];
		// The value returned by the send call is always replaced by the reply parsing below.
		flag = union_syj1001_direct_sendMsg(ordercode, hsmIp, hsmPort, timeout, isCfg, hsmLenOfMsgHeader, isLenOfHsmMsg, clientSocket, revbuffer);
		if ("00EP00".compareTo(new String(revbuffer, 0, 6)) == 0) {
			// Exactly 16 bytes are always copied, so mac must hold at least 16.
			for (int i = 0; i < 16; i++) {
				mac[i] = revbuffer[i + 6];
			}
			flag = 0;
		} else if ("00EP".compareTo(new String(revbuffer, 0, 4)) == 0) {
			flag = (int) Integer.valueOf(new String(revbuffer, 4, 2));
		} else {
			throw new Exception("指令格式错误或加密机不支持本指令");
		}

		return flag;
	}

	public int union_syj1001_outputDESKey(String hsmIp, int hsmPort,
			int timeout, int isCfg, int hsmLenOfMsgHeader, int isLenOfHsmMsg, int clientSocket, char formatOfKeyBlock,
			char typeOfFilled, String indexOfKey, String KeyValByMK,
			String chkVal, int lenOfMac, String mac, String pKey,
			byte[] iniVal, int[] lenOfDESKey, int[] lenOfKeyBlock,
			byte[] DESKeyByPK) throws Exception {
		int flag = -1;
		String ordercode = "00GK"; 
		ordercode += String.valueOf(formatOfKeyBlock); 
		ordercode += String.valueOf(typeOfFilled); 

		String lenofindex = "";
		
		// a stored key index, or FFFF followed by the key encrypted under the master key
		if (((indexOfKey.charAt(1) >= '0') && (indexOfKey.charAt(1) <= '3'))
				&& (((indexOfKey.charAt(2) >= '0') && (indexOfKey.charAt(2) <= '9')) || ((indexOfKey.charAt(2) >= 'A') && (indexOfKey
						.charAt(2) <= 'F')))
				&& (((indexOfKey.charAt(3) >= '0') && (indexOfKey.charAt(3) <= '9')) || ((indexOfKey.charAt(3) >= 'A') && (indexOfKey
						.charAt(3) <= 'F')))) { 
            ordercode += indexOfKey; 
        } else if ("FFFF".compareTo(indexOfKey) == 0) { 
        	ordercode += indexOfKey; 
			lenofindex = new StringBuilder("0").append(
					new Integer(KeyValByMK.length() / 16).toString())
					.toString();
			ordercode += lenofindex;
			ordercode += KeyValByMK; 
		} else {
			throw new Exception("输入的索引号错误");
		}

		ordercode += chkVal; 
		
		// In this command the MAC length is two decimal digits, not hex: 8 is sent as "08" and 16
		// as "16".
		if ((lenOfMac >= 8) && (lenOfMac <= 16)) { 
			
			String slenofMac = new Integer(lenOfMac).toString();
			if (lenOfMac < 10)
				slenofMac = "0" + slenofMac;
		
			ordercode += slenofMac;
		} else {
			throw new Exception("输入的返回mac长度错误");
		}
		ordercode += mac;
		ordercode += pKey;

		byte[] revbuffer = new byte[1024];
		union_syj1001_direct_sendMsg(ordercode, hsmIp, hsmPort, timeout, isCfg, hsmLenOfMsgHeader, isLenOfHsmMsg, clientSocket, revbuffer);
		if ("00GL00".compareTo(new String(revbuffer, 0, 6)) == 0) {

			// Reply layout: IV in 16 characters at offset 6, key length in 4 decimal digits at 22,
			// key block length in 8 hex characters at 26, and key data from 34.
			for (int i = 0; i < 16; i++) {
				iniVal[i] = revbuffer[i + 6]; 
			}
			
			lenOfDESKey[0] = (int) Integer.valueOf(new String(revbuffer, 22, 4));

			if (typeOfFilled == '0') {
			
				// the key block length comes as four hex bytes, least significant first
				String slenOfKeyBlock = new String(revbuffer, 32, 2)
						+ new String(revbuffer, 30, 2)
						+ new String(revbuffer, 28, 2)
						+ new String(revbuffer, 26, 2);

				
				// For example, "10000000" is reordered to "00000010", which parses as 16.
				lenOfKeyBlock[0] = Integer.valueOf(slenOfKeyBlock, 16);
				// This copies lenOfDESKey*2 bytes. A key length above 495 runs past the 1024-byte
				// buffer and throws ArrayIndexOutOfBoundsException.
				for (int i = 0; i < (lenOfDESKey[0] * 2); i++) {
					DESKeyByPK[i] = revbuffer[i + 34];
				}
			} else {
				// For other fill types no length field is parsed, but the key is still read from
				// offset 34.
				lenOfKeyBlock[0] = 0;
				for (int i = 0; i < (lenOfDESKey[0] * 2); i++) {
					DESKeyByPK[i] = revbuffer[i + 34];
				}
			}
			flag = 0;
		} else if ("00GL".compareTo(new String(revbuffer, 0, 4)) == 0) {
			flag = (int) Integer.valueOf(new String(revbuffer, 4, 2));
		} else {
			throw new Exception("指令格式错误或加密机不支持本指令");
		}

		return flag;
	}

	/**
	 * This builds the same request and parses the same reply as outputDESKey, using codes
	 * S0GK/S0GL.
	 */
	public int union_syj1001_outputDESKey_SM1(String hsmIp, int hsmPort,
			int timeout, int isCfg, int hsmLenOfMsgHeader, int isLenOfHsmMsg, int clientSocket, char formatOfKeyBlock,
			char typeOfFilled, String indexOfKey, String KeyValByMK,
			String chkVal, int lenOfMac, String mac, String pKey,
			byte[] iniVal, int[] lenOfDESKey, int[] lenOfKeyBlock,
			byte[] DESKeyByPK) throws Exception {
		int flag = -1;
		String ordercode = "S0GK"; 
		ordercode += String.valueOf(formatOfKeyBlock); 
		ordercode += String.valueOf(typeOfFilled); 

		String lenofindex = "";
		
		// a stored key index, or FFFF followed by the key encrypted under the master key
		if (((indexOfKey.charAt(1) >= '0') && (indexOfKey.charAt(1) <= '3'))
				&& (((indexOfKey.charAt(2) >= '0') && (indexOfKey.charAt(2) <= '9')) || ((indexOfKey.charAt(2) >= 'A') && (indexOfKey
						.charAt(2) <= 'F')))
				&& (((indexOfKey.charAt(3) >= '0') && (indexOfKey.charAt(3) <= '9')) || ((indexOfKey.charAt(3) >= 'A') && (indexOfKey
						.charAt(3) <= 'F')))) { 
            ordercode += indexOfKey; 
        } else if ("FFFF".compareTo(indexOfKey) == 0) {
        	ordercode += indexOfKey; 
			lenofindex = new StringBuilder("0").append(
					new Integer(KeyValByMK.length() / 16).toString())
					.toString();
			ordercode += lenofindex;
			ordercode += KeyValByMK; 
		} else {
			throw new Exception("输入的索引号错误");
		}
		
		ordercode += chkVal; 
		
		if ((lenOfMac >= 8) && (lenOfMac <= 16)) { 
			
			String slenofMac = new Integer(lenOfMac).toString();
			
			if (lenOfMac < 10) 
				slenofMac = "0" + slenofMac;
		
			ordercode += slenofMac;
		} else {
			throw new Exception("输入的返回mac长度错误");
		}
		ordercode += mac;
		ordercode += pKey;

		byte[] revbuffer = new byte[1024];
		union_syj1001_direct_sendMsg(ordercode, hsmIp, hsmPort, timeout, isCfg, hsmLenOfMsgHeader, isLenOfHsmMsg, clientSocket, revbuffer);
		if ("S0GL00".compareTo(new String(revbuffer, 0, 6)) == 0) {
			flag = 1;
			
			for (int i = 0; i < 16; i++) {
				iniVal[i] = revbuffer[i + 6]; 
			}
		
			lenOfDESKey[0] = (int) Integer.valueOf(new String(revbuffer, 22, 4));

			if (typeOfFilled == '0') {
				
				// the key block length comes as four hex bytes, least significant first
				String slenOfKeyBlock = new String(revbuffer, 32, 2)
						+ new String(revbuffer, 30, 2)
						+ new String(revbuffer, 28, 2)
						+ new String(revbuffer, 26, 2);

				
				lenOfKeyBlock[0] = Integer.valueOf(slenOfKeyBlock, 16);
				for (int i = 0; i < (lenOfDESKey[0] * 2); i++) {
					DESKeyByPK[i] = revbuffer[i + 34];
				}
			} else {
				lenOfKeyBlock[0] = 0;
				for (int i = 0; i < (lenOfDESKey[0] * 2); i++) {
					DESKeyByPK[i] = revbuffer[i + 34];
				}
			}
			flag = 0;
		} else if ("S0GL".compareTo(new String(revbuffer, 0, 4)) == 0) {
			
			flag = (int) Integer.valueOf(new String(revbuffer, 4, 2));
		} else {
			throw new Exception("指令格式错误或加密机不支持本指令");
		}

		return flag;
	}
}
