package at.bravalia.anyline.core;

import org.opencv.core.Point;

/** Stand-in for the engine's square: four corners. */
public class Square {

    private final Point upLeft;
    private final Point upRight;
    private final Point downRight;
    private final Point downLeft;

    public Square(Point upLeft, Point upRight, Point downRight, Point downLeft) {
        this.upLeft = upLeft;
        this.upRight = upRight;
        this.downRight = downRight;
        this.downLeft = downLeft;
    }

    public Point upLeft() {
        return upLeft;
    }

    public Point upRight() {
        return upRight;
    }

    public Point downRight() {
        return downRight;
    }

    public Point downLeft() {
        return downLeft;
    }
}
