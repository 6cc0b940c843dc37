/*
 * Stand-in for the Titanium SDK's KrollModuleInfo: what the app records of each module.
 */
package org.appcelerator.kroll;

public class KrollModuleInfo {

    private final String name;
    private final String id;
    private final String guid;
    private final String version;
    private boolean isJSModule;

    public KrollModuleInfo(String name, String id, String guid, String version, String description,
            String author, String license, String copyright) {
        this.name = name;
        this.id = id;
        this.guid = guid;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public String getGuid() {
        return guid;
    }

    public String getVersion() {
        return version;
    }

    public boolean getIsJSModule() {
        return isJSModule;
    }

    public void setIsJSModule(boolean isJSModule) {
        this.isJSModule = isJSModule;
    }
}
