/*
 * Wraps an int so that equality and hashing both use only that value.
 */
package unnamed;

public final class Key {

    public int value;

    public Key(int value) {
        this.value = value;
    }

    public final boolean equals(Object o) {
        return ((o instanceof Key) && (((Key) o).value == value));
    }

    public final int hashCode() {
        return value;
    }
}
