package com.norrozo.custom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ezvcard.property.VCardProperty;

/**
 * An X-ANDROID-CUSTOM vCard property: a content type (for example "Contact_Account"), whether it
 * is a directory or a single item, and its values in order.
 */
public class AndroidCustomField extends VCardProperty {

    private String type;
    private boolean dir;
    private List<String> values = new ArrayList<String>();

    AndroidCustomField(String type, boolean dir) {
        this.type = type;
        this.dir = dir;
    }

    /**
     * A directory field of the given type holding the values in the given order.
     */
    public static AndroidCustomField dir(String type, String... values) {
        AndroidCustomField field = new AndroidCustomField(type, true);
        field.values.addAll(Arrays.asList(values));
        return field;
    }

    public String getType() {
        return type;
    }

    public boolean isDir() {
        return dir;
    }

    public List<String> getValues() {
        return values;
    }
}
