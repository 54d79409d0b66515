package com.dortenia.mediacenter.core.util;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Reads the entries of an M3U play list. */
public class M3uDecoder {
    public static boolean isM3u(String uri) {
        // Checks only the path, case-insensitively, so a query such as ?x=1 does not hide the
        // suffix.
        String path = Uri.parse(uri).getPath();
        return path != null && (path.toLowerCase().endsWith(".m3u") || path.toLowerCase().endsWith(".m3u8"));
    }

    /** The entries, paths resolved against the list; none where it cannot be read. */
    public static List<Uri> decodeM3u(String uri) {
        List<Uri> entries = new ArrayList<Uri>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(uri).openStream(),
                StandardCharsets.UTF_8))) {
            // Encoding keeps the slashes, so "sub dir/a b.mp3" resolves to sub%20dir/a%20b.mp3
            // beside the list.
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                // Drops a byte order mark at the start of a line; lines starting with # are
                // directives or comments.
                line = line.replaceFirst("^\uFEFF", "").trim();
                if (line.length() > 0 && !line.startsWith("#")) {
                    // a URL stays as it is; anything else is a file path next to the list
                    entries.add(line.contains("://") ? Uri.parse(line)
                            : Uri.parse(URI.create(uri).resolve(Uri.encode(line, "/")).toString()));
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            entries.clear();
        }
        return entries;
    }
}
