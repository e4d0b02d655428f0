/*
 * A plain record for one audio command: the type code, the sound's offset and size in
 * dataAudio.pack, and a double value. The second constructor takes the offset from soundID and
 * sets the size to 0, because a sound that is already playing needs no data range.
 */
package com.pelrovia.zge;

/**
 * One command for AudioSystem's worker: play once (0), play looped (1), stop (2), pause (3),
 * resume (4), pause all (5), resume all (6) or set volume (9).
 */
public class AudioSystemEvent {
	public int mType;
	/** Where the sound starts in dataAudio.pack; it also names the sound a command is for. */
	public int mOffset;
	public int mSize;
	public double mValue;

	public AudioSystemEvent(int type, int soundID, int offset, int size)
	{
		mType = type;
		mOffset = offset;
		mSize = size;
	}

	/**
	 * A command for a sound that is already playing: the engine names that sound by its offset,
	 * which comes here as soundID.
	 */
	public AudioSystemEvent(int type, int soundID, String name)
	{
		this(type, soundID, soundID, 0);
	}
}
