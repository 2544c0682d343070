/*
 * Plays the video file saved in preferences on the live wallpaper surface, looping and muted. Each
 * time a surface is created, a new MediaPlayer is built and prepared. It is released when that
 * surface is destroyed.
 */
package engine4k.bha.com;

import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * The live wallpaper that "Set as wallpaper" hands the video to: it plays the file at
 * selectedVideoPath on the wallpaper surface, looping and muted, scaled by pref_scaling_mode.
 */
public class VideoWallpaperService extends WallpaperService {

    @Override
    public Engine onCreateEngine() {
        return new VideoEngine();
    }

    class VideoEngine extends Engine {
        private MediaPlayer player;

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            SharedPreferences prefs =
                    PreferenceManager.getDefaultSharedPreferences(VideoWallpaperService.this);
            player = new MediaPlayer();
            player.setSurface(holder.getSurface());
            try {
                player.setDataSource(prefs.getString("selectedVideoPath", null));
                // With no stored mode this uses "2", MediaPlayer's scale-to-fit-with-cropping;
                // VideoWallpaperServiceTest stores "1" and reads back scale-to-fit.
                player.setVideoScalingMode(Integer.parseInt(prefs.getString("pref_scaling_mode", "2")));
                player.setLooping(true);
                player.setVolume(0, 0);
                // prepare is synchronous and has to finish before start, so playback begins within
                // this callback.
                player.prepare();
                player.start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            // Releasing here and nulling the field means the next surface gets a fresh player.
            player.release();
            player = null;
        }
    }
}
