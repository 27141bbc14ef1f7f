/*
 * Checked exception keeping the bare error code apart from the message, which prefixes it with
 * 错误码：.
 */
package com.dalrevex.HsmAPI;

/**
 * 密码机/安全服务调用异常，errorCode为错误码（如"0010"参数错误）
 */
public class HSMException extends Exception {
	private String errorCode;

	public HSMException(String errorCode) {
		super("错误码：" + errorCode);
		this.errorCode = errorCode;
	}

	public String getErrorCode() {
		return errorCode;
	}
}
