/*
 * Holds mutable static fields shared across the program: frame and menu counters, a start time,
 * player and save names, intro and item paging, sound, music and vibration toggles, and menu
 * music.
 */
package unnamed;

public final class GlobalState {
    public static int frameCount;
    public static int menuState;
    public static int stateEntryFrame;
    public static long startTime;
    public static String playerName;
    public static String saveFile;
    public static int introPage;
    public static int introPageCount;
    public static int itemCount;
    public static int itemIndex;
    public static boolean askSound = true;
    public static boolean musicEnabled = true;
    public static boolean vibrationEnabled = true;
    public static int chosenItem;
    public static int menuMusic;
}
