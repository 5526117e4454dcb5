// Stand-in for the Bukkit configuration API: a YAML file read with snakeyaml, top-level keys only.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {

    private final Map<String, Object> values;

    /**
     * Bukkit's FileConfiguration is abstract and has no File constructor, whereas this one reads
     * the file itself when it is built.
     */
    public FileConfiguration(File file) throws IOException {
        Map<String, Object> loaded = null;
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                loaded = new Yaml().load(in);
            }
        }
        values = loaded == null ? Collections.<String, Object>emptyMap() : loaded;
    }

    public String getString(String path, String def) {
        Object v = values.get(path);
        return v == null ? def : v.toString();
    }

    public int getInt(String path, int def) {
        Object v = values.get(path);
        return v instanceof Number ? ((Number) v).intValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        Object v = values.get(path);
        return v instanceof Boolean ? (Boolean) v : def;
    }
}
