/*
 * Plays a video from the intent's URL in the viewer. It checks that the position and the play or
 * pause state survive the activity being recreated, and that reaching the end finishes the
 * activity.
 */
package com.qualcomm.adrenobrowser.service.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.VideoView;

import com.qualcomm.adrenobrowser.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class VideoViewerActivityTest {
    @Test
    public void playsTheVideoKeepsPositionAndPlayStateAcrossRecreationAndClosesAtTheEnd() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<VideoViewerActivity> player = Robolectric.buildActivity(VideoViewerActivity.class,
                new Intent(app, VideoViewerActivity.class).setData(Uri.parse("http://localhost:8642/beta.mp4"))).setup();
        // The view is looked up again after each recreate, because recreate builds a new activity
        // with its own views.
        VideoView video = player.get().findViewById(R.id.video_frame);
        assertEquals("http://localhost:8642/beta.mp4", shadowOf(video).getVideoURIString());
        assertTrue(video.isPlaying());

        video.seekTo(4000);
        player.recreate();
        video = player.get().findViewById(R.id.video_frame);
        assertEquals(4000, video.getCurrentPosition());
        assertTrue(video.isPlaying());

        // Pausing before the second recreate checks that a paused video comes back paused rather
        // than restarted.
        video.pause();
        player.recreate();
        video = player.get().findViewById(R.id.video_frame);
        assertEquals(4000, video.getCurrentPosition());
        assertFalse(video.isPlaying());

        // Robolectric's video view never plays to the end, so the test fires the completion
        // listener itself.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertTrue(player.get().isFinishing());
    }
}
