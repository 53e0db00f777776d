package unnamed;

/**
 * Key matching for items held in a MessageQueue: take finds an item with compareKey and cancel
 * drops items with matchKey. Both return 0 for a match.
 */
public interface Resource {
    public int compareKey(Object item, Object key);
    public int matchKey(Object item, Object key);
}
