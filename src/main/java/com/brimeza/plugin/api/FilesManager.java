/*
 * Exposes file operations from Files through get/set calls keyed by method name. The listing and
 * sdcard queries work without data. exist, file and size need a path in data and return an empty
 * string when it is null. set() writes or removes using the data string as given.
 */
package com.brimeza.plugin.api;

import com.brimeza.plugin.AbstractManager;
import com.brimeza.plugin.utils.Files;

import java.util.Arrays;

public class FilesManager extends AbstractManager {
    public static final String NAME = "files";
    public static final String METHOD_FILES_LIST = "filesList";
    public static final String METHOD_ROOT_LIST = "rootList";
    public static final String METHOD_SIZE = "size";
    public static final String METHOD_REMOVE = "remove";
    public static final String METHOD_EXIST = "exist";
    public static final String METHOD_FILE = "file";
    public static final String METHOD_SDCARD = "sdcard";
    public static final String[] METHODS = {METHOD_FILES_LIST, METHOD_ROOT_LIST, METHOD_SIZE, METHOD_REMOVE, METHOD_FILE, METHOD_EXIST, METHOD_SDCARD};

    @Override
    public String name() {
        return NAME;
    }

    @Override
    public String[] methods() {
        return METHODS;
    }

    @Override
    public boolean has(String name, String data) {
        return (name == null || Arrays.asList(METHODS).contains(name));
    }

    @Override
    public String get(String name, String data) {
        if (name == null) {
            return "";
        }

        if (name.equals(METHOD_ROOT_LIST)) {
            return Files.getRootList();
        } else if (name.equals(METHOD_FILES_LIST)) {
            // A null or empty path falls back to the root listing, so filesList with no data gives
            // the same result as rootList.
            if (data == null || data.isEmpty()) {
                return Files.getRootList();
            }

            return Files.getFilesList(data);
        } else if (name.equals(METHOD_SDCARD)) {
            return Files.getSDCardPath();
        }

        // The queries below all need a path, so null data ends the call here with an empty string.
        if (data == null) {
            return "";
        }

        if (name.equals(METHOD_EXIST)) {
            // Boolean and numeric results become "true"/"false" or decimal strings.
            return String.valueOf(Files.isExists(data));
        } else if (name.equals(METHOD_FILE)) {
            return Files.readFile(data);
        } else if (name.equals(METHOD_SIZE)) {
            return String.valueOf(Files.getSize(data));
        }

        return "";
    }

    @Override
    public void set(String name, String data) {
        if (name == null || data == null) {
            return;
        }

        if (name.equals(METHOD_FILE)) {
            // The whole data string goes to writeFile, with no separate path argument.
            Files.writeFile(data);
        } else if (name.equals(METHOD_REMOVE)) {
            // An unknown method name in set() is ignored silently.
            Files.removeFile(data);
        }
    }
}
