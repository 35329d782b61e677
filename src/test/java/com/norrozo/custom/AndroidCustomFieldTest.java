package com.norrozo.custom;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.io.text.VCardReader;
import ezvcard.io.text.VCardWriter;

/**
 * An account field written as the export writes it reads back as the import expects: type, then
 * name.
 */
public class AndroidCustomFieldTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void accountReadsBackAsTypeThenName() throws Exception {
        File file = folder.newFile("accounts.vcf");
        VCardWriter writer = new VCardWriter(file, VCardVersion.V3_0);
        writer.registerScribe(new AndroidCustomFieldScribe());
        VCard vcard = new VCard();
        vcard.setFormattedName("Ann");
        vcard.addProperty(AndroidCustomField.dir("Contact_Account", "com.google", "ann;x@gmail.com"));
        writer.write(vcard);
        writer.close();

        VCardReader reader = new VCardReader(file);
        reader.registerScribe(new AndroidCustomFieldScribe());
        List<AndroidCustomField> fields = reader.readNext().getProperties(AndroidCustomField.class);
        reader.close();

        assertEquals(1, fields.size());
        assertEquals("Contact_Account", fields.get(0).getType());
        assertEquals(Arrays.asList("com.google", "ann;x@gmail.com"), fields.get(0).getValues());
    }
}
