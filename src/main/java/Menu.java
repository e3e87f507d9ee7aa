/**
 * A menu: its rows, how many, how it is drawn (type 0 list, 1 stage gallery, 2 options gallery,
 * 3 controls gallery, 4 download progress) and the menu that back returns to.
 */
class Menu {
    int title;
    MenuItem[] items;
    int count;
    int type;
    int selected;
    /**
     * Set apart from the constructor, so it stays null until assigned.
     */
    Menu backMenu;

    Menu(int title, MenuItem[] items, int count, int type) {
        this.title = title;
        this.items = items;
        this.count = count;
        this.type = type;
    }
}
