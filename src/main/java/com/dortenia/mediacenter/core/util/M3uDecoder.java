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
        String path = Uri.parse(uri).getPath();
        return path != null && (path.toLowerCase().endsWith(".m3u") || path.toLowerCase().endsWith(".m3u8"));
    }

    /** The entries, relative ones resolved against the list; none where it cannot be read. */
    public static List<Uri> decodeM3u(String uri) {
        List<Uri> entries = new ArrayList<Uri>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(uri).openStream(),
                StandardCharsets.UTF_8))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                line = line.trim();
                if (line.length() > 0 && !line.startsWith("#")) {
                    entries.add(Uri.parse(URI.create(uri).resolve(line.replace(" ", "%20")).toString()));
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            entries.clear();
        }
        return entries;
    }
}
