/*
 * Goes through every layout resource id by reflection and inflates each one into its own empty
 * parent, failing with the layout's name when it adds no view.
 */
package com.norrozo.ui;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.meex.duplicatecontacts.deletemultiplecontacts.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Inflates every layout with the app theme, so each view class, attribute and drawable in them
 * resolves.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsInflateTest {

    @Test
    public void everyLayoutInflates() throws Exception {
        // Wrapping the application in AppTheme lets theme attributes used in the layouts resolve.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(context);
        // Each public static field of R.layout holds one layout id, so this visits all of them.
        for (Field field : R.layout.class.getFields()) {
            // A new parent for each layout means the child count reflects only that layout.
            FrameLayout parent = new FrameLayout(context);
            inflater.inflate(field.getInt(null), parent, true);
            // The field name is the failure message, naming the layout that added nothing.
            assertTrue(field.getName(), parent.getChildCount() > 0);
        }
    }
}
