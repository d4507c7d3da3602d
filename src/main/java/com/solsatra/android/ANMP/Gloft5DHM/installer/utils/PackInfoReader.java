package com.solsatra.android.ANMP.Gloft5DHM.installer.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

/**
 * Reads a pack.info file. Each file line is "directory,name,size,crc" (size in bytes, crc as the
 * decimal CRC32); header lines such as "version=3" have no commas and are skipped.
 */
public class PackInfoReader {
    public PackInfoReader(Context context) {
    }

    public Vector<PackInfo> read(String path) throws IOException {
        Vector<PackInfo> files = new Vector<PackInfo>();
        BufferedReader reader = new BufferedReader(new FileReader(path));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.trim().split(",");
                if (parts.length == 4)
                    files.add(new PackInfo(parts[0], parts[1], Long.parseLong(parts[2]), Long.parseLong(parts[3])));
            }
        } finally {
            reader.close();
        }
        return files;
    }
}
