// Stands in for the Sony SmartWatch host's extension library (RegistrationInformation), which no registry
// serves; written from its callers, not from the maker's code.
package com.sonyericsson.extras.liveware.extension.util.registration;

/** What the host registers for an extension: its name and key. */
public abstract class RegistrationInformation {

    private final String name;
    private final String key;

    protected RegistrationInformation(String name, String key) {
        this.name = name;
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public String getKey() {
        return key;
    }
}
