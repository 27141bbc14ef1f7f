package com.dalrevex.HsmAPI;

/**
 * 安全服务(ESSC)报文的域标识，每个域为3位标识+4位长度+值
 */
public class EsscFldTagDef {
	public final int conEsscFldKeyName = 1;					// 密钥名
	public final int conEsscFldSecondWKName = 2;			// 第二个密钥名
	public final int conEsscFldFirstWKName = 3;				// 第一个工作密钥名
	public final int conEsscFldEncryptedPinByZPK = 33;		// ZPK加密的PIN BLOCK
	public final int conEsscFldEncryptedPinByZPK2 = 34;		// 第二个ZPK加密的PIN BLOCK
	public final int conEsscFldPinOffset = 35;				// PIN偏移量
	public final int conEsscFldForPinLength = 36;			// PIN长度
	public final int conEsscFldPinByRsaPK = 38;				// RSA公钥加密的PIN BLOCK
	public final int conEsscFldAccNo = 41;					// 帐号
	public final int conEsscFldAccNo2 = 42;					// 第二个帐号
	public final int conEsscFldAccNoLen = 43;				// 帐号长度
	public final int conEsscFldIDOfApp = 100;				// 应用标识
	public final int conEsscFldKeyTypeFlag = 101;			// 密钥标识
	public final int conEsscFldLenOfUniqueID = 102;			// 随机密钥变量长度
	public final int conEsscFldUniqueID = 103;				// 随机密钥变量
	public final int conEsscFldLenOfUniqueID2 = 104;		// 第二个随机密钥变量长度
	public final int conEsscFldUniqueID2 = 105;				// 第二个随机密钥变量
}
