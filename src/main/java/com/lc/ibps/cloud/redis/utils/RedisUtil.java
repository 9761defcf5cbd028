package com.lc.ibps.cloud.redis.utils;

import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.RedisSerializer;

/**
 * Holds, for static use, a template on the application's Redis connection, with string keys.
 */
public class RedisUtil {
	/**
	 * Set by the constructor, so it is null until Spring creates this bean.
	 */
	public static RedisTemplate<String, Object> redisTemplate;

	public RedisUtil(RedisConnectionFactory redisConnectionFactory) {
		RedisTemplate<String, Object> template = new RedisTemplate<>();
		template.setConnectionFactory(redisConnectionFactory);
		// Only keys are strings. Values keep the template's default JDK serialization, so stored
		// values must be Serializable.
		template.setKeySerializer(RedisSerializer.string());
		// Needed because the template is built by hand rather than as a bean, so Spring never
		// initialises it.
		template.afterPropertiesSet();
		redisTemplate = template;
	}
}
