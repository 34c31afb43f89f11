/*
 * Keeps keys in a list from least to most recently touched: touch moves a key to the end,
 * removeOldest takes the head, and snapshot returns a copy. contains and remove are linear scans.
 */
package app.cache;

import java.util.LinkedList;
import java.util.List;

class LruOrder<T> {
    private List<T> order;

    public LruOrder() {
        this(new LinkedList<T>());
    }

    public LruOrder(List<T> order) {
        this.order = order;
    }

    public void touch(T key) {
        if (order.contains(key)) {
            order.remove(key);
        }
        order.add(key);
    }

    public List<T> snapshot() {
        return new LinkedList<>(order);
    }

    public boolean isEmpty() {
        return order.isEmpty();
    }

    public T removeOldest() {
        return order.remove(0);
    }

    @Override
    public String toString() {
        return "LruOrder{" +
                "order=" + order +
                '}';
    }
}
