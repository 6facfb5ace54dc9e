package game;

import app.game.Fixed;
import app.tween.ParticleMotion;
import app.tween.PointTween;
import app.tween.Tween;

/**
 * Fires bullets for an actor according to its weapon configuration.
 */
public class Cannon {

    public Character host;

    public LevelData config;

    /** Energy given to each bullet. */
    private short energy;

    /** Fire timer, scaled by the bullet count; negative means no cooldown. */
    private short timer;

    /** Bullets fired since the timer was reset. */
    private short fired;

    public Cannon(BaseActor host, LevelData config) {
        this.host = host;
        this.config = config;
        resetEnergy();
        resetTimer();
    }

    /** 增加能量 */
    public void addEnergy(int value) {
        this.energy += value;
    }

    public short getEnergy() {
        return this.energy;
    }

    /**
     * 重置能量
     */
    public void resetEnergy() {
        this.energy = this.config.width;
    }

    /**
     * 计时
     */
    public void advanceTimer(int delta) {
        // delta is scaled by pointCount to keep the timer in the same bullet units that fired
        // counts.
        this.timer += delta * this.config.pointCount;
    }

    /**
     * 重置计时器
     */
    public void resetTimer() {
        // The timer is counted in bullets, not volleys. For example, flags 2 with pointCount 3
        // gives 6, which allows two volleys.
        this.timer = (short) (this.config.flags * this.config.pointCount);
        this.fired = 0;
    }

    /**
     * Fires one bullet per configured angle from the given position.
     * Angles are mirrored when the two directions differ.
     *
     * @return false while the cannon is still cooling down
     */
    public boolean fire(int x, int y, byte dir, byte baseDir) {
        // Cooldown is checked once per volley. After that, all pointCount bullets are fired even
        // if this volley uses up the last of the budget.
        if (!this.canFire()) {
            return false;
        }

        long angle;
        long fixedX = Fixed.toFixed(x);
        long fixedY = Fixed.toFixed(y);

        for (int i = 0; i < this.config.pointCount; i++) {
            angle = Fixed.toFixed(this.config.points[i]);

            if (dir !=  baseDir) {
                //mirror the angle
                angle = mirrorAngle(angle);
            }
            spawnBullet(fixedX, fixedY, angle);

            if (this.isCoolingDown()) {
                this.fired++;
            }
        }
        return true;
    }

    public void spawnBullet(long fixedX, long fixedY, long angle) {
        Tween tween = null;

        if (this.config.kind == 1) {
            PointTween c1 = new PointTween();
            c1.setPosition(fixedX, fixedY);

            c1.setFrom(Fixed.toFixed(this.config.x));
            c1.setTo(Fixed.toFixed(this.config.y));

            c1.setAngle(angle);
            tween = c1;

        } else if (this.config.kind == 2) {

            ParticleMotion f1 = new ParticleMotion();
            f1.setPosition(fixedX, fixedY);
            f1.setVelocity(Fixed.toFixed(this.config.x), angle);
            tween = f1;
        }

        AnimRecord anim = GameManager.getInstance().getAnimRecord(this.config.frame);

        UnitMover bullet = new UnitMover(this, anim);
        // sheetIndex is 1-based. 0 means the bullet keeps its default view.
        int pathIndex = anim.sheetIndex - 1;
        if (pathIndex >= 0) {
            bullet
                .setView(GameManager.getInstance().shotImages[pathIndex]
                    , GameManager.getInstance().shotSheets[pathIndex]);
        }

        int dir = 2;
        // Angles from ANGLE_90 to ANGLE_270 inclusive point left and get direction 1. All others
        // get 2.
        if (angle >= Tween.ANGLE_90 && angle <= Tween.ANGLE_270) {
            dir = 1;
        }

        // Each bullet takes the energy held when it spawns. Later calls to addEnergy do not change
        // bullets already fired.
        bullet.start(tween, this.energy, (byte) dir);
        GameManager.getInstance().addMover(bullet);
    }

    /**
     * 是否已经可以开火
     */
    private boolean canFire() {
        //No timer, always can shoot.
        if (!this.isCoolingDown()) { return true; }

        // With timer 6 and pointCount 3: fired 3 gives 1, so firing is allowed; fired 6 gives 0,
        // so it is blocked.
        if ((this.timer - this.fired) / this.config.pointCount > 0) {
            return true;
        }
        return false;
    }

    /**
     * 冷却
     */
    private boolean isCoolingDown() {
        if (this.timer < 0) {
            return false;
        }
        return true;
    }

    /**
     * Takes back one fired bullet from the cooldown count.
     */
    public void consumeShot() {
        // fired never drops below 0, and nothing is counted when there is no cooldown.
        if (this.isCoolingDown() && this.fired > 0) {
            this.fired--;
        }
    }

    /**
     * Mirrors an angle around the vertical axis (180 degrees minus the angle, wrapped).
     */
    public static long mirrorAngle(long angle) {
        long mirrored = Tween.ANGLE_180 - angle;
        // For example, ANGLE_270 gives -ANGLE_90, which wraps to ANGLE_270, keeping the result in
        // the range 0 to ANGLE_360.
        if (mirrored < 0) {
            mirrored += Tween.ANGLE_360;
        }
        return mirrored;
    }
}
