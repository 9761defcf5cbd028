package com.lc.ibps.cloud.validator;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.framework.request.signature.HmacRequestSignature;
import com.lc.ibps.cloud.redis.utils.RedisUtil;
import com.lc.ibps.cloud.validator.advice.AdviceExceptionHandler;
import com.lc.ibps.cloud.validator.aop.AopBindingResultExceptionHandler;
import com.lc.ibps.cloud.validator.aop.AopLogHandler;
import com.lc.ibps.cloud.validator.aop.AopMethodSignatureHandler;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;
import org.springframework.context.annotation.Import;

/**
 * Gives an application that depends on this jar the exception advice, the three provider
 * aspects and what they use.
 */
@AutoConfiguration(after = RedisAutoConfiguration.class)
@Import({ AdviceExceptionHandler.class, AopBindingResultExceptionHandler.class, AopLogHandler.class, AopMethodSignatureHandler.class,
		AppUtil.class, RedisUtil.class, HmacRequestSignature.class })
public class ValidatorAutoConfiguration {
}
