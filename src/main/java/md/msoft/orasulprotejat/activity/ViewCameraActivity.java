package md.msoft.orasulprotejat.activity;

import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

import md.msoft.orasulprotejat.CustomActivity;
import md.msoft.orasulprotejat.R;

/**
 * Plays a camera stream. The "url" extra holds the non-HD link first and the HD link second;
 * the non-HD one is played, or the HD one when there is none.
 */
public class ViewCameraActivity extends CustomActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_camera);
        String[] url = getIntent().getStringArrayExtra("url");
        VideoView videoView = (VideoView) findViewById(R.id.videoView);
        // Only a null first entry selects url[1]. start() is called right away, and playback
        // begins once the stream is ready.
        videoView.setVideoURI(Uri.parse(url[0] != null ? url[0] : url[1]));
        videoView.start();
    }
}
