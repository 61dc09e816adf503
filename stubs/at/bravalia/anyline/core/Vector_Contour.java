package at.bravalia.anyline.core;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Point;

/** Stand-in for the engine's contour list: each contour is its points. */
public class Vector_Contour extends ArrayList<List<Point>> {
}
