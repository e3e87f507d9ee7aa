/**
 * The languages: the chosen one, their names and the codes of their string tables.
 */
class LanguageSettings {
    static int index;
    static String[] names = { "English", "Nederlands" };
    /**
     * Same order as names; index picks from both and is saved with the settings.
     */
    static String[] codes = { "EN", "DU" };
}
