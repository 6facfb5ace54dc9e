/*
 * Computes an actor's collision box and clips proposed moves against tile maps and other movers.
 * setCurrentBox or setBox sets a base box, which becomes the work box by applying the transform
 * and then the offset. The setters only mark it dirty, so getCurrentBox rebuilds it on the next
 * read. The side-box getters derive helper rects from the work box through Rect's side methods,
 * and the sweep, hit-test and clamp methods pass them to shared static scans. Those scans reuse
 * two static rects for every instance, so their contents last only until the next scan.
 */
package game;

import app.game.Rect;

public final class CollisionMover {
    private Rect currentBox = new Rect();
    private Rect workBox = new Rect();
    /**
     * Every setter sets this and getCurrentBox clears it; while it is true the work box is stale.
     */
    private boolean dirty;
    private int offsetX;
    private int offsetY;
    private int transform;
    private Rect pendingBox = new Rect();
    private Rect expandedBox = new Rect();
    private Rect shiftedBox = new Rect();
    private Rect resultBox = new Rect();
    private Rect centerBox = new Rect();
    private Rect movedBox = new Rect();
    private Rect rowBox = new Rect();
    private Rect colBox = new Rect();
    /**
     * Shared by all instances as scratch space for scans and clamps, and overwritten by each call.
     */
    private static Rect scratchBox = new Rect();
    private static Rect tempBox = new Rect();

    public void setOffsetX(int i) {
        // Only a changed value marks the box dirty, so repeating the same offset causes no
        // rebuild.
        if (this.offsetX != i) {
            this.offsetX = i;
            markDirty();
        }
    }

    public void setOffsetY(int i) {
        if (this.offsetY != i) {
            this.offsetY = i;
            markDirty();
        }
    }

    public void setOffset(int i, int j) {
        setOffsetX(i);
        setOffsetY(j);
    }

    public void setTransform(int i) {
        // Unlike the offset setters, this marks the box dirty even when the value is unchanged.
        transform = i;
        markDirty();
    }

    public void setCurrentBox(int x, int y, int w, int h) {
        currentBox.setBounds(x, y, w, h);
        markDirty();
    }

    public Rect currentBox() {
        return currentBox;
    }

    public void setBox(Rect rect) {
        setCurrentBox(rect.x, rect.y, rect.width, rect.height);
    }

    private void markDirty() {
        dirty = true;
    }

    // Rebuilds the work box from the base box, the transform and the offset.
    private void updateWorkBox() {
        // The transform is applied to the base box before the translate, so the offset itself is
        // never transformed.
        workBox.set(currentBox);
        workBox.transform(transform);
        workBox.translate(offsetX, offsetY);
    }

    public int getCenterX() {
        Rect box = getCurrentBox();
        return box.x + (box.width >> 1);
    }

    public int getCenterY() {
        Rect box = getCurrentBox();
        return box.y + (box.height >> 1);
    }

    // Lazily recomputes the work box when something changed.
    public Rect getCurrentBox() {
        // Reading workBox directly instead of through this method could see a stale box.
        if (dirty) {
            updateWorkBox();
            dirty = false;
        }
        return workBox;
    }

    public Rect getPendingBox() {
        // Each call refills and returns the same pendingBox instance, so a caller holding it sees
        // it change on the next call; the other side-box getters work the same way.
        getCurrentBox().rightOf(pendingBox);
        return pendingBox;
    }

    public Rect getExpandedBox() {
        getCurrentBox().leftOf(expandedBox);
        return expandedBox;
    }

    public Rect getShiftedBox() {
        getCurrentBox().topOf(shiftedBox);
        return shiftedBox;
    }

    public Rect getResultBox() {
        getCurrentBox().bottomOf(resultBox);
        return resultBox;
    }

    public Rect getCenterBox() {
        getCurrentBox().rightOf(centerBox);
        return centerBox;
    }

    public Rect getMovedBox() {
        getCurrentBox().leftOf(movedBox);
        return movedBox;
    }

    public Rect getTopHalfBox() {
        Rect bounds = getCurrentBox();
        // These two methods allocate a new Rect on every call. With height 10, the top half has
        // height 4 starting at y, and the bottom half starts at y + 6 with height 5.
        int halfHeight = bounds.height >> 1;
        return new Rect(bounds.x, bounds.y, bounds.width, halfHeight - 1);
    }

    public Rect getBottomHalfBox() {
        Rect bounds = getCurrentBox();
        int halfHeight = bounds.height >> 1;
        return new Rect(bounds.x, bounds.y + halfHeight + 1, bounds.width, halfHeight);
    }

    public Rect getRowBox() {
        getCurrentBox().topOf(rowBox);
        return rowBox;
    }

    public Rect getColBox() {
        getCurrentBox().bottomOf(colBox);
        return colBox;
    }

    public int hitTestRight(TileMapView tileMapView, int i) {
        // Returns the first non-zero flags code under the pending box, passing i on to
        // getTileFlags, or 0 when no cell is flagged.
        return findFirstHit(getPendingBox(), tileMapView, i);
    }

    public int hitTestLeft(TileMapView tileMapView, int i) {
        return findFirstHit(getExpandedBox(), tileMapView, i);
    }

    public static int findFirstHitFrom(Rect rect, TileMapView tileMapView, int i) {
        // Builds into a fresh Rect rather than a field, so this static method needs no instance
        // state.
        Rect rect2 = new Rect();
        rect.bottomOf(rect2);
        return findFirstHit(rect2, tileMapView, i);
    }

    public int sweepCenterX(int i, TileMapView tileMapView, int i2) {
        // The boolean passed to the scan picks which tile rect is clamped against: false uses
        // leftRectAt and true uses rightRectAt.
        return scanHorizontal(getCenterBox(), i, tileMapView, i2, false);
    }

    public int sweepMovedX(int i, TileMapView tileMapView, int i2) {
        return scanHorizontal(getMovedBox(), i, tileMapView, i2, true);
    }

    public int sweepRowY(int i, TileMapView tileMapView, int i2) {
        return scanVertical(getRowBox(), i, tileMapView, i2, false);
    }

    public int sweepColY(int i, TileMapView tileMapView, int i2) {
        return scanVertical(getColBox(), i, tileMapView, i2, true);
    }

    public int findCurrentHit(TileMapView tileMapView, int i) {
        return findFirstHitFrom(getCurrentBox(), tileMapView, i);
    }

    public int hitTestCurrent(TileMapView tileMapView, int i) {
        return findFirstHit(getCurrentBox(), tileMapView, i);
    }

    public int clampCenterX(CollisionMover collisionMover, int i) {
        // Returns the move i shortened to touch the other mover's expanded box, or i unchanged
        // when the swept box misses it.
        return clampHorizontal(getCenterBox(), i, collisionMover.getExpandedBox());
    }

    public int clampMovedX(CollisionMover collisionMover, int i) {
        return clampHorizontal(getMovedBox(), i, collisionMover.getPendingBox());
    }

    public int clampRowY(CollisionMover collisionMover, int i) {
        return clampVertical(getRowBox(), i, collisionMover.getResultBox());
    }

    public int clampColY(CollisionMover collisionMover, int i) {
        return clampVertical(getColBox(), i, collisionMover.getShiftedBox());
    }

    public boolean colOverlaps(CollisionMover collisionMover) {
        return getColBox().intersects(collisionMover.getShiftedBox());
    }

    public boolean overlaps(CollisionMover collisionMover) {
        return getCurrentBox().intersects(collisionMover.getCurrentBox());
    }

    // Sweeps the box horizontally over the tiles and clamps the move at the first blocking tile.
    private static int scanHorizontal(Rect rect, int i, TileMapView tileMapView, int i2, boolean z) {
        int result = i;
        if (i > 0) {
            // The scratch box covers the box plus the whole move, and its corner cells bound the
            // tile search; x 10, width 8 and move 5 give a box at 10 with width 13.
            scratchBox.setBounds(rect.x, rect.y, rect.width + i, rect.height);
            int k = tileMapView.toCellX(scratchBox.x);
            int l = tileMapView.toCellY(scratchBox.y);
            int k1 = tileMapView.toCellX(scratchBox.x + scratchBox.width);
            int l1 = tileMapView.toCellY(scratchBox.y + scratchBox.height);
            // Columns are walked in the direction of motion so the nearest column is checked
            // first, and the first tile whose clamp changes the move ends the scan.
            for (int x = k; x <= k1; x++) {
                for (int y = l; y <= l1; y++) {
                    // A flagged tile that does not shorten the move is skipped and the scan
                    // carries on.
                    if (tileMapView.getTileFlags(x, y, i2) != 0) {
                        result = clampHorizontal(rect, i, z ? tileMapView.rightRectAt(x, y) : tileMapView.leftRectAt(x, y));
                        if (result != i) return result;
                    }
                }
            }
        } else if (i < 0) {
            // For a leftward move the box is extended to the left by -i, and columns are walked
            // right to left so the nearest column still comes first.
            scratchBox.setBounds(rect.x + i, rect.y, rect.width - i, rect.height);
            int k = tileMapView.toCellX(scratchBox.x);
            int l = tileMapView.toCellY(scratchBox.y);
            int k1 = tileMapView.toCellX(scratchBox.x + scratchBox.width);
            int l1 = tileMapView.toCellY(scratchBox.y + scratchBox.height);
            for (int x = k1; x >= k; x--) {
                for (int y = l; y <= l1; y++) {
                    if (tileMapView.getTileFlags(x, y, i2) != 0) {
                        result = clampHorizontal(rect, i, z ? tileMapView.rightRectAt(x, y) : tileMapView.leftRectAt(x, y));
                        if (result != i) return result;
                    }
                }
            }
        }
        // A zero move returns 0 without reading any tiles.
        return result;
    }

    // Sweeps the box vertically over the tiles and clamps the move at the first blocking tile.
    private static int scanVertical(Rect rect, int i, TileMapView tileMapView, int i2, boolean z) {
        int result = i;
        // This uses the same scheme as scanHorizontal but with rows outermost: rows are walked in
        // increasing y for positive i and decreasing y for negative i.
        if (i > 0) {
            scratchBox.setBounds(rect.x, rect.y, rect.width, rect.height + i);
            int k = tileMapView.toCellX(scratchBox.x);
            int l = tileMapView.toCellY(scratchBox.y);
            int k1 = tileMapView.toCellX(scratchBox.x + scratchBox.width);
            int l1 = tileMapView.toCellY(scratchBox.y + scratchBox.height);
            for (int y = l; y <= l1; y++) {
                for (int x = k; x <= k1; x++) {
                    if (tileMapView.getTileFlags(x, y, i2) != 0) {
                        // If z is true the tile's topRectAt is used, otherwise bottomRectAt.
                        result = clampVertical(rect, i, z ? tileMapView.topRectAt(x, y) : tileMapView.bottomRectAt(x, y));
                        if (result != i) return result;
                    }
                }
            }
        } else if (i < 0) {
            scratchBox.setBounds(rect.x, rect.y + i, rect.width, rect.height - i);
            int k = tileMapView.toCellX(scratchBox.x);
            int l = tileMapView.toCellY(scratchBox.y);
            int k1 = tileMapView.toCellX(scratchBox.x + scratchBox.width);
            int l1 = tileMapView.toCellY(scratchBox.y + scratchBox.height);
            for (int y = l1; y >= l; y--) {
                for (int x = k; x <= k1; x++) {
                    if (tileMapView.getTileFlags(x, y, i2) != 0) {
                        result = clampVertical(rect, i, z ? tileMapView.topRectAt(x, y) : tileMapView.bottomRectAt(x, y));
                        if (result != i) return result;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Walks columns then rows over every cell the rect touches, including the cells at x + width
     * and y + height, and returns the first non-zero flags code; 0 means no flagged cell.
     */
    public static int findFirstHit(Rect rect, TileMapView tileMapView, int i) {
        int k = tileMapView.toCellX(rect.x);
        int l = tileMapView.toCellY(rect.y);
        int k1 = tileMapView.toCellX(rect.x + rect.width);
        int l1 = tileMapView.toCellY(rect.y + rect.height);
        for (int x = k; x <= k1; x++) {
            for (int y = l; y <= l1; y++) {
                int code = tileMapView.getTileFlags(x, y, i);
                if (code != 0) {
                    return code;
                }
            }
        }
        return 0;
    }

    private static int clampHorizontal(Rect rect, int i, Rect rect2) {
        int result = i;
        if (i > 0) {
            scratchBox.setBounds(rect.x, rect.y, rect.width + i, rect.height);
            scratchBox.intersection(rect2, tempBox);
            // An empty intersection means no contact, so the full move is kept.
            if (!tempBox.isEmpty()) {
                // The move becomes the gap from the box's right edge to the obstacle's left side.
                // Box x 10 and width 8 moving 5 against an obstacle at x 20 gives 20 - 18 = 2.
                result = tempBox.x - (scratchBox.x + rect.width);
            }
        } else if (i < 0) {
            scratchBox.setBounds(rect.x + i, rect.y, rect.width - i, rect.height);
            scratchBox.intersection(rect2, tempBox);
            if (!tempBox.isEmpty()) {
                // The move becomes the obstacle's right edge minus the box's left x. Box x 30 and
                // width 8 moving -10 against an obstacle spanning 16 to 24 gives 24 - 30 = -6.
                result = tempBox.x + tempBox.width - rect.x;
            }
        }
        return result;
    }

    /**
     * This is the vertical mirror of clampHorizontal, using y and height in place of x and width.
     */
    private static int clampVertical(Rect rect, int i, Rect rect2) {
        int result = i;
        if (i > 0) {
            scratchBox.setBounds(rect.x, rect.y, rect.width, rect.height + i);
            scratchBox.intersection(rect2, tempBox);
            if (!tempBox.isEmpty()) {
                result = tempBox.y - (scratchBox.y + rect.height);
            }
        } else if (i < 0) {
            scratchBox.setBounds(rect.x, rect.y + i, rect.width, rect.height - i);
            scratchBox.intersection(rect2, tempBox);
            if (!tempBox.isEmpty()) {
                result = tempBox.y + tempBox.height - rect.y;
            }
        }
        return result;
    }
}
