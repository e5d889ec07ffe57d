package at.base3.sentry.it;

import static io.restassured.RestAssured.get;
import static io.restassured.RestAssured.given;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.is;

import io.opentelemetry.context.ContextStorage;
import io.quarkus.scheduler.Scheduler;
import io.quarkus.test.junit.QuarkusTest;
import io.restassured.path.json.JsonPath;

import jakarta.inject.Inject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

@QuarkusTest
class SentryVerificationTest {

    static Process standIn;

    @Inject
    Scheduler scheduler;

    @BeforeAll
    static void startStandIn() throws Exception {
        standIn = new ProcessBuilder("java", "stubs/SentryStandIn.java").start();
        standIn.inputReader().readLine(); // its first line says it listens
    }

    @AfterAll
    static void stopStandIn() {
        standIn.destroy();
    }

    /** Waits up to ten seconds for such an item. */
    static String received(String type, String text) throws InterruptedException {
        // Fifty passes with a 200 ms sleep after each make the ten seconds; the sleep also runs
        // after the last pass, before the failure is thrown.
        for (int tries = 0; tries < 50; tries++, Thread.sleep(200)) {
            for (String item : get("http://localhost:8090").asString().split("\n")) {
                // Requiring the type plus " {" at the start rejects items whose type merely begins
                // with the wanted one.
                if (item.startsWith(type + " {") && item.contains(text)) {
                    // Strips only the type, leaving a leading space before the JSON payload, which
                    // JsonPath.from still parses.
                    return item.substring(type.length());
                }
            }
        }
        throw new AssertionError("no " + type + " with " + text);
    }

    static void call(String job, String answer) {
        get("/sentry-verification/" + job).then().body(is(answer));
    }

    static void graphql(String query, String path, String answer) {
        // The query goes into the JSON body unescaped, so it must contain no double quotes or
        // backslashes.
        given().contentType("application/json").body("{\"query\":\"{ " + query + " }\"}").post("/graphql")
                .then().body(path, is(answer));
    }

    @Test
    void exception() throws InterruptedException {
        call("exception", "captured-exception");
        received("event", "\"type\":\"IllegalStateException\",\"value\":\"sentry verification exception\"");
    }

    @Test
    void log() throws InterruptedException {
        call("log", "logged-warning");
        assertThat(received("event", "sentry verification jul warning"), containsString("\"level\":\"warning\""));
    }

    @Test
    void trace() throws InterruptedException {
        call("trace", "created-trace");
        assertThat(received("transaction", "\"sentry verification span\""),
                containsString("\"sentry.verification\":\"trace\""));
    }

    @Test
    void nestedTrace() throws InterruptedException {
        call("nested-trace", "created-nested-trace");
        JsonPath spans = JsonPath.from(received("transaction", "\"description\":\"sentry verification child span"));
        // Passes only if the child span's parent_span_id equals the parent span's span_id in the
        // same transaction.
        assertThat(spans.getString("spans.find { it.op.contains('child') }.parent_span_id"),
                is(spans.getString("spans.find { it.op.contains('parent') }.span_id")));
    }

    @Test
    void scheduledTraceTicksOnlyWhileCalled() throws InterruptedException {
        // The scheduler must report not running both before and after the call, so the transaction
        // checked below comes from the call itself.
        assertThat(scheduler.isRunning(), is(false));
        call("scheduled-trace", "created-scheduled-trace");
        assertThat(scheduler.isRunning(), is(false));
        assertThat(received("transaction", "{\"transaction\":\"" + ScheduledTraceJob.IDENTITY),
                containsString("\"description\":\"" + ScheduledTraceJob.CHILD_SPAN));
    }

    @Test
    void contextStorage() {
        // Expects the app to report the same ContextStorage class name as the one the test obtains
        // from ContextStorage.get().
        call("context-storage", ContextStorage.get().getClass().getName());
    }

    @Test
    void graphqlHello() {
        graphql("graphqlHello", "data.graphqlHello", "hello");
    }

    @Test
    void graphqlBoom() throws InterruptedException {
        // A failing resolver still yields a GraphQL response whose first error names the field in
        // its path; the exception must also reach Sentry as an event.
        graphql("graphqlBoom", "errors[0].path[0]", "graphqlBoom");
        received("event", "\"type\":\"IllegalStateException\",\"value\":\"graphql failure\"");
    }
}
