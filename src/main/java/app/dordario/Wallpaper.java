package app.dordario;

/**
 * One row of the VideoWallpapers class on the back end.
 */
public class Wallpaper {
    /**
     * The fields are package-private, so MainActivity and the tests read previewUrl and videoUrl
     * directly.
     */
    String objectId;
    int wallpaperId;
    String category;
    String previewUrl;
    String videoUrl;

    public Wallpaper(String objectId, int wallpaperId, String category, String previewUrl,
                     String videoUrl) {
        this.objectId = objectId;
        this.wallpaperId = wallpaperId;
        this.category = category;
        this.previewUrl = previewUrl;
        this.videoUrl = videoUrl;
    }
}
