package app.dordario;

/**
 * One app of the catalog: its name and its link or store package id.
 */
public class AppLinkItem {
    private String name;
    private String packageName;

    public AppLinkItem(String name, String packageName) {
        this.name = name;
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }

    /** The row shows the app's name. */
    @Override
    public String toString() {
        return name;
    }
}
