/*
 * Tracks which direction and centre keys are held as bits of pressedKeys, and folds digit key
 * codes onto the negative codes used elsewhere.
 */
package unnamed;

// KeyState = Key state manager: real-time tracking of which keys are being
// held vs. released
public final class KeyState {
    
    public static int pressedKeys = 0;
    
    public static void press(int keyCode) {
        pressedKeys |= keyMask(keyCode);
    }
    
    public static void release(int keyCode) {
        // AND with the inverted mask clears one bit: with up and left held (5), releasing left
        // gives 5 & ~4 = 1; an unknown key has mask 0 and changes nothing.
        pressedKeys &= ~keyMask(keyCode);
    }
        /*: 0000 0001  Up
         : 0000 0010  Down
         : 0000 0100  Left
                : 0000 1000  Right
     */
    
    
    private static int keyMask(int key) {
        // Each negative code shares a bit with the code of digit 2, 8, 4 or 6, so either key sets
        // the same flag; '5' gets no bit here.
        switch (key) {
            case -1:
            case 50:  // Up - (UP)
                return 1;
            case -2:
            case 56:  // Down - (Down)
                return 2;
            case -3:
            case 52:  // Left - (Left)
                return 4;
            case -4:
            case 54:  // Right - (Right)
                return 8;
            case -5:
                // Center key (Enter)
                return 16;
            default:
                return 0;
        }
    }
    
    public static int normalize(int raw) {
        // Callers need test only the negative codes: '2', '8', '4', '6', '5' and '*' map onto
        // them, -7 and '#' pass through, and anything else becomes 0.
        switch (raw) {
            case -7:
                return -7;
            case -6:
            case 42:  // '*'
                return -6;
            case -5:
            case 53:
                return -5;
            case -4:
            case 54:
                return -4;
            case -3:
            case 52:
                return -3;
            case -2:
            case 56:
                return -2;
            case -1:
            case 50:
                return -1;
            case 35:  // '#'
                return 35;
            default:
                return 0;
        }
    }
    
}
