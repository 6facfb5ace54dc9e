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
        this.timer += delta * this.config.pointCount;
    }

    /**
     * 重置计时器
     */
    public void resetTimer() {
        this.timer = (short) (this.config.flags * this.config.pointCount);
        this.fired = 0;
    }

    /**
     * Fires one bullet per configured angle from the given position.
     * Angles are mirrored when the two directions differ.
     *
     * @return false while the cannon is still cooling down
     */
    public boolean fire(int _move, int _draw, byte _defend, byte _drawAim) {
        if (!this.canFire()) {
            return false;
        }

        long _aim;
        long fix_move = Fixed.toFixed(_move);
        long fix_draw = Fixed.toFixed(_draw);

        for (int i = 0; i < this.config.pointCount; i++) {
            _aim = Fixed.toFixed(this.config.points[i]);

            if (_defend !=  _drawAim) {
                //mirror the angle
                _aim = timeSince(_aim);
            }
            spawnBullet(fix_move, fix_draw, _aim);

            if (this.isCoolingDown()) {
                this.fired++;
            }
        }
        return true;
    }

    public void spawnBullet(long fix_move, long fix_draw, long _aim) {
        Tween tween = null;

        if (this.config.kind == 1) {
            PointTween c1 = new PointTween();
            c1.setPosition(fix_move, fix_draw);

            c1.setFrom(Fixed.toFixed(this.config.x));
            c1.setTo(Fixed.toFixed(this.config.y));

            c1.setAngle(_aim);
            tween = c1;

        } else if (this.config.kind == 2) {

            ParticleMotion f1 = new ParticleMotion();
            f1.setPosition(fix_move, fix_draw);
            f1.setVelocity(Fixed.toFixed(this.config.x), _aim);
            tween = f1;
        }

        AnimRecord myStage = GameManager.getInstance().getAnimRecord(this.config.frame);

        UnitMover shotStage = new UnitMover(this, myStage);
        int endZone = myStage.sheetWidth - 1;
        if (endZone >= 0) {
            shotStage
                .setView(GameManager.getInstance().shotImages[endZone]
                    , GameManager.getInstance().shotSheets[endZone]);
        }

        int shotRegion = 2;
        if (_aim >= Tween.ANGLE_90 && _aim <= Tween.ANGLE_270) {
            shotRegion = 1;
        }

        shotStage.start(tween, this.energy, (byte) shotRegion);
        GameManager.getInstance().addMover(shotStage);
    }

    /**
     * 是否已经可以开火
     */
    private boolean canFire() {
        //No timer, always can shoot.
        if (!this.isCoolingDown()) { return true; }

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
        if (this.isCoolingDown() && this.fired > 0) {
            this.fired--;
        }
    }

    /**
     * Mirrors an angle around the vertical axis (180 degrees minus the angle, wrapped).
     */
    public static long timeSince(long truth) {
        long lie = Tween.ANGLE_180 - truth;
        if (lie < 0) {
            lie += Tween.ANGLE_360;
        }
        return lie;
    }
}
