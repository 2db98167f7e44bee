package pl.fenvovex.fhome.radio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.fenvovex.fhome.radio.grid.utils.Utils;

import static org.junit.Assert.assertEquals;

/**
 * The rule the value dialogs send by (Utils.encodeCellValue): the cell's current value picks the
 * kind, the cell's preset 2 (yes/no) sends every kind as a byte, and the type number 707 keeps
 * 13 bits of a byte.
 */
@RunWith(RobolectricTestRunner.class)
public class CellValueEncodingTest {

    @Test
    public void dialogValuesAreEncodedByKind() {
        // on/off
        assertEquals("0x2001", Utils.encodeCellValue(0x2000, 1.0, 3, 716));
        assertEquals("0x4001", Utils.encodeCellValue(0x2000, 1.0, 2, 716));
        // byte: 8 bits, 13 bits for type 707
        assertEquals("0x402c", Utils.encodeCellValue(0x4000, 300, 3, 731));
        assertEquals("0x412c", Utils.encodeCellValue(0x4000, 300, 3, 707));
        // percent
        assertEquals("0x6050", Utils.encodeCellValue(0x6032, 80, 4, 731));
        assertEquals("0x4050", Utils.encodeCellValue(0x6032, 80, 2, 731));
        // temperature in tenths, sign in bit 0x1000
        assertEquals("0xa0dc", Utils.encodeCellValue(0xA0D7, 22.0, 3, 733));
        assertEquals("0xb07d", Utils.encodeCellValue(0xA0D7, -12.5, 3, 733));
        assertEquals("0x4015", Utils.encodeCellValue(0xA0D7, 21.0, 2, 733));
        // a kind the dialogs do not set
        assertEquals("0x0", Utils.encodeCellValue(0x8000, 5, 3, 733));
    }
}
