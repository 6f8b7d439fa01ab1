/*
 * Shows a loading dialog, points a VideoView with playback controls at the intent's "url" extra,
 * and starts playing only when the player reports the video prepared. The prepared listener
 * dismisses the dialog and starts playback, and the completion listener closes the screen.
 */
package cn.com.obrafen.ideat.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import cn.com.obrafen.ideat.R;

/**
 * Plays the "url" extra full screen and closes when the video ends.
 */
public class VideoPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);

        final ProgressDialog loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage(getString(R.string.loading_video));
        loadingDialog.show();

        final VideoView videoView = (VideoView) findViewById(R.id.video_view);
        videoView.setMediaController(new MediaController(this));
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The dialog is dismissed here rather than earlier, so it stays up for the whole
                // prepare time.
                loadingDialog.dismiss();
                videoView.start();
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                finish();
            }
        });
        // The URI is set last, after both listeners are in place, so they are already registered
        // when the player starts preparing it.
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("url")));
    }
}
