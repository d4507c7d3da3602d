package com.solsatra.android.ANMP.Gloft5DHM.installer.utils;

import android.content.Context;

import com.solsatra.android.ANMP.Gloft5DHM.GLUtils.SUtils;
import com.solsatra.android.ANMP.Gloft5DHM.installer.SilentInstaller;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Vector;

/**
 * One component of the game data, from a line "name(x)=url" of the component list. The url names
 * the component's pack.info on the data server: lines "version=N" and "generic=true|false", then
 * one line per file (see PackInfoReader). Its files are fetched relative to that url and written
 * where SilentInstaller looks for them: files named main* or patch* in the obb folder, the others
 * in the data folder. The pack.info is kept as pack&lt;name&gt;.info in the save folder.
 */
public class DownloadComponent {
    public String fileName;
    private final String name;
    private final boolean checkCrc;
    private String url;
    private String folder = SilentInstaller.sdFolder;
    private Context context;
    private String info;
    private int version = 0;
    private boolean genericBuild = false;
    private Vector<PackInfo> files = new Vector<PackInfo>();
    private Vector<PackInfo> pending = new Vector<PackInfo>();
    private Vector<PackInfo> invalid = new Vector<PackInfo>();
    private int weight = 1;

    // The download: pending.get(current) is the file being fetched
    private int current = 0;
    private HttpClient client;
    private InputStream in;
    private OutputStream out;
    private long currentDownloaded = 0;
    private boolean error = false;
    private volatile boolean stopped = false;
    private byte[] buffer = new byte[16384];

    /**
     * checkCrc: each downloaded file is checked against the CRC of its pack.info line.
     */
    public DownloadComponent(boolean checkCrc, String url, String name) {
        this.checkCrc = checkCrc;
        this.url = url;
        this.name = name;
        this.fileName = name;
    }

    public String getName() {
        return name;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Fetches the pack.info; a relative url is taken relative to the component list's url.
     */
    public boolean fetchInfo(String dataUrl) {
        try {
            url = new URL(new URL(dataUrl), url).toString();
        } catch (IOException e) {
        }
        return loadInfo();
    }

    /**
     * The info is fetched when there is none yet or refresh is asked for.
     */
    public boolean isReady(boolean refresh) {
        if (info == null || refresh)
            loadInfo();
        return info != null;
    }

    private boolean loadInfo() {
        try {
            InputStream stream = new HttpClient().getStream(url);
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            int read;
            while ((read = stream.read(buffer)) != -1)
                text.write(buffer, 0, read);
            stream.close();
            if (!SUtils.WriteFile(getInfoPath(), text.toString("UTF-8")))
                return false;
            files = new PackInfoReader(context).read(getInfoPath());
            info = text.toString("UTF-8");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private String getInfoPath() {
        return SilentInstaller.saveFolder + "/pack" + name + ".info";
    }

    public void loadVersion() {
        if (info == null)
            return;
        for (String line : info.split("\r?\n")) {
            if (line.startsWith("version="))
                version = Integer.parseInt(line.substring(8).trim());
            else if (line.startsWith("generic="))
                genericBuild = Boolean.parseBoolean(line.substring(8).trim());
        }
    }

    public int getVersion() {
        return version;
    }

    public boolean isGenericBuild() {
        return genericBuild;
    }

    /**
     * Takes the pack.info kept from an earlier run, if there is one.
     */
    public void init(Context context) {
        this.context = context;
        if (info != null)
            return;
        String saved = SUtils.ReadFile(getInfoPath());
        try {
            if (saved != null) {
                files = new PackInfoReader(context).read(getInfoPath());
                info = saved;
            }
        } catch (Exception e) {
        }
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    private String getLocalPath(PackInfo file) {
        String dir = file.getDirectory().replace(".\\\\", "").replace(".\\", "").replace("\\", "/");
        if (file.getFileName().startsWith("main") || file.getFileName().startsWith("patch"))
            return SilentInstaller.obbFolder + dir + "/" + file.getFileName();
        return folder + "/" + dir + "/" + file.getFileName();
    }

    private String getRemoteUrl(PackInfo file) throws IOException {
        String dir = file.getDirectory().replace(".\\\\", "").replace(".\\", "").replace("\\", "/");
        return new URL(new URL(url), (dir.equals("") ? "" : dir + "/") + file.getFileName()).toString();
    }

    public int getFileCount() {
        return files.size();
    }

    public long getLargestFileSize() {
        long largest = 0;
        for (PackInfo file : files)
            largest = Math.max(largest, file.getSize());
        return largest;
    }

    /**
     * How many of the listed files are on the device.
     */
    public int getExistingFileCount() {
        int count = 0;
        for (PackInfo file : files)
            if (new File(getLocalPath(file)).exists())
                count++;
        return count;
    }

    /**
     * Lists the files that are missing or differ in size (with refresh, also in CRC). Returns 1
     * when there is work to do: such files, or no pack.info yet.
     */
    public int checkFiles(boolean refresh, Object owner) {
        pending.clear();
        invalid.clear();
        for (PackInfo file : files) {
            File local = new File(getLocalPath(file));
            if (local.exists() && local.length() == file.getSize()
                    && (!refresh || CRC.isValidChecksum(local.getPath(), file.getCrc())))
                continue;
            pending.add(file);
            if (local.exists())
                invalid.add(file);
        }
        return (info == null || !pending.isEmpty()) ? 1 : 0;
    }

    public void deleteInvalidFiles() {
        for (PackInfo file : invalid)
            new File(getLocalPath(file)).delete();
        invalid.clear();
    }

    public long getTotalSize() {
        long size = 0;
        for (PackInfo file : files)
            size += file.getSize();
        return size;
    }

    public long getPendingSize() {
        long size = 0;
        for (PackInfo file : pending)
            size += file.getSize();
        return size;
    }

    public long getDownloadedSize() {
        return getTotalSize() - getPendingSize();
    }

    /**
     * The space the component's files take, in whole MB rounded up.
     */
    public long getUncompressedSize() {
        return (getTotalSize() + (1 << 20) - 1) >> 20;
    }

    public boolean isInstalled() {
        return info != null && pending.isEmpty();
    }

    public int getPendingFileCount() {
        return pending.size();
    }

    public boolean containsFile(PackInfo other) {
        for (PackInfo file : files)
            if (file.getFileName().equals(other.getFileName()) && file.getDirectory().equals(other.getDirectory()))
                return true;
        return false;
    }

    public ArrayList<String> getNativeLibs() {
        ArrayList<String> libs = new ArrayList<String>();
        for (PackInfo file : files)
            if (file.getFileName().endsWith(".so"))
                libs.add(file.getFileName());
        return libs;
    }

    /**
     * The weights set how long one update() reads: weight times 10 ms, at least one buffer.
     */
    public void setInstallWeight(int weight) {
        this.weight = weight;
    }

    public void setDownloadWeight(int weight) {
        this.weight = weight;
    }

    /**
     * One step of the download: opens the next pending file, reads from it for a while, or checks
     * and closes a file that has ended. A failed request or check sets the error.
     */
    public void update() {
        if (stopped) {
            closeStreams();
            return;
        }
        if (error || isFinished())
            return;
        PackInfo file = pending.get(current);
        long until = System.currentTimeMillis() + weight * 10L;
        try {
            if (in == null) {
                File local = new File(getLocalPath(file));
                local.getParentFile().mkdirs();
                client = new HttpClient();
                in = client.openConnection(getRemoteUrl(file), 10000, 20000);
                out = new FileOutputStream(local);
            }
            do {
                int read = in.read(buffer);
                if (read == -1) {
                    closeStreams();
                    String path = getLocalPath(file);
                    if (new File(path).length() != file.getSize()
                            || (checkCrc && !CRC.isValidChecksum(path, file.getCrc())))
                        error = true;
                    current++;
                    return;
                }
                out.write(buffer, 0, read);
                currentDownloaded += read;
            } while (System.currentTimeMillis() < until);
        } catch (IOException e) {
            closeStreams();
            error = true;
        }
    }

    private void closeStreams() {
        try {
            if (in != null)
                in.close();
            if (out != null)
                out.close();
        } catch (IOException e) {
        }
        in = null;
        out = null;
        if (client != null)
            client.disconnect();
        client = null;
    }

    /**
     * The file being fetched is dropped and fetched again from its start by the next update().
     */
    public void pause() {
        closeStreams();
    }

    /**
     * May be called from another thread: the connection is cut, and the installer's thread closes
     * the files on its next update().
     */
    public void stopDownload() {
        stopped = true;
        HttpClient running = client;
        if (running != null)
            running.disconnect();
    }

    /**
     * Starts the download over: the pending files are fetched again from the first.
     */
    public void reset() {
        closeStreams();
        current = 0;
        currentDownloaded = 0;
        error = false;
        stopped = false;
    }

    public long getCurrentDownloaded() {
        return currentDownloaded;
    }

    public boolean isFinished() {
        return current >= pending.size();
    }

    public boolean hasError() {
        return error;
    }
}
