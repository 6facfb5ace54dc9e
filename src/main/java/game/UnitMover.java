/*
 * A moving object fired by a Cannon that follows a Tween each frame, stops where the map or other
 * actors block it, and hits the player or other units it overlaps. start places it at the tween's
 * position and begins the tween. While the state is 1 or 3, update advances the tween, moves
 * toward its whole-unit point, runs the hit test chosen by the host's mode, and otherwise ends on
 * a block. Finishing, hitting or leaving the screen hides it, and the Cannon is told at most once
 * through consumeShot.
 */
package game;

import app.game.Fixed;
import app.game.IntPoint;
import app.game.MathUtil;
import app.game.Rect;
import app.tween.Tween;
import java.util.Vector;

public class UnitMover extends Character {
    private AnimRecord context;
    private Tween target;
    private Cannon cannon;
    private short damage;
    private short range;
    private short knockback;
    private int savedPosition;
    private boolean notified;

    public UnitMover(Cannon cannon, AnimRecord record) {
        phase = 9;
        this.cannon = cannon;
        context = record;
        // Range and knockback come from the cannon's config width and height; a negative range
        // turns off the reach check.
        range = cannon.config.w;
        knockback = cannon.config.h;
    }

    /**
     * Snaps to the start frame's tile and moves to the tween's current whole-unit point before the
     * tween starts, so the first update moves on from there.
     */
    public void start(Tween target, short damage, byte direction) {
        this.target = target;
        this.damage = damage;
        setStateAndDirection((byte) 1, direction);
        snapToTile(context.startFrame);
        IntPoint point = gridOf(target);
        setPosition(point.x, point.y);
        savedPosition = getPosX();
        target.start();
    }

    private IntPoint gridOf(Tween tween) {
        IntPoint point = new IntPoint();
        point.x = (int) Fixed.toInt(tween.getX());
        point.y = (int) Fixed.toInt(tween.getY());
        return point;
    }

    public byte getMode() {
        return cannon.host.phase;
    }

    @Override
    public void update() {
        if (hidden)
            return;
        // The counter flag is cleared here. If nothing during this update sets it again, the
        // animation advances one step at the end.
        setCounterReset(false);
        byte state = getState();
        // States 1 and 3 move; state 2 only plays out its animation and hides on the last step.
        if (state != 1 && state != 3) {
            if (state == 2 && view.isLastStep()) {
                setHidden(true);
            }
        } else {
            target.update();
            // Only state 1 switches to 3, once the tween has travelled range or more; state 3
            // keeps moving but is not checked again.
            if (state == 1 && range >= 0 && isBeyondReach()) {
                setState((byte) 3);
            }

            int px = getPosX();
            int py = getPosY();
            IntPoint grid = gridOf(target);
            int dx = grid.x - px;
            int dy = grid.y - py;
            // Each shift returns true when it had to move less than asked, that is, when that axis
            // is blocked.
            boolean movedX = tryShiftX(dx);
            boolean movedY = tryShiftY(dy);
            // A blocked horizontal step cancels the vertical one
            if (movedX && !movedY) {
                setPosY(py);
            }

            // The cannon host's phase picks the hit test: 1 checks units, bosses and entities, and
            // any other phase checks only the player.
            byte mode = getMode();
            boolean done;
            if (mode == 1) {
                done = tryAutoAction();
            } else {
                done = tryAttack();
            }

            // With no hit, commitMove decides whether a blocked or finished move ends the flight.
            if (!done) {
                commitMove(dx, dy, movedX, movedY);
            }
        }
        if (!getCounterReset()) {
            view.nextStep();
        }
        // Leaving the widened camera area hides the mover, which also notifies the cannon.
        if (!isOnScreen()) {
            setHidden(true);
        }
    }

    private boolean isOnScreen() {
        Rect bounds = Character.map.getCursor().getBounds();
        Rect checkZone = new Rect(bounds);
        Rect entityBounds = getCurrentRect();
        // Camera bounds grow by four cells on every side; with 16-unit cells that is 64 each way,
        // adding 128 to width and height.
        int margin = 4;
        int marginX = margin * Character.map.getCellWidth();
        int marginY = margin * Character.map.getCellHeight();
        checkZone.x -= marginX;
        checkZone.y -= marginY;
        checkZone.width += marginX << 1;
        checkZone.height += marginY << 1;
        return entityBounds.intersects(checkZone);
    }

    /**
     * A blocked axis snaps the end point to the start frame box's edge in the direction of travel;
     * for example, dx > 0 gives box.x + box.width. An unblocked move ends only if isReady holds or
     * an actor is reachable. Ending spawns effect 7 at that point and puts the mover in state 2.
     */
    private void commitMove(int dx, int dy, boolean movedX, boolean movedY) {
        int px = getPosX();
        int py = getPosY();
        byte dir = getDirection();
        boolean done = false;
        if (movedX || movedY) {
            // Snap to the edge of the frame box on the blocked axis
            Rect box = view.createCell(context.startFrame, 0);
            if (movedX) {
                if (dx > 0) {
                    px = box.x + box.width;
                } else if (dx < 0) {
                    px = box.x;
                }
            }
            if (movedY) {
                if (dy > 0) {
                    py = box.y + box.height;
                } else if (dy < 0) {
                    py = box.y;
                }
            }
            done = true;
        } else {
            if (isReady()) {
                done = true;
            } else {
                done = anyReachable(GameManager.getInstance().actors);
            }
        }

        if (done) {
            int type;
            if (getMode() == 1) {
                type = 7;
            } else {
                type = 7;
            }
            GameManager.getInstance().spawnEffect((byte) type, dir, px, py).setTimer(1);
            finishTurn();
        }
    }

    /**
     * Compares squared distances in fixed point, so no square root is needed. With range 10, reach
     * ends once the tween's dx² + dy² reaches the fixed value of 100.
     */
    private boolean isBeyondReach() {
        long distSq = Fixed.mul(target.getDx(), target.getDx()) + Fixed.mul(target.getDy(),
                target.getDy());
        long maxDistSq = Fixed.toFixed(range * range);
        return distSq >= maxDistSq;
    }

    /**
     * Takes the tightest of the requested step, the map clamp and the actor clamp: the smallest
     * for a positive dx, the largest for a negative one. With dx 6, a map clamp of 4 and no actor
     * limit, it moves 4 and returns true. dx 0 returns false without moving.
     */
    protected boolean tryShiftX(int dx) {
        if (dx == 0) {
            return false;
        }
        int step1 = dx;
        int step2 = clampStep(dx);
        int step3 = clampAgainstActors(GameManager.getInstance().actors, dx);
        int minStep;
        if (dx > 0) {
            minStep = MathUtil.min(new int[]{step1, step2, step3});
        } else {
            minStep = MathUtil.max(new int[]{step1, step2, step3});
        }
        addPosX(minStep);
        return minStep != dx;
    }

    /**
     * Same rule as tryShiftX on the vertical axis, using the vertical step helper and the object
     * clamp.
     */
    protected boolean tryShiftY(int dy) {
        if (dy == 0) {
            return false;
        }
        int step1 = dy;
        int step2 = computeStep(1, dy);
        int step3 = clampAgainstObjects(GameManager.getInstance().actors, dy);
        int minStep = 0;
        if (dy > 0) {
            minStep = MathUtil.min(new int[]{step1, step2, step3});
        } else {
            minStep = MathUtil.max(new int[]{step1, step2, step3});
        }
        addPosY(minStep);
        return minStep != dy;
    }

    /**
     * Every hide, from any path, goes through releaseOnce so the cannon is told.
     */
    @Override
    public void setHidden(boolean value) {
        super.setHidden(value);
        if (value) {
            releaseOnce();
        }
    }

    /**
     * notified keeps the shot from being consumed twice when finishTurn and a later hide both run.
     */
    private void releaseOnce() {
        if (!notified) {
            cannon.consumeShot();
            notified = true;
        }
    }

    /**
     * Phases 1 to 3 pick frame indices 0 to 2 of the record, and other phases keep the current
     * frame. Facing always follows direction.
     */
    @Override
    protected void onStateChanged(byte phase, byte direction) {
        switch (phase) {
            case 1:
                view.setIndex(context.frameIndices[0]);
                break;
            case 2:
                view.setIndex(context.frameIndices[1]);
                break;
            case 3:
                view.setIndex(context.frameIndices[2]);
                break;
            default:
                break;
        }
        setAnimLeft(direction);
    }

    private void finishTurn() {
        setState((byte) 2);
        releaseOnce();
    }

    private void stopMoving() {
        this.setHidden(true);
    }

    /**
     * Runs only when the player can act. On a hit from tryMoveTo with this damage, the player
     * turns toward the mover, the area is notified with the knockback, an effect is spawned at the
     * player, and the mover hides.
     */
    private boolean tryAttack() {
        boolean hit = false;
        Unit player = GameManager.getInstance().player;
        if (player.canAct()) {
            Rect bounds = getCurrentRect();
            hit = tryMoveTo(player, bounds, this.damage);
            Vector nearby = new Vector();
            nearby.addElement(player);
            if (hit) {
                player.faceTowardsActor(this);

                notifyArea(player, knockback, false);

                queueMoves(nearby, player.getDirection());

                stopMoving();
            }
        }
        return hit;
    }

    private boolean tryAutoAction() {
        Unit player = GameManager.getInstance().player;
        Rect bounds = getCurrentRect();
        // Direction 2 when the tween moves toward positive x, otherwise 1.
        byte dir = (int) Fixed.toInt(target.getDx()) > 0 ? (byte) 2 : (byte) 1;
        // Units, then boss hits, then entities are tried in order. The first non-empty result ends
        // the flight, and later groups are not checked.
        Vector board = player.findUnitsIn(this, bounds, this.damage, this.knockback, dir, true);
        if (board.size() > 0) {
            queueMoves(board, dir);
            stopMoving();
            return true;
        }
        board = player.findBossHits(this, bounds, this.damage, this.knockback, dir, true);
        if (board.size() > 0) {
            queueMoves(board, dir);
            stopMoving();
            return true;
        }
        Vector list = player.findEntitiesIn(this, bounds, true);

        int count = list.size();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                int ex = ((Character) list.elementAt(i)).getMotionX();
                int ey = getPosY();
                GameManager.getInstance().spawnEffect((byte) 7, dir, ex, ey).setTimer(1);
            }
            stopMoving();
            return true;
        }
        return false;
    }

    /**
     * Spawns effect 7 at each listed actor's x and the mover's own y, facing dir.
     */
    private void queueMoves(Vector nodes, byte dir) {
        int count = nodes.size();
        for (int i = 0; i < count; i++) {
            BaseActor actor = (BaseActor) nodes.elementAt(i);
            int ex = actor.getPosX();
            int ey = getPosY();
            byte type = (byte) 7;
            GameManager.getInstance().spawnEffect(type, dir, ex, ey);
        }
    }
}
