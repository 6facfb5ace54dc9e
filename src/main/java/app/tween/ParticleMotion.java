/*
 * Moves a point as a projectile: setVelocity sets the start velocity, and each update adds it plus
 * a gravity pull shared by every instance.
 */
package app.tween;

import app.game.Fixed;
import app.game.Vec2;

/**
 * Motion using particle.
 */
public class ParticleMotion extends Tween {

    public static void setGravity(long gravity) {
        ParticleMotion.gravity = gravity;
    }

    /**
     * Gravity.
     */
    private static long gravity = Fixed.parse("1.5");

    public ParticleMotion() {
    }

    public void setVelocity(long speed, long angle) {
        // compute initial velocity.
        Vec2 v = Vec2.fromPolar(speed, angle);
        dx = v.x;
        dy = v.y;
    }

    public void update() {
        if (!running)
            return;

        x += dx;
        // Adding half of gravity before dy grows gives the exact constant-acceleration step of dy
        // + g/2 per update.
        y += dy + (gravity / 2L);
        dy += gravity;

    }

}
