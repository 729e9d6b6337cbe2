/*
 * Base for data sources that fetch items and push changes to listeners. Listeners are kept in
 * insertion order without duplicates, and notifyListeners hands each one the same collection.
 */
package com.solmetro.launcher.apps;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public abstract class Repository<T> {
    public interface Listener<T> {
        public void onChanged(Collection<T> items);
    }

    Set<Listener<T>> listeners = new LinkedHashSet<Listener<T>>();

    public void addListener(Listener<T> listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener<T> listener) {
        listeners.remove(listener);
    }

    public abstract Collection<T> fetch();

    protected void notifyListeners(Collection<T> items) {
        for (Listener<T> listener : listeners) {
            listener.onChanged(items);
        }
    }
}
