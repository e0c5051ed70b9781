// Stand-in for androidx.lifecycle's LiveData (lifecycle-livedata-core is an AAR): a value held on
// the main thread and handed to observers while their owner is at least STARTED; an owner that is
// destroyed loses its observers.
package androidx.lifecycle;

import android.os.Handler;
import android.os.Looper;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class LiveData<T> {
    private static final Object NOT_SET = new Object();

    private final Map<Observer<? super T>, Binding> observers = new LinkedHashMap<>();
    private volatile Object data = NOT_SET;
    private int version;
    private final Handler main = new Handler(Looper.getMainLooper());

    public LiveData() {}

    public LiveData(T value) {
        data = value;
        version = 1;
    }

    /**
     * androidx throws when observe is called off the main thread; this stub does not check.
     */
    public void observe(LifecycleOwner owner, Observer<? super T> observer) {
        if (owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) return;
        // An observer already added with another owner is ignored here; androidx throws
        // IllegalArgumentException.
        if (observers.containsKey(observer)) return;
        Binding binding = new Binding(owner, observer);
        observers.put(observer, binding);
        owner.getLifecycle().addObserver(binding);
        binding.deliver();
    }

    public void removeObserver(Observer<? super T> observer) {
        Binding binding = observers.remove(observer);
        if (binding != null) binding.owner.getLifecycle().removeObserver(binding);
    }

    public void removeObservers(LifecycleOwner owner) {
        for (Binding binding : observers.values().toArray(new LiveData.Binding[0])) {
            if (binding.owner == owner) removeObserver(binding.observer);
        }
    }

    @SuppressWarnings("unchecked")
    public T getValue() {
        Object value = data;
        return value == NOT_SET ? null : (T) value;
    }

    public boolean hasObservers() {
        return !observers.isEmpty();
    }

    /** Main thread only, as in androidx. */
    protected void setValue(T value) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Cannot invoke setValue on a background thread");
        }
        data = value;
        version++;
        for (Binding binding : observers.values().toArray(new LiveData.Binding[0])) binding.deliver();
    }

    /** Any thread: the value is set on the main thread. */
    protected void postValue(T value) {
        // Each post sets its own value; androidx merges posts made before the main thread runs,
        // keeping only the last.
        main.post(() -> setValue(value));
    }

    private final class Binding implements LifecycleEventObserver {
        final LifecycleOwner owner;
        final Observer<? super T> observer;
        int seen;

        Binding(LifecycleOwner owner, Observer<? super T> observer) {
            this.owner = owner;
            this.observer = observer;
        }

        @Override
        public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
            if (event == Lifecycle.Event.ON_DESTROY) removeObserver(observer);
            else deliver();
        }

        @SuppressWarnings("unchecked")
        void deliver() {
            if (data == NOT_SET || seen == version) return;
            if (!owner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) return;
            seen = version;
            observer.onChanged((T) data);
        }
    }
}
