/*
 * A plain holder for one key event's action code, key code and Unicode character.
 */
package com.welberex;

/**
 * A key event queued on the UI thread for the engine's next frame.
 */
public class KeyEventData {
	public int ActionCode;
	public int KeyCode;
	public int UniChar;

	public KeyEventData(int actionCode, int keyCode, int uniChar) {
		ActionCode = actionCode;
		KeyCode = keyCode;
		UniChar = uniChar;
	}
}
