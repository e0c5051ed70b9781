package br.com.albeto.app.bridge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

// Foreground gating for webview events. While foreground, events are
// delivered to the sink at once; while background, they are held in order
// and replayed on the next toForeground(). Per-event bounds set with
// keepLast() cap how many payloads of one event are held.
public final class ForegroundEvents<T> {

    // Where events are delivered.
    public interface Sink<T> {
        void deliver(String event, T payload);
    }

    // A held event and its payload; both are replayed through the sink
    // at the next toForeground().
    private static final class Held<T> {
        final String event;
        final T payload;
        Held(String event, T payload) { this.event = event; this.payload = payload; }
    }

    private final Sink<T> sink;
    private final Map<String, Integer> bounds = new HashMap<>();
    /**
     * Per-event count of entries in held. It must change with every add to or removal from held,
     * or the bounds drift.
     */
    private final Map<String, Integer> heldCount = new HashMap<>();
    private final List<Held<T>> held = new ArrayList<>();
    /**
     * Starts false, so events are held until the first toForeground().
     */
    private boolean foreground;

    public ForegroundEvents(Sink<T> sink) {
        this.sink = sink;
    }

    // Bound an event's replay: while in background at most `count`
    // payloads are held for it, dropping the oldest first. Events
    // without a bound are all held and replayed in order.
    //
    // Fluent, so registrations read as a table.
    public synchronized ForegroundEvents<T> keepLast(String event, int count) {
        if (count < 1) {
            throw new IllegalArgumentException("count must be at least 1");
        }
        bounds.put(event, count);
        return this;
    }

    // Deliver at once while foreground; otherwise hold the payload,
    // dropping the oldest held one of the same event when its bound
    // is reached.
    public synchronized void emit(String event, T payload) {
        if (foreground) {
            // The sink runs while this object's lock is held.
            sink.deliver(event, payload);
            return;
        }
        Integer bound = bounds.get(event);
        int count = heldCount.getOrDefault(event, 0);
        // Example with bound 2: held A1 B1 A2, emit A3 drops A1 and gives B1 A2 A3. Other events
        // keep their place.
        if (bound != null && count >= bound) {
            dropOldest(event);
            count--; // one left the held list
        }
        held.add(new Held<>(event, payload));
        heldCount.put(event, count + 1);
    }

    // Foreground: flush what was held, oldest first. Does nothing if
    // already foreground.
    public synchronized void toForeground() {
        if (foreground) return;
        foreground = true;
        // Copied and cleared before delivering. A sink that calls toBackground() and emit() during
        // the flush then appends to a fresh list, not the one being iterated.
        List<Held<T>> queued = new ArrayList<>(held);
        held.clear();
        heldCount.clear();
        for (Held<T> queuedEvent : queued) {
            sink.deliver(queuedEvent.event, queuedEvent.payload);
        }
    }

    // Background: start holding.
    public synchronized void toBackground() {
        // Nothing is flushed or dropped here; what is held waits for the next toForeground().
        foreground = false;
    }

    // Remove one event's OLDEST held payload.
    private void dropOldest(String event) {
        Iterator<Held<T>> it = held.iterator();
        while (it.hasNext()) {
            if (it.next().event.equals(event)) {
                it.remove();
                break;
            }
        }
    }
}
