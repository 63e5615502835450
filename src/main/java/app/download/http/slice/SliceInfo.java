/*
 * Parses a JSON download manifest into one byte-range block per shard, each with a temp file name,
 * checksum and progress state held in atomic types. Shards are taken in array order, each starting
 * at the previous shard's "segmentTo", so the manifest must list them in ascending order. The
 * total length is the last shard's end.
 */
package app.download.http.slice;

import app.download.http.Future;
import app.download.http.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SliceInfo {
    public String url;
    public long totalLength;
    public String md5;
    public long downloadedBytes;
    public List<SliceInfo.Block> blocks;

    public SliceInfo(String s) throws JSONException {
        JSONObject manifest = new JSONObject(s);
        url = manifest.getString("name");
        // "origin" is read when present but its value is not kept
        if (manifest.has("origin"))
            manifest.getString("origin");
        md5 = manifest.getString("checksum");
        JSONArray shardsArray = manifest.getJSONArray("shards");
        blocks = new ArrayList<>(shardsArray.length());
        long segment = 0;
        for (int i = 0; i < shardsArray.length(); i++) {
            JSONObject shard = shardsArray.getJSONObject(i);
            Block segmentShard = new Block();
            // The index is zero-padded to three digits, so shard 5 becomes ".tmp005"; indexes of
            // 1000 or more give four digits.
            segmentShard.fileName = String.format(Locale.ENGLISH, ".tmp%03d", i);
            segmentShard.md5 = shard.getString("checksum");
            // each shard starts where the previous one ended
            segmentShard.start = segment;
            segmentShard.end = shard.getLong("segmentTo");
            // With a previous end of 100 and a segmentTo of 250, the block covers 100 to 250 and
            // is 150 bytes long; a smaller segmentTo gives a negative length.
            segmentShard.expectedLength = (segmentShard.end - segmentShard.start);
            blocks.add(segmentShard);
            segment = shard.getLong("segmentTo");
        }

        // An empty shards array leaves totalLength at 0 and the block list empty.
        totalLength = segment;
    }

    /**
     * Sums every shard's fail count, and returns 0 when there are no shards.
     */
    public int getFailCount() {
        int count = 0;
        for (Block shard : blocks) {
            count += shard.failCount.get();
        }

        return count;
    }

    public static class Block {

        public long start;
        public long end;
        public long offset;
        public long expectedLength;
        public String fileName;
        public String md5;
        public String filePath;
        public AtomicBoolean downloading;
        public AtomicBoolean completed;
        public AtomicInteger failCount;
        public Future<Response> future;

        /**
         * filePath and future are left null here.
         */
        public Block() {
            offset = 0L;
            downloading = new AtomicBoolean(false);
            completed = new AtomicBoolean(false);
            failCount = new AtomicInteger(0);
        }
    }

}
