/**
 * A bare data holder: package-visible fields with no methods, each starting at zero.
 */
public class Sprite {

    byte group;
    byte frame;
    byte layer;
    int x;
    int y;
    int baseX;
    int baseY;
    int flags;
    int scaleX;
    int scaleY;
    int angle;
    int pivotX;
    int pivotY;
    int step;
    long startTime;
}
