/*
 * Checks VideoWallpaperService two ways. The first checks that the manifest declares it as the
 * only live wallpaper service, with the bind permission and its wallpaper meta-data. The second
 * checks that its engine plays the chosen file, looping and muted, while the surface exists. A
 * custom shadow records the scaling mode the engine sets, and the test reads it back through
 * Shadow.extract.
 */
package engine4k.bha.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VideoWallpaperServiceTest.ScalingMediaPlayer.class)
public class VideoWallpaperServiceTest {

    /** Robolectric's media player with the scaling mode kept, so that it can be read. */
    @Implements(MediaPlayer.class)
    public static class ScalingMediaPlayer extends ShadowMediaPlayer {
        int scalingMode;

        /**
         * Replaces MediaPlayer.setVideoScalingMode for this test class, so the mode is stored
         * instead of dropped.
         */
        @Implementation
        protected void setVideoScalingMode(int mode) {
            scalingMode = mode;
        }
    }

    @Test
    public void theComponentThatSetNamesIsTheDeclaredLiveWallpaper() {
        VideoWallpaperService service = Robolectric.setupService(VideoWallpaperService.class);
        List<ResolveInfo> found = service.getPackageManager().queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
        // Exactly one service in the package answers the live wallpaper interface.
        assertEquals(1, found.size());
        ServiceInfo info = found.get(0).serviceInfo;
        // The same package-plus-class name that VideoWallpaperFragmentTest expects in the picker
        // intent.
        assertEquals(new ComponentName(service, service.getPackageName() + ".VideoWallpaperService"),
                new ComponentName(info.packageName, info.name));
        assertEquals(android.Manifest.permission.BIND_WALLPAPER, info.permission);
        // The meta-data must point at R.xml.wallpaper.
        assertEquals(R.xml.wallpaper, info.metaData.getInt(WallpaperService.SERVICE_META_DATA));
    }

    @Test
    public void playsTheChosenVideoLoopingAndMutedWhileTheSurfaceLives() {
        VideoWallpaperService service = Robolectric.setupService(VideoWallpaperService.class);
        String path = service.getFilesDir() + "/clip.mp4";
        PreferenceManager.getDefaultSharedPreferences(service).edit()
                .putString("selectedVideoPath", path).putString("pref_scaling_mode", "1").commit();
        // Registering the path with a 1000 ms duration and no preparation delay lets prepare and
        // start succeed on that source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));

        WallpaperService.Engine engine = service.onCreateEngine();
        engine.onSurfaceCreated(engine.getSurfaceHolder());
        // The player is a private field of the engine, so it is read by reflection.
        MediaPlayer player = ReflectionHelpers.getField(engine, "player");
        ScalingMediaPlayer shadow = Shadow.extract(player);
        assertEquals(DataSource.toDataSource(path), shadow.getDataSource());
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        assertEquals(0f, shadow.getLeftVolume(), 0f);
        assertEquals(0f, shadow.getRightVolume(), 0f);
        // The stored "1" becomes scale-to-fit through Integer.parseInt.
        assertEquals(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT, shadow.scalingMode);

        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
        // The END state shows onSurfaceDestroyed released the player.
        assertEquals(ShadowMediaPlayer.State.END, shadow.getState());
    }
}
