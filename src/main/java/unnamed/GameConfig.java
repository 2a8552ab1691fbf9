/*
 * Holds global settings and shared objects as static fields, filled once by the static initializer
 * when the class is first used. The initializer creates the sound player, loads the save-slot
 * table, then reads a resolution string and an optional item table from a bundled resource. The
 * resolution read is replaced by fixed 240x320 values, and the centre coordinates are recomputed
 * from them. Item parsing runs only when useDefaults is false, and it starts true. Read errors are
 * printed, and fields not yet set keep their earlier values.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

public final class GameConfig {
    public static int recordToLoad;
    public static boolean sfxEnabled = false;
    public static boolean musicEnabled = false;
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    /**
     * Computed from the initial sizes during class initialisation: 120 and 160.
     */
    public static int screenCenterX = screenWidth >> 1;
    public static int screenCenterY = screenHeight >> 1;
    public static String[] itemNames = null;
    public static String[] itemKeys = null;
    public static int[] itemValues = null;
    public static SoundPlayer soundPlayer = null;
    public static int mapNumber = 2;
    public static int lastMapNumber = 1;
    public static int entryPoint = 1;
    public static String[][] slotTable = new String[3][3];
    public static boolean useDefaults = true;
    public static boolean soundEnabled = false;

    static {
        // SaveManager.loadSlotTable runs during class initialisation, before any config field is read
        // from the resource.
        soundPlayer = new SoundPlayer();
        SaveManager.loadSlotTable();
        InputStream resourceStream = new Object().getClass().getResourceAsStream("/scnb.png");
        DataInputStream stream = new DataInputStream(resourceStream);
        try {
            // After 20 skipped bytes, a string such as "240x320" gives the width from its first
            // three characters and the height from the fifth onward.
            stream.skip(20);
            String resolution = stream.readUTF();
            GameConfig.screenWidth = Integer.parseInt(resolution.substring(0, 3));
            GameConfig.screenHeight = Integer.parseInt(resolution.substring(4, resolution.length()));
            // The stored resolution is replaced by a fixed 240x320 screen
            GameConfig.screenWidth = 240;
            GameConfig.screenHeight = 320;
            GameConfig.screenCenterX = GameConfig.screenWidth >> 1;
            GameConfig.screenCenterY = GameConfig.screenHeight >> 1;
            if(!GameConfig.useDefaults) {
                // The boolean and the int are read only to move past them.
                stream.readBoolean();
                stream.readInt();
                String itemData = stream.readUTF();
                String keyData = stream.readUTF();
                String valueData = stream.readUTF();
                // The item count is the first character alone, so at most nine items. The rest of
                // itemData holds the bracketed names.
                GameConfig.itemNames = new String[Integer.parseInt(itemData.substring(0, 1))];
                GameConfig.itemKeys = new String[Integer.parseInt(itemData.substring(0, 1))];
                GameConfig.itemValues = new int[Integer.parseInt(itemData.substring(0, 1))];
                String names = itemData.substring(1, itemData.length());
                // Key text is split at its first ';' into prefixes and suffixes, and each item's
                // key joins the nth prefix to the nth suffix.
                String keyPrefixes = keyData.substring(0, keyData.indexOf(59));
                String keySuffixes = keyData.substring(keyData.indexOf(59) + 1);
                int nameEnd = 0;
                int prefixEnd = 0;
                int suffixEnd = 0;
                int valueEnd = 0;
                int index = 0;
                // Each entry is enclosed in square brackets
                while(index < GameConfig.itemNames.length) {
                    // Each search resumes after the previous closing bracket. With names "[a][b]",
                    // keys "[x][y];[1][2]" and values "[5][7]", item 0 becomes a, x1, 5 and item 1
                    // becomes b, y2, 7.
                    int nameStart = names.indexOf("[", nameEnd) + 1;
                    nameEnd = names.indexOf(93, nameStart);
                    GameConfig.itemNames[index] = names.substring(nameStart, nameEnd);
                    int prefixStart = keyPrefixes.indexOf("[", prefixEnd) + 1;
                    prefixEnd = keyPrefixes.indexOf(93, prefixStart);
                    int suffixStart = keySuffixes.indexOf("[", suffixEnd) + 1;
                    suffixEnd = keySuffixes.indexOf(93, suffixStart);
                    GameConfig.itemKeys[index] = new StringBuffer().append(keyPrefixes.substring(prefixStart, prefixEnd)).append(keySuffixes.substring(suffixStart, suffixEnd)).toString();
                    int valueStart = valueData.indexOf("[", valueEnd) + 1;
                    valueEnd = valueData.indexOf(93, valueStart);
                    GameConfig.itemValues[index] = Integer.parseInt(valueData.substring(valueStart, valueEnd));
                    ++index;
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        finally {
            // Closing is attempted even after a failure.
            try {
                stream.close();
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    public GameConfig() {
        super();
    }

}
