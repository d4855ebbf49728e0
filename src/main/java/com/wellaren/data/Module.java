package com.wellaren.data;

/**
 * One module of the app data: a web page or a forum.
 */
public final class Module {

    private final long id;
    private final String guid;
    private final String name;
    private final String type;
    private final String url;

    public Module(long id, String guid, String name, String type, String url) {
        this.id = id;
        this.guid = guid;
        this.name = name;
        this.type = type;
        this.url = url;
    }

    public long getId() {
        return id;
    }

    public String getGuid() {
        return guid;
    }

    public String getName() {
        return name;
    }

    /** "Web" or "Forum". */
    public String getType() {
        return type;
    }

    /** A forum module's server address. */
    public String getUrl() {
        return url;
    }
}
