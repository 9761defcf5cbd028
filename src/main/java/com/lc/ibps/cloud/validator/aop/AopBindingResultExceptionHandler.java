/*
 * Around advice on every public method in a provider package under com.lc.ibps that returns an
 * APIResult instead of running the target when any BindingResult argument holds errors. The check
 * runs only while aop.validation.open is "true", which is its default. The target runs normally
 * when the check is off, when no argument is a BindingResult, or when none of them has errors.
 */
package com.lc.ibps.cloud.validator.aop;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.cloud.entity.APIResult;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.validation.BindingResult;
import org.springframework.validation.ObjectError;

/**
 * 通过Aop全局捕获一些Controller的{@link BindingResult}校验结果异常.
 *
 */
@Aspect
public class AopBindingResultExceptionHandler {
	private static Logger logger = LoggerFactory.getLogger(AopBindingResultExceptionHandler.class);
    @Autowired
	private Environment env;
	
	public AopBindingResultExceptionHandler() {
		super();
	}

	@Pointcut("execution(public * com.lc.ibps..*.provider..*.*(..))")
	public void aroud() {
	}

	private boolean isOpen() {
		// Boolean.valueOf ignores case and treats any other text, including a misspelling, as
		// false.
		String open = env.getProperty("aop.validation.open", "true");
		return Boolean.valueOf(open);
	}

	private String getMethod(JoinPoint joinPoint) {
		MethodSignature methodSignature = (MethodSignature) joinPoint.getSignature();
		Method method = methodSignature.getMethod();
		String className = method.getDeclaringClass().getName();
		StringBuilder builder = new StringBuilder();
		builder.append(className).append(".").append(method.getName());
		return builder.toString();
	}
	
	@Around("aroud()")
	public Object around(ProceedingJoinPoint joinPoint) throws Throwable {
		if (isOpen()) {
			List<BindingResult> results = new ArrayList<>();
			for(Object arg : joinPoint.getArgs()) {
				if(arg instanceof BindingResult) {
					results.add((BindingResult)arg);
				}
			}
			// 存在BindingResult的参数，则判断是否有异常
			if(results.size() > 0) {
				// The errors of every binding result are gathered into one text, each default
				// message followed by ";". A null message is appended as "null".
				StringBuilder errBuilder = new StringBuilder();
				for (BindingResult result : results) {
					if (result.hasErrors()) {
						if (logger.isDebugEnabled()) {
							logger.debug("method {} binding result exception starting...", getMethod(joinPoint));
						}
					}
					for (ObjectError error : result.getAllErrors()) {
						if (logger.isDebugEnabled()) {
							logger.debug("error code is {}, message is {}.", error.getCode(), error.getDefaultMessage());
						}
						errBuilder.append(error.getDefaultMessage()).append(";");
					}
				}
				// An empty builder means there were no errors anywhere, so the call proceeds.
				// Otherwise the target is never invoked and state BAD_REQUEST is returned with the
				// gathered text.
				if(errBuilder.length() > 0) {
					APIResult<Object> result = new APIResult<Object>();
					result.setState(StateEnum.BAD_REQUEST.getCode());
					result.setCause(errBuilder.toString());
					return result;
				}
			}
		}
		// 执行原来的返回结果
		return joinPoint.proceed();
	}
	
}
