/*
 * Publishes one SystemLogEvent per request that reaches a provider method, when
 * com.lc.system.log.enabled is true. State passes between the three advices through request
 * attributes. Around marks requests of a DefaultNoneUser with "log.executed.0" and, for other
 * users, stores "uid" and "ufn". The after-returning and after-throwing advices skip a request
 * that carries either marker or whose URI is ignored, and they set "log.executed" before
 * publishing, so nested provider calls in the same request do not log it again. Without a current
 * request nothing is marked or logged.
 */
package com.lc.ibps.cloud.validator.aop;

import com.lc.ibps.api.base.model.DefaultNoneUser;
import com.lc.ibps.api.base.model.User;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.framework.builder.Builder;
import com.lc.ibps.base.framework.data.logger.event.SystemLogEvent;
import com.lc.ibps.base.framework.data.logger.event.SystemLogModel;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.base.web.context.RequestContext;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.AfterThrowing;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.beans.factory.annotation.Value;

@Aspect
public class AopLogHandler {
	@Value("${com.lc.system.log.enabled:false}")
	private boolean enabled;
	/**
	 * Comma-separated URIs matched exactly against getRequestURI. Entries are not trimmed, so "/a,
	 * /b" would not match "/b".
	 */
	@Value("${com.lc.system.log.ignores:/log/log/save,/log/log/saveLogs,/log/log/query,/log/log/get}")
	private String ignores;
	
	public AopLogHandler() {
		super();
	}

	@Pointcut("execution(public * com.lc.ibps..*.provider..*.*(..))")
	public void aroud() {
	}
	
	/**
	 * <pre>
	 * 实现说明：
	 * * @Around 若当前用户为NoneUser，则添加HttpServletRequest的属性 log.executed.0，让日志处理忽略此请求；
	 *   否则剔除该属性，并记录当前用户ID和全名
	 * * @AfterReturning(pointcut ="aroud()") 在这里添加日志
	 * * @AfterThrowing(pointcut = "aroud()", throwing = "e") 添加日志，异常信息由SystemLogModel带出
	 * </pre>
	 */
	@Around("aroud()")
	public Object around(ProceedingJoinPoint joinPoint) throws Throwable {
		// 若启用了日志切面并且当前用户为none则设置此请求执行完不需要切面执行
		if (isEnabled() && !isRequestNull()) {
			User user = ContextUtil.getCurrentUser();
			if (user instanceof DefaultNoneUser) {
				RequestContext.getHttpServletRequest().setAttribute("log.executed.0", "0");
			} else {
				// Removing the marker lets a request made by a known user still be recorded, even
				// if an earlier provider call in the same request saw no user.
				RequestContext.getHttpServletRequest().removeAttribute("log.executed.0");
				RequestContext.getHttpServletRequest().setAttribute("uid", ContextUtil.getCurrentUserId());
				RequestContext.getHttpServletRequest().setAttribute("ufn", ContextUtil.getCurrentUserFullName());
			}
		}
		return joinPoint.proceed();
	}
	
	@AfterReturning("aroud()")
	public void doAfterReturning() throws Throwable {
		if(!isEnabled()|| isIgnoreUri()) {
			return;
		}
		
		RequestContext.getHttpServletRequest().setAttribute("log.executed", "0");
		
		SystemLogModel model = Builder.of(SystemLogModel::new)
			.with(SystemLogModel::setRequest,RequestContext.getHttpServletRequest())
			.build();
		SystemLogEvent ev = new SystemLogEvent(model);
		AppUtil.publishEvent(ev);

	}

	@AfterThrowing(pointcut = "aroud()", throwing = "e")
	public void doAfterThrowing(JoinPoint joinPoint, Throwable e){
		if(!isEnabled()|| isIgnoreUri()) {
			return;
		}
		
		RequestContext.getHttpServletRequest().setAttribute("log.executed", "0");
		
		// The thrown exception travels with the model through setThr.
		SystemLogModel model = Builder.of(SystemLogModel::new)
			.with(SystemLogModel::setRequest,RequestContext.getHttpServletRequest())
			.with(SystemLogModel::setThr,e)
			.build();
		SystemLogEvent ev = new SystemLogEvent(model);
		AppUtil.publishEvent(ev);
	}
	
	/**
	 * Returns true when there is no request. Otherwise it is true when either marker attribute is
	 * present or the URI is in the ignore set, which is rebuilt from the property on every call.
	 */
	private boolean isIgnoreUri() {
		if (isRequestNull())
			return true;
		// 若执行了添加日志 或者 若为查询日志和保存日志
		String uri = RequestContext.getHttpServletRequest().getRequestURI();		
		String[] ignoreArray = ignores.split(",");
		Set<String> ignoreSet = new HashSet<>(Arrays.asList(ignoreArray));

		Object logExecuted0 = RequestContext.getHttpServletRequest().getAttribute("log.executed.0");
		Object logExecuted = RequestContext.getHttpServletRequest().getAttribute("log.executed");
		if((Objects.nonNull(logExecuted0))||(Objects.nonNull(logExecuted))|| (ignoreSet.contains(uri))) {
			return true;
		}
		return false;
	}

	private boolean isRequestNull() {
		HttpServletRequest request = RequestContext.getHttpServletRequest();
		if (Objects.isNull(request)) {
			return true;
		}
		return false;
	}

	private boolean isEnabled() {
		return enabled;
	}
	
}
