/*
 * Appends event records, one JSON text per line, to a single file in the app's private files
 * directory, through a lazily created singleton.
 */
package com.fenmevia.client;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Keeps event records for delivery: one JSON record a line in the app's files.
 */
public class KinesisFirehose {

    private static KinesisFirehose instance;
    private final File records;

    private KinesisFirehose(Context context) {
        records = new File(context.getFilesDir(), "kinesis_records.jsonl");
    }

    public static synchronized KinesisFirehose getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context, so the singleton does not hold an activity.
            instance = new KinesisFirehose(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized void saveKinesisRecords(Context context, JSONObject record) {
        // Append mode keeps earlier records. Synchronization keeps concurrent writes from
        // interleaving lines. An I/O error is only logged, and that record is lost.
        try (FileWriter out = new FileWriter(records, true)) {
            out.write(record.toString() + "\n");
        } catch (IOException e) {
            Log.e("KinesisFirehose", "saveKinesisRecords: " + e);
        }
    }
}
