/*
 * Leaves onSuccess and onError to subclasses and carries up to three caller objects, so an
 * anonymous callback can hold context for its result.
 */
package app.hifi.api;

public abstract class TripleHolder<T> implements ResultCallback<T> {
    public Object first;
    public Object second;
    public Object third;

    /**
     * Each shorter constructor passes null for the slots it leaves out.
     */
    public TripleHolder() {
        this(null, null, null);
    }

    public TripleHolder(Object first) {
        this(first, null, null);
    }

    public TripleHolder(Object first, Object second) {
        this(first, second, null);
    }

    public TripleHolder(Object first, Object second, Object third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
