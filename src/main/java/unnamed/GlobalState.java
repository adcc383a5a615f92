package unnamed;

/**
 * Process-wide mutable settings shared by all code. Nothing here synchronises access, and the
 * three toggles start enabled.
 */
public final class GlobalState {
    public static int currentLevel;
    public static int lives;
    public static int timer;
    public static long startTime;
    public static String playerName;
    public static String saveFile;
    public static int volume;
    public static int speed;
    public static int maxLevel;
    public static int health;
    public static boolean soundEnabled = true;
    public static boolean musicEnabled = true;
    public static boolean vibrationEnabled = true;
    public static int difficulty;
    public static int highScore;
}
