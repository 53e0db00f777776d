/*
 * Holds one menu entry; each of the three predicates tests one bit of flags, so bits combine:
 * flags 9 (1|8) makes hasSubmenu and isRadio true and isDisabled false.
 */
package unnamed;

/**
 * One menu entry. flags: 1 opens a submenu, 2 disabled, 4 line below, 8 radio item.
 */
public final class MenuItem {

    public String text;
    public int id;
    public int value;
    public int flags;
    public Screen target;

    /**
     * The constructor does not set value, so it starts at 0 until a caller assigns it.
     */
    public MenuItem(String text, int id, Screen target, int flags) {
        this.text = text;
        this.id = id;
        this.target = target;
        this.flags = flags;
    }

    public final boolean hasSubmenu() {
        return (flags & 1) != 0;
    }

    public final boolean isDisabled() {
        return (flags & 2) != 0;
    }

    public final boolean isRadio() {
        return (flags & 8) != 0;
    }
}
