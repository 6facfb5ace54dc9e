/*
 * Shared health, movement-limit and weapon logic for actors built on Character. Horizontal moves
 * go through moveClamped, which checks the four pass flags against a low and a high x limit;
 * moveBy uses zero and the map's pixel width as those limits. setHealth keeps health between zero
 * and maxHealth, and addHealth and reduceHealth both go through it. checkHazards feeds takeDamage
 * from the view bottom and a clearance test. Subclasses supply canAct and takeDamage, and
 * updateState picks the next state once the view reaches its last step.
 */
package game;

public abstract class BaseActor extends Character {
    /**
     * With these defaults a leftward move stops at lo and a rightward move stops at hi, so the
     * actor stays between the two limits; resetFlags restores exactly these values.
     */
    protected boolean passLoGoingRight = true;
    protected boolean passLoGoingLeft = false;
    protected boolean passHiGoingRight = false;
    protected boolean passHiGoingLeft = true;
    protected short maxHealth;
    protected short health;
    /**
     * Holds the health value from before the latest setHealth call.
     */
    protected short previousHealth;
    protected Cannon weapon;

    public void setPassLoGoingRight(boolean passLoGoingRight) {
        this.passLoGoingRight = passLoGoingRight;
    }

    public void setPassLoGoingLeft(boolean passLoGoingLeft) {
        this.passLoGoingLeft = passLoGoingLeft;
    }

    public void setPassHiGoingRight(boolean passHiGoingRight) {
        this.passHiGoingRight = passHiGoingRight;
    }

    public void setPassHiGoingLeft(boolean passHiGoingLeft) {
        this.passHiGoingLeft = passHiGoingLeft;
    }

    public void resetFlags() {
        passLoGoingRight = true;
        passLoGoingLeft = false;
        passHiGoingRight = false;
        passHiGoingLeft = true;
    }

    // Moves horizontally, stopping at the lo/hi limits unless the matching flag allows passing.
    protected void moveClamped(int dx, int lo, int hi) {
        int half = getCurrentRect().width >> 1;
        int target = getPosX() + dx;
        if (dx < 0) {
            // A limit only stops the actor if its x is past that limit before the move and the
            // left edge would cross it. For example, half 8, lo 0, posX 10 and dx -5 give target
            // 5; 5 - 8 = -3 < 0, so target becomes 8 and the left edge rests on lo.
            if (!passLoGoingLeft && getPosX() > lo && target - half < lo) {
                target = lo + half;
            }
            if (!passHiGoingLeft && getPosX() > hi && target - half < hi) {
                target = hi + half;
            }
            setPosX(target);
        } else if (dx > 0) {
            // This mirrors the leftward case, using the right edge target + half.
            if (!passLoGoingRight && getPosX() < lo && target + half > lo) {
                target = lo - half;
            }
            // For example, half 8, hi 100, posX 90 and dx 5 give 95 + 8 = 103 > 100, so target
            // becomes 92.
            if (!passHiGoingRight && getPosX() < hi && target + half > hi) {
                target = hi - half;
            }
            setPosX(target);
        }
    }

    public void moveBy(int dx) {
        if (dx != 0) {
            // Zero and the map pixel width serve as lo and hi, so with the default flags the actor
            // stays inside the map horizontally.
            moveClamped(dx, 0, Character.map.getPixelWidth());
        }
    }

    public abstract boolean canAct();
    public abstract void takeDamage(int state);

    /**
     * Command 1 settles the current step first. Once the view is on its last step, command 2 moves
     * the view back one step; otherwise the state switches to ifAlive or ifDead depending on
     * health.
     */
    protected void updateState(byte ifAlive, byte ifDead) {
        byte command = getCommand();
        if (command == 1) {
            settleStep();
        }
        if (view.isLastStep()) {
            if (command == 2) {
                view.setStep(view.getStep() - 1);
            } else if (getHealth() > 0) {
                setState(ifAlive);
            } else {
                setState(ifDead);
            }
        }
    }

    public boolean isAlive() {
        return health > 0;
    }

    /**
     * Clamps the value to 0..maxHealth before storing it; with maxHealth 10, a value of 15 stores
     * 10 and -3 stores 0.
     */
    public void setHealth(int value) {
        if (value > maxHealth) {
            value = maxHealth;
        } else if (value < 0) {
            value = 0;
        }
        previousHealth = health;
        health = (short) value;
    }

    public short getHealth() {
        return health;
    }

    public void addHealth(int amount) {
        setHealth(health + amount);
    }

    public void reduceHealth(int amount) {
        setHealth(health - amount);
    }

    public void setMaxHealth(int value) {
        // A floor of 1 keeps maxHealth positive, so setHealth can always store a health above
        // zero.
        if (value < 1) {
            value = 1;
        }
        maxHealth = (short) value;
    }

    public short getMaxHealth() {
        return maxHealth;
    }

    protected void checkHazards() {
        // An actor whose rect top plus 16 reaches the view's maximum y takes damage equal to
        // maxHealth. Otherwise, if it can act, a clearance of 8 deals 1 and 16 deals maxHealth;
        // any other result deals nothing.
        if (getCurrentRect().y + 16 >= Character.map.getViewMaxY()) {
            takeDamage(maxHealth);
        } else if (canAct()) {
            switch (getClearance(24)) {
                case 8:
                    takeDamage(1);
                    break;
                case 16:
                    takeDamage(maxHealth);
                    break;
                default:
                    break;
            }
        }
    }

    public void notifyIfReachable(BaseActor other, short dist, short area) {
        // Only an actor that can act, and that tryMoveTo accepts within dist, is notified with
        // area.
        if (other.canAct() && tryMoveTo(other, getCurrentRect(), dist)) {
            notifyArea(other, area, true);
        }
    }

    /**
     * Returns null when GameManager has no level data for id, so after equipWeapon with such an id
     * hasWeapon is false.
     */
    public Cannon createWeapon(int id) {
        LevelData data = GameManager.getInstance().findLevelData(id);
        Cannon weapon = null;
        if (data != null) {
            weapon = new Cannon(this, data);
        }
        return weapon;
    }

    public void setWeapon(Cannon weapon) {
        this.weapon = weapon;
    }

    public void clearWeapon() {
        weapon = null;
    }

    public boolean hasWeapon() {
        if (weapon != null) {
            return true;
        }
        return false;
    }

    protected void fireAt(int dx, int dy, byte kind) {
        if (hasWeapon()) {
            byte dir = getDirection();
            // Direction 1 puts the shot dx ahead to the right, and any other direction mirrors it;
            // posX 50 with dx 10 gives 60 or 40.
            int x = getPosX() + (dir == 1 ? dx : -dx);
            int y = getPosY() + dy;
            weapon.fire(x, y, dir, kind);
        }
    }

    public void equipWeapon(int id) {
        if (hasWeapon()) {
            clearWeapon();
        }
        setWeapon(createWeapon(id));
    }
}
