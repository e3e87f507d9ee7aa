/**
 * A level pack of the server's list.
 */
class PackEntry {
    int id;
    String name;
    String description;
    String sizeCode;
    int size;
    /**
     * Packed so a plain int comparison orders dates, with year above month above day.
     */
    int date; // year << 16 | month << 8 | day
    String extra;
}
