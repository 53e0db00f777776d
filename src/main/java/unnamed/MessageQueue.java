package unnamed;

import java.util.Vector;

/**
 * A blocking queue ordered by priority (higher first, first in first out within one priority).
 * Items that implement Resource can be taken or cancelled by key.
 */
public final class MessageQueue {

    private static final class Slot {
        final Object item;
        final int priority;
        final long expiresAt;

        Slot(Object item, int priority, long expiresAt) {
            this.item = item;
            this.priority = priority;
            this.expiresAt = expiresAt;
        }
    }

    private final Vector slots = new Vector();

    /**
     * Queues item behind the items of the same or higher priority, or ahead of the items of its
     * own priority when first is set. expiresAt is a time in ms after which the item is dropped
     * untaken; 0 or less keeps it until taken.
     */
    public final void put(Object item, int priority, boolean first, long expiresAt) {
        if (item == null) {
            return;
        }
        synchronized (slots) {
            int i = 0;
            int n = slots.size();
            while (i < n) {
                int p = ((Slot) slots.elementAt(i)).priority;
                if (first ? p <= priority : p < priority) {
                    break;
                }
                i++;
            }
            slots.insertElementAt(new Slot(item, priority, expiresAt), i);
            slots.notifyAll();
        }
    }

    /**
     * Removes and returns the first item of at least minPriority (0 or less: any priority) that
     * matches key (null: any item). Waits up to timeout ms for one, or without limit when timeout
     * is 0 or less; returns null when the wait ends without an item or is interrupted.
     */
    public final Object take(int minPriority, Object key, long timeout) {
        long end = timeout > 0 ? System.currentTimeMillis() + timeout : 0;
        synchronized (slots) {
            while (true) {
                long now = System.currentTimeMillis();
                for (int i = 0; i < slots.size(); i++) {
                    Slot slot = (Slot) slots.elementAt(i);
                    if (slot.expiresAt > 0 && now > slot.expiresAt) {
                        slots.removeElementAt(i--);
                        continue;
                    }
                    if (minPriority > 0 && slot.priority < minPriority) {
                        continue;
                    }
                    if (key != null && !(slot.item instanceof Resource
                            && ((Resource) slot.item).compareKey(slot.item, key) == 0)) {
                        continue;
                    }
                    slots.removeElementAt(i);
                    return slot.item;
                }
                try {
                    if (end == 0) {
                        slots.wait();
                    } else {
                        long left = end - System.currentTimeMillis();
                        if (left <= 0) {
                            return null;
                        }
                        slots.wait(left);
                    }
                } catch (InterruptedException e) {
                    return null;
                }
            }
        }
    }

    /**
     * Drops every queued item that implements Resource and matches key.
     */
    public final void cancel(Object key) {
        if (key == null) {
            return;
        }
        synchronized (slots) {
            for (int i = slots.size() - 1; i >= 0; i--) {
                Object item = ((Slot) slots.elementAt(i)).item;
                if (item instanceof Resource && ((Resource) item).matchKey(item, key) == 0) {
                    slots.removeElementAt(i);
                }
            }
        }
    }
}
