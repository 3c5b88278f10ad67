/*
 * Tracks one Jackson object-id key, the value bound to it and the listeners waiting on unresolved
 * forward references to that id. Both setValue and load go through the ObjectIdResolver, so
 * setLoader must be called before either. setValue binds the value in the resolver, stores it,
 * then notifies the pending listeners once.
 */
package app.request;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;

import com.fasterxml.jackson.annotation.ObjectIdGenerator;
import com.fasterxml.jackson.annotation.ObjectIdResolver;
import com.fasterxml.jackson.core.JsonLocation;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.deser.UnresolvedForwardReference;

public class ValueHolder {
    public static abstract class Listener {
        /**
         * Keeps the unresolved reference for its id and location, plus the expected target class.
         */
        public Listener(UnresolvedForwardReference request, Class<?> type) {
            this.request = request;
            this.type = type;
        }

        public Listener(UnresolvedForwardReference request, JavaType type) {
            this.request = request;
            this.type = type.getRawClass();
        }

        public Class<?> getType() {
            return type;
        }

        public JsonLocation getLocation() {
            return request.getLocation();
        }

        public abstract void onResult(Object k, Object item);

        /**
         * Compares against the reference's unresolved id; a null key throws NullPointerException.
         */
        public boolean matches(Object key) {
            return key.equals(request.getUnresolvedId());
        }

        private final UnresolvedForwardReference request;

        private final Class<?> type;
    }

    protected final ObjectIdGenerator.IdKey key;
    protected LinkedList<Listener> listeners;

    public ValueHolder(ObjectIdGenerator.IdKey key) {
        this.key = key;
    }

    public void addListener(Listener listener) {
        if (listeners == null)
            listeners = new LinkedList<Listener>();
        listeners.add(listener);
    }

    public void setValue(Object value) {
        loader.bindItem(key, value);
        this.value = value;
        Object k = key.key;
        LinkedList<Listener> listeners = this.listeners;
        if (listeners != null) {
            // Listeners are notified once and then dropped
            Iterator<Listener> it = listeners.iterator();
            // Cleared before notifying, so listeners added during a callback go into a fresh list
            // rather than this pass, and a second setValue never re-notifies these.
            this.listeners = null;
            while (it.hasNext()) {
                it.next().onResult(k, value);
            }
        }
    }

    public Iterator<Listener> listenerIterator() {
        // Gives an empty iterator when no listener was ever added.
        return listeners == null ? Collections.<Listener>emptyList().iterator() : listeners.iterator();
    }

    public ObjectIdGenerator.IdKey getKey() {
        return key;
    }

    public boolean hasListeners() {
        return listeners != null && !listeners.isEmpty();
    }

    public Object load() {
        // Asks the resolver for the id's current object and caches it in value.
        value = loader.resolveId(key);
        return value;
    }

    public boolean accepts(DeserializationContext context) {
        return false;
    }

    public void setLoader(ObjectIdResolver loader) {
        this.loader = loader;
    }

    @Override
    public String toString() {
        return String.valueOf(key);
    }

    protected ObjectIdResolver loader;
    protected Object value;
}
