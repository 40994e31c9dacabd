/*
 * Holds six integer constants, all set in one static initializer before any field is read.
 */
package naruto.shippuden.andgame.google;

public abstract class R$string {
    public static int kilobytes_per_second;
    public static int text_button_pause;
    public static int text_button_resume;
    public static int text_validation_failed;
    public static int text_verifying_download;
    public static int time_remaining;

    public R$string() {
    }

    static {
        // Values rise in listed name order, and the fields stay writable since none is final.
        kilobytes_per_second = 2131624102;
        text_button_pause = 2131624235;
        text_button_resume = 2131624236;
        text_validation_failed = 2131624242;
        text_verifying_download = 2131624243;
        time_remaining = 2131624244;
    }
}
