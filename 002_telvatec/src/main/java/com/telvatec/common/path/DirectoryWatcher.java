/*
 * Polls one directory for files whose path matches a regular expression and reports changes to a
 * listener. Each call to run() compares the current listing with the knownFiles map, which holds
 * each file's last-modified time from earlier calls and persists between them. A matched file
 * whose time differs is reported as modified, a vanished file as removed, and any remaining file
 * as added. The first call therefore reports every matching file as added.
 */
package com.telvatec.common.path;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class DirectoryWatcher implements Runnable {

    private File dir;
    private Listener listener;
    private _FilterImpl filter;
    private Map<File, Long> knownFiles;

    private class _FilterImpl implements FileFilter {

        Pattern pattern;

        _FilterImpl(String filter) {
            this.pattern = Pattern.compile(filter);
        }

        @Override
        public boolean accept(File pathname) {
            // matches() must cover the whole string, and getPath() includes the directory prefix,
            // so a pattern like ".*\\.csv" matches but "\\.csv" alone never does.
            return pattern.matcher(pathname.getPath()).matches();
        }
    }

    public interface Listener {
        void onAdded(File f);
        void onModified(File f);
        void onRemoved(File f);
    }

    public DirectoryWatcher(File directory, String pattern, Listener listener) {
        dir = directory;
        this.listener = listener;
        this.filter = new _FilterImpl(pattern);
        knownFiles = new HashMap<>();
    }

    @Override
    public void run() {
        // Compares the current directory listing against the files seen on the previous poll; a
        // directory that is missing or cannot be read lists no files.
        File[] listed = dir.listFiles(filter);
        Set<File> files = new HashSet<>(
                Arrays.asList(listed != null ? listed : new File[0]));
        for (Iterator<Map.Entry<File, Long>> it = knownFiles.entrySet().iterator(); it.hasNext();) {
            Map.Entry<File, Long> entry = it.next();
            File f = entry.getKey();
            if (files.contains(f)) {
                // Removing matched files leaves only new ones in the set for the add loop below.
                files.remove(f);
                long lastModified = f.lastModified();
                if (entry.getValue() != lastModified) {
                    listener.onModified(f);
                    entry.setValue(lastModified);
                }
            } else {
                listener.onRemoved(f);
                // Removing through the iterator avoids a ConcurrentModificationException while
                // walking knownFiles.
                it.remove();
            }
        }
        for (File f : files) {
            knownFiles.put(f, f.lastModified());
            listener.onAdded(f);
        }
    }
}
