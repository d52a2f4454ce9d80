package cn.belbezo.mobile;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import org.junit.Test;

/** Expected values are Windows virtual-key codes (VK_*), with 0x100 where Shift is needed. */
public class KeyMapTest {
    private static final int SHIFT = 0x100;

    @Test
    public void typedCharactersBecomeVirtualKeys() {
        assertEquals(0x41, KeyMap.ascii('a'));
        assertEquals(0x5A, KeyMap.ascii('z'));
        assertEquals(0x41 | SHIFT, KeyMap.ascii('A'));
        assertEquals(0x5A | SHIFT, KeyMap.ascii('Z'));
        assertEquals(0x30, KeyMap.ascii('0'));
        assertEquals(0x39, KeyMap.ascii('9'));
        assertEquals(0x0D, KeyMap.ascii('\n'));
        assertEquals(0x09, KeyMap.ascii('\t'));
        assertEquals(0x20, KeyMap.ascii(' '));
        assertEquals(0x00, KeyMap.ascii('\u00e9'));
    }

    @Test
    public void symbolsUseTheirKeyAndShift() {
        String plain = "-=[]\\;',./`";
        String shifted = "_+{}|:\"<>?~";
        // VK_OEM_MINUS, VK_OEM_PLUS, VK_OEM_4, VK_OEM_6, VK_OEM_5, VK_OEM_1, VK_OEM_7,
        // VK_OEM_COMMA, VK_OEM_PERIOD, VK_OEM_2, VK_OEM_3
        int[] keys = {0xBD, 0xBB, 0xDB, 0xDD, 0xDC, 0xBA, 0xDE, 0xBC, 0xBE, 0xBF, 0xC0};
        for (int i = 0; i < keys.length; i++) {
            assertEquals("'" + plain.charAt(i) + "'", keys[i], KeyMap.ascii(plain.charAt(i)));
            assertEquals("'" + shifted.charAt(i) + "'", keys[i] | SHIFT, KeyMap.ascii(shifted.charAt(i)));
        }
        assertEquals(0x31 | SHIFT, KeyMap.ascii('!'));
        assertEquals(0x32 | SHIFT, KeyMap.ascii('@'));
        assertEquals(0x38 | SHIFT, KeyMap.ascii('*'));
        assertEquals(0x39 | SHIFT, KeyMap.ascii('('));
        assertEquals(0x30 | SHIFT, KeyMap.ascii(')'));
    }

    @Test
    public void hardwareKeysBecomeVirtualKeys() {
        assertEquals(0x41, KeyMap.windowsCode(KeyEvent.KEYCODE_A));
        assertEquals(0x5A, KeyMap.windowsCode(KeyEvent.KEYCODE_Z));
        assertEquals(0x30, KeyMap.windowsCode(KeyEvent.KEYCODE_0));
        assertEquals(0x39, KeyMap.windowsCode(KeyEvent.KEYCODE_9));
        assertEquals(0x70, KeyMap.windowsCode(KeyEvent.KEYCODE_F1));
        assertEquals(0x7B, KeyMap.windowsCode(KeyEvent.KEYCODE_F12));
        assertEquals(0x08, KeyMap.windowsCode(KeyEvent.KEYCODE_DEL));
        assertEquals(0x0D, KeyMap.windowsCode(KeyEvent.KEYCODE_ENTER));
        assertEquals(0x0D, KeyMap.windowsCode(KeyEvent.KEYCODE_NUMPAD_ENTER));
        assertEquals(0x1B, KeyMap.windowsCode(KeyEvent.KEYCODE_ESCAPE));
        assertEquals(0x25, KeyMap.windowsCode(KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(0x2E, KeyMap.windowsCode(KeyEvent.KEYCODE_FORWARD_DEL));
        assertEquals(0x10, KeyMap.windowsCode(KeyEvent.KEYCODE_SHIFT_RIGHT));
        assertEquals(0x5B, KeyMap.windowsCode(KeyEvent.KEYCODE_META_LEFT));
        assertEquals(0xBA, KeyMap.windowsCode(KeyEvent.KEYCODE_SEMICOLON));
        assertEquals(0x00, KeyMap.windowsCode(KeyEvent.KEYCODE_VOLUME_UP));
    }
}
