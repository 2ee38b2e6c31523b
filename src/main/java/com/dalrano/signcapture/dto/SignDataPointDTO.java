/*
 * A mutable holder for one touch sample, filled through setters; only its timestamp is fixed when
 * the object is made.
 */
package com.dalrano.signcapture.dto;

/**
 * One recorded touch sample: position, pressure and the time it was made.
 */
public class SignDataPointDTO {

	private float xCoordinate;
	private float yCoordinate;
	private float pressure;
	/**
	 * Stamped with the wall-clock time at construction, not at any setter call, so a sample's time
	 * is when its object was created.
	 */
	private final long signTime = System.currentTimeMillis();

	public float getxCoordinate() {
		return xCoordinate;
	}

	public void setxCoordinate(float xCoordinate) {
		this.xCoordinate = xCoordinate;
	}

	public float getyCoordinate() {
		return yCoordinate;
	}

	public void setyCoordinate(float yCoordinate) {
		this.yCoordinate = yCoordinate;
	}

	public void setPressure(float pressure) {
		this.pressure = pressure;
	}

	public long getSignTime() {
		return signTime;
	}
}
