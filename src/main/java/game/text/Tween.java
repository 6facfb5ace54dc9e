/*
 * Moves an output point toward a target along one of four axis directions. start sets cur to the
 * target and places the output distance away from it, on the side opposite the direction of
 * travel. Each step then moves both points by speed. Once the output reaches or passes the target,
 * it is snapped onto the target and finished is set. All coordinates are held as 16-bit shorts, so
 * the casts truncate larger inputs.
 */
package game.text;

public class Tween {

// the output point slides in along one direction until it reaches the target

private short x, y;

private short curX, curY;
private short outX, outY;

// target end point
private short targetX, targetY;

// starting distance of the output point from the target
private short distance;

private short speed;

private byte direction;

public Tween() {
    this.distance = 1;
    this.speed = 1;
    this.direction = 1;
}

public void setPosition(int x, int y) {
    this.x = (short) x;
    this.y = (short) y;
}

public int getX() {
    return this.x;
}

public int getY() {
    return this.y;
}

public void setTarget(int x, int y) {
    this.targetX = (short) x;
    this.targetY = (short) y;
}

public int getTargetX() {
    return this.targetX;
}

public int getTargetY() {
    return this.targetY;
}

public void setDirection(byte direction) {
    // 1 left, 2 right, 3 up, 4 down
    this.direction = direction;
}

public void setSpeed(int speed) {
    this.speed = (short) speed;
    // The check runs after the 16-bit cast, so an int whose low 16 bits read as negative, such as
    // 40000, is rejected too.
    if (this.speed < 0) {
        throw new IllegalArgumentException();
    }
}

public void setDistance(int distance) {
    this.distance = (short) distance;
    if (this.distance < 0) {
        throw new IllegalArgumentException();
    }
}

private void updateOutput() {
    int offsetX = 0;
    int offsetY = 0;
    // A direction outside 1 to 4 leaves both offsets at zero, so the output starts on the target,
    // and step then moves nothing and never sets finished.
    switch (this.direction) {
    case 1:
        // Travel is leftward, so the output starts to the right: target x 100 with distance 30
        // gives an output x of 130.
        offsetX = this.distance;
        break;
    case 2:
        offsetX = -this.distance;
        break;
    case 3:
        offsetY = this.distance;
        break;
    case 4:
        offsetY = -this.distance;
        break;
    }
    
    setCurX(this.targetX);
    setCurY(this.targetY);
    setOutX(this.curX + offsetX);
    setOutY(this.curY + offsetY);
}

private void setCurX(int curX) {
    this.curX = (short) curX;
}

private void setCurY(int curY) {
    this.curY = (short) curY;
}

private void setOutX(int outX) {
    this.outX = (short) outX;
}

private void setOutY(int outY) {
    this.outY = (short) outY;
}

public int getCurX() {
    return this.curX;
}

public int getCurY() {
    return this.curY;
}

public int getOutX() {
    return this.outX;
}

public int getOutY() {
    return this.outY;
}

/**
 * False until a step snaps the output onto the target; start clears it again for a new run.
 */
private boolean finished;

public void start() {
    updateOutput();
    this.finished = false;
}

public void step() {
    switch (this.direction) {
    case 1:
        stepLeft();
        break;
    case 2:
        stepRight();
        break;
    case 3:
        stepUp();
        break;
    case 4:
        stepDown();
        break;
    }
}

private void stepLeft() {
    setCurX(this.curX - this.speed);
    setOutX(this.outX - this.speed);
    
    // With output 130, target 100 and speed 8 the output goes 122, 114, 106, then 98 is snapped to
    // 100 and the run finishes on the fourth step. cur has no such snap and keeps shifting by
    // speed.
    if (this.outX <= this.targetX) {
        setOutX(this.targetX);
        this.finished = true;
    }
}

private void stepRight() {
    setCurX(this.curX + this.speed);
    setOutX(this.outX + this.speed);
    
    if (this.outX >= this.targetX) {
        setOutX(this.targetX);
        this.finished = true;
    }
}

private void stepUp() {
    setCurY(this.curY - this.speed);
    setOutY(this.outY - this.speed);
    
    if (this.outY <= this.targetY) {
        setOutY(this.targetY);
        this.finished = true;
    }
}

private void stepDown() {
    setCurY(this.curY + this.speed);
    setOutY(this.outY + this.speed);
    
    if (this.outY >= this.targetY) {
        setOutY(this.targetY);
        this.finished = true;
    }
}

public boolean isFinished() {
    return this.finished;
}

} // class
