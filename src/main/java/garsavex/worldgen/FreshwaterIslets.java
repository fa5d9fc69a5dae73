package garsavex.worldgen;

import java.util.function.IntUnaryOperator;

/** Pure missing-water search used by the continuous shaping field. */
final class FreshwaterIslets {
    /**
     * These sentinels must equal the values stored in any grid read through state.
     */
    static final int DRY = Integer.MIN_VALUE;
    static final int PROTECTED = Integer.MAX_VALUE;
    private static final int MAX_AREA = 3;
    private static final int[] DX = {-1, 1, 0, 0};
    private static final int[] DZ = {0, 0, -1, 1};

    private FreshwaterIslets() {}

    /** Returns the single water head around a dry, four-connected component of
     * at most three columns containing {@code center}, or {@code DRY} when the
     * component is larger, touches a protected column or borders differing heads. */
    static int enclosingHead(int center, int stride, IntUnaryOperator state) {
        // State must accept every index within three steps of center. No check against row
        // wrap-around is made.
        if (state.applyAsInt(center) != DRY) return DRY;
        int count = 1;
        int second = -1;
        int third = -1;
        int head = DRY;
        for (int scan = 0; scan < count; scan++) {
            int current = scan == 0 ? center : scan == 1 ? second : third;
            for (int direction = 0; direction < DX.length; direction++) {
                int neighbor = current + DX[direction] + DZ[direction] * stride;
                // Cells already in the component are not visited again.
                if (neighbor == center || neighbor == second || neighbor == third) continue;
                int water = state.applyAsInt(neighbor);
                if (water == PROTECTED) return DRY;
                if (water == DRY) {
                    // A fourth dry cell means the component is larger than MAX_AREA.
                    if (count == MAX_AREA) return DRY;
                    if (count == 1) {
                        second = neighbor;
                    } else {
                        third = neighbor;
                    }
                    count++;
                } else {
                    // Heads must match exactly. One differing neighbour rejects the whole
                    // component.
                    if (head != DRY && head != water) return DRY;
                    head = water;
                }
            }
        }
        return head;
    }
}
