/*
 * Drives the text entry screen. Text passed in as an extra is prefilled with the cursor at its
 * end, typed emoji are removed with a toast, and OK returns the text as str with RESULT_OK. Blank
 * text is refused with a toast, and cancel finishes with RESULT_CANCELED.
 */
package com.gardevik.cloudtplus.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.gardevik.cloudt.countapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InputTextActivityTest {

    @Test
    public void editsPassedTextDropsEmojiAndAnswersStr() {
        Intent intent = new Intent().putExtra("__record_text", "beam");
        InputTextActivity activity = Robolectric.buildActivity(InputTextActivity.class, intent).setup().get();
        EditText edit = activity.findViewById(R.id.editText);
        assertEquals("beam", edit.getText().toString());
        // The cursor sits at the end of the prefilled text: "beam" has length 4.
        assertEquals(4, edit.getSelectionEnd());

        // Typing " 2" with a smiley and a sun in it: the emoji go, the rest stays.
        edit.getText().insert(4, " \uD83D\uDE00\u26002");
        assertEquals("beam 2", edit.getText().toString());
        assertEquals(6, edit.getSelectionEnd());
        assertEquals(activity.getString(R.string.views_no_emoji), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.btnOk).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("beam 2", shadowOf(activity).getResultIntent().getStringExtra("str"));
    }

    @Test
    public void blankIsRefusedAndCancelFinishes() {
        InputTextActivity activity = Robolectric.buildActivity(InputTextActivity.class).setup().get();
        EditText edit = activity.findViewById(R.id.editText);
        // With no extra the field starts empty and the cursor is at 0.
        assertEquals(0, edit.getSelectionEnd());
        // Two spaces count as blank, so OK leaves the screen open and shows the invalid-input
        // toast.
        edit.setText("  ");
        activity.findViewById(R.id.btnOk).performClick();
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.bim_problem_input_invalid), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.btnCancel).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
