/*
 * Holds one integer constant, set when the class first initializes.
 */
package naruto.shippuden.andgame.google;

public abstract class R$layout {
    public static int downloader_progress;

    public R$layout() {
    }

    static {
        downloader_progress = 2131427379;
    }
}
