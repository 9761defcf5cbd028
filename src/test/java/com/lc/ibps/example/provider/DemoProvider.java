/*
 * REST endpoints under /demo that the tests use to exercise validation, upload limits, exceptions
 * and duplicate-request signing; each success is built by ok with state 200.
 */
package com.lc.ibps.example.provider;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.framework.request.signature.annotation.Signature;
import com.lc.ibps.cloud.entity.APIResult;

import javax.validation.Valid;
import javax.validation.constraints.Email;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/demo")
public class DemoProvider {
	/**
	 * A plain message, a braced bundle key and two built-in messages, one of them with a text in
	 * the bundle under its error code.
	 */
	public record UserForm(@NotBlank(message = "name must not be blank") String name, @Size(min = 2, max = 20, message = "{validation.size}") String nick,
			@NotNull Integer age, @Email String email) {
	}

	/**
	 * Message and cause stay null, which the tests tell apart from a duplicate answer that has
	 * message success and no data.
	 */
	static APIResult<Object> ok(Object data) {
		APIResult<Object> result = new APIResult<Object>();
		result.setState(StateEnum.SUCCESS.getCode());
		result.setData(data);
		return result;
	}

	@PostMapping("/users")
	public APIResult<Object> createUser(@Valid @RequestBody UserForm form) {
		return ok("user " + form.name() + " created");
	}

	@PostMapping("/accounts")
	public APIResult<Object> createAccount(@Valid @RequestBody UserForm form, BindingResult result) {
		return ok("account " + form.name() + " created");
	}

	@PostMapping("/upload")
	public APIResult<Object> upload(@RequestParam MultipartFile file) {
		// getSize is the byte count, 100 for the 100-byte test file.
		return ok(file.getOriginalFilename() + " received, " + file.getSize() + " bytes");
	}

	/**
	 * The delay test waits 1100 ms, just past this 1000.
	 */
	@Signature(1000)
	@PostMapping("/orders")
	public APIResult<Object> order(@RequestParam String item, @RequestParam int quantity) throws InterruptedException {
		// quantity 0 or below throws before the sleep; the tests expect the message as the cause
		// and the sign released.
		if (quantity < 1) {
			throw new IllegalArgumentException("quantity must be positive");
		}
		// The 500 ms pause keeps the call running long enough for a concurrent duplicate to arrive
		// while its sign is held.
		Thread.sleep(500);
		return ok(quantity + " x " + item + " ordered");
	}
}
