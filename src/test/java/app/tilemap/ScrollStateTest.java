/*
 * Checks ScrollState's mapping between screen and local coordinates, how listener cameras follow a
 * moving one, and the eight-sample averaging of pushSmoothedY.
 */
package app.tilemap;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The camera: screen mapping, parallax listeners, smoothing. */
public class ScrollStateTest {

    @Test
    public void screenAndLocalCoordinatesMapBothWays() {
        ScrollState camera = new ScrollState(8, 4, 240, 320);
        camera.setPosition(100, 50);
        // The first two constructor values offset the screen: 130 - 100 + 8 = 38, and for y 60 -
        // 50 + 4 = 14; toLocalX reverses it, 38 - 8 + 100 = 130.
        assertEquals(38, camera.toScreenX(130));
        assertEquals(14, camera.toScreenY(60));
        assertEquals(130, camera.toLocalX(38));
    }

    @Test
    public void listenersFollowScaledByTheirScaleAndOnlyOnChange() {
        ScrollState camera = new ScrollState();
        ScrollState far = new ScrollState();
        far.setScale(2);
        ScrollState near = new ScrollState();
        near.setYEnabled(false);
        camera.addListener(far);
        camera.addListener(near);
        camera.moveX(10);
        camera.moveY(-8);
        // Scale 2 halves each move: 10 gives 5 and -8 gives -4; near has y disabled, so it takes
        // only x.
        assertEquals(5, far.getX());
        assertEquals(-4, far.getY());
        assertEquals(10, near.getX());
        assertEquals(0, near.getY());

        camera.setX(10); // no change, no notice
        camera.setPosition(10, -8);
        assertEquals(5, far.getX());
        // 0 is the x from before moveX, so setting an unchanged value leaves the old position
        // alone as well.
        assertEquals(0, camera.getOldX());
    }

    @Test
    public void smoothedYIsTheAverageOfTheLastEightSamples() {
        ScrollState camera = new ScrollState();
        camera.resetTo(0, 0);
        camera.pushSmoothedY(80);
        // After resetTo(0, 0) the other seven samples are 0, so 80 / 8 = 10.
        assertEquals(10, camera.getY());
        for (int i = 0; i < 7; i++) {
            camera.pushSmoothedY(80);
        }
        assertEquals(80, camera.getY());
        camera.pushSmoothedY(0);
        // Seven samples of 80 and one of 0: 560 / 8 = 70.
        assertEquals(70, camera.getY());
    }
}
