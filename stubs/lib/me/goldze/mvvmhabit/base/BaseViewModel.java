/*
 * Stand-in for MVVMHabit (me.goldze.mvvmhabit), an MVVM base library that no registry serves:
 * the view model base. It holds the model, collects subscriptions (disposed when the view model is
 * cleared), passes startActivity and finish requests to its activity, and follows the activity's
 * lifecycle through onResume and onDestroy.
 */
package me.goldze.mvvmhabit.base;

import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import me.goldze.mvvmhabit.bus.event.SingleLiveEvent;

public class BaseViewModel<M extends BaseModel> extends AndroidViewModel implements LifecycleEventObserver {
    protected M model;
    private final CompositeDisposable disposables = new CompositeDisposable();
    final SingleLiveEvent<StartRequest> startActivityEvent = new SingleLiveEvent<>();
    final SingleLiveEvent<Void> finishEvent = new SingleLiveEvent<>();

    public BaseViewModel(@NonNull Application application) {
        this(application, null);
    }

    public BaseViewModel(@NonNull Application application, M model) {
        super(application);
        this.model = model;
    }

    protected void addSubscribe(Disposable disposable) {
        disposables.add(disposable);
    }

    public void startActivity(Class<?> clz) {
        startActivity(clz, null);
    }

    public void startActivity(Class<?> clz, Bundle bundle) {
        startActivityEvent.setValue(new StartRequest(clz, bundle));
    }

    public void finish() {
        finishEvent.call();
    }

    public void onResume() {
    }

    public void onDestroy() {
    }

    @Override
    public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
        // Only resume and destroy are passed on here, whereas MVVMHabit's view model also gets
        // onCreate, onStart, onPause, onStop and onAny.
        if (event == Lifecycle.Event.ON_RESUME) {
            onResume();
        } else if (event == Lifecycle.Event.ON_DESTROY) {
            onDestroy();
        }
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        disposables.clear();
    }

    static final class StartRequest {
        final Class<?> activity;
        final Bundle bundle;

        StartRequest(Class<?> activity, Bundle bundle) {
            this.activity = activity;
            this.bundle = bundle;
        }
    }
}
