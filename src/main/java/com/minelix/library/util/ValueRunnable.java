package com.minelix.library.util;

/**
 * A Runnable that carries values into run(), so callers need no captured final locals. Callers
 * read them back in run() with casts.
 * The one-value constructor puts its value in both value and first; the two-value constructor
 * fills first and second and leaves value null. Unset slots are null.
 */
public abstract class ValueRunnable<T> implements Runnable {
    public T value;
    public Object first;
    public Object second;

    public ValueRunnable() {
    }

    public ValueRunnable(T value) {
        this.value = value;
        this.first = value;
    }

    public ValueRunnable(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}
