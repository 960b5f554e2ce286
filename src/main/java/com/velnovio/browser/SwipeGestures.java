/*
 * Two classifiers that turn finger travel and speed into int gesture codes. Both apply the same
 * three gates, in the same order, to decide whether a drag is deliberate. toolbarFling maps the
 * direction to a tab change; edgeSwipe also requires the touch to start inside an edge strip and
 * honours the block flags. The dp constants are not read by either method; thresholds arrive as
 * parameters in the caller's units.
 */
package com.velnovio.browser;

/** Pure swipe-gesture classification: where a finger
 *  landed and which way it ended decides what the gesture means, with
 *  no Android types involved. Two surfaces share this logic: a horizontal
 *  fling anywhere on the toolbar (tab switching) and an edge swipe on the
 *  page surface (back/forward). The `*Blocked` decisions are plain booleans
 *  in the public API on purpose — callers adapt from their own state. */
public final class SwipeGestures {
    private SwipeGestures() {
    }

    /** Gesture kinds. */
    public static final int NONE = 0;
    /**
     * Plain int codes, distinct from NONE, so a caller can switch on the result.
     */
    public static final int NEXT_TAB = 1;
    public static final int PREV_TAB = 2;
    public static final int GO_BACK = 3;
    public static final int GO_FORWARD = 4;

    /** Minimum travel before a horizontal drag counts as deliberate, and
     *  the matching fling velocity threshold. */
    public static final float MIN_FLING_DP = 48f;
    public static final float MIN_VELOCITY_DP_S = 200f;

    /** Width of the screen-edge strips that arm a page swipe. */
    public static final float EDGE_ZONE_DP = 24f;

    /** Classify a horizontal fling on the toolbar.
     *
     *  {@code dx} = endX - startX in px, {@code dy} likewise; {@code vx}
     *  in px/s. {@code minPx} is the travel floor, {@code minVelocityPx}
     *  likewise for velocity. Only a clearly-horizontal drag
     *  ({@code |dx| >= |dy|}) at least {@code minPx} long and at least
     *  {@code minVelocityPx} fast counts -- left (dx < 0) is the
     *  next tab, right (dx > 0) the previous one. */
    public static int toolbarFling(float dx, float dy, float vx, float minPx,
                                   float minVelocityPx) {
        // Gates run in this order: travel, then slope, then speed. With minPx 100 and
        // minVelocityPx 400, dx -150, dy 40 and vx -500 pass all three and give NEXT_TAB. A tie
        // where |dx| equals |dy| passes the slope gate.
        if (Math.abs(dx) < minPx) return NONE;
        if (Math.abs(dx) < Math.abs(dy)) return NONE;
        if (Math.abs(vx) < minVelocityPx) return NONE;
        // Leftward travel (dx < 0) means the next tab, and rightward travel the previous one.
        return dx < 0 ? NEXT_TAB : PREV_TAB;
    }

    /** Classify a horizontal fling on the page surface as an edge
     *  back/forward swipe.
     *
     *  {@code startX} = where the finger touched down, measured from the view's
     *  left; {@code viewWidth} = the view's width. A swipe -> back when it
     *  STARTED within {@code edgeZoneDp} (same units as {@code startX}) of the
     *  LEFT edge and moved right; -> forward when it started within the same
     *  zone of the RIGHT edge and moved left.
     *
     *  Travel, slope and velocity use the SAME thresholds and formula as
     *  {@link #toolbarFling}, so the two gestures can never disagree about what
     *  counts as deliberate. {@code backBlocked}/{@code forwardBlocked} suppress
     *  the matching action. */
    public static int edgeSwipe(float startX, float viewWidth, float dx, float dy,
                                float vx, float minPx, float minVelocityPx,
                                float edgeZoneDp, boolean backBlocked,
                                boolean forwardBlocked) {
        if (Math.abs(dx) < minPx) return NONE;
        if (Math.abs(dx) < Math.abs(dy)) return NONE;
        if (Math.abs(vx) < minVelocityPx) return NONE;
        // Both bounds are inclusive. For width 1000 and a 24 zone, startX 10 arms the left edge
        // and startX 976 to 1000 arms the right. On a view narrower than twice the zone both can
        // be true, and the direction of travel decides.
        boolean fromLeft = startX <= edgeZoneDp;
        boolean fromRight = startX >= viewWidth - edgeZoneDp;
        // Left edge + rightward travel = back.
        if (fromLeft && dx > 0 && !backBlocked) return GO_BACK;
        // Right edge + leftward travel = forward.
        if (fromRight && dx < 0 && !forwardBlocked) return GO_FORWARD;
        return NONE;
    }
}
