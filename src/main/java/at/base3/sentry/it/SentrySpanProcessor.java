package at.base3.sentry.it;

import io.opentelemetry.context.Context;
import io.opentelemetry.sdk.trace.ReadWriteSpan;
import io.opentelemetry.sdk.trace.ReadableSpan;
import io.opentelemetry.sdk.trace.SpanProcessor;
import io.sentry.ISpan;
import io.sentry.ITransaction;
import io.sentry.Sentry;

import jakarta.enterprise.context.ApplicationScoped;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands OpenTelemetry spans on to Sentry: a span whose parent is not known here starts a Sentry
 * transaction, any other a child of its parent's Sentry span. Each finishes when its span ends.
 */
@ApplicationScoped
public class SentrySpanProcessor implements SpanProcessor {

    private final Map<String, ISpan> spans = new ConcurrentHashMap<>();

    @Override
    public void onStart(Context parentContext, ReadWriteSpan span) {
        ISpan parent = spans.get(span.getParentSpanContext().getSpanId());
        String name = span.getName();
        spans.put(span.getSpanContext().getSpanId(),
                parent == null ? Sentry.startTransaction(name, name) : parent.startChild(name, name));
    }

    @Override
    public boolean isStartRequired() {
        return true;
    }

    @Override
    public void onEnd(ReadableSpan span) {
        ISpan sentrySpan = spans.remove(span.getSpanContext().getSpanId());
        if (sentrySpan instanceof ITransaction transaction) {
            transaction.setName(span.getName());
        } else {
            sentrySpan.setDescription(span.getName());
        }
        span.getAttributes().forEach((key, value) -> sentrySpan.setData(key.getKey(), value));
        sentrySpan.finish();
    }

    @Override
    public boolean isEndRequired() {
        return true;
    }
}
