/**
 * A menu row: its label (a string id), action flags, a value for the action and the submenu it
 * opens.
 */
class MenuItem {
    int label;
    int flags;
    int value;
    Menu submenu;
    /**
     * Not set by the constructor, so every row starts enabled.
     */
    boolean disabled;

    MenuItem(int label, int flags, int value, Menu submenu) {
        this.label = label;
        this.flags = flags;
        this.value = value;
        this.submenu = submenu;
    }
}
