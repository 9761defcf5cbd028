package com.lc.ibps.example.provider;

import com.lc.ibps.cloud.entity.APIResult;

import javax.validation.constraints.Min;

import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Validates its request parameters by method validation, apart from DemoProvider, whose @Valid
 * bodies must reach the binding-result aspect.
 */
@RestController
@Validated
public class AdultProvider {
	/**
	 * An age below 18 and a missing age both answer 400, as the tests assert.
	 */
	@GetMapping("/demo/adults")
	public APIResult<Object> checkAge(@RequestParam @Min(18) int age) {
		return DemoProvider.ok("age " + age + " accepted");
	}
}
