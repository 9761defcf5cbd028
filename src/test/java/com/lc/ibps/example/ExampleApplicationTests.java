/*
 * End-to-end tests that call the example providers over HTTP on a random port and check the JSON
 * results, grouped by the handler each exercises. A test listener copies every SystemLogEvent into
 * the static LOGGED list, which each test starts empty. withProperty adds a property to the live
 * environment for one block and then removes it, so a setting can be switched for some calls
 * without a new context. Signed-in calls carry the X-User-Id and X-User-Name headers; the
 * annotation's property keeps /demo/upload out of the log.
 */
package com.lc.ibps.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.groups.Tuple.tuple;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.framework.data.logger.event.SystemLogEvent;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.event.EventListener;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.util.LinkedMultiValueMap;

/**
 * The example application over HTTP, guarded by the library's auto-configuration, against the
 * Redis server on localhost.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "com.lc.system.log.ignores=/demo/upload")
class ExampleApplicationTests {
	/**
	 * Record equality compares all four components, so containsExactly can match a whole expected
	 * entry, with thr null for a success.
	 */
	record Logged(String uri, Object uid, Object ufn, Throwable thr) {
	}

	/**
	 * The listener adds to it while the test thread reads it, hence a concurrent list; it is
	 * static so that LogDisabledTests can read it too.
	 */
	static final List<Logged> LOGGED = new CopyOnWriteArrayList<>();

	/** Copies each system-log event while its request is still live. */
	@TestConfiguration
	static class LogRecorder {
		@EventListener
		void onSystemLog(SystemLogEvent event) {
			LOGGED.add(new Logged(event.getModel().getRequest().getRequestURI(), event.getModel().getRequest().getAttribute("uid"),
					event.getModel().getRequest().getAttribute("ufn"), event.getModel().getThr()));
		}
	}

	@Autowired
	TestRestTemplate rest;
	@Autowired
	ConfigurableEnvironment env;

	@BeforeEach
	void clearLog() {
		// Without this, events from earlier tests would stay in the shared list and break the
		// exact-count checks.
		LOGGED.clear();
	}

	/**
	 * Headers from which the sign-in filter makes user u1 named Ann Lee; the log tests expect
	 * these as uid and ufn.
	 */
	static HttpHeaders signedIn() {
		HttpHeaders headers = new HttpHeaders();
		headers.set("X-User-Id", "u1");
		headers.set("X-User-Name", "Ann Lee");
		return headers;
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> call(TestRestTemplate rest, HttpMethod method, String path, Object body, HttpHeaders headers) {
		// Reads any JSON body as a raw Map, so state arrives as an Integer and data as a String;
		// null headers send no extra headers.
		return rest.exchange(path, method, new HttpEntity<>(body, headers), Map.class).getBody();
	}

	Map<String, Object> post(String path, Object body) {
		// No headers, so nobody is signed in for these calls.
		return call(rest, HttpMethod.POST, path, body, null);
	}

	Map<String, Object> get(String path) {
		return call(rest, HttpMethod.GET, path, null, null);
	}

	Map<String, Object> order(String item, int quantity) {
		// The parameters go in the query string with no body; item is not URL-encoded, so callers
		// pass plain words.
		return post("/demo/orders?item=" + item + "&quantity=" + quantity, null);
	}

	/** Runs the calls with the property set as the application's highest-ranked source. */
	void withProperty(String name, String value, Runnable calls) {
		// addFirst makes this source outrank every other, including the annotation's properties;
		// the source is named after the property, which is how remove finds it.
		env.getPropertySources().addFirst(new MapPropertySource(name, Map.of(name, value)));
		try {
			calls.run();
		} finally {
			// Removed in finally so that a failed assertion does not leave the setting on for
			// later tests.
			env.getPropertySources().remove(name);
		}
	}

	static void assertResult(Map<String, Object> result, int state, String field, Object value) {
		// containsEntry compares with equals, so the int state is boxed to an Integer to match the
		// Integer parsed from the JSON.
		assertThat(result).containsEntry("state", state).containsEntry(field, value);
	}

	// AdviceExceptionHandler

	@Test
	void invalidRequestBodyAnswersItsFieldErrors() {
		// A blank name fails @NotBlank, and the cause is each message followed by a semicolon; the
		// valid second call shows the same endpoint otherwise succeeds.
		assertResult(post("/demo/users", Map.of("name", "", "age", 30)), 400, "cause", "name must not be blank;");
		assertResult(post("/demo/users", Map.of("name", "Ann", "age", 30)), 200, "data", "user Ann created");
	}

	@Test
	void fieldErrorMessagesComeFromTheirBranches() {
		// All four fields fail at once: a blank name, the one-letter nick a, a missing age and an
		// email without @.
		String cause = (String) post("/demo/users", Map.of("name", "", "nick", "a", "email", "ann")).get("cause");
		// plain message, braced key with the constraint's arguments, built-in message with a text
		// under its error code, built-in message with none falling back to the default message
		assertThat(cause).endsWith(";");
		// split drops the trailing empty piece, and the order of field errors is not fixed, hence
		// containsExactlyInAnyOrder.
		assertThat(cause.split(";")).containsExactlyInAnyOrder("name must not be blank", "length must be between 2 and 20", "is required",
				"must be a well-formed email address");
	}

	@Test
	void invalidMethodParameterAnswersItsViolations() {
		// 12 is under @Min(18) and 20 passes; here the violation is on a request parameter, not on
		// a body field.
		assertResult(get("/demo/adults?age=12"), 400, "cause", "must be greater than or equal to 18;");
		assertResult(get("/demo/adults?age=20"), 200, "data", "age 20 accepted");
	}

	@Test
	void missingParameterIsNamed() {
		// With age absent, the expected cause is the missing-parameter message itself, with no
		// trailing semicolon.
		assertResult(get("/demo/adults"), 400, "cause", "Required request parameter age is missing");
	}

	Map<String, Object> upload(int size) {
		LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
		// A ByteArrayResource has no filename; overriding getFilename makes the form writer send
		// the bytes as a file part named data.bin.
		form.add("file", new ByteArrayResource(new byte[size]) {
			@Override
			public String getFilename() {
				return "data.bin";
			}
		});
		// Signed in, so the ignore test shows that the URI, not a missing user, keeps the upload
		// out of the log.
		return call(rest, HttpMethod.POST, "/demo/upload", form, signedIn());
	}

	@Test
	void uploadOverTheLimitNamesTheLimits() {
		// 3000 bytes exceed the 1024B file limit and the 2048B request limit that the expected
		// cause names, while 100 bytes pass both.
		assertResult(upload(3000), 413, "cause", "Upload exceeds the limits: max file size 1024B, max request size 2048B.");
		assertResult(upload(100), 200, "data", "data.bin received, 100 bytes");
	}

	@Test
	void otherExceptionAnswersItsMessage() {
		// quantity 0 makes the provider throw IllegalArgumentException; its message becomes the
		// cause, with state 400.
		assertResult(order("tea", 0), 400, "cause", "quantity must be positive");
	}

	// AopBindingResultExceptionHandler

	@Test
	void bindingErrorsAreReturnedBeforeTheProviderRuns() {
		// /demo/accounts takes a BindingResult, so the test expects BAD_REQUEST before the
		// provider runs; age 3 is valid because UserForm only requires age to be present.
		assertResult(post("/demo/accounts", Map.of("name", "", "age", 3)), StateEnum.BAD_REQUEST.getCode(), "cause", "name must not be blank;");
		assertResult(post("/demo/accounts", Map.of("name", "Bo", "age", 3)), 200, "data", "account Bo created");
	}

	@Test
	void closedBindingCheckRunsTheProvider() {
		// With the check off, the provider runs despite the blank name, which leaves two spaces
		// between account and created.
		withProperty("aop.validation.open", "false",
				() -> assertResult(post("/demo/accounts", Map.of("name", "", "age", 3)), 200, "data", "account  created"));
	}

	// AopLogHandler

	@Test
	void signedInCallPublishesOneLogEvent() {
		call(rest, HttpMethod.GET, "/demo/adults?age=20", null, signedIn());
		// Exactly one event: the URI without its query string, the signed-in user and no
		// throwable.
		assertThat(LOGGED).containsExactly(new Logged("/demo/adults", "u1", "Ann Lee", null));
	}

	@Test
	void noLogEventForNobodyOrAnIgnoredUri() {
		get("/demo/adults?age=20");
		// The first call has nobody signed in, and the second goes to /demo/upload, which the test
		// properties ignore; neither may publish an event.
		upload(100);
		assertThat(LOGGED).isEmpty();
	}

	@Test
	void failedCallLogsItsThrowable() {
		call(rest, HttpMethod.POST, "/demo/orders?item=tea&quantity=0", null, signedIn());
		// The logged throwable is the provider's own exception, although the client received an
		// ordinary 400 result.
		assertThat(LOGGED).singleElement().satisfies(logged -> assertThat(logged.thr()).hasMessage("quantity must be positive"));
	}

	// AopMethodSignatureHandler

	List<Map<String, Object>> atOnce(String... items) {
		// supplyAsync starts every order at once on the common pool, and the provider's 500 ms
		// sleep makes the calls overlap.
		List<CompletableFuture<Map<String, Object>>> calls = Arrays.stream(items).map(item -> CompletableFuture.supplyAsync(() -> order(item, 1)))
				.collect(Collectors.toList());
		// join waits for each call and keeps the results in the order of items.
		return calls.stream().map(CompletableFuture::join).collect(Collectors.toList());
	}

	@Test
	void concurrentDuplicateIsRejected() {
		// Of two concurrent identical orders, one runs and the other gets message success with no
		// data; which one wins is not fixed, so order is ignored.
		assertThat(atOnce("apple", "apple")).extracting("data", "message")
				.containsExactlyInAnyOrder(tuple("1 x apple ordered", null), tuple(null, "success"));
		// Different items never share a sign, so both orders run.
		assertThat(atOnce("apple", "plum")).extracting("data").containsExactly("1 x apple ordered", "1 x plum ordered");
	}

	@Test
	void delayKeepsTheSignForItsWindow() {
		withProperty("aop.method.signature.delay", "true", () -> {
			// With delay on, a repeat within the 1000 ms of @Signature(1000) gets message success
			// with no data.
			assertResult(order("pear", 1), 200, "data", "1 x pear ordered");
			assertResult(order("pear", 1), 200, "message", "success");
			// 1100 ms is past the 1000 ms window, so the third order runs again.
			sleep(1100);
			assertResult(order("pear", 1), 200, "data", "1 x pear ordered");
		});
	}

	/**
	 * Wraps the checked InterruptedException so that a Runnable lambda can call this.
	 */
	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	void failedCallReleasesItsSign() {
		order("fig", 0);
		// The second call gets the same 400 error rather than a duplicate answer, which shows the
		// failed first call released its sign.
		assertResult(order("fig", 0), 400, "cause", "quantity must be positive");
	}

	@Test
	void duplicateRulesFollowTheSettings() {
		withProperty("aop.method.signature.delay", "true", () -> {
			withProperty("aop.method.signature.error.throw", "true", () -> {
				order("kiwi", 1);
				// With error.throw on, the duplicate gets REQUEST_DUPLICATE (409) and a cause
				// instead of a success answer.
				assertResult(order("kiwi", 1), StateEnum.REQUEST_DUPLICATE.getCode(), "cause", "Duplicate request: the same request is still being processed");
			});
			// a method without @Signature is never checked
			Stream.of(1, 2).forEach(i -> assertResult(get("/demo/adults?age=30"), 200, "data", "age 30 accepted"));
			// With the check closed, two identical back-to-back orders both run, even though delay
			// is still on.
			withProperty("aop.method.signature.open", "false",
					() -> Stream.of(1, 2).forEach(i -> assertResult(order("lime", 1), 200, "data", "1 x lime ordered")));
		});
	}
}
