/*
 * Uses reflection to check that every static int field in the app's R class and in the push
 * library's R class resolves to its own resource. For each field in a nested type class, it
 * compares "type/field" with the name that the runtime resource table gives for that id.
 * Mismatches are collected rather than failing fast, so one run reports them all.
 */
package cn.renvotra.app.call;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Every id of the committed R classes names its own resource in the built resource table.
 */
@RunWith(RobolectricTestRunner.class)
public class RTest {

    @Test
    public void everyFieldOfRNamesItsResource() throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        List<String> wrong = new ArrayList<>();
        for (Class<?> holder : new Class<?>[]{R.class, com.umeng.message.push.R.class}) {
            for (Class<?> type : holder.getDeclaredClasses()) {
                // Styleable classes hold attribute arrays and index constants, not resource ids,
                // so their int fields would never resolve to matching names.
                if (type.getSimpleName().equals("styleable")) {
                    continue;
                }
                for (Field field : type.getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers()) || field.getType() != int.class) {
                        continue;
                    }
                    int id = field.getInt(null);
                    String expected = type.getSimpleName() + "/" + field.getName();
                    String actual;
                    try {
                        actual = resources.getResourceName(id);
                        // The result looks like "package:type/entry". Dropping the prefix and
                        // mapping dots to underscores turns "pkg:style/Theme.App" into
                        // "style/Theme_App", which matches the R field name.
                        actual = actual.substring(actual.indexOf(':') + 1).replace('.', '_');
                    } catch (Resources.NotFoundException e) {
                        // An id missing from the table is reported as "type/field -> none".
                        actual = "none";
                    }
                    if (!expected.equals(actual)) {
                        wrong.add(expected + " -> " + actual);
                    }
                }
            }
        }
        // The assertion message joins every mismatch, one per line, so a single failure shows the
        // whole list.
        assertEquals(String.join("\n", wrong), 0, wrong.size());
    }
}
