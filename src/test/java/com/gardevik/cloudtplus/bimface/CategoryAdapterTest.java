/*
 * Puts three key-value rows into a list through the category adapter in a plain activity. It
 * checks each row's text and colours, first with the selection on row 0 and then after it moves to
 * row 2.
 */
package com.gardevik.cloudtplus.bimface;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.gardevik.cloudt.countapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CategoryAdapterTest {

    @Test
    public void showsValuesAndHighlightsTheSelectedRow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ListView list = new ListView(activity);
        CategoryAdapter adapter = new CategoryAdapter(activity, R.layout.item_category, Arrays.asList(
                new KeyValueBean("1", "Column"), new KeyValueBean("2", "Beam"), new KeyValueBean("3", "Slab")));
        list.setAdapter(adapter);
        activity.setContentView(list);
        // Idling the main looper lets the list lay out its rows, so getChildAt finds row views to
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // Row 0 counts as selected before any call to setSelectPosition.
        assertRows(list, 0, "Column", "Beam", "Slab");

        // Moving the selection has to redraw two rows: row 0 loses the highlight and row 2 gains
        // it.
        adapter.setSelectPosition(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertRows(list, 2, "Column", "Beam", "Slab");
    }

    /**
     * Child i is taken to be row i, which holds only while the list is unscrolled. The selected
     * row must show white text on the btntextcolor background, and every other row black text on
     * white.
     */
    private static void assertRows(ListView list, int selected, String... values) {
        int button = list.getContext().getColor(R.color.btntextcolor);
        for (int i = 0; i < values.length; i++) {
            TextView row = list.getChildAt(i).findViewById(R.id.txt_item);
            assertEquals(values[i], row.getText().toString());
            assertEquals(i == selected ? Color.WHITE : Color.BLACK, row.getCurrentTextColor());
            // The cast means each row's background must be a plain colour drawable, or the check
            // throws instead of failing.
            assertEquals(i == selected ? button : Color.WHITE,
                    ((ColorDrawable) list.getChildAt(i).getBackground()).getColor());
        }
    }
}
