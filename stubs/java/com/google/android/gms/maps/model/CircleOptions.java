/*
 * Stand-in for Google Play services' maps CircleOptions: a ring of a radius in metres around a
 * centre; the map keeps the options it was given.
 */
package com.google.android.gms.maps.model;

public final class CircleOptions {

	private LatLng mCenter;
	private double mRadius;
	private int mStrokeColor = 0xff000000;

	public CircleOptions center(LatLng center) {
		mCenter = center;
		return this;
	}

	/** @param radius in metres */
	public CircleOptions radius(double radius) {
		mRadius = radius;
		return this;
	}

	public CircleOptions strokeColor(int color) {
		mStrokeColor = color;
		return this;
	}

	public LatLng getCenter() {
		return mCenter;
	}

	public double getRadius() {
		return mRadius;
	}

	public int getStrokeColor() {
		return mStrokeColor;
	}
}
