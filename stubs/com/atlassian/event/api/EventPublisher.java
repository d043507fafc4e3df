package com.atlassian.event.api;

import java.lang.reflect.Method;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/** Stand-in for the host's event publisher: hands the event to the @EventListener methods that take it. */
public class EventPublisher {
    private final Set<Object> listeners = new CopyOnWriteArraySet<>();

    public void register(Object listener) { listeners.add(listener); }
    public void unregister(Object listener) { listeners.remove(listener); }

    /**
     * Throws a listener's failure as a checked exception; the library's publish declares none.
     */
    public void publish(Object event) throws ReflectiveOperationException {
        for (Object listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventListener.class) && method.getParameterTypes()[0].isInstance(event)) {
                    method.invoke(listener, event);
                }
            }
        }
    }
}
