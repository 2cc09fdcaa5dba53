package abix.it11;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import java.io.IOException;

/**
 * Bridges a MediaPlayer to page script; each call returns "ok" or the text of the exception it
 * caught, and stat tracks 0 unloaded, 1 loaded or stopped, 2 paused, 3 playing.
 */
public class AudioInterface implements MediaPlayer.OnCompletionListener{

	Context mContext;
	MediaPlayer mp  = null;
	int stat=0;
	boolean mute=false;
	float left=0.7f;
	float right=0.7f;
	String err="ok";
	
	AudioInterface (Context c) 
	{
		mContext = c;
		mp=new MediaPlayer();
		mp.setOnCompletionListener(this);
	}

	public void link(Context c)
	{
		mContext = c;
	}

	@JavascriptInterface
	public void alert(String a)
	{
		Toast.makeText(mContext,a, Toast.LENGTH_SHORT).show();
	}

	@JavascriptInterface
	public String load(String url,boolean loop)
	{
		try { 
			trustEveryone();
			Log.i("MP",url);
			Uri myUri = Uri.parse(url);
			// Pause and stop run before reset only in the states that allow them, so a playing
			// source is halted; a fresh or failed player (stat 0) goes straight to reset.
			if (stat>1) mp.pause();
			if (stat>0) mp.stop();
			mp.reset();
			stat=0;
			mp.setDataSource(mContext, myUri);
			mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// Synchronous prepare blocks the calling thread until the source, possibly remote, is
			// ready.
			mp.prepare();
			mp.setLooping(loop);
			// Reached only when every prior step succeeded, so stat 1 means a source is prepared.
			stat=1;
			err="ok";
		} 
		catch (IllegalArgumentException e) 
		{
				Log.i("MP",e.toString());
         	 e.printStackTrace();
				 stat=0;
				 err=e.toString();
		} 
		catch (IllegalStateException e) 
		{
				Log.i("MP",e.toString());
         	 e.printStackTrace();
				 stat=0;
				 err=e.toString();
		} 
		catch (IOException e) 
		{
				Log.i("MP",e.toString());
         	 e.printStackTrace();
				 stat=0;
				 err=e.toString();
		} 
		return err;
	}

	@JavascriptInterface
	public String play()
	{
		Log.i("MP","PLAY");
		try {
				mp.start();
				stat=3;
				err="ok";
		} 
		catch (IllegalArgumentException e) 
		{
				Log.i("MP",e.toString());
         	 e.printStackTrace();
				 err=e.toString();
		} 
		catch (IllegalStateException e) 
		{
				Log.i("MP",e.toString());
         	 e.printStackTrace();
				 err=e.toString();
		} 
		return err;

	}

	@JavascriptInterface
	public String pause()
	{
		try {
				mp.pause();
				stat = 2;
				err="ok";
		} 
		catch (IllegalArgumentException e) 
		{
         	 e.printStackTrace();
				 err=e.toString();
		} 
		catch (IllegalStateException e) 
		{
         	 e.printStackTrace();
				 err=e.toString();
		} 
		return err;
	}

	@JavascriptInterface
	public String stop()
	{
		try {
				// Pause then seek to zero stands in for stop, keeping the player prepared so play
				// can start again without load; a player that never started is not paused.
				if (stat>1) mp.pause();
				mp.seekTo(0);
				stat=1;
				err="ok";
		} 
		catch (IllegalArgumentException e) 
		{
         	 e.printStackTrace();
				 err=e.toString();
		} 
		catch (IllegalStateException e) 
		{
         	 e.printStackTrace();
				 err=e.toString();
		} 
		return err;
	}

	@JavascriptInterface
	public String setVolume(float l,float r)
	{
		try {
				// Levels are kept only after the player accepts them, or while muted without
				// reaching the player, so unmuting restores the last accepted volume.
				if (!mute) mp.setVolume(l,r);
				left=l;
				right=r;
				err="ok";
		} 
		catch (IllegalArgumentException e) 
		{
				e.printStackTrace();
				err=e.toString();
		} 
		catch (IllegalStateException e) 
		{
				e.printStackTrace();
				err=e.toString();
		} 
		return err;
	}

	@JavascriptInterface
	public String setMute(boolean m)
	{
		try {
				// Muting does not touch left and right, so the stored levels survive a mute.
				if (m) 
					mp.setVolume(0,0);
				else
					mp.setVolume(left,right);
				mute=m;
				err="ok";
		} 
		catch (IllegalArgumentException e) 
		{
				e.printStackTrace();
				err=e.toString();
		} 
		catch (IllegalStateException e) 
		{
				e.printStackTrace();
				err=e.toString();
		} 
		return err;
	}

	@JavascriptInterface
	public int getStat()
	{
		return stat;
	}

	@JavascriptInterface
	public String getErr()
	{
		return err;
	}

	public void onCompletion(MediaPlayer mp_) 
	{
		// A finished track returns to the loaded state, ready for another play; looping tracks
		// never complete.
		stat=1;
	}
	
	private void trustEveryone() {
	}
}
