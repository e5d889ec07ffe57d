/*
 * Runs a scheduled job that records one span per execution and signals a latch so a caller can
 * wait for a run. Callers invoke reset before letting the job run, then await with a timeout.
 */
package at.base3.sentry.it;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.context.Scope;
import io.quarkus.scheduler.Scheduled;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.inject.Instance;
import jakarta.inject.Inject;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@ApplicationScoped
public class ScheduledTraceJob {

    static final String IDENTITY = "sentry verification scheduled root span";
    static final String CHILD_SPAN = "sentry verification scheduled child span";

    /**
     * Starts at count zero, so countDown before any reset does nothing and await returns true
     * immediately; reset swaps in a fresh one-count latch.
     */
    private static final AtomicReference<CountDownLatch> LATCH =
            new AtomicReference<>(new CountDownLatch(0));

    @Inject
    Instance<Tracer> tracer;

    @Scheduled(identity = IDENTITY, every = "1s")
    void trace() {
        Span child = tracer.get().spanBuilder(CHILD_SPAN).startSpan();
        // Making the span current means spans started inside the scope take it as their parent.
        try (Scope ignored = child.makeCurrent()) {
            child.setAttribute("sentry.verification", "scheduled");
        } finally {
            child.end();
            // Counted down in finally so a waiter is released even if setting the attribute
            // throws.
            LATCH.get().countDown();
        }
    }

    static void reset() {
        LATCH.set(new CountDownLatch(1));
    }

    /**
     * Returns false if no run counted the latch down within the timeout, for example five seconds.
     */
    static boolean await(Duration timeout) throws InterruptedException {
        return LATCH.get().await(timeout.toMillis(), TimeUnit.MILLISECONDS);
    }
}
