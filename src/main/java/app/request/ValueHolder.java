package app.request;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;

import ids.IdGenerator;
import ids.IdResolver;

public class ValueHolder {
    public static abstract class Listener {
        public Listener(errors.UnresolvedReference request, Class<?> type) {
            this.request = request;
            this.type = type;
        }

        public Listener(errors.UnresolvedReference request, binding.ValueType type) {
            this.request = request;
            this.type = type.getRawClass();
        }

        public Class<?> getType() {
            return type;
        }

        public core.Handle getHandle() {
            return request.getHandle();
        }

        public abstract void onResult(Object k, Object item);

        public boolean matches(Object key) {
            return key.equals(request.getId());
        }

        private final errors.UnresolvedReference request;

        private final Class<?> type;
    }

    protected final IdGenerator.Key key;
    protected LinkedList<Listener> listeners;

    public ValueHolder(IdGenerator.Key key) {
        this.key = key;
    }

    public void addListener(Listener listener) {
        if (listeners == null)
            listeners = new LinkedList<Listener>();
        listeners.add(listener);
    }

    public void setValue(Object value) {
        loader.bind(key, value);
        this.value = value;
        Object k = key.id;
        LinkedList<Listener> listeners = this.listeners;
        if (listeners != null) {
            // Listeners are notified once and then dropped
            Iterator<Listener> it = listeners.iterator();
            this.listeners = null;
            while (it.hasNext()) {
                it.next().onResult(k, value);
            }
        }
    }

    public Iterator<Listener> listenerIterator() {
        return listeners == null ? Collections.<Listener>emptyList().iterator() : listeners.iterator();
    }

    public IdGenerator.Key getKey() {
        return key;
    }

    public boolean hasListeners() {
        return listeners != null && !listeners.isEmpty();
    }

    public Object load() {
        value = loader.resolve(key);
        return value;
    }

    public boolean accepts(binding.Context handle) {
        return false;
    }

    public void setLoader(IdResolver loader) {
        this.loader = loader;
    }

    @Override
    public String toString() {
        return String.valueOf(key);
    }

    protected IdResolver loader;
    protected Object value;
}
