/*
 * Provides file and storage helpers for local paths given as file URIs: listing directories and
 * storage roots, and reading, writing, sizing, testing and deleting files. Each URI string is
 * turned into a File by uriToFile, which keeps only the URI's path. Listings are built from
 * FileObject values, reading and writing go through FileData, and both pass through the Utils JSON
 * helpers. Storage roots come from getStorageList, which combines the platform's default external
 * storage with removable mounts found in /proc/mounts.
 */
package com.brimeza.plugin.utils;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.io.IOUtils;

public class Files {
    private static final String TAG = "TBPlayer/Files";
    public static final String FILE_SEPARATE = "/";
    public static final String PROTOCOL_FILE = "file";
    public static final String PREFIX_URI = PROTOCOL_FILE+"://";

    /**
     * One entry in a listing; folders always report size 0, whatever length is passed in.
     */
    public static class FileObject {
        public final String name;
        public final String uri;
        public final long size;
        public final boolean folder;
        public final String type;

        public FileObject(String name, String uri, long size, boolean folder, String type) {
            this.name = name;
            this.uri = uri;
            this.size = folder ? 0 : size;
            this.folder = folder;
            this.type = type;
        }
    }

    /**
     * Pairs a file URI with the file's whole text; readFile produces it and writeFile expects it
     * in parsed JSON form.
     */
    public static class FileData {
        public final String uri;
        public final String data;

        public FileData(String uri, String data) {
            this.uri = uri;
            this.data = data;
        }
    }

    /**
     * One storage root; number orders removable volumes, and a non-removable default storage
     * carries -1.
     */
    public static class StorageInfo {
        public final String path;
        public final boolean readonly;
        public final boolean removable;
        public final int number;

        StorageInfo(String path, boolean readonly, boolean removable, int number) {
            this.path = path;
            this.readonly = readonly;
            this.removable = removable;
            this.number = number;
        }

        /**
         * Non-removable storage is always "Internal SD card"; a removable volume numbered 1 is "SD
         * card" and one numbered 3 is "SD card 3".
         */
        public String getName() {
            StringBuilder builder = new StringBuilder();
            if(!removable) {
                builder.append("Internal SD card");
            } else {
                if(number>1) {
                    builder.append("SD card ").append(number);
                } else {
                    builder.append("SD card");
                }
            }
            return builder.toString();
        }

        public String getType() {
            StringBuilder builder = new StringBuilder();
            if(!removable) {
                builder.append("sdcard");
            } else {
                builder.append("external_sdcard");
            }
            return builder.toString();
        }
    }

    /**
     * A missing path or a path that is not a directory makes listFiles return null, which yields
     * an empty list rather than an error.
     */
    public static String getFilesList(String uri) {
        File file = uriToFile(uri);
        List<FileObject> list = new ArrayList<>();
        if (file.listFiles() != null) {
            for (File f : file.listFiles()) {
                String type = f.isDirectory() ? "folder" : "file";
                // "hidden" takes priority over folder or file, so a hidden directory gets that
                // type while its folder flag stays true.
                type = f.isHidden() ? "hidden" : type;
                list.add(new FileObject(f.getName(), Uri.fromFile(f).toString(), f.length(), f.isDirectory(), type));
            }
        }
        return Utils.toJSON(list.toArray());
    }

    public static String getRootList() {
        List<StorageInfo> storageInfoList = getStorageList();
        List<FileObject> list = new ArrayList<>();
        for (StorageInfo si : storageInfoList) {
            // Roots are listed as folders of size 0, typed "sdcard" or "external_sdcard" depending
            // on whether they are removable.
            list.add(new FileObject(si.getName(), Uri.fromFile(new File(si.path)).toString(), 0, true, si.getType()));
        }
        return Utils.toJSON(list.toArray());
    }

    public static String getSDCardPath() {
        return Environment.getExternalStorageDirectory().getPath();
    }

    public static long getSize(String uri) {
        return uriToFile(uri).length();
    }

    /**
     * Numbering example: if the default storage is removable it takes 1 and the first extra mount
     * takes 2; if it is not removable it gets -1 and the first extra mount gets 1.
     */
    public static List<StorageInfo> getStorageList() {
        List<StorageInfo> list = new ArrayList<>();
        int number = 1;

        String defPath = Environment.getExternalStorageDirectory().getPath();
        boolean defPathRemovable = Environment.isExternalStorageRemovable();
        String defPathState = Environment.getExternalStorageState();
        // The default storage counts only when it is mounted, read-write or read-only; otherwise
        // it gets no entry and extra mounts start at 1.
        boolean defPathAvailable = defPathState.equals(Environment.MEDIA_MOUNTED) || defPathState.equals(Environment.MEDIA_MOUNTED_READ_ONLY);
        boolean defPathReadonly = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY);

        // Holds the mount points already listed, so a mount seen twice, or the default path
        // itself, is not added again.
        HashSet<String> paths = new HashSet<>();
        if(defPathAvailable) {
            paths.add(defPath);
            if(defPathRemovable) {
                number++;
            }
            // a non-removable default storage gets number -1
            list.add(0, new StorageInfo(defPath, defPathReadonly, defPathRemovable, defPathRemovable ? number - 1 : -1));
        }

        BufferedReader buf_reader = null;
        try {
            buf_reader = new BufferedReader(new FileReader("/proc/mounts"));
            String line;
            while ((line = buf_reader.readLine()) != null) {
                // A quick text filter comes first; each /proc/mounts line holds the device, mount
                // point, file system and comma-separated options, separated by spaces.
                if (line.contains("vfat") || line.contains("/mnt")) {
                    StringTokenizer tokens = new StringTokenizer(line, " ");
                    tokens.nextToken(); //device
                    String mount_point = tokens.nextToken(); //mount point
                    if (paths.contains(mount_point)) {
                        continue;
                    }
                    tokens.nextToken(); //file system
                    // The read-only flag comes from an "ro" entry in the options field.
                    List<String> flags = Arrays.asList(tokens.nextToken().split(",")); //flags
                    boolean readonly = flags.contains("ro");

                    // Only volumes under /dev/block/vold are kept, excluding secure, asec, obb,
                    // device-mapper and tmpfs mounts.
                    if (line.contains("/dev/block/vold")) {
                        if (!line.contains("/mnt/secure")
                                && !line.contains("/mnt/asec")
                                && !line.contains("/mnt/obb")
                                && !line.contains("/dev/mapper")
                                && !line.contains("tmpfs")) {
                            paths.add(mount_point);
                            list.add(new StorageInfo(mount_point, readonly, true, number++));
                        }
                    }
                }
            }
        } catch (IOException e) {
            // A read failure is only logged; the entries collected before it are still returned.
            e.printStackTrace();
        } finally {
            if (buf_reader != null) {
                try {
                    buf_reader.close();
                } catch (IOException ex) {
                }
            }
        }

        return list;
    }

    public static boolean isExists(String uri) {
        return uriToFile(uri).exists();
    }

    public static String readFile(String uri) {
        File file = uriToFile(uri);
        String data = "";
        try {
            FileInputStream stream = new FileInputStream(file);
            // If reading fails, data stays empty, so the caller still gets a FileData for the URI
            // with an empty string.
            data = IOUtils.toString(stream, "UTF-8");
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return Utils.toJSON(new FileData(uri, data));
    }

    public static boolean removeFile(String uri) {
        return uriToFile(uri).delete();
    }

    private static File uriToFile(String uri) {
        return new File(Uri.parse(uri).getPath());
    }

    /**
     * Expects JSON for a FileData; FileOutputStream truncates an existing file, so the UTF-8
     * content replaces it entirely.
     */
    public static void writeFile(String json) {
        FileData fileData = Utils.fromJSON(json, FileData.class);
        File file = uriToFile(fileData.uri);
        try {
            // createNewFile does nothing if the file already exists; a missing parent folder makes
            // it throw, and that error is only logged.
            file.createNewFile();
            FileOutputStream stream = new FileOutputStream(file);
            try {
                stream.write(fileData.data.getBytes("UTF-8"));
            } finally {
                stream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
