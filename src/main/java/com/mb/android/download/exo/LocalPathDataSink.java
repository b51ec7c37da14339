package com.mb.android.download.exo;

import androidx.media3.datasource.DataSink;
import androidx.media3.datasource.DataSpec;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Writes a download's bytes into the file that its cache key names, which is the item's local
 * path, so a completed download is a whole file where the app looks for it. A download that starts
 * again from the beginning replaces what the file held.
 */
class LocalPathDataSink implements DataSink {

    private RandomAccessFile file;

    @Override
    public void open(DataSpec dataSpec) throws IOException {
        File target = new File(dataSpec.key);
        File parent = target.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        file = new RandomAccessFile(target, "rw");
        if (dataSpec.position == 0) {
            file.setLength(0);
        }
        file.seek(dataSpec.position);
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        file.write(buffer, offset, length);
    }

    @Override
    public void close() throws IOException {
        if (file != null) {
            file.close();
            file = null;
        }
    }
}
