/*
 * Full-screen dialog that previews a video wallpaper and installs it as a live wallpaper. onCreate
 * reads the preview and video addresses from the arguments; onCreateView shows the preview image,
 * starts loading an interstitial ad and starts DownloadVideoTask, which stores the video in the
 * app's private files directory and then plays it muted in a loop. The set button is made visible
 * only after the download sets videoUri; pressing it shows a loaded ad, whose dismissal calls
 * setAsWallpaper, or calls setAsWallpaper at once. setAsWallpaper saves the file path to default
 * shared preferences and opens the system live wallpaper screen, trying several fallbacks.
 */
package app.dordario;

import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import engine4k.bha.com.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class VideoWallpaperFragment extends DialogFragment {
    private View rootView;
    private VideoView videoView;
    private ImageView previewImage;
    private Button setWallpaperButton;
    private Uri videoUri;
    private ProgressBar progressBar;
    /**
     * Holds a loaded ad only until it is shown and dismissed; null means none is ready, and the
     * button then goes straight to setAsWallpaper.
     */
    InterstitialAd interstitialAd;

    private String previewUrl;
    private String videoUrl;

    private void loadInterstitialAd(){
        try {
            AdRequest adRequest = new AdRequest.Builder().build();
            // Loading is asynchronous; an exception thrown while starting it, such as from
            // getString when the fragment is not attached, is swallowed and leaves the fragment
            // without an ad.
            InterstitialAd.load(getActivity(),getString(R.string.admob_int_id),
                    adRequest, new InterstitialAdLoadCallback(){
                        @Override
                        public void onAdLoaded(InterstitialAd interstitialAd) {
                            VideoWallpaperFragment.this.interstitialAd = interstitialAd;
                            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback(){
                                @Override
                                public void onAdDismissedFullScreenContent() {
                                    // Cleared before the wallpaper is set, so the next press does
                                    // not try to show the used ad, and onResume loads a new one.
                                    VideoWallpaperFragment.this.interstitialAd = null;
                                    setAsWallpaper();
                                }
                            });
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            VideoWallpaperFragment.this.interstitialAd = null;
                        }
                    });
        }catch(Exception e){}
    }
    /**
     * Returns a fragment without arguments; the caller must add "preview_url" and "video_url"
     * arguments, otherwise both addresses stay null.
     */
    static VideoWallpaperFragment newInstance() {
        return new VideoWallpaperFragment();
    }

    private void setAsWallpaper(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = prefs.edit();
        // Stores the path of the downloaded file, such as /data/.../files/clip.mp4, with scaling
        // mode "2"; commit writes synchronously, so the values are saved before the wallpaper
        // screen starts.
        editor.putString("selectedVideoPath", videoUri.getPath());
        editor.putString("pref_scaling_mode", "2");
        editor.commit();

        try {
            Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
            // The first attempt opens the live wallpaper preview for this package's
            // VideoWallpaperService; the outer catch takes any exception, so a missing component
            // also falls through to the generic live wallpaper chooser.
            intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                    new ComponentName(getActivity(), getActivity().getPackageName() + ".VideoWallpaperService"));
            intent.putExtra("SET_LOCKSCREEN_WALLPAPER", true);
            getActivity().startActivity(intent);
        } catch (Exception e) {
            try {
                Intent setWallpaper = new Intent(
                        WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
                getActivity().startActivity(setWallpaper);
            } catch (ActivityNotFoundException e2) {
                try {
                    Intent changeWallpaper = new Intent();
                    // A device-specific wallpaper action, tried only when the generic chooser is
                    // missing too.
                    changeWallpaper.setAction("com.bn.nook.CHANGE_WALLPAPER");
                    getActivity().startActivity(changeWallpaper);
                } catch (ActivityNotFoundException e3) {
                    try {
                        // The last attempt names the service under a data.services subpackage; if
                        // that also fails, the user gets a toast.
                        Intent intent = new Intent(
                                WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
                        intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                                new ComponentName(getActivity(), getActivity().getPackageName()
                                        + ".data.services.VideoWallpaperService"));
                        intent.putExtra("SET_LOCKSCREEN_WALLPAPER", true);
                        getActivity().startActivity(intent);
                    } catch (Exception e5) {
                        Toast.makeText(getActivity(), "Your phone not support live wallpaper",
                                Toast.LENGTH_SHORT).show();
                        e5.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_video_dialog, container, false);
        previewImage = rootView.findViewById(R.id.placeholder);
        videoView = rootView.findViewById(R.id.videoview);
        progressBar = rootView.findViewById(R.id.pBar);
        loadInterstitialAd();
        setWallpaperButton = rootView.findViewById(R.id.btnSetWallpaper);
        setWallpaperButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(interstitialAd != null){
                    interstitialAd.show(getActivity());
                }else{
                    setAsWallpaper();
                }

            }
        });

        // The still preview shows at once, so the dialog has content while the video downloads; it
        // is hidden when the video's first frame renders.
        Glide.with(getContext())
                .load(previewUrl)
                .diskCacheStrategy(DiskCacheStrategy.ALL).into(previewImage);

        // videoUrl comes from the arguments read in onCreate, which runs before this view is created.
        new DownloadVideoTask().execute(videoUrl);

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                try {
                    // Stops the player if it is already playing when preparation completes; then
                    // the clip loops silently, cropped to fill the view.
                    if (mp.isPlaying()) {
                        mp.stop();
                    }
                    mp.setLooping(true);
                    mp.setVolume(0, 0);
                    mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
                    mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {

                        @Override
                        public boolean onInfo(MediaPlayer mp, int what, int extra) {
                            // MEDIA_INFO_VIDEO_RENDERING_START fires once the first frame is on
                            // screen, so the preview is removed without a blank gap.
                            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                                previewImage.setVisibility(View.GONE);
                                return true;
                            }
                            return false;
                        }
                    });
                    mp.start();
                } catch (Exception e) {
                }
            }
        });
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    class DownloadVideoTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... url) {
            int count;
            // The cached file is named after the address's last path segment, so two addresses
            // ending in the same segment share one file, and an existing file is returned with no
            // network access.
            String filename = Uri.parse(url[0]).getLastPathSegment();
            File file = null;
            try {
                file = new File(getContext().getFilesDir(), filename);
                if (file.exists()) {
                    return filename;
                }

                URL url1 = new URL(url[0]);
                URLConnection conection = url1.openConnection();
                conection.connect();

                int lenghtOfFile = conection.getContentLength();
                InputStream input = new BufferedInputStream(url1.openStream(),
                        8192);

                // Bytes are copied in 1024-byte chunks through an 8192-byte buffered stream; each
                // chunk publishes a percentage, e.g. 512000 of 1024000 bytes gives "50", which
                // onProgressUpdate ignores.
                byte data[] = new byte[1024];
                long total = 0;

                // try-with-resources closes both streams even when a read or write throws, before
                // the catch below deletes the file.
                try (input; FileOutputStream output = getContext().openFileOutput(filename , Context.MODE_PRIVATE)) {
                    while ((count = input.read(data)) != -1) {
                        total += count;
                        publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                        output.write(data, 0, count);
                    }

                    output.flush();
                    output.close();
                    input.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A partly written file would be reused as the cached video, so it goes, and no
                // file name is returned.
                if (file != null) {
                    file.delete();
                }
                return null;
            }
            return filename;

        }


        @Override
        protected void onProgressUpdate(String... progress) {
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread after the download; any exception in here, such as from
            // getContext() returning null once the fragment is detached, is dropped.
            try {
                if (result == null) {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(getActivity(), "Video download failed", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Absolute path of the file doInBackground wrote or found; setAsWallpaper later
                // stores its getPath().
                videoUri = Uri.parse(getContext().getFilesDir().getAbsolutePath() + "/" + result);
                videoView.setVideoURI(videoUri);
                progressBar.setVisibility(View.GONE);
                // The button only appears now, because setAsWallpaper reads videoUri.
                setWallpaperButton.setVisibility(View.VISIBLE);
            } catch (Exception e) {
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onResume(){
        super.onResume();
        // After a shown ad is dismissed the field is null, so coming back to the fragment loads a
        // fresh one.
        if (interstitialAd == null){
            loadInterstitialAd();
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Makes the dialog cover the whole screen with a black, untitled theme.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

        if (getArguments() != null) {
            previewUrl = getArguments().getString("preview_url");
            videoUrl = getArguments().getString("video_url");
        }
    }


}
