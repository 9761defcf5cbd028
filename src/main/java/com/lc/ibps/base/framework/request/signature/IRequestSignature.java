/*
 * Contract for turning a secret key and ordered parameters into a signature string.
 */
package com.lc.ibps.base.framework.request.signature;

import com.lc.ibps.base.framework.model.OperatorParamter;

/**
 * 请求签名：相同的密钥与参数得到相同的签名。
 */
public interface IRequestSignature {
	String signature(String secretKey, OperatorParamter[] paramters);
}
