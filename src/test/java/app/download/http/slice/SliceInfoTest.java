/*
 * Checks under Robolectric how SliceInfo parses a checksum description: the top-level name and
 * checksum become url and md5, and each shard becomes a Block whose byte range runs from the
 * previous shard's segmentTo up to its own.
 */
package app.download.http.slice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SliceInfoTest {

    @Test
    public void blocksRunFromOneEndToTheNext() throws JSONException {
        SliceInfo info = new SliceInfo("{\"name\":\"a/f.bin\",\"checksum\":\"abc\",\"shards\":["
                + "{\"checksum\":\"m0\",\"segmentTo\":100},{\"checksum\":\"m1\",\"segmentTo\":250}]}");
        assertEquals("a/f.bin", info.url);
        assertEquals("abc", info.md5);
        // The JSON has no length key, so the expected 250 comes from the shards, here the last
        // segmentTo.
        assertEquals(250, info.totalLength);
        SliceInfo.Block second = info.blocks.get(1);
        assertEquals(".tmp001", second.fileName);
        assertEquals("m1", second.md5);
        assertEquals(100, second.start);
        assertEquals(250, second.end);
        // 150 is end minus start, 250 - 100.
        assertEquals(150, second.expectedLength);
        assertEquals(0, info.blocks.get(0).start);
    }

    @Test
    public void aMissingKeyThrows() {
        // The first lacks checksum and the second lacks shards; either gap makes the constructor
        // throw instead of falling back to defaults.
        assertThrows(JSONException.class, () -> new SliceInfo("{\"name\":\"f\",\"shards\":[]}"));
        assertThrows(JSONException.class, () -> new SliceInfo("{\"name\":\"f\",\"checksum\":\"c\"}"));
    }
}
