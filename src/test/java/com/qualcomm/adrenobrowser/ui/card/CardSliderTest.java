/*
 * Drives a card slider over a ViewAnimator and counts its completion callbacks, running each fade
 * by hand through endFade and startFade. It checks that a transition completes either when its
 * fade ends or when the next fadeViewIn starts. It also checks that once a transition completes,
 * only the incoming view is left as a child.
 */
package com.qualcomm.adrenobrowser.ui.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ViewAnimator;

import com.qualcomm.adrenobrowser.ui.games.MyGamesTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MyGamesTest.DeviceViewAnimator.class)
public class CardSliderTest {

    @Test
    public void aTransitionCompletesWhenItsFadeEndsOrTheNextOneStarts() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        ViewAnimator animator = new ViewAnimator(a);
        a.setContentView(animator);
        CardSlider slider = new CardSlider(a, animator);
        // An array so the lambda can change the count.
        int[] completed = {0};
        slider.addAnimationCompleteListener(() -> completed[0]++);
        View one = new View(a);
        View two = new View(a);
        View three = new View(a);

        slider.fadeViewIn(one);
        assertEquals(0, completed[0]);
        endFade(animator);
        assertEquals(1, completed[0]);
        // Fading in the view already shown adds no second child.
        slider.fadeViewIn(one);
        assertEquals(1, animator.getChildCount());

        slider.fadeViewIn(two);
        slider.fadeViewIn(three);
        // three arriving before two's fade ended completes a transition, giving 2 callbacks, while
        // two stays beside three until the fade ends.
        assertEquals(2, completed[0]);
        assertEquals(2, animator.getChildCount());
        assertSame(two, animator.getChildAt(0));
        endFade(animator);
        assertEquals(3, completed[0]);
        // When the fade ends, only the incoming view is left.
        assertEquals(1, animator.getChildCount());
        assertSame(three, animator.getChildAt(0));

        // a fade already under way ends once when the next one starts
        slider.fadeViewIn(one);
        startFade(animator);
        slider.fadeViewIn(two);
        assertEquals(4, completed[0]);
        endFade(animator);
        assertEquals(5, completed[0]);
        assertEquals(1, animator.getChildCount());
        assertSame(two, animator.getChildAt(0));
    }

    /** Robolectric's ViewAnimator does not run the fade: run it to its end, as frames would. */
    public static void endFade(ViewAnimator animator) {
        // A frame 1000 ms after the start set in startFade counts as past the end, so the
        // animation finishes and its end listener fires.
        startFade(animator).getTransformation(1000, new Transformation());
    }

    /** Runs the fade's first frame, as the device's first frame would. */
    static Animation startFade(ViewAnimator animator) {
        Animation fade = animator.getInAnimation();
        // A start time of 0 makes the frame times passed here exact rather than relative to the
        // clock.
        fade.setStartTime(0);
        fade.getTransformation(0, new Transformation());
        return fade;
    }
}
