/*
 * Converts keyboard input from the phone into Windows virtual-key codes for the remote side: ascii
 * handles typed characters and flags those needing Shift with bit 0x100, and windowsCode handles
 * Android hardware key codes.
 */
package cn.belbezo.mobile;

import android.view.KeyEvent;

final class KeyMap {
    /** Maps a typed character to a Windows virtual-key code; 0x100 marks that Shift is needed, 0 means unmapped. */
    static int ascii(char ch) {
        // Lowercase letters map to the uppercase letter code, for example 'a' (97) to 65.
        if (ch >= 'a' && ch <= 'z') return ch - 32;
        // Uppercase letters need Shift, so 'A' (65) becomes 65 | 0x100 = 321.
        if (ch >= 'A' && ch <= 'Z') return ch | 0x100;
        if (ch >= '0' && ch <= '9') return ch;
        if (ch == '\n') return 13;
        if (ch == '\t') return 9;
        if (ch == ' ') return 32;
        // Each symbol shares its index with its code in vk, so ';' at index 5 gives 186.
        final String symbols = "-=[]\\;',./`";
        final int[] vk = {189, 187, 219, 221, 220, 186, 222, 188, 190, 191, 192};
        int index = symbols.indexOf(ch);
        if (index >= 0) return vk[index];
        // Shifted symbols sit at the same index as their unshifted key, so ':' at index 5 gives
        // 186 | 0x100.
        index = "_+{}|:\"<>?~".indexOf(ch);
        if (index >= 0) return vk[index] | 0x100;
        // Index equals the digit on the same key, so '!' at index 1 gives 49 | 0x100.
        index = ")!@#$%^&*(".indexOf(ch);
        if (index >= 0) return (48 + index) | 0x100;
        return 0;
    }

    /** Maps an Android key code to a Windows virtual-key code, or 0 if unmapped. */
    static int windowsCode(int keyCode) {
        // Android letter codes are contiguous from KEYCODE_A = 29, so 29 + 36 = 65.
        if (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z) {
            return keyCode + 36;
        }
        // KEYCODE_0 is 7, so 7 + 41 = 48.
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            return keyCode + 41;
        }
        // KEYCODE_F1 is 131, so 131 - 19 = 112, and F2 to F12 follow in order.
        if (keyCode >= KeyEvent.KEYCODE_F1 && keyCode <= KeyEvent.KEYCODE_F12) {
            return keyCode - 19;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_DEL:        return 8;
            case KeyEvent.KEYCODE_TAB:        return 9;
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER: return 13;
            case KeyEvent.KEYCODE_ESCAPE:     return 27;
            case KeyEvent.KEYCODE_SPACE:      return 32;
            case KeyEvent.KEYCODE_PAGE_UP:    return 33;
            case KeyEvent.KEYCODE_PAGE_DOWN:  return 34;
            case KeyEvent.KEYCODE_MOVE_END:   return 35;
            case KeyEvent.KEYCODE_MOVE_HOME:  return 36;
            case KeyEvent.KEYCODE_DPAD_LEFT:  return 37;
            case KeyEvent.KEYCODE_DPAD_UP:    return 38;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return 39;
            case KeyEvent.KEYCODE_DPAD_DOWN:  return 40;
            case KeyEvent.KEYCODE_FORWARD_DEL:return 46;
            case KeyEvent.KEYCODE_SHIFT_LEFT:
            case KeyEvent.KEYCODE_SHIFT_RIGHT:return 16;
            case KeyEvent.KEYCODE_CTRL_LEFT:
            case KeyEvent.KEYCODE_CTRL_RIGHT: return 17;
            case KeyEvent.KEYCODE_ALT_LEFT:
            case KeyEvent.KEYCODE_ALT_RIGHT:  return 18;
            case KeyEvent.KEYCODE_COMMA:      return 188;
            case KeyEvent.KEYCODE_PERIOD:     return 190;
            case KeyEvent.KEYCODE_SLASH:      return 191;
            case KeyEvent.KEYCODE_GRAVE:      return 192;
            case KeyEvent.KEYCODE_MINUS:      return 189;
            case KeyEvent.KEYCODE_EQUALS:     return 187;
            case KeyEvent.KEYCODE_LEFT_BRACKET: return 219;
            case KeyEvent.KEYCODE_RIGHT_BRACKET:return 221;
            case KeyEvent.KEYCODE_BACKSLASH:  return 220;
            case KeyEvent.KEYCODE_SEMICOLON:  return 186;
            case KeyEvent.KEYCODE_APOSTROPHE: return 222;
            case KeyEvent.KEYCODE_META_LEFT:
            case KeyEvent.KEYCODE_META_RIGHT: return 91;
            default:                          return 0;
        }
    }
}
