/*
 * Checks PxiBleOTAhelper directly on the shared singleton: per-block checksums, the file version
 * rule, and the text for an unknown spec-check result.
 */
package com.example.jackhsueh.ble_ota;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The rules that OTA updates rest on. */
@RunWith(RobolectricTestRunner.class)
public class PxiBleOTAhelperTest {
    private final PxiBleOTAhelper helper = PxiBleOTAhelper.getInstance();

    @Test
    public void checksumTableHoldsCumulativeUnsigned16BitSumsAtEachBlockEnd() {
        byte[] image = new byte[10000];
        Arrays.fill(image, (byte) 0xFF);
        helper.setSourceFile(image);

        // The sums wrap at 16 bits. For example, 4096 × 255 = 1044480, which masked with 0xFFFF
        // gives 61440.
        assertEquals(10000 * 255 & 0xFFFF, helper.getSourceFileCRC());
        assertEquals(4096 * 255 & 0xFFFF, helper.GetChecksumTable(0));
        assertEquals(8192 * 255 & 0xFFFF, helper.GetChecksumTable(1));
        // The last block is partial, ending at 10000 bytes, so the last entry equals the
        // whole-file sum.
        assertEquals(10000 * 255 & 0xFFFF, helper.GetChecksumTable(2));
    }

    @Test
    public void fileVersionDefaultsAndIsCut() {
        helper.setOtaFileVersion(null);
        assertEquals("A.N.D", helper.getOtaFileVersion());
        helper.setOtaFileVersion("1.23");
        assertEquals("1.23", helper.getOtaFileVersion());
        helper.setOtaFileVersion("1.2.3-beta-4");
        // Only the leading dot-separated numeric part is kept.
        assertEquals("1.2.3", helper.getOtaFileVersion());
    }

    @Test
    public void unknownSpecResultHasTheDefaultText() {
        // Code 9 has no text of its own and falls back to the default text.
        assertEquals("OTA_SPEC_CHECK_MAX_NUM", helper.getSpeckCheckResultText((byte) 9));
    }
}
