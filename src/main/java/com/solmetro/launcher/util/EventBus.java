package com.solmetro.launcher.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide publish/subscribe by topic name. A listener gets the values posted on its topic
 * that are instances of the class it subscribed with, on the posting thread. Subscriptions are
 * held strongly until unregister.
 */
public class EventBus {

    public interface Listener<T> {
        void onEvent(T value);
    }

    /**
     * A value-less event, posted on the topic of its name.
     */
    public static class Event {
        private final String name;

        public Event(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    private static final class Subscription {
        final Listener<?> listener;
        final Class<?> type;
        final String topic;

        Subscription(Listener<?> listener, Class<?> type, String topic) {
            this.listener = listener;
            this.type = type;
            this.topic = topic;
        }
    }

    /**
     * Copy-on-write: post walks a snapshot without locking, so listeners may subscribe or
     * unregister during a post.
     */
    private static final List<Subscription> subscriptions = new CopyOnWriteArrayList<>();

    /**
     * Subscribing the same listener to the same topic again does nothing.
     */
    public static synchronized <T> void subscribe(Listener<T> listener, Class<T> type, String topic) {
        // Synchronized so the duplicate check and the add happen as one step. A repeat keeps the
        // first subscription's type even when the new type differs.
        for (Subscription s : subscriptions) {
            if (s.listener == listener && s.topic.equals(topic)) return;
        }
        subscriptions.add(new Subscription(listener, type, topic));
    }

    /**
     * Removes the listener from every topic.
     */
    public static synchronized void unregister(Listener<?> listener) {
        for (Subscription s : subscriptions) {
            // Removing inside the loop is allowed: the loop walks a snapshot.
            if (s.listener == listener) subscriptions.remove(s);
        }
    }

    @SuppressWarnings("unchecked")
    public static void post(Object value, String topic) {
        for (Subscription s : subscriptions) {
            // A value of another class is skipped silently; an Event reaches listeners subscribed
            // with Event.class or a supertype of it.
            if (s.topic.equals(topic) && s.type.isInstance(value)) {
                ((Listener<Object>) s.listener).onEvent(value);
            }
        }
    }

    public static void post(Event event) {
        post(event, event.getName());
    }
}
