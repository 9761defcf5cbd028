/*
 * Converts exceptions thrown while handling web requests into APIResult response bodies and logs
 * each one at error level. Validation failures on request bodies go through buildErrorMessage,
 * which picks one of three texts for each field error: the raw default message, an i18n key taken
 * from a braced template, or a lookup by error code. It makes that choice from the
 * ConstraintViolation that getConstraintViolation reads reflectively from the error. Missing
 * parameters, constraint violations and the catch-all case answer with state 400 and a cause text,
 * while for upload-size errors MultipartUtil builds the whole result. Every message piece is
 * followed by ";".
 */
package com.lc.ibps.cloud.validator.advice;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.web.context.RequestContext;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.util.MultipartUtil;

import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;

import jodd.util.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.web.servlet.MultipartProperties;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.HttpStatus;
import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;
import org.springframework.validation.ObjectError;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MaxUploadSizeExceededException;

/**
 * 通过{@link ControllerAdvice}配合{@link ExceptionHandler}拦截异常。
 */
@ControllerAdvice
public class AdviceExceptionHandler {
	private static final Logger logger = LoggerFactory.getLogger(AdviceExceptionHandler.class);
	/**
	 * Resolved lazily on first use and read only by the upload-size handler, which hands it to
	 * MultipartUtil.
	 */
	@Autowired
    @Lazy
	private MultipartProperties multipartProperties; 
	
	public AdviceExceptionHandler() {
		super();
	}

	/**
	 * Answers with state 400 and, as the cause, the joined messages of every field and global
	 * error, e.g. "name required;age too small;".
	 */
	@ExceptionHandler(value = MethodArgumentNotValidException.class)
	@ResponseBody
	public APIResult<Object> handleMethodArgumentNotValidException(MethodArgumentNotValidException exception) {
		if (logger.isDebugEnabled()) {
			logger.debug("Handle method argument not valid exception...");
		}
		
		APIResult<Object> result = new APIResult<Object>();
		result.setState(HttpStatus.BAD_REQUEST.value());
		BindingResult bindingResult = exception.getBindingResult();
		String err = buildErrorMessage(bindingResult);
		result.setCause(err);
		logger.error("Global handleMethodArgumentNotValidException:{}", err);
		
		return result;
	}
	
	/**
	 * Field errors come first, then global errors, each piece followed by ";". A binding result
	 * with no errors yields an empty string.
	 */
	private String buildErrorMessage(BindingResult result) {
		StringBuilder builder = new StringBuilder();
		for (FieldError error : result.getFieldErrors()) {
			String defaultMessage = error.getDefaultMessage();
			// A literal template such as "must not be empty" is used verbatim as the default
			// message.
			if (hasDefaultMessage(error)) {
				builder.append(defaultMessage).append(";");
			} else if (hasI18nMessage(error)) {
				// The key is the default message without its first and last character, so
				// "{user.name.required}" gives "user.name.required". The remaining arguments fill
				// its placeholders.
				Object[] args = createArgs(error);
				String code = defaultMessage.substring(1, defaultMessage.length() - 1);
				String message = I18nUtil.getMessage(code, args);
				builder.append(message).append(";");
			} else {
				// 这里的message也要支持多语言
				Object[] args = createArgs(error);
				// Covers built-in constraint templates and errors with no ConstraintViolation
				// behind them. The lookup goes by error code, e.g. "NotNull", and falls back to
				// the default message when the lookup is blank.
				String message = I18nUtil.getMessage(error.getCode(), args);
				builder.append(StringUtil.isBlank(message) ? defaultMessage : message).append(";");
			}
		}
		
		// Global errors are not localised, and a null default message is appended as "null".
		for (ObjectError globalError : result.getGlobalErrors()) {
			builder.append(globalError.getDefaultMessage()).append(";");
		}
		return builder.toString();
	}
	
	/**
	 * <pre>
	 * 根据场景创建消息参数，remove第一个参数
	 * </pre>
	 */
	private Object[] createArgs(FieldError error) {
		
		// Keeps the arguments after the first, in order, so [f, 10, 1] becomes [10, 1]. A null
		// array or a single argument gives an empty array.
		Object[] arguments = error.getArguments();
		
		Object[] args;
		
		if ((arguments == null) || (arguments.length <= 1)) {
			args = new Object[0];
		} else {
			args = new Object[arguments.length - 1];
			System.arraycopy(arguments, 1, args, 0, args.length);
		}
		return args;
	}

	/**
	 * True only when a violation is found, its template lacks "constraints", and the template is
	 * not a braced key longer than two characters. So "must be set" and "{}" qualify, while
	 * "{user.required}" does not.
	 */
	private boolean hasDefaultMessage(FieldError fieldError) {
		ConstraintViolation<?> constraintViolation = getConstraintViolation(fieldError);
		return BeanUtils.isNotEmpty(constraintViolation) && !constraintViolation.getMessageTemplate().contains("constraints") && (!constraintViolation.getMessageTemplate().startsWith("{") || !constraintViolation.getMessageTemplate().endsWith("}") || constraintViolation.getMessageTemplate().length() <= 2);
	}
	
	private boolean hasI18nMessage(FieldError fieldError) {
		ConstraintViolation<?> constraintViolation = getConstraintViolation(fieldError);
		// The braced-template test here and its negation in hasDefaultMessage cannot both be true
		// for one error. A built-in template ({javax.validation.constraints.*}) has an interpolated
		// default message with no key in it, and is looked up by its error code instead.
		return BeanUtils.isNotEmpty(constraintViolation) && !constraintViolation.getMessageTemplate().contains("constraints") && (constraintViolation.getMessageTemplate().startsWith("{") && constraintViolation.getMessageTemplate().endsWith("}") && constraintViolation.getMessageTemplate().length() > 2);
	}
	
	/**
	 * Reads the private source field of ObjectError by reflection. If the field cannot be read, or
	 * holds anything other than a ConstraintViolation, null is returned and both predicates above
	 * report false, so the error falls to the error-code lookup.
	 */
	private ConstraintViolation<?> getConstraintViolation(FieldError fieldError) {
		Object source;
		try {
			Field field = ObjectError.class.getDeclaredField("source");
			field.setAccessible(true);
			source = field.get(fieldError);
		} catch (Exception ex) {
			return null;
		}
		if (source instanceof ConstraintViolation) {
			return (ConstraintViolation<?>) source;
		}
		return null;
	}

	/**
	 * Joins the already interpolated message of each violation in the set's iteration order. The
	 * templates are only logged at debug level.
	 */
	@ExceptionHandler(value = ConstraintViolationException.class)
	@ResponseBody
	public APIResult<Object> handleValidatorException(ConstraintViolationException exception) {
		if (logger.isDebugEnabled()) {
			logger.debug("Handle constraint violation exception...");
		}
		APIResult<Object> result = new APIResult<Object>();
		
		result.setState(HttpStatus.BAD_REQUEST.value());
		
		Set<ConstraintViolation<?>> violations = exception.getConstraintViolations();
		StringBuilder errBuilder = new StringBuilder();
		
		for (ConstraintViolation<?> item : violations) {
			String messagetemplate = item.getMessageTemplate();
			String message = item.getMessage();
			if (logger.isDebugEnabled()) {
				logger.debug("Message template key is {}, message is {}.", messagetemplate, message);
			}
			
			errBuilder.append(message).append(";");
		}
		
		result.setCause(errBuilder.toString());
		
		logger.error("Global handleValidatorException:{}", errBuilder.toString());
		
		return result;
	}
	
	/**
	 * The cause is the message for key "state." plus the REQUEST_406 code, with the missing
	 * parameter's name as its only argument, while the state stays 400.
	 */
	@ExceptionHandler(value = MissingServletRequestParameterException.class)
	@ResponseBody
	public APIResult<Object> handleException(MissingServletRequestParameterException exception) {
		if (logger.isDebugEnabled()) {
			logger.debug("Handle MissingServletRequestParameterException...");
		}
		APIResult<Object> result = new APIResult<Object>();
		result.setState(HttpStatus.BAD_REQUEST.value());
		// 客户端请求异常
		result.setCause(I18nUtil.getMessage("state." + StateEnum.REQUEST_406.getCode(), new Object[] { exception.getParameterName() }));
		
		logger.error("Global MissingServletRequestParameterException:", exception);
		
		return result;
	}
	
	/**
	 * State and cause are whatever MultipartUtil derives from the configured multipart limits and
	 * the exception.
	 */
	@ExceptionHandler(value = MaxUploadSizeExceededException.class)
	@ResponseBody
	public APIResult<Object> handleException(MaxUploadSizeExceededException exception) {
		if (logger.isDebugEnabled()) {
			logger.debug("Handle MaxUploadSizeExceededException...");
		}
		APIResult<Object> result = MultipartUtil.createWebMultipartExceptionResult(multipartProperties, exception);
		
		logger.error("Global MaxUploadSizeExceededException:", exception);
		
		return result;
	}
	
	/**
	 * Spring routes here only exceptions that no more specific handler in this advice matches. The
	 * cause is the exception's own message, or "Non" when no exception is passed.
	 */
	@ExceptionHandler(value = Exception.class)
	@ResponseBody
	public APIResult<Object> handleException(Exception exception) {
		if (logger.isDebugEnabled()) {
			logger.debug("Handle Exception...");
		}
		HttpServletRequest request = RequestContext.getHttpServletRequest();
		Enumeration<String> parameterNames = request.getParameterNames();
		if (logger.isDebugEnabled()) {
			logger.debug("{}",  parameterNames);
		}
		APIResult<Object> result = new APIResult<Object>();
		result.setState(HttpStatus.BAD_REQUEST.value());
		result.setCause(exception == null ? "Non" : exception.getMessage());
		
		logger.error("Global Exception:", exception);
		
		return result;
	}
}
