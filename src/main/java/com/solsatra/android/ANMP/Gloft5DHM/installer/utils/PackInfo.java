package com.solsatra.android.ANMP.Gloft5DHM.installer.utils;

/**
 * One file of a pack.info list: the directory it belongs in (".\" for the data folder itself,
 * ".\sub" for a sub-folder), its name, its size in bytes and its CRC32.
 */
public class PackInfo {
    private final String directory;
    private final String fileName;
    private final long size;
    private final long crc;

    public PackInfo(String directory, String fileName, long size, long crc) {
        this.directory = directory;
        this.fileName = fileName;
        this.size = size;
        this.crc = crc;
    }

    public String getDirectory() {
        return directory;
    }

    public String getFileName() {
        return fileName;
    }

    public long getSize() {
        return size;
    }

    public long getCrc() {
        return crc;
    }
}
