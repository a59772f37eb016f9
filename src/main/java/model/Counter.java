/*
 * A mutable int counter whose equality and hash depend only on its current value, so its hash
 * changes whenever increment or a direct field write changes the value.
 */
package model;

public class Counter {
    public int value;

    public Counter(int value) {
        this.value = value;
    }

    public void increment() {
        this.value++;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        Class c = o.getClass();
        // The exact class check means a subclass instance never equals a Counter, even when the
        // values match.
        if (Counter.class != c) {
            return false;
        }
        Counter cnt = (Counter) o;
        return this.value == cnt.value;
    }

    @Override
    public int hashCode() {
        return 31 + value;
    }


}
