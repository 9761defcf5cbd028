/*
 * Creates a fresh Mac on every call, so an instance holds no state between calls and the same key
 * and pair sequence always give the same hex string.
 */
package com.lc.ibps.base.framework.request.signature;

import com.lc.ibps.base.framework.model.OperatorParamter;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs the parameters, in their order, as "name=value&" pairs with HMAC-SHA256 under the secret
 * key, in hex.
 */
public class HmacRequestSignature implements IRequestSignature {
	private static final String ALGORITHM = "HmacSHA256";

	@Override
	public String signature(String secretKey, OperatorParamter[] paramters) {
		try {
			Mac mac = Mac.getInstance(ALGORITHM);
			// The key is the UTF-8 bytes of secretKey; a null secretKey throws a
			// NullPointerException here.
			mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), ALGORITHM));
			for (OperatorParamter paramter : paramters) {
				// Each pair ends with &, so the pairs (item, tea) and (quantity, 1) sign the bytes
				// item=tea&quantity=1&, trailing & included; a null name or value is signed as the
				// text null.
				mac.update((paramter.getName() + "=" + paramter.getValue() + "&").getBytes(StandardCharsets.UTF_8));
			}
			// HexFormat writes lowercase hex: 64 characters for the 32-byte SHA-256 MAC.
			return HexFormat.of().formatHex(mac.doFinal());
		} catch (GeneralSecurityException e) {
			// Checked errors, such as an unknown algorithm or a rejected key, surface as an
			// unchecked IllegalStateException.
			throw new IllegalStateException(e);
		}
	}
}
