/*
 * Checks a file against an expected CRC32 by streaming it through CRC32 in 16 KB chunks, so memory
 * use stays fixed whatever the file's size.
 */
package com.solsatra.android.ANMP.Gloft5DHM.installer.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

public class CRC {
    /**
     * True when the file's CRC32 equals crc; a missing or unreadable file is not valid.
     */
    public static boolean isValidChecksum(String path, long crc) {
        CRC32 checksum = new CRC32();
        byte[] buffer = new byte[16384];
        try {
            InputStream in = new FileInputStream(path);
            try {
                int read;
                while ((read = in.read(buffer)) != -1)
                    checksum.update(buffer, 0, read);
            } finally {
                // Runs in finally, so the stream is closed even when a read fails.
                in.close();
            }
        } catch (IOException e) {
            return false;
        }
        // CRC32 gives an unsigned value from 0 to 4294967295, so crc must be passed in that form,
        // not as a negative int.
        return checksum.getValue() == crc;
    }
}
