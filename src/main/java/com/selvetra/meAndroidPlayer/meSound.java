/*
 * Plays sounds loaded from APK assets, keyed by file name. Assets of at most 100 KB go into a
 * SoundPool with up to 8 streams. Larger ones go into a single MediaPlayer under the fixed id
 * MESOUND_MUSICID, so loading a new large asset replaces the previous one. One map turns file
 * names into sound ids, and another keeps each pool sound's latest stream id, which stop, pause
 * and resume act on. A file must be added with addSound before the other calls can find it. close
 * releases everything and rebuilds empty state, so the instance stays usable.
 */
package com.selvetra.meAndroidPlayer;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;

import java.util.HashMap;

public class meSound {
	private static final String TAG = "meSound";
	private static final int MAX_SIMULTANEOUS_STREAMS_DEFAULT = 8;
	private static final float SOUND_RATE = 1.0f;
	private static final int SOUND_PRIORITY = 1;
	
	private Context _context;
	
	private SoundPool _soundPool;
	private HashMap<String, Integer> _fileNameSoundIDMap;
	/**
	 * Each entry holds -1 until its sound is played; playSound then stores the stream id it gets
	 * back.
	 */
	private HashMap<Integer, Integer> _soundIDStreamIDMap;
	private final int INVALID_SOUND_ID = -1;
	private final int INVALID_STREAM_ID = -1;
	private final int MESOUND_MUSICID = 99999;
	/**
	 * Last volume given to the MediaPlayer, which onResume restores.
	 */
	float mediaPlayerVolume = 1.0f;
	
	private MediaPlayer   		_mediaPlayer = null; //seperate media player to play a big size sound.
	
	public meSound(Context context)
	{		
		_context = context;
		initData();
	}
	
	private void initData()
	{
		_soundIDStreamIDMap = new HashMap<Integer, Integer>();
		_soundPool = new SoundPool(MAX_SIMULTANEOUS_STREAMS_DEFAULT, AudioManager.STREAM_MUSIC, 0);
		_fileNameSoundIDMap = new HashMap<String, Integer>();
	}
	
	public int addSound(final String filename)
	{
		int soundID = INVALID_SOUND_ID;
		// A name that was already added returns its cached id without reloading. A failed load
		// (-1) is not recorded, so a later call tries again.
		if(_fileNameSoundIDMap.get(filename) != null)
		{
			soundID = _fileNameSoundIDMap.get(filename);
		}
		else
		{
			soundID = createSoundIdFromAsset(filename);
			if(soundID != INVALID_SOUND_ID)
			{
				_soundIDStreamIDMap.put(soundID, INVALID_STREAM_ID);
				_fileNameSoundIDMap.put(filename, soundID);
			}
		}
		
		return soundID;
	}
	
	public void removeSound(final String filename)
	{
		Integer soundID = _fileNameSoundIDMap.remove(filename);
		
		if(soundID != null)
		{
			// The large sound lives outside the pool, so it is released rather than unloaded.
			if( soundID == MESOUND_MUSICID)
			{
				if(this._mediaPlayer!=null) 
				{
					this._mediaPlayer.release();
					this._mediaPlayer = null;
				}
			}
			else
			{
				_soundPool.unload(soundID);
				_soundIDStreamIDMap.remove(soundID);
			}
		}
	}
	
	public void stopSound(final String filename)
	{
		Integer soundID = _fileNameSoundIDMap.get(filename);
		
		if(soundID != null)
		{
			if( soundID == MESOUND_MUSICID)
			{
				if(this._mediaPlayer!=null) 
					this._mediaPlayer.stop();
			}
			else
			{
				Integer streamID = _soundIDStreamIDMap.get(soundID);
				
				if(streamID != null && streamID != INVALID_STREAM_ID)
				{
					_soundPool.stop(streamID);
				}
			}
		}
	}
	
	public void resumeSound(final String filename)
	{
		Integer soundID = _fileNameSoundIDMap.get(filename);
		
		if(soundID != null)
		{
			if( soundID == MESOUND_MUSICID)
			{
				_mediaPlayer.start();
			}
			else
			{
				Integer streamID = _soundIDStreamIDMap.get(soundID);
				
				if(streamID != null && streamID != INVALID_STREAM_ID)
				{
					_soundPool.resume(streamID);
				}
			}
		}
	}
	
	public void onPause()
	{
		// Mutes rather than pauses, so the MediaPlayer keeps playing silently until onResume
		// restores mediaPlayerVolume.
		if(_mediaPlayer != null)
			_mediaPlayer.setVolume(0,0);
	}
	
	public void onResume()
	{
		if(_mediaPlayer != null)
			_mediaPlayer.setVolume(mediaPlayerVolume, mediaPlayerVolume);
	}
	
	public void pauseAllSound()
	{
		_mediaPlayer.pause();
	}
	
	public void pauseSound(final String filename)
	{
		Integer soundID = _fileNameSoundIDMap.get(filename);
		
		if(soundID != null)
		{
			if( soundID == MESOUND_MUSICID)
			{
				_mediaPlayer.pause();
			}
			else
			{
				Integer streamID = _soundIDStreamIDMap.get(soundID);
	
				if(streamID != null && streamID != INVALID_STREAM_ID)
				{
					_soundPool.pause(streamID);
				}
			}
		}
	}
	
	public void stopSound(final int soundID)
	{
		if( soundID == MESOUND_MUSICID)
		{
			_mediaPlayer.stop();
		}
		else
		{
			Integer streamID = _soundIDStreamIDMap.get(soundID);
			
			if(streamID != null && streamID != INVALID_STREAM_ID)
			{
				_soundPool.stop(streamID);
			}
		}
	}
	
	public void loopSound(final String filename, final int loop) 
	{
		Integer soundID = _fileNameSoundIDMap.get(filename);
		
		if(soundID != null)
		{
			if( soundID == MESOUND_MUSICID)
			{
				// Here a loop value of 1 turns looping on, unlike playSound, where -1 does.
				if(loop == 1)
					_mediaPlayer.setLooping(true);
				else 
					_mediaPlayer.setLooping(false);
			}
		}
	}
	
	public void playSound(final String filename, final float volume, final int loop) 
	{
		Integer soundID = _fileNameSoundIDMap.get(filename);

        if (soundID != null) 
        {
        	if( soundID == MESOUND_MUSICID)
        	{	
        		try
        		{
        			// The player is prepared on every play; a failure is logged and start is still
        			// attempted.
        			_mediaPlayer.prepare();
        		}
        		catch (Exception e) 
    			{
    				Log.e(TAG, "error: " + e.getMessage(), e);
    			}
        		
        		_mediaPlayer.start();
        		_mediaPlayer.setVolume(volume, volume);
        		mediaPlayerVolume = volume;
        		// For the MediaPlayer, -1 loops and any other value plays once. For the pool, loop
        		// goes straight to SoundPool.play, where -1 loops forever and n repeats n more
        		// times.
        		if(loop == -1)
        			_mediaPlayer.setLooping(true);
    			else 
    				_mediaPlayer.setLooping(false);
        	}
        	else if(soundID != null)
    		{
    			// Stopping the previous stream first keeps at most one stream per sound, so the
    			// stored stream id stays current.
    			stopSound(soundID);
    			int streamID = _soundPool.play(soundID,  volume, volume,      SOUND_PRIORITY,  loop,      		SOUND_RATE);
    			_soundIDStreamIDMap.put(soundID, streamID);
    		}
        }
    }
	
	public void close()
	{
		_soundPool.release();
		_fileNameSoundIDMap.clear();
		_soundIDStreamIDMap.clear();
		
		if(this._mediaPlayer!=null) 
		{
			this._mediaPlayer.release();
			this._mediaPlayer = null;
		}
		
		// Rebuilds the pool and maps released above, so sounds can be added again after close.
		initData();
	}
	
	public int createSoundIdFromAsset(final String path)
	{
		int id = INVALID_SOUND_ID;
		try
		{
			AssetFileDescriptor  assetFileDescritor = _context.getAssets().openFd(path);
			
			// 1024 * 100 is 102,400 bytes, so a 150,000-byte asset goes to the MediaPlayer and a
			// 40,000-byte one goes to the pool.
			if(assetFileDescritor.getLength() > 1024 * 100)
			{
				//load mediaplayer
				if(this._mediaPlayer != null) 
				{
					this._mediaPlayer.release();
					// Drops the file name mapped to the old large sound, since that id now belongs
					// to the new player.
					_fileNameSoundIDMap.values().remove(MESOUND_MUSICID);
				}
				
				this._mediaPlayer = new MediaPlayer();
				id = MESOUND_MUSICID;
				this._mediaPlayer.setDataSource(assetFileDescritor.getFileDescriptor(), assetFileDescritor.getStartOffset(), assetFileDescritor.getLength());
			}
			else
			{	
				//load SoundPool
				id = _soundPool.load(assetFileDescritor,  SOUND_PRIORITY);
			}
			assetFileDescritor.close();
		}
		catch (Exception e) 
		{
			// openFd fails for a missing or compressed asset; the error is logged and -1 is
			// returned.
			Log.e(TAG, "error: " + e.getMessage(), e);
		}
		return id;
	}
}
