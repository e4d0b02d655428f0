/*
 * A plain holder for one touch event's action code and its x and y coordinates.
 */
package com.welberex;

/**
 * A touch event queued on the UI thread for the engine's next frame.
 */
public class TouchEventData {
	public int ActionCode;
	public float X;
	public float Y;

	public TouchEventData(int actionCode, float x, float y) {
		ActionCode = actionCode;
		X = x;
		Y = y;
	}
}
