/*
 * Unit tests that pin Vector2's orientation rules in y-down coordinates and
 * StorageUtils.loadBitmap's refusal of missing and non-image files.
 */
package com.evvovo.liraclass;

import com.evvovo.boothcore.exceptions.ExternalStorageReaderException;
import com.evvovo.boothcore.utils.StorageUtils;
import com.evvovo.boothcore.utils.Vector2;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
public class BoothcoreRulesTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void vectorGeometry() {
        // In bitmap coordinates (y down) the perpendicular of a left-to-right eye line points down,
        // so the regions above the eyes lie on its negative side.
        Vector2 p = Vector2.perpendicular(Vector2.of(3, 0));
        assertEquals(0, p.x, 0);
        assertEquals(3, p.y, 0);
        // angle follows atan2, so straight down in bitmap coordinates is +pi/2 and straight up is
        // -pi/2.
        assertEquals(Math.PI / 2, Vector2.angle(p), 1e-6);
        assertEquals(-Math.PI / 2, Vector2.angle(Vector2.of(0, -2)), 1e-6);
        // cos and sin are not exact at pi in float, hence the tolerance.
        Vector2 back = Vector2.fromAngle((float) Math.PI);
        assertEquals(-1, back.x, 1e-6);
        assertEquals(0, back.y, 1e-6);
    }

    @Test
    public void loadingAMissingOrBrokenImageThrows() throws Exception {
        // A missing file fails the isFile check before any decoding happens.
        assertThrows(ExternalStorageReaderException.class,
                () -> StorageUtils.loadBitmap(new File(temp.getRoot(), "missing.png").getPath()));
        File text = temp.newFile("text.png");
        // An existing text file reaches decodeFile, which returns null, and must raise the same
        // exception.
        Files.writeString(text.toPath(), "no image");
        assertThrows(ExternalStorageReaderException.class, () -> StorageUtils.loadBitmap(text.getPath()));
    }
}
