/*
 * Plays the video whose URI comes in the starting intent, full screen with a media controller, and
 * closes itself when playback completes. The playback position and whether the video was playing
 * are saved in the instance state and restored in onCreate. mPlaying carries the play state from
 * onPause to the next onResume.
 */
package com.qualcomm.adrenobrowser.service.image;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Window;
import android.widget.MediaController;
import android.widget.VideoView;

import com.qualcomm.adrenobrowser.R;

public class VideoViewerActivity extends Activity implements MediaPlayer.OnCompletionListener {
  private static final String KEY_CURRENT_MS = "curtime";

  private static final String KEY_IS_RUNNING = "running";

  private VideoView mVideoView;
  private MediaController mControls;
  private boolean mPlaying;


  @SuppressWarnings("deprecation")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Intent intent = getIntent();
    // Window features must be requested before setContentView, which throws otherwise.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
    setContentView(R.layout.video_viewer);

    mVideoView = (VideoView) findViewById(R.id.video_frame);
    mControls = new MediaController(this);
    mVideoView.setMediaController(mControls);
    mVideoView.setVideoURI(intent.getData());
    mVideoView.setOnCompletionListener(this);
    if (savedInstanceState != null) {
      mVideoView.seekTo(savedInstanceState.getInt(KEY_CURRENT_MS, 0));
      // Without a saved flag playback resumes by default, and seekTo restores the position saved
      // in onSaveInstanceState.
      mPlaying = savedInstanceState.getBoolean(KEY_IS_RUNNING, true);
    } else {
      mPlaying = true;
    }
  }

  @Override
  protected void onResume() {
    if (mPlaying) {
      mVideoView.start();
      mControls.hide();
    }
    super.onResume();
  }

  @Override
  protected void onPause() {
    // isPlaying is read before pause, which would make it false and leave the video stopped on
    // resume.
    mPlaying = mVideoView.isPlaying();
    mVideoView.pause();
    super.onPause();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    outState.putBoolean(KEY_IS_RUNNING, mPlaying);
    outState.putInt(KEY_CURRENT_MS, mVideoView.getCurrentPosition());
    super.onSaveInstanceState(outState);
  }
  
  @Override
  public void onCompletion(MediaPlayer mp) {
    finish();
  }
}
