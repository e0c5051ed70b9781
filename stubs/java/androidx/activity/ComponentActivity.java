// Stand-in for androidx.activity's ComponentActivity (an AAR): a framework Activity that is a
// LifecycleOwner and offers the activity-result API over startActivityForResult.
package androidx.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ComponentActivity extends Activity implements LifecycleOwner {
    private static final int FIRST_RESULT_CODE = 0x7100;

    private final ActivityLifecycle lifecycle = new ActivityLifecycle(this);
    private final Map<Integer, ResultReceiver> results = new HashMap<>();
    private int nextResultCode = FIRST_RESULT_CODE;

    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    public <I, O> ActivityResultLauncher<I> registerForActivityResult(
            ActivityResultContract<I, O> contract, ActivityResultCallback<O> callback) {
        int code = nextResultCode++;
        return new ActivityResultLauncher<I>() {
            @Override
            public void launch(I input) {
                results.put(code, (resultCode, data) ->
                        callback.onActivityResult(contract.parseResult(resultCode, data)));
                startActivityForResult(contract.createIntent(ComponentActivity.this, input), code);
            }

            @Override
            public void unregister() {
                results.remove(code);
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ResultReceiver receiver = results.remove(requestCode);
        if (receiver == null) super.onActivityResult(requestCode, resultCode, data);
        else receiver.receive(resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycle.move(Lifecycle.Event.ON_CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycle.move(Lifecycle.Event.ON_START);
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycle.move(Lifecycle.Event.ON_RESUME);
    }

    @Override
    protected void onPause() {
        lifecycle.move(Lifecycle.Event.ON_PAUSE);
        super.onPause();
    }

    @Override
    protected void onStop() {
        lifecycle.move(Lifecycle.Event.ON_STOP);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        lifecycle.move(Lifecycle.Event.ON_DESTROY);
        super.onDestroy();
    }

    private interface ResultReceiver {
        void receive(int resultCode, Intent data);
    }

    /** The activity's lifecycle state, told to its observers as it moves. */
    private static final class ActivityLifecycle extends Lifecycle {
        private final LifecycleOwner owner;
        private final List<LifecycleObserver> observers = new CopyOnWriteArrayList<>();
        private State state = State.INITIALIZED;

        ActivityLifecycle(LifecycleOwner owner) {
            this.owner = owner;
        }

        @Override
        public void addObserver(LifecycleObserver observer) {
            observers.add(observer);
        }

        @Override
        public void removeObserver(LifecycleObserver observer) {
            observers.remove(observer);
        }

        @Override
        public State getCurrentState() {
            return state;
        }

        void move(Event event) {
            state = event.getTargetState();
            for (LifecycleObserver observer : observers) {
                if (observer instanceof LifecycleEventObserver) {
                    ((LifecycleEventObserver) observer).onStateChanged(owner, event);
                } else if (observer instanceof DefaultLifecycleObserver) {
                    DefaultLifecycleObserver o = (DefaultLifecycleObserver) observer;
                    switch (event) {
                        case ON_CREATE: o.onCreate(owner); break;
                        case ON_START: o.onStart(owner); break;
                        case ON_RESUME: o.onResume(owner); break;
                        case ON_PAUSE: o.onPause(owner); break;
                        case ON_STOP: o.onStop(owner); break;
                        case ON_DESTROY: o.onDestroy(owner); break;
                        default: break;
                    }
                }
            }
        }
    }
}
