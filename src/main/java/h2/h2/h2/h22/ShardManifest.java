package h2.h2.h2.h22;

import h2.h2.h2.h10;
import h2.h2.h2.h14;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShardManifest {
    public String name;
    public long segmentCount;
    public String checksum;
    public long length;
    public List<h2.h2.h2.h22.ShardManifest.Shard> shards;

    /**
     * Throws JSONException when "name", "checksum" or "shards" is missing.
     */
    public ShardManifest(String s) throws JSONException {
        JSONObject manifest = new JSONObject(s);
        name = manifest.getString("name");
        // "origin" is read when present but its value is not kept
        if (manifest.has("origin"))
            manifest.getString("origin");
        checksum = manifest.getString("checksum");
        JSONArray shardsArray = manifest.getJSONArray("shards");
        shards = new ArrayList<>(shardsArray.length());
        long segment = 0;
        for (int i = 0; i < shardsArray.length(); i++) {
            JSONObject shard = shardsArray.getJSONObject(i);
            Shard segmentShard = new Shard();
            // Names run ".tmp000", ".tmp001" by array index. Locale.ENGLISH keeps the digits
            // ASCII, and from index 1000 the name grows to four digits.
            segmentShard.fileName = String.format(Locale.ENGLISH, ".tmp%03d", new Object[] {
                Integer.valueOf(i)
            });
            segmentShard.checksum = shard.getString("checksum");
            // each shard starts where the previous one ended
            segmentShard.segmentFrom = segment;
            segmentShard.segmentTo = shard.getLong("segmentTo");
            // Counts are the gaps between consecutive "segmentTo" values, so segmentTo 100 then
            // 250 gives counts 100 and 150. Values that do not increase are not checked and yield
            // zero or negative counts.
            segmentShard.segmentCount = (segmentShard.segmentTo - segmentShard.segmentFrom);
            shards.add(segmentShard);
            segment = shard.getLong("segmentTo");
        }

        // The total is the last shard's "segmentTo", or 0 when "shards" is empty.
        segmentCount = segment;
    }

    /**
     * Sums every shard's downloaded counter, and returns 0 when there are no shards.
     */
    public int getProgress() {
        int count = 0;
        for (Iterator iterator = shards.iterator(); iterator.hasNext();) {
            Shard shard = (Shard)iterator.next();
            count += shard.downloaded.get();
        }

        return count;
    }

    public static class Shard {

        public long segmentFrom;
        public long segmentTo;
        public long bytesWritten;
        public long segmentCount;
        public String fileName;
        public String checksum;
        public String path;
        public AtomicBoolean started;
        public AtomicBoolean complete;
        public AtomicInteger downloaded;
        public h10<h14> task;

        public Shard() {
            bytesWritten = 0L;
            started = new AtomicBoolean(false);
            complete = new AtomicBoolean(false);
            downloaded = new AtomicInteger(0);
        }
    }

}
