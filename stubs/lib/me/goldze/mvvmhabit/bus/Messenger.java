/*
 * Stand-in for MVVMHabit (me.goldze.mvvmhabit), an MVVM base library that no registry serves:
 * a message bus. Recipients register actions under a token, with or without the class of the
 * message they take; send delivers to every action of the token whose class matches, on the main
 * thread (at once when sent from it); unregister drops all actions of a recipient.
 */
package me.goldze.mvvmhabit.bus;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import me.goldze.mvvmhabit.binding.command.BindingAction;
import me.goldze.mvvmhabit.binding.command.BindingConsumer;

public class Messenger {
    private static final Messenger defaultInstance = new Messenger();

    /**
     * Recipients and actions are held strongly until unregister, whereas MVVMHabit's Messenger
     * keeps weak references to them.
     */
    private final List<Registration> registrations = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static Messenger getDefault() {
        return defaultInstance;
    }

    public void register(Object recipient, Object token, BindingAction action) {
        registrations.add(new Registration(recipient, token, null, message -> action.call()));
    }

    public <T> void register(Object recipient, Object token, Class<T> tClass, BindingConsumer<T> action) {
        registrations.add(new Registration(recipient, token, tClass, (BindingConsumer<Object>) action));
    }

    public void send(Object message, Object token) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> send(message, token));
            return;
        }
        List<Registration> matching = new ArrayList<>();
        for (Registration r : registrations) {
            if (r.token.equals(token) && (r.messageClass == null || r.messageClass.isInstance(message))) {
                matching.add(r);
            }
        }
        for (Registration r : matching) {
            r.action.call(message);
        }
    }

    public void sendNoMsg(Object token) {
        send(null, token);
    }

    public void unregister(Object recipient) {
        for (Registration r : registrations) {
            if (r.recipient == recipient) {
                registrations.remove(r);
            }
        }
    }

    private static final class Registration {
        final Object recipient;
        final Object token;
        final Class<?> messageClass;
        final BindingConsumer<Object> action;

        Registration(Object recipient, Object token, Class<?> messageClass, BindingConsumer<Object> action) {
            this.recipient = recipient;
            this.token = token;
            this.messageClass = messageClass;
            this.action = action;
        }
    }
}
