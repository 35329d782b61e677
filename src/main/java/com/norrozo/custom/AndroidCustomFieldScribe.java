/*
 * Converts AndroidCustomField to and from the text value of an X-ANDROID-CUSTOM line for the
 * ez-vcard library. Writing puts a content-type URI, built from isDir and getType, first and then
 * each value as a further semicolon-separated part. Reading splits the value the same way, takes
 * the first part apart with URI_PATTERN and collects the remaining parts, in order, as the values.
 */
package com.norrozo.custom;

import com.github.mangstadt.vinnie.io.VObjectPropertyValues;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ezvcard.VCardDataType;
import ezvcard.VCardVersion;
import ezvcard.io.CannotParseException;
import ezvcard.io.ParseContext;
import ezvcard.io.scribe.VCardPropertyScribe;
import ezvcard.io.text.WriteContext;
import ezvcard.parameter.VCardParameters;

/**
 * Reads and writes AndroidCustomField as
 * "X-ANDROID-CUSTOM:vnd.android.cursor.dir/&lt;type&gt;;&lt;value1&gt;;&lt;value2&gt;..."
 * ("item" instead of "dir" for a single item). A null value is written as an empty one, and
 * trailing empty values are written too, so a value list keeps its length when read back.
 */
public class AndroidCustomFieldScribe extends VCardPropertyScribe<AndroidCustomField> {

    /**
     * Group 1 is "dir" or "item" and group 2 is everything after the slash, so
     * "vnd.android.cursor.item/Contact_Account" gives type "Contact_Account" with dir false.
     */
    private static final Pattern URI_PATTERN = Pattern.compile("^vnd\\.android\\.cursor\\.(dir|item)/(.*)");

    public AndroidCustomFieldScribe() {
        super(AndroidCustomField.class, "X-ANDROID-CUSTOM");
    }

    @Override
    protected VCardDataType _defaultDataType(VCardVersion version) {
        return VCardDataType.TEXT;
    }

    @Override
    protected String _writeText(AndroidCustomField property, WriteContext context) {
        List<String> parts = new ArrayList<String>();
        // Example: a directory field of type "nickname" with values "Al" and null is written as
        // "vnd.android.cursor.dir/nickname;Al;".
        parts.add("vnd.android.cursor." + (property.isDir() ? "dir" : "item") + "/" + property.getType());
        for (String part : property.getValues()) {
            parts.add(part == null ? "" : part);
        }
        return VObjectPropertyValues.writeSemiStructured(parts, false, true);
    }

    @Override
    protected AndroidCustomField _parseText(String value, VCardDataType dataType, VCardParameters parameters, ParseContext context) {
        VObjectPropertyValues.SemiStructuredValueIterator it = new VObjectPropertyValues.SemiStructuredValueIterator(value);
        // An empty value yields no parts, so uri stays null and is matched as "", which fails the
        // pattern and raises the exception below.
        String uri = it.hasNext() ? it.next() : null;
        Matcher matcher = URI_PATTERN.matcher(uri == null ? "" : uri);
        if (!matcher.find()) {
            throw new CannotParseException("Not an Android content type: " + uri);
        }

        AndroidCustomField field = new AndroidCustomField(matcher.group(2), matcher.group(1).equals("dir"));
        while (it.hasNext()) {
            String part = it.next();
            // A null part from the iterator is stored as "", so the values list never holds null.
            field.getValues().add(part == null ? "" : part);
        }
        return field;
    }
}
