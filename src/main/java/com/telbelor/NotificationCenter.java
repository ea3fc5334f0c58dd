/*
 * Delivers notifications by id to the public methods that observers register by name; each such
 * method takes a NotificationCenter.Notification.
 */
package com.telbelor;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class NotificationCenter {
    public enum NotificationID {
        NotificationBillingInitSucceeded,
        NotificationBillingInitFailed
    }

    public static class Notification {
        private final Object info;

        Notification(Object info) {
            this.info = info;
        }

        public Object getInfo() {
            return info;
        }
    }

    private static class Observer {
        final Object target;
        final Method method;
        final NotificationID id;

        Observer(Object target, Method method, NotificationID id) {
            this.target = target;
            this.method = method;
            this.id = id;
        }
    }

    private static NotificationCenter instance;
    /**
     * Kept in registration order, so a post calls matching observers in that order. A target and
     * method added twice are called twice.
     */
    private final List<Observer> observers = new ArrayList<>();

    public static synchronized NotificationCenter sharedInstance() {
        if (instance == null) {
            instance = new NotificationCenter();
        }
        return instance;
    }

    /**
     * getMethod finds only a public method, possibly inherited, that takes exactly one
     * Notification. Anything else turns the NoSuchMethodException into an
     * IllegalArgumentException.
     */
    public synchronized void addObserver(Object observer, String methodName, NotificationID id, Object sender) {
        try {
            observers.add(new Observer(observer, observer.getClass().getMethod(methodName, Notification.class), id));
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void postNotification(NotificationID id, Object info) {
        // Matches are copied under the lock and called outside it. An observer can therefore add
        // or remove observers while handling a post without a ConcurrentModificationException.
        List<Observer> targets = new ArrayList<>();
        synchronized (this) {
            for (Observer observer : observers) {
                if (observer.id == id) targets.add(observer);
            }
        }
        for (Observer observer : targets) {
            try {
                observer.method.invoke(observer.target, new Notification(info));
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public synchronized void removeObserver(Class<?> observerClass) {
        // Compares exact runtime classes, so instances of a subclass stay registered, while every
        // instance of observerClass is removed.
        observers.removeIf(observer -> observer.target.getClass() == observerClass);
    }
}
