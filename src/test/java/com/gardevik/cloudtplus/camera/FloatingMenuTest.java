/*
 * Puts a floating menu over a video icon in a plain activity and drives it by clicks. It checks
 * how the animators are built, where an item sits when collapsed and when open, and that the video
 * icon hides while the menu is open. It also checks that a chosen item swaps its image with the
 * main button and that the listener receives the chosen image.
 */
package com.gardevik.cloudtplus.camera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.animation.AnimatorSet;
import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.gardevik.cloudt.countapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FloatingMenuTest {

    /**
     * Advancing the paused main looper by 500 ms lets running animations reach their end values,
     * so each check after a click reads final positions and alphas.
     */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void togglesAndSwapsTheChosenModeIntoTheMainButton() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        FloatingMenu menu = new FloatingMenu(activity);
        ImageView video = new ImageView(activity);
        video.setImageResource(R.drawable.__record_video);
        root.addView(video);
        root.addView(menu);
        activity.setContentView(root);
        List<Integer> chosen = new ArrayList<>();
        menu.setTurnLightLisenter(chosen::add, video);
        settle();

        // Another layout pass reuses each item's animators: one translation and one alpha each.
        menu.requestLayout();
        settle();
        // mExpandAnimation is private, so it is read by reflection. Six children means three items
        // with two animators each. If the second layout pass had added a new pair per item, the
        // count would be twelve.
        Field expandAnimation = FloatingMenu.class.getDeclaredField("mExpandAnimation");
        expandAnimation.setAccessible(true);
        assertEquals(6, ((AnimatorSet) expandAnimation.get(menu)).getChildAnimations().size());

        // The main button sits at child index 3, and child index 2 is the item this test chooses.
        ImageView main = (ImageView) menu.getChildAt(3);
        ImageView always = (ImageView) menu.getChildAt(2);
        // Collapsed: hidden behind the main button.
        assertEquals(0f, always.getAlpha(), 0f);
        // The collapsed position is measured as layout left plus translation, so the check passes
        // whichever of the two the menu uses to move the item.
        assertEquals(0f, always.getLeft() + always.getTranslationX(), 0f);

        main.performClick();
        settle();
        assertEquals(View.INVISIBLE, video.getVisibility());
        assertEquals(1f, always.getAlpha(), 0f);
        assertEquals(0f, always.getTranslationX(), 0f);

        // Choosing the item collapses the menu, shows the video icon again and swaps the two
        // drawables. The tags record which resource each view now holds, and the listener gets the
        // chosen resource id exactly once.
        always.performClick();
        settle();
        assertEquals(View.VISIBLE, video.getVisibility());
        assertEquals(0f, always.getAlpha(), 0f);
        assertEquals(R.drawable.__record_pdh_always, main.getTag());
        assertEquals(R.drawable.__record_pdh_auto, always.getTag());
        assertEquals(List.of(R.drawable.__record_pdh_always), chosen);

        // A second open and close through the main button alone hides the video icon while open,
        // then restores it and fades the item out again.
        main.performClick();
        settle();
        assertEquals(View.INVISIBLE, video.getVisibility());
        main.performClick();
        settle();
        assertEquals(View.VISIBLE, video.getVisibility());
        assertEquals(0f, always.getAlpha(), 0f);
    }
}
