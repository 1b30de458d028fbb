package com.jallafen.android.common.services;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Process-wide message bus: observers register for a message name and are told on the main
 * thread, after the trigger returns. Observers are held weakly, so a screen that never
 * unregisters stops receiving once it is gone.
 */
public class Messenger {

    private static Messenger instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, List<WeakReference<Observer>>> observers = new HashMap<String, List<WeakReference<Observer>>>();

    public interface Observer {
        void handleMessage(String name, Map<String, ?> message);
    }

    public static synchronized Messenger getInstance() {
        if (Messenger.instance == null) {
            Messenger.instance = new Messenger();
        }
        return Messenger.instance;
    }

    public synchronized void register(String name, Observer observer) {
        List<WeakReference<Observer>> list = this.observers.get(name);
        if (list == null) {
            list = new ArrayList<WeakReference<Observer>>();
            this.observers.put(name, list);
        }
        for (WeakReference<Observer> reference : list) {
            if (reference.get() == observer) {
                return;
            }
        }
        list.add(new WeakReference<Observer>(observer));
    }

    public void trigger(final String name) {
        final List<Observer> targets = new ArrayList<Observer>();
        synchronized (this) {
            List<WeakReference<Observer>> list = this.observers.get(name);
            if (list == null) {
                return;
            }
            Iterator<WeakReference<Observer>> iterator = list.iterator();
            while (iterator.hasNext()) {
                Observer observer = iterator.next().get();
                if (observer == null) {
                    iterator.remove();
                } else {
                    targets.add(observer);
                }
            }
        }

        this.handler.post(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> message = new HashMap<String, Object>();
                for (Observer observer : targets) {
                    observer.handleMessage(name, message);
                }
            }
        });
    }
}
