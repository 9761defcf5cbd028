/*
 * Checks, in a separate context with logging switched off by a property, that a signed-in call
 * publishes no SystemLogEvent.
 */
package com.lc.ibps.example;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.annotation.Import;
import org.springframework.http.HttpMethod;

/**
 * These properties differ from ExampleApplicationTests, so a second context is started; importing
 * LogRecorder means any event would still land in the shared LOGGED list.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "com.lc.system.log.enabled=false")
@Import(ExampleApplicationTests.LogRecorder.class)
class LogDisabledTests {
	@Autowired
	TestRestTemplate rest;

	@Test
	void noLogEventWhenLoggingIsOff() {
		// Cleared here because this class has no @BeforeEach, and ExampleApplicationTests may have
		// filled the list.
		ExampleApplicationTests.LOGGED.clear();
		ExampleApplicationTests.call(rest, HttpMethod.GET, "/demo/adults?age=20", null, ExampleApplicationTests.signedIn());
		assertThat(ExampleApplicationTests.LOGGED).isEmpty();
	}
}
