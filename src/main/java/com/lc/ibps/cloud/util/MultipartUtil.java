/*
 * Builds the API answer for an upload that exceeds the multipart limits; message and data stay
 * null.
 */
package com.lc.ibps.cloud.util;

import com.lc.ibps.cloud.entity.APIResult;

import org.springframework.boot.autoconfigure.web.servlet.MultipartProperties;
import org.springframework.http.HttpStatus;
import org.springframework.web.multipart.MaxUploadSizeExceededException;

public final class MultipartUtil {
	private MultipartUtil() {
	}

	/**
	 * State 413, with a cause that names the configured upload limits.
	 */
	public static APIResult<Object> createWebMultipartExceptionResult(MultipartProperties properties, MaxUploadSizeExceededException exception) {
		APIResult<Object> result = new APIResult<Object>();
		// 413 is PAYLOAD_TOO_LARGE; this sets only the result's state field.
		result.setState(HttpStatus.PAYLOAD_TOO_LARGE.value());
		// Each limit prints as its size text: a max file size of 1024 bytes prints as 1024B, as
		// the upload test expects.
		result.setCause(String.format("Upload exceeds the limits: max file size %s, max request size %s.", properties.getMaxFileSize(), properties.getMaxRequestSize()));
		return result;
	}
}
