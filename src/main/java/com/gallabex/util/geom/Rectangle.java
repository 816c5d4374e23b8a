package com.gallabex.util.geom;

import java.io.Serializable;

/**
 * The width and height of a frame.
 */
public class Rectangle implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Distance width;
	private final Distance height;

	public Rectangle(Distance width, Distance height) {
		this.width = width;
		this.height = height;
	}

	public Distance getWidth() {
		return width;
	}

	public Distance getHeight() {
		return height;
	}

	/**
	 * @return the largest rectangle with this ratio of width to height that fits into this one;
	 *         the side that shrinks keeps its unit
	 */
	public Rectangle scaleDown(double widthToHeightRatio) {
		double widthMillimeters = width.toMillimeters();
		double heightMillimeters = height.toMillimeters();
		if (widthMillimeters > heightMillimeters * widthToHeightRatio) {
			return new Rectangle(width.withMillimeters(heightMillimeters * widthToHeightRatio), height);
		}
		return new Rectangle(width, height.withMillimeters(widthMillimeters / widthToHeightRatio));
	}
}
