/*
 * HTTP endpoints that each produce one kind of signal: a captured exception, a logged warning, a
 * single span, nested spans or a scheduled-job span. The final endpoint reports which
 * OpenTelemetry context storage is active. The scheduled endpoint resumes the scheduler and then
 * waits on ScheduledTraceJob's latch until a run has happened.
 */
package at.base3.sentry.it;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.context.ContextStorage;
import io.opentelemetry.context.Scope;
import io.quarkus.scheduler.Scheduler;
import io.sentry.Sentry;

import jakarta.enterprise.inject.Instance;
import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.time.Duration;
import java.util.logging.Logger;

@Path("/sentry-verification")
public class SentryVerificationResource {

    private static final Logger LOG = Logger.getLogger(SentryVerificationResource.class.getName());

    @Inject
    Instance<Tracer> tracer;

    @Inject
    Scheduler scheduler;

    @GET
    @Path("/exception")
    @Produces(MediaType.TEXT_PLAIN)
    public String exception() {
        Sentry.captureException(new IllegalStateException("sentry verification exception"));
        // Blocks for up to 5000 ms so the queued event is sent before the response returns.
        Sentry.flush(5000);
        return "captured-exception";
    }

    @GET
    @Path("/log")
    @Produces(MediaType.TEXT_PLAIN)
    public String log() {
        LOG.warning("sentry verification jul warning");
        // Flushes for up to 5000 ms so any event produced from the warning is sent before the
        // response.
        Sentry.flush(5000);
        return "logged-warning";
    }

    @GET
    @Path("/trace")
    @Produces(MediaType.TEXT_PLAIN)
    public String trace() {
        Span span = tracer.get().spanBuilder("sentry verification span").startSpan();
        try (Scope ignored = span.makeCurrent()) {
            span.setAttribute("sentry.verification", "trace");
            return "created-trace";
        } finally {
            // Ends the span in finally, after the return value is computed, so it ends on every
            // path.
            span.end();
        }
    }

    @GET
    @Path("/nested-trace")
    @Produces(MediaType.TEXT_PLAIN)
    public String nestedTrace() {
        Span parent = tracer.get().spanBuilder("sentry verification parent span").startSpan();
        try (Scope ignored = parent.makeCurrent()) {
            parent.setAttribute("sentry.verification", "parent");
            // Started while the parent is current, so it becomes the parent's child; the finally
            // blocks end the child before the parent.
            Span child = tracer.get().spanBuilder("sentry verification child span").startSpan();
            try (Scope ignoredChild = child.makeCurrent()) {
                child.setAttribute("sentry.verification", "child");
                return "created-nested-trace";
            } finally {
                child.end();
            }
        } finally {
            parent.end();
        }
    }

    @GET
    @Path("/scheduled-trace")
    @Produces(MediaType.TEXT_PLAIN)
    public String scheduledTrace() {
        // The latch is reset before resuming so the count set to 1 here waits for a run that
        // starts after this call.
        ScheduledTraceJob.reset();
        scheduler.resume();
        try {
            if (!ScheduledTraceJob.await(Duration.ofSeconds(5))) {
                throw new IllegalStateException("scheduled verification job did not execute");
            }
            Sentry.flush(5000);
            return "created-scheduled-trace";
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared, then reports the
            // failure.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("interrupted while waiting for scheduled verification job", e);
        } finally {
            // Pauses in finally so the job stops firing between requests, whether the wait
            // succeeded, timed out or was interrupted.
            scheduler.pause();
        }
    }

    @GET
    @Path("/context-storage")
    @Produces(MediaType.TEXT_PLAIN)
    public String contextStorage() {
        // Returns the class name of the active context storage implementation.
        return ContextStorage.get().getClass().getName();
    }
}
