/*
 * Pairs a name with an id; only the name has a getter and a setter.
 */
package com.mb.android.model.dto;

public class NameIdPair {

    private String Name;
    private String Id;

    public String getName() {
        return Name;
    }

    public void setName(String value) {
        Name = value;
    }
}
