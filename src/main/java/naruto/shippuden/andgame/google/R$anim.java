/*
 * Holds one integer constant, set when the class first initializes.
 */
package naruto.shippuden.andgame.google;

public abstract class R$anim {
    public static int noaction;

    public R$anim() {
    }

    static {
        noaction = 2130772000;
    }
}
