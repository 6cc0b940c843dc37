/*
 * Stand-in for the Titanium SDK's KrollProxy: the native side of an object that a script
 * creates. It keeps the creation dict as its properties, calls the functions held there and the
 * listeners a script adds for an event. It runs no JavaScript.
 */
package org.appcelerator.kroll;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KrollProxy {

    protected final KrollDict properties = new KrollDict();
    private final Map<String, List<KrollFunction>> listeners = new HashMap<>();
    private final KrollObject krollObject = new KrollObject(this);

    public KrollProxy() {
    }

    /** Called with the dict a script passes to create(); it becomes the proxy's properties. */
    public void handleCreationDict(KrollDict options) {
        if (options != null) {
            properties.putAll(options);
        }
        processProperties(properties);
    }

    public void processProperties(KrollDict properties) {
    }

    public void propertyChanged(String key, Object oldValue, Object newValue, KrollProxy proxy) {
    }

    public boolean hasProperty(String name) {
        return properties.containsKey(name);
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    /** As a script's assignment to a property. */
    public void setProperty(String name, Object value) {
        Object old = properties.put(name, value);
        propertyChanged(name, old, value, this);
    }

    /** Calls the function held under the property, with the first argument as its dict. */
    public void callPropertyAsync(String name, Object[] args) {
        // Only the first argument reaches the function, as an empty dict when it is not a Map, and
        // the call runs before this returns; the SDK's KrollProxy passes every argument to the
        // script function on the runtime thread.
        Object function = properties.get(name);
        if (function instanceof KrollFunction) {
            Map dict = args != null && args.length > 0 && args[0] instanceof Map ? (Map) args[0] : new KrollDict();
            ((KrollFunction) function).call(krollObject, dict);
        }
    }

    public KrollObject getKrollObject() {
        return krollObject;
    }

    /** As a script's addEventListener(). */
    public void addEventListener(String event, KrollFunction listener) {
        int count;
        synchronized (listeners) {
            List<KrollFunction> list = listeners.computeIfAbsent(event, k -> new ArrayList<>());
            list.add(listener);
            count = list.size();
        }
        listenerAdded(event, count, this);
    }

    /** As a script's removeEventListener(). */
    public void removeEventListener(String event, KrollFunction listener) {
        int count;
        synchronized (listeners) {
            List<KrollFunction> list = listeners.getOrDefault(event, new ArrayList<>());
            list.remove(listener);
            count = list.size();
        }
        listenerRemoved(event, count, this);
    }

    public boolean hasListeners(String event) {
        synchronized (listeners) {
            return !listeners.getOrDefault(event, new ArrayList<>()).isEmpty();
        }
    }

    /** Calls each listener added for the event; true when there was one. */
    public boolean fireEvent(String event, Object data) {
        List<KrollFunction> list;
        synchronized (listeners) {
            list = new ArrayList<>(listeners.getOrDefault(event, new ArrayList<>()));
        }
        KrollDict dict = data instanceof Map ? new KrollDict((Map<String, Object>) data) : new KrollDict();
        dict.put("type", event);
        dict.put("source", this);
        // Listeners run here on the calling thread, in the order they were added, before fireEvent
        // returns; the SDK's KrollProxy posts the event to the runtime thread instead.
        for (KrollFunction listener : list) {
            listener.call(krollObject, dict);
        }
        return !list.isEmpty();
    }

    public void listenerAdded(String type, int count, KrollProxy proxy) {
    }

    public void listenerRemoved(String type, int count, KrollProxy proxy) {
    }

    public void release() {
        synchronized (listeners) {
            listeners.clear();
        }
    }
}
