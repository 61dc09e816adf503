package io.anyline.plugin;

/** One value that a module reports while it scans, by its variable name. */
public class ScanInfo {

    private final String key;
    private final Object value;

    /**
     * The key is the module's variable name, such as "$brightness".
     */
    public ScanInfo(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }
}
