/*
 * Plays sound clips on a worker thread that drains a shared static event queue, each play event
 * naming a byte range inside one packed audio data file. Callers post play, stop, pause, resume,
 * pause-all, resume-all and set-volume events. The worker takes a MediaPlayer from a bounded free
 * pool, points it at that range and records it in the active list, keyed by file offset. The
 * worker, the completion callback and the query methods all move or read players under one shared
 * lock. Events wait in the queue until init starts the worker, and SetGameView must be called
 * before any play event is handled.
 */
package com.pelrovia.zge;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import com.welberex.GameView;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Queue;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Implement audio system using Google MediaPlayer
 */
public class AudioSystem extends Thread implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener  {

	/**
	 * The worker reads this only at the top of its outer loop, so clearing it does not wake a
	 * waiting worker. That worker exits after it handles the next batch of posted events.
	 */
	private boolean mIsRunning = false;	
	private Context mContext;
	/**
	 * Active players, one entry per started clip, all in the order they were added; lookups by
	 * offset take the first match.
	 */
	private static Vector<AudioEventStruct> mAudioEvents = new Vector<AudioEventStruct>();
	/**
	 * Unbounded queue of pending events whose own monitor also serves as the wait/notify lock
	 * between posters and the worker.
	 */
	private static LinkedBlockingQueue<AudioSystemEvent> mEvents = new LinkedBlockingQueue<AudioSystemEvent>();
	/**
	 * Guards mAudioEvents and mFreePlayersQueue across the worker, the completion callback and the
	 * public query methods.
	 */
	private static ReentrantLock mPlayersMapLock = new ReentrantLock();
	/**
	 * Each post method returns the value before its increment, so the first ID handed out is 0.
	 */
	private static int mLastSoundID = 0;
	private static int mMusicPlayerID = 0;
	private static int max_sounds_count = 10; 
	/**
	 * An ArrayBlockingQueue has a fixed capacity, so add throws IllegalStateException once it
	 * already holds max_sounds_count players.
	 */
	private static Queue<MediaPlayer> mFreePlayersQueue = new ArrayBlockingQueue<MediaPlayer>(max_sounds_count);
	private GameView m_gv;
	private int mDataFile;
    private AssetFileDescriptor dataFD;
    private FileDescriptor audio_fd;  
	
	public AudioSystem(Context _c)
	{
		mContext = _c;
	}
	
	/**
	 * The pool of max_sounds_count players is filled and the worker thread started only on the
	 * first call. Later calls return true without restarting, since a Thread can be started only
	 * once; after a shutdown they set the flag again, so the waiting worker goes on with its players.
	 */
	public boolean init()
	{
		if (!mIsRunning)
		{
			mIsRunning = true;

			if (getState() != Thread.State.NEW)
			{
				return true;
			}

			mFreePlayersQueue.clear();
	        for (int i = 0; i < max_sounds_count; i++)
			{
	        	mFreePlayersQueue.add(new MediaPlayer());
			}

			start();
			return true;
		} else {
			return true;
		}
	}
		
	/**
	 * A null argument replaces dataFD but leaves the previous audio_fd in place.
	 */
	public void SetDataFileDescriptor(AssetFileDescriptor _dataFD)
	{
		dataFD = _dataFD;
		
		if (dataFD != null)
		{			
			audio_fd = dataFD.getFileDescriptor();
		}
	}
	
	public void SetGameView(GameView _gv)
	{
		m_gv = _gv;
	}
	
	public void shutdown()
	{
		mIsRunning = false;
	}
	native void nativeInit();
	
	/**
	 * Ties one active player to the file offset that identifies its clip, and says whether
	 * completion should restart it.
	 */
	private class AudioEventStruct {
		public MediaPlayer mplayer;
		public Integer file_offset;
		public Boolean is_looped;
		
		public AudioEventStruct(MediaPlayer _mp, Integer _file_offset) {
			mplayer = _mp;
			file_offset = _file_offset;
			is_looped = false;
		}
	}
	
	/**
	 * _name is not read: every event gets the fixed offset 973 and size 2312.
	 */
	public static int postPlayEvent(int _type, String _name)
	{
		int soundID = mLastSoundID++;
		
		AudioSystemEvent a_evt = new AudioSystemEvent(_type, soundID, 973, 2312);
	
		
		try {
			mEvents.put(a_evt);
		    // Notifying under the queue's monitor pairs with the worker's isEmpty check under that
		    // same monitor.
		    synchronized (mEvents) { mEvents.notify(); }
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		return soundID;
	}
	
	/**
	 * _type 0 plays once and 1 loops. The worker adds _offset to the asset's start offset, so a
	 * start of 4096 and an offset of 100 read from byte 4196.
	 */
	public int postPlayEventNew(int _type, int _offset, int _size)
	{
		int soundID = mLastSoundID++;
		
		AudioSystemEvent a_evt = new AudioSystemEvent(_type, soundID, _offset, _size);
		
		try {
			mEvents.put(a_evt);
		    synchronized (mEvents) { mEvents.notify(); }
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		return soundID;
	}
	
	/**
	 * Linear search through the active list. The caller must hold mPlayersMapLock.
	 */
	AudioEventStruct GetEventStructByOffset(int _file_offset)
	{
		AudioEventStruct aeStruct = null;
		
		Enumeration<AudioEventStruct> iter = mAudioEvents.elements();

		while (iter.hasMoreElements()) 
		{
			AudioEventStruct next = iter.nextElement();
			// file_offset is unboxed here, so values are compared rather than Integer identities.
			if (next.file_offset == _file_offset)
			{
				aeStruct = next;
				break;
			}
		}			
		return aeStruct;
	}
	
	/**
	 * Returns true for any entry still in the active list, paused or not yet started ones
	 * included, until stop, eviction or completion removes it.
	 */
	public boolean IsSoundPlaying(int file_offset)
	{
		boolean res = false;
		
		mPlayersMapLock.lock();
		
		AudioEventStruct aeStruct = GetEventStructByOffset(file_offset);
		
		if (aeStruct != null)
		{
			res = true;
		}
		
		mPlayersMapLock.unlock();
		
		return res;
	}
	
	/**
	 * Type 9 sets this player's volume, and through sound_value the volume of every later play as
	 * well.
	 */
	public int postSetVolumeEvent(int _file_offset, double value)
	{
		int soundID = mLastSoundID++;
		
		AudioSystemEvent a_evt = new AudioSystemEvent(9, soundID, _file_offset, 0);
		a_evt.mValue = value;
		
		try {
			mEvents.put(a_evt);
		    synchronized (mEvents) { mEvents.notify(); }
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		return soundID;
	}
	
	/**
	 * Changes only the flag, and does so at once rather than through the queue. The player's own
	 * looping setting stays as it is, but the flag steers onCompletion and eviction.
	 */
	public void SetSoundLoop(int _file_offset, Boolean loop)
	{
		mPlayersMapLock.lock();
		
		AudioEventStruct aeStruct = GetEventStructByOffset(_file_offset);
		
		if (aeStruct != null)
		{
			aeStruct.is_looped = loop;
		}
		
		mPlayersMapLock.unlock();
	}
	
	public static void postCommandEvent(int _type, int _soundID)
	{
		AudioSystemEvent a_evt = new AudioSystemEvent(_type, _soundID, null);
				
		try {
			mEvents.put(a_evt);
		    synchronized (mEvents) { mEvents.notify(); }
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Called with the lock held when the pool is empty. If fewer than max_sounds_count players
	 * exist in all, it adds a new one; otherwise it evicts an active entry. Example: with 10
	 * active entries, all looped, the last one is evicted.
	 */
	private void FreeOneOfBusyPlayers()
	{
		if (mAudioEvents.size() + mFreePlayersQueue.size() < max_sounds_count)
		{
			mFreePlayersQueue.add(new MediaPlayer());
			return;
		}
		
		Enumeration<AudioEventStruct> iter = mAudioEvents.elements();
		
		while (iter.hasMoreElements()) 
		{
			AudioEventStruct aeStruct = iter.nextElement();
			
			// Prefers the first non-looped entry, and falls back to the last entry so that one
			// slot is always freed.
			if (!aeStruct.is_looped || aeStruct == mAudioEvents.lastElement())
			{
				
				aeStruct.mplayer.stop();
				aeStruct.mplayer.reset();
				// Removing during the enumeration is harmless because the method returns right
				// away.
				mAudioEvents.remove(aeStruct);

				mFreePlayersQueue.add(aeStruct.mplayer);
				
				return;
			}
		}			

	}
	
	/**
	 * While this is set, the worker drops every event except resume-all; they are discarded, not
	 * deferred.
	 */
	boolean audio_system_paused = false;
	

	/**
	 * The volume given to each newly started player: the last set-volume value, and 1.0 before
	 * any.
	 */
	private float sound_value = 1.0f;
	
	/**
	 * Each post puts the event in the queue, then notifies on its monitor. The worker waits only
	 * while the queue is empty, checked under that monitor, so no post between its drain and its
	 * wait is missed; it drains every queued event before waiting again.
	 */
	public void run() {
		
		while (mIsRunning)
		{				
			synchronized (mEvents) {
				try {
					// A spurious or interrupted wake-up does no harm: the drain loop finds nothing
					// and the outer loop waits again.
					if (mEvents.isEmpty())
					{
						mEvents.wait();
					}
				} catch (InterruptedException e) {
				}
			}
			
			while (!mEvents.isEmpty())
			{
			
				try {
					AudioSystemEvent evt = mEvents.take();
					
					
					if (audio_system_paused && evt.mType != 6)
					{
						// while paused, only the resume-all event is handled
						continue;
					}
					
					switch(evt.mType) {
					// play once / play looped
					case 0:
					case 1:
					
						AudioEventStruct aeStruct = null;
						
						mPlayersMapLock.lock();
									
						try {					
				   
				            AssetFileDescriptor afd = null;
				            FileDescriptor fd = null;
				       		MediaPlayer mp;
				            
				            // This guarantees the poll below gets a player, either a new one or an
				            // evicted one.
				            if (mFreePlayersQueue.isEmpty())
				            {      	
				            	FreeOneOfBusyPlayers();
				            }
				            
				            mp = mFreePlayersQueue.poll();
				            aeStruct = new AudioEventStruct(mp, evt.mOffset);
				            
				            // A fresh descriptor is fetched for each play and closed after
				            // setDataSource, so m_gv must already be set.
				            afd = m_gv.GetDataAudioFileDescriptor();
				            fd = afd.getFileDescriptor();					            
							
				            try
				            {   
				            	mp.reset();

				            	mp.setDataSource(fd, afd.getStartOffset() + evt.mOffset, evt.mSize);
				            }
				            catch (IllegalStateException e) {
								e.printStackTrace();
								
								// Resets and retries once when the player is in a state that
								// rejects setDataSource.
								mp.reset();
								
								mp.setDataSource(fd, afd.getStartOffset() + evt.mOffset, evt.mSize);
							}
				            finally
				            {
				            	afd.close();
				            }
							mp.setOnCompletionListener(this);
					
							mp.prepare();
							mp.setLooping(evt.mType == 1);
							
							// Mirrors the looping setting so that onCompletion and eviction can
							// see it.
							aeStruct.is_looped = (evt.mType == 1);
							aeStruct.mplayer.setVolume(sound_value, sound_value);
							
							mp.start();
						
						} catch (IOException e)	{
				            // Even on IOException, the finally block adds the entry, so the
				            // unstarted player stays active until stop or eviction frees it.
				            Log.w("Test", "Audio Not Found");
						} finally {
							if (aeStruct != null)
							{
								mAudioEvents.add(aeStruct);
							}
							mPlayersMapLock.unlock();
						}
						
						break;
					// stop
					case 2:
						
						mPlayersMapLock.lock();
						
						try {
							
							AudioEventStruct aeStruct1 = GetEventStructByOffset(evt.mOffset);
							
							if (aeStruct1 != null)
							{
								aeStruct1.mplayer.stop();
								aeStruct1.mplayer.reset();
								mAudioEvents.remove(aeStruct1);
								// The player is reset before it returns to the pool, so the next
								// play can set a new data source.
								mFreePlayersQueue.add(aeStruct1.mplayer);
							}
							
						} finally {
							mPlayersMapLock.unlock();
						}
						break;
					// pause
					case 3:

						mPlayersMapLock.lock();
						
						try {
							
							AudioEventStruct aeStruct1 = GetEventStructByOffset(evt.mOffset);
							
							if (aeStruct1 != null)
							{
								// The entry stays in the active list, so IsSoundPlaying still
								// reports it.
								aeStruct1.mplayer.pause();
							}
							
						} finally {
							mPlayersMapLock.unlock();
						}
						
						break;
						
					// resume
					case 4:

						mPlayersMapLock.lock();
						
						try {
							
							AudioEventStruct aeStruct2 = GetEventStructByOffset(evt.mOffset);
							
							if (aeStruct2 != null)
							{
								aeStruct2.mplayer.start();
							}
						} finally {
							mPlayersMapLock.unlock();
						}
						break;
						
					// pause all
					case 5:

						// The flag is set before the pausing, so any later events other than
						// resume-all are dropped.
						audio_system_paused = true;
						
						mPlayersMapLock.lock();
						
						try {							
							Enumeration<AudioEventStruct> iter = mAudioEvents.elements();
							
							while (iter.hasMoreElements()) 
							{
								AudioEventStruct aeStruct3 = iter.nextElement();
								
								aeStruct3.mplayer.pause();
							}			
						} finally {
							mPlayersMapLock.unlock();
						}
						break;
					// resume all
					case 6:
						
						audio_system_paused = false;
						
						mPlayersMapLock.lock();
						
						try {							
							Enumeration<AudioEventStruct> iter = mAudioEvents.elements();
							
							while (iter.hasMoreElements()) 
							{
								AudioEventStruct aeStruct4 = iter.nextElement();
								
								// Restarts every active entry, including those paused on their own
								// before the pause-all.
								aeStruct4.mplayer.start();
							}			
						} finally {
							mPlayersMapLock.unlock();
						}
						
						break;   
					// set volume
					case 9:
						
						mPlayersMapLock.lock();

						// Updated even when no entry matches the offset, so it still changes the
						// volume of later plays.
						sound_value = (float)evt.mValue;
											
						AudioEventStruct aeStruct5 = GetEventStructByOffset(evt.mOffset);
						
						if (aeStruct5 != null)
						{
							aeStruct5.mplayer.setVolume((float)evt.mValue, (float)evt.mValue);
						}
							
						mPlayersMapLock.unlock();
						break;
					}
				
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	@Override
	public void onCompletion(MediaPlayer mp) {
		AudioEventStruct aeStruct = null;
		mPlayersMapLock.lock();
		
		try {
			
			Enumeration<AudioEventStruct> iter = mAudioEvents.elements();

			while (iter.hasMoreElements()) 
			{
				AudioEventStruct next = iter.nextElement();
				if (next.mplayer == mp)
				{
					aeStruct = next;
					break;
				}
			}
			
			if (aeStruct != null)
			{		
				
				if (aeStruct.is_looped)
				{
					mp.start();
					mp.setLooping(true);
				}
				else
				{
					mp.stop();
					mp.reset();
					
					mAudioEvents.remove(aeStruct);
					mFreePlayersQueue.add(aeStruct.mplayer);
				}
			}
		} finally {
			mPlayersMapLock.unlock();
		}
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		
		Log.w("Test", "AUDIO ERROR LISTENER");
		
		return true;
	}
}
