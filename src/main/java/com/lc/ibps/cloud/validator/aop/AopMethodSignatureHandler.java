/*
 * Rejects repeated calls to provider methods annotated with @Signature. Around builds a signature
 * from a secret key, the method name and the string form of each non-empty argument, then gives it
 * to a unique validator. If the validator reports an error, the target is not run and sendResult
 * answers instead. In delay mode the sign is also claimed as a Redis key with setIfAbsent and,
 * once the call ends, given the annotation's value in milliseconds as its time to live, so repeats
 * inside that window are refused. Otherwise any key named by the sign is deleted after the call.
 * Two thread-locals hand the validator and sign from around to doAfterThrowing, which releases
 * them when the target throws.
 */
package com.lc.ibps.cloud.validator.aop;

import com.alibaba.ttl.TransmittableThreadLocal;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.model.OperatorParamter;
import com.lc.ibps.base.framework.request.signature.IRequestSignature;
import com.lc.ibps.base.framework.request.signature.annotation.Signature;
import com.lc.ibps.base.framework.validation.handler.HandlerValidationErrors;
import com.lc.ibps.base.framework.validation.handler.HandlerValidationUtil;
import com.lc.ibps.base.framework.validation.handler.IHandlerValidator;
import com.lc.ibps.base.framework.validation.handler.impl.UniqueHandlerValidation;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.redis.utils.RedisUtil;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.concurrent.TimeUnit;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.AfterThrowing;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;

/**
 * 用于Provider方法的验证重复提交.
 */
@Aspect
public class AopMethodSignatureHandler {
	private static Logger logger = LoggerFactory.getLogger(AopMethodSignatureHandler.class);
	@Autowired
	private Environment env;
	@Autowired
	private IRequestSignature requestSignature;

	/**
	 * TransmittableThreadLocal values also follow tasks into TTL-wrapped pools. Every exit path
	 * must remove them, so that a pooled thread does not carry one call's state into the next.
	 */
	private ThreadLocal<IHandlerValidator<UniqueHandlerValidation>> uniqueHandlerValidatorLocal = new TransmittableThreadLocal<>();
	private ThreadLocal<String> signLocal = new TransmittableThreadLocal<>();

	public AopMethodSignatureHandler() {
		super();
	}

	@Pointcut("execution(public * com.lc.ibps..*.provider..*.*(..))")
	public void aroud() {
	}

	private boolean isOpen(JoinPoint joinPoint) {
		return isOpen() && isSignaturable(joinPoint);
	}
	
	private boolean isOpen() {
		return env.getProperty("aop.method.signature.open", Boolean.class, true);
	}

	/**
	 * When false, a duplicate is answered quietly with a success result instead of the
	 * REQUEST_DUPLICATE state.
	 */
	private boolean isErrorThrow() {
		return env.getProperty("aop.method.signature.error.throw", Boolean.class, false);
	}
	
	private boolean isDelay() {
		return env.getProperty("aop.method.signature.delay", Boolean.class, false);
	}

	private boolean isSignaturable(JoinPoint joinPoint) {
		// 判断是否配置了Signature注解.
		MethodSignature methodSignature = (MethodSignature) joinPoint.getSignature();
		Method method = methodSignature.getMethod();
		Signature annotation = method.getAnnotation(Signature.class);
		return (null != annotation);
	}
	
	/**
	 * Falls back to a built-in default when authorization.secret.key.signature is not configured.
	 */
	private String getSecretKey() {
		return env.getProperty("authorization.secret.key.signature", "<signature-secret-key>");
	}

	private String getMethod(JoinPoint joinPoint) {
		MethodSignature methodSignature = (MethodSignature) joinPoint.getSignature();
		Method method = methodSignature.getMethod();
		String className = method.getDeclaringClass().getName();
		StringBuilder builder = new StringBuilder();
		builder.append(className).append(".").append(method.getName());
		return builder.toString();
	}

	/**
	 * The "method" entry comes first, then one entry per non-empty argument under its reflected
	 * parameter name. For example, save(id="7", body=null) gives method=...save and id=7, so calls
	 * that differ only in null or empty arguments sign the same. Parameter names are argN unless
	 * the code is compiled with -parameters.
	 */
	private OperatorParamter[] getOperatorParamters(JoinPoint joinPoint) {
		// 方法名及非空方法参数.
		OperatorParamter.Builder builder = OperatorParamter.Builder.create();
		builder.add("method", getMethod(joinPoint));

		MethodSignature methodSignature = (MethodSignature) joinPoint.getSignature();
		Method method = methodSignature.getMethod();
		Parameter[] parameters = method.getParameters();
		Object[] args = joinPoint.getArgs();
		
		Parameter parameter = null;
		Object arg = null;
		int len = parameters.length;
		for(int i = 0; i < len; i++) {
			parameter = parameters[i];
			arg = args[i];
			if(BeanUtils.isNotEmpty(arg)) {
				builder.add(parameter.getName(), arg.toString());
			}
		}
		return builder.build();
	}

	@Around("aroud()")
	public Object around(ProceedingJoinPoint joinPoint) throws Throwable {
		
		IHandlerValidator<UniqueHandlerValidation> uniqueHandlerValidator = null;
		
		String sign = null;
		
		boolean isOpen = isOpen(joinPoint);
		if (isOpen) {
			String secretKey = getSecretKey();
			OperatorParamter[] paramters = getOperatorParamters(joinPoint);
			sign = requestSignature.signature(secretKey, paramters);
			if (logger.isDebugEnabled()) {
				logger.debug("signature is starting = {}", sign);
			}

			uniqueHandlerValidator = HandlerValidationUtil.createUniqueHandlerValidator2(sign, "signature", null, null);
			// Stored before validate so that doAfterThrowing can release it if the target later
			// throws.
			uniqueHandlerValidatorLocal.set(uniqueHandlerValidator);
			HandlerValidationErrors errors = uniqueHandlerValidator.validate(new String[] { sign });
			// Only the validator thread-local has been set at this point, so only that one is
			// cleared.
			if (null != errors && errors.hasError()) {
				uniqueHandlerValidatorLocal.remove();
				return sendResult();
			}
			this.signLocal.set(sign);
			if(isDelay()) {
				// The key is stored without expiry here, and its time to live is applied only
				// after the call ends. An identical call reaching this point in the meantime finds
				// the key present and is refused.
				boolean ifAbsent = RedisUtil.redisTemplate.opsForValue().setIfAbsent(sign, 0);
				if (!ifAbsent) {
					logger.error("The time to live for key {} in {}.", sign, RedisUtil.redisTemplate.getExpire(sign, TimeUnit.MILLISECONDS));
					logger.error("The request '{}' is duplicate of {}.", sign, getMethod(joinPoint));
					// The sign that validate held, and both thread-locals, must be released here, or the
					// call is rejected for ever and stale state stays on the pooled thread.
					HandlerValidationUtil.processAfterInvoke(uniqueHandlerValidator);
					uniqueHandlerValidatorLocal.remove();
					this.signLocal.remove();
					return sendResult();
				}
			}
		}

		// If the target throws, the clean-up below is skipped and doAfterThrowing does it instead.
		Object retVal = joinPoint.proceed();

		if (isOpen) {
			HandlerValidationUtil.processAfterInvoke(uniqueHandlerValidator);
			uniqueHandlerValidatorLocal.remove();

			if (logger.isDebugEnabled()) {
				logger.debug("signature is end = {}", sign);
			}
			// For example, an annotation value of 5000 keeps the key for five seconds after the
			// call returns, so identical calls in that time are refused.
			if(isDelay()) {
				Signature signature = this.getSignature(joinPoint);
				RedisUtil.redisTemplate.expire(sign, signature.value(), TimeUnit.MILLISECONDS);
				this.signLocal.remove();
			} else {
				removeLocal(joinPoint);
			}
		}
		return retVal;
	}


	/**
	 * With error.throw on, the reply carries REQUEST_DUPLICATE and its localised message. By
	 * default it is a plain success, so the duplicate is dropped silently.
	 */
	private Object sendResult() {
		if(isErrorThrow()) {
			APIResult<Object> result = new APIResult<Object>();
			result.setState(StateEnum.REQUEST_DUPLICATE.getCode());
			result.setCause(I18nUtil.getMessage("state." + StateEnum.REQUEST_DUPLICATE.getCode()));
			return result;
		}
		APIResult<Object> result = new APIResult<Object>();
		result.setState(StateEnum.SUCCESS.getCode());
		result.setMessage("success");
		return result;
	}

	@AfterThrowing(pointcut = "aroud()", throwing = "e")
	public void doAfterThrowing(JoinPoint joinPoint, Throwable e) {
		// isOpen is recomputed from configuration and the annotation, so it matches the decision
		// that around made for the same call.
		boolean isOpen = isOpen(joinPoint);
		if (isOpen) {
			HandlerValidationUtil.processAfterInvoke(uniqueHandlerValidatorLocal.get());
			uniqueHandlerValidatorLocal.remove();
			if(isDelay()) {
				Signature signature = this.getSignature(joinPoint);
				RedisUtil.redisTemplate.expire(this.signLocal.get(), signature.value(), TimeUnit.MILLISECONDS);
				this.signLocal.remove();
			} else {
				removeLocal(joinPoint);
			}
		}
	}
	
	private Signature getSignature(JoinPoint joinPoint) {
		// 获取方法上的Signature注解.
		MethodSignature methodSignature = (MethodSignature) joinPoint.getSignature();
		Method method = methodSignature.getMethod();
		Signature annotation = method.getAnnotation(Signature.class);
		return annotation;
	}
	
	/**
	 * Checks isOpen again and, when open, clears the thread-local. It then deletes the Redis key
	 * only for a non-blank sign.
	 */
	private void removeLocal(JoinPoint joinPoint) {
		if(this.isOpen(joinPoint)) {
			String sign = this.signLocal.get();
			this.signLocal.remove();
			if(StringUtil.isNotBlank(sign)) {
				RedisUtil.redisTemplate.delete(sign);
			}
		}
	}
	
}
