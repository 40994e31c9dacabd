/*
 * Holds eleven integer constants, all assigned in one static initializer that runs before any
 * field is first read.
 */
package naruto.shippuden.andgame.google;

/**
 * Abstract, so the public constructor is usable only from a subclass.
 */
public abstract class R$id {
    public static int approveCellular;
    public static int downloaderDashboard;
    public static int pauseButton;
    public static int progressAsFraction;
    public static int progressAsPercentage;
    public static int progressAverageSpeed;
    public static int progressBar;
    public static int progressTimeRemaining;
    public static int resumeOverCellular;
    public static int statusText;
    public static int wifiSettingsButton;

    public R$id() {
    }

    static {
        // Values rise in the order the names are listed, and the fields are not final, so other
        // code can reassign them after this block.
        approveCellular = 2131230804;
        downloaderDashboard = 2131230912;
        pauseButton = 2131231104;
        progressAsFraction = 2131231110;
        progressAsPercentage = 2131231111;
        progressAverageSpeed = 2131231112;
        progressBar = 2131231113;
        progressTimeRemaining = 2131231114;
        resumeOverCellular = 2131231124;
        statusText = 2131231196;
        wifiSettingsButton = 2131231291;
    }
}
