/*
 * Plays sounds from URLs on a fixed pool of MediaPlayer slots. Each request gets a new media id at
 * once, while the player is set up on a background thread. While an id is active it maps to its
 * player, and stop, destroy, player errors and completion all end in releaseMediaId, which returns
 * the slot for the next request. cacheSound copies a sound into the app cache ahead of time;
 * playAudio reads that file first and otherwise falls back to assets or streaming. Callbacks go
 * through an internal listener that tracks remaining repeat counts before forwarding to the
 * optional external listener.
 */
package com.evvivo.architect;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import com.evvivo.tools.ImageUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.util.ByteArrayBuffer;

class SoundManager implements ISoundManager {

	private static final String TAG = SoundManager.class.getSimpleName();

	/**
	 * One MediaPlayer per slot index, created on first use. Later plays in the slot reset and
	 * reuse it, and only destroyAll releases it.
	 */
	private final MediaPlayer players[];

	/**
	 * Slot indexes not bound to any media id. playAudio takes the first entry; releaseMediaId and
	 * the setup failure path add slots back.
	 */
	private final List<Integer> freePlayers;
	/**
	 * Incremented before use, so the first id handed out is 1.
	 */
	private int nextMediaId;
	/**
	 * Every id started for a URL, used only by destroyAudio. Stop and completion leave ids here;
	 * destroyAudio drops the whole entry.
	 */
	private final Map<String, List<Integer>> url2mediaIds;
	/**
	 * URL to the absolute path of the temp file written by cacheSound. Entries are never removed
	 * in this class.
	 */
	private final Map<String,String> url2cachedFilename;
	/**
	 * Ids started and not yet completed or released. A paused id stays here, so resumeAll restarts
	 * it too.
	 */
	private final List<Integer> playingMediaIds;
	/**
	 * An id present here still owns its slot. The map also serves as the main lock for player
	 * state.
	 */
	private final Map<Integer, MediaPlayer> mediaId2mediaPlayer = new HashMap<Integer, MediaPlayer>();
	private final Activity activity;

	/**
	 * Requests beyond this many simultaneously held slots fail with an error callback instead of
	 * playing.
	 */
	private final int MAX_POOL_SIZE = 15;



	/**
	 * May be null; every forward in soundActionListener checks it first.
	 */
	private final ISoundActionListener externalListener;




	//this is a workaround for using mediaplayer with infinite loop cause then we always fire on stopped
	private final HashMap<Integer, Integer> mediaId2playtimes;

	/**
	 * True only while onSoundStartsPlaying has recorded more than zero plays left for this id.
	 */
	private boolean doPlayAgain(final int mediaId){
		return (getRemainingPlaytimes(mediaId)>0);
	}

	/**
	 * Returns 0 for ids with no entry, which covers single plays, infinite loops and the last play
	 * of a counted loop.
	 */
	private int getRemainingPlaytimes(final int mediaId){
		if(mediaId2playtimes!=null && mediaId2playtimes.containsKey(mediaId)){
			return mediaId2playtimes.get(mediaId);
		}else{
			return 0;
		}
	}


	public SoundManager(final Activity activity, final ISoundActionListener externalListener){
		this.activity = activity;
		this.externalListener = externalListener;
		players = new MediaPlayer[MAX_POOL_SIZE];
		freePlayers = new ArrayList<Integer>();
		nextMediaId = 0;
		url2mediaIds = new HashMap<String, List<Integer>>();
		url2cachedFilename = new HashMap<String, String>();
		playingMediaIds = new ArrayList<Integer>();



		//fill pool with free player slots, the MediaPlayers are created lazily
		for(int i=0; i<players.length; i++){
			freePlayers.add(i);
		}
		mediaId2playtimes = new HashMap<Integer, Integer>();
	}

	@Override
	public int playAudio(final String url) {
		// A count of 1 records 0 plays left, so the sound plays once and then finishes.
		return playAudio(url, 1);
	}



	@Override
	public int playAudioInfiniteLoop(final String url) {
		// -1 switches on the player's own looping, and no play count is recorded.
		return playAudio(url, -1);
	}

	@Override
	public int playAudioLoop(String url, int loopCount) {
		// loopCount is the total number of plays, each under a new id. For 3: the first id records
		// 2 left, its completion starts an id with 2 (records 1), then one with 1 (records 0), and
		// that completion reaches the external listener. A count of 0 still plays once.
		return playAudio(url, loopCount);
	}

	@Override
	public void stopAudio(final int id) {

		// Unknown or already released ids do nothing, because modifyMediaPlayer skips them.
		modifyMediaPlayer(id, new PlayerStrategy() {
			@Override
			protected void modify(final MediaPlayer player) {
				if (player.isPlaying()){
					player.stop();
				}
				
				// The slot index is found by searching the pool for this player instance.
				releaseMediaId(id, Arrays.asList(players).indexOf(player));
			}


		});
	}

	@Override
	public void pauseAudio(final int id) {
		// The id stays in playingMediaIds, so resumeAll restarts a sound paused here.
		modifyMediaPlayer(id, new PlayerStrategy() {
			@Override
			protected void modify(final MediaPlayer player) {				
				if(player.isPlaying()){
					player.pause();
				}
			}
		});
	}

	@Override
	public void resumeAudio(final int id) {
		modifyMediaPlayer(id, new PlayerStrategy() {
			@Override
			protected void modify(final MediaPlayer player) {				
				// start() is only called when the player is not already playing.
				if(!player.isPlaying()){
					player.start();
				}
			}
		});

	}

	/**
	 * Runs the strategy while holding the mapping lock, so it cannot interleave with a release
	 * from completion, error or destroyAudio. If the id is not mapped, nothing happens.
	 */
	private void modifyMediaPlayer(final int id, final PlayerStrategy strategy){
		synchronized (mediaId2mediaPlayer) {
			MediaPlayer mp = null;
			if (mediaId2mediaPlayer == null) {
				mp = null;
				return;
			} else {
				mp=mediaId2mediaPlayer.get(id);
			}

			if(mp!=null){
				strategy.modify(mp);
			}
		}
	}

	/**
	 * Drops the id and gives its player's slot back to the pool. Only the call that still finds
	 * the id mapped frees the slot, so a stop, an error and a completion of one sound free it once.
	 */
	private void releaseMediaId(final Integer id, final int playerSlot){
		synchronized (mediaId2mediaPlayer) {
			playingMediaIds.remove(id);
			if(mediaId2mediaPlayer.remove(id)!=null){
				synchronized (freePlayers) {
					freePlayers.add(playerSlot);
				}
			}
		}
	}

	/**
	 * One action on a player, always run under modifyMediaPlayer's lock.
	 */
	private abstract static class PlayerStrategy{
		protected abstract void modify(MediaPlayer player);
	}

	/**
	 * Returns the new id before the player exists. Setup runs on a new thread, so a stop or pause
	 * that arrives before setup maps the id finds nothing and does nothing.
	 */
	private synchronized int playAudio(final String url, final int loops){
		nextMediaId++;
		final Integer recentMediaId = nextMediaId;

		synchronized (recentMediaId) {

			Runnable playerTask = new Runnable() {
				public void run() {
					// Both locks are held through setup, including the blocking prepare. Other
					// player operations wait until this sound has started or failed.
					synchronized (mediaId2mediaPlayer) {

						synchronized (freePlayers) {
							Integer takenPlayerId = null;

							try{
								if(freePlayers.size()>0){

									// A reused player is reset to the idle state so that
									// setDataSource can be called on it again.
									if(players[freePlayers.get(0)]==null){
										players[freePlayers.get(0)] = new MediaPlayer();	
									}else{

										players[freePlayers.get(0)].reset();
									}

									final Integer recentPlayerId = freePlayers.get(0);
									final MediaPlayer player = players[recentPlayerId];
									// recentPlayerId is an Integer, so this removes the slot by
									// value rather than by position.
									freePlayers.remove(recentPlayerId);
									// Lets the catch block return the slot if a later step throws.
									takenPlayerId = recentPlayerId;




									boolean hasCache = false;

									//try playing file from cache

									if(url2cachedFilename.containsKey(url)){
										String filename;
										
										try{ 
											filename = url2cachedFilename.get(url);
											File cacheFile = new File(filename);
											FileInputStream ins = null;
											// If the cached file is missing or any step throws,
											// hasCache stays false and the sound loads from its
											// URL instead.
											if(cacheFile.exists() && cacheFile.isFile()){
												ins = new FileInputStream(cacheFile);
												player.setDataSource(ins.getFD());
												// The player has taken the descriptor by then, so
												// the stream can be closed.
												ins.close();
												hasCache=true;
											}
										}catch(final Exception e){
											e.printStackTrace();
										}
									}

									//if not hasCache, try streaming if it is remote
									if(!hasCache){

										// A string without a protocol makes the URL constructor
										// throw, and the catch reports it as a sound error.
										URL netURL = new URL(url);
										if(ImageUtil.isLocalFile(netURL)){
											// Local URLs are opened from the APK assets, using the
											// path that follows /android_asset/.
											final AssetFileDescriptor fd = activity.getAssets().openFd( getFileName(netURL.toString()) );
											player.setDataSource( fd.getFileDescriptor(),fd.getStartOffset(),fd.getLength());
											fd.close();
										}else{
											// Any other URL is handed to the player as is, for
											// streaming.
											player.setDataSource(url);
										}
									}


									// Only a negative count turns on looping. Positive counts
									// replay through the completion listener instead.
									player.setLooping(loops<0);					
									player.prepare();
									// The id is mapped only after prepare succeeds, so stop and
									// pause cannot reach a player that is still being set up.
									mediaId2mediaPlayer.put(recentMediaId, player);

									if(!url2mediaIds.containsKey(url)){
										url2mediaIds.put(url, new ArrayList<Integer>());
									}
									url2mediaIds.get(url).add(recentMediaId);					
									player.start();

									//infinite loops are marked with -1 and need no play count
									if(loops>=0){
										// Passes plays left, not total plays. With loops 3 this
										// records 2.
										soundActionListener.onSoundStartsPlaying(url, recentMediaId, loops-1);
									}

									playingMediaIds.add(recentMediaId);

									player.setOnErrorListener(new MediaPlayer.OnErrorListener() {

										@Override
										public boolean onError(final MediaPlayer mp, final int what, final int extra) {
											// On error the id is dropped, the slot goes back to
											// the pool and the player is reset.
											synchronized (mediaId2mediaPlayer) {
												// releaseMediaId frees the slot only if the id is
												// still mapped, so an earlier stop does not free it
												// a second time.
												releaseMediaId(recentMediaId, recentPlayerId);
												mp.reset();
												activity.runOnUiThread(new Runnable() {

													@Override
													public void run() {
														soundActionListener.onSoundError(url, recentMediaId, what+", "+extra);													
													}
												});

												
												
											}

											// Returning true tells MediaPlayer the error was
											// handled, so the completion listener is not called as
											// well.
											return true;
										}
									});

									player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

										@Override
										public void onCompletion(MediaPlayer mp) {
											// The listener drops the id and returns the slot,
											// then starts a replay if one is due.
											synchronized (mediaId2mediaPlayer) {												
												// The slot is released later, by
												// onSoundFinishedPlaying on the UI thread.
												playingMediaIds.remove(recentMediaId);
												
												
												activity.runOnUiThread(new Runnable() {
													
													@Override
													public void run() {
														// The third argument is the slot index, which
														// onSoundFinishedPlaying needs to release the slot.
														soundActionListener.onSoundFinishedPlaying(url, recentMediaId, recentPlayerId);												
													}
												});
											}
										}
									});

								}else{
									// The pool is exhausted. takenPlayerId is still null, so the
									// catch returns no slot and only reports the message.
									throw new IOException("Too many mediaplayers in use");
								}

							}catch(final Exception e){								
								e.printStackTrace();								
								// Only a slot actually taken by this request is returned to the
								// pool.
								if(takenPlayerId!=null){
									mediaId2mediaPlayer.remove(recentMediaId);
									freePlayers.add(takenPlayerId);
								}
								// This error callback runs on the worker thread, unlike the player
								// error listener, which posts to the UI thread.
								soundActionListener.onSoundError(url, recentMediaId, e.getMessage());
							}
						}
					}
				}
			};
			// Each request gets its own thread, and the locks then run these threads one after
			// another.
			new Thread(playerTask).start();
		}
		return recentMediaId;

	}

	private String getFileName(String url){

		if(url.contains("/android_asset/")){
			url = url.substring(url.indexOf("/android_asset/")+"/android_asset/".length());
		}
		return url;

	};

	@Override
	public void destroyAudio(final String url) {
		synchronized (mediaId2mediaPlayer) {
			MediaPlayer player = null;
			// Stops and resets every still-mapped player started for this URL, frees their slots
			// and forgets the URL's ids. Ids that were already released are skipped by the null
			// check.
			if(url2mediaIds!=null && url2mediaIds.containsKey(url) && url2mediaIds.get(url)!=null){

				for(final Integer id:url2mediaIds.get(url)){

					player=mediaId2mediaPlayer.get(id);

					if(player!=null){
						if(player.isPlaying()){
							player.stop();
						}					
						player.reset();
						releaseMediaId(id, Arrays.asList(players).indexOf(player));
					}
				}
				url2mediaIds.remove(url);
			}
		}

	}

	@Override
	public void resumeAll() {

		synchronized (mediaId2mediaPlayer) {

			MediaPlayer player;
			// Restarts every tracked player that is not playing, including sounds paused one by
			// one with pauseAudio.
			for(Integer id:playingMediaIds){

				player=mediaId2mediaPlayer.get(id);
				if(player!=null && !player.isPlaying()){
					player.start();
					
				}
			}

		}		
	}

	@Override
	public void pauseAll() {
		synchronized (mediaId2mediaPlayer) {
			MediaPlayer player;
			for(Integer id:playingMediaIds){

				player=mediaId2mediaPlayer.get(id);
				if(player!=null && player.isPlaying()){
					player.pause();
						
				}
			}
		}
	}

	/**
	 * Number of cache downloads counted as running.
	 */
	private Integer cacheWorkingJobs = 0;
	private static final int CACHE_MAX_WORKING_JOBS = 3;
	private final List<Runnable> cacheWorkQueue = new ArrayList<Runnable>();

	/**
	 * Runs at the end of every cache task, whether it succeeded or failed, and starts the oldest
	 * queued task.
	 */
	private void soundLoaded(){
		synchronized (cacheWorkingJobs) {
			synchronized (cacheWorkQueue) {
				
				cacheWorkingJobs--;
				if(cacheWorkQueue.size()>0){					
					final Runnable task = cacheWorkQueue.get(0);
					new Thread(task).start();
					cacheWorkQueue.remove(0);
				}
			}
		}
	}
	
	/**
	 * The comparison uses greater-than, so counts 0 to 3 each start right away and reach 4. The
	 * fifth concurrent request sees 4 > 3 and is queued.
	 */
	private void loadSound(final Runnable task){
		synchronized (cacheWorkingJobs) {
			synchronized (cacheWorkQueue) {
				if(cacheWorkingJobs>CACHE_MAX_WORKING_JOBS){
					cacheWorkQueue.add(task);
				}else{
					cacheWorkingJobs++;
					new Thread(task).start();
				}
			}
			
		}
	}
	
	@Override
	public synchronized void cacheSound(final String url) {
		Log.i(TAG, "cache Sound: "+url);
		loadSound(new Runnable() {
			
			@Override
			public void run() {
				try{

					//copy stream
					String tmpFilename = File.createTempFile(String.valueOf(System.currentTimeMillis()), ".tmp", activity.getCacheDir()).getAbsolutePath();


					File localFile = new File(tmpFilename);
					URL soundUrl = new URL(url);
					InputStream ins = null;

					// Local URLs are read from APK assets. Any other URL is opened through a URL
					// connection.
					if(ImageUtil.isLocalFile(soundUrl)){
						ins = getLocalFilestream(activity, soundUrl.toString());
					}else{
						URLConnection ucon = soundUrl.openConnection();          
						ins = ucon.getInputStream();
					}

					BufferedInputStream bis = new BufferedInputStream(ins);
					ByteArrayBuffer baf = new ByteArrayBuffer(50);
					int current = 0;
					// Reads one byte at a time through the buffered stream into a buffer that
					// starts at 50 bytes and grows.
					while ((current = bis.read()) != -1) {
						baf.append((byte) current);
					}
					bis.close();
					FileOutputStream fos = new FileOutputStream(localFile);
					fos.write(baf.toByteArray());
					fos.close();
					
					synchronized (mediaId2mediaPlayer) {
						// Written under the main lock because playAudio reads this map while
						// holding that lock.
						url2cachedFilename.put(url, tmpFilename);				
					}
					soundActionListener.onSoundFinishedLoading(url);
				}catch(final Exception e){
					soundActionListener.onSoundError(url, -1, e.getMessage());
				}
				
				// Sits outside the try block, so a failed download still lets the queue move on.
				soundLoaded();
				
				
			}
		});
	}



	/**
	 * Strips the path the same way getFileName does, but returns an open asset stream instead of a
	 * name.
	 */
	private InputStream getLocalFilestream(Context c, String url) throws IOException{
		if(url.contains("/android_asset/")){
			url = url.substring(url.indexOf("/android_asset/")+"/android_asset/".length());
		}
		return c.getAssets().open(url);
	}


	/**
	 * Every playback and cache callback passes through this listener, which keeps repeat counts
	 * and then forwards to externalListener.
	 */
	private final ISoundActionListener soundActionListener = new ISoundActionListener() {

		@Override
		public void onSoundFinishedPlaying(final String url, final int mediaId, final int playerSlot) {


			// Reads the remaining count before the slot is released. The replay below starts a new
			// id with that count as its total.
			final boolean playAgain = doPlayAgain(mediaId);
			releaseMediaId(mediaId, playerSlot);

			if(playAgain){
				// During a counted loop the external listener gets onSoundStartsPlaying for each
				// new id and onSoundFinishedPlaying only after the last play.
				playAudio(url, getRemainingPlaytimes(mediaId));
			}else{
				if(externalListener!=null){
					externalListener.onSoundFinishedPlaying(url, mediaId, playerSlot);
				}
			}
		}

		@Override
		public void onSoundFinishedLoading(final String url) {
			if(externalListener!=null){
				externalListener.onSoundFinishedLoading(url);
			}					
		}

		@Override
		public void onSoundError(final String url, final int mediaId, final String error) {		
			if(externalListener!=null){
				externalListener.onSoundError(url, mediaId, error);
			}					
		}

		@Override
		public void onSoundStartsPlaying(final String url, final int mediaId, final int numberPlaysLeft) {
			// Replaces any earlier entry for the id. Only positive counts are stored, so 0 and -1
			// leave no entry.
			synchronized(mediaId2playtimes) {
				if(mediaId2playtimes.containsKey(mediaId)){
					mediaId2playtimes.remove(mediaId);
				}
				if(numberPlaysLeft>0){
					mediaId2playtimes.put(mediaId, numberPlaysLeft);
				}
			}
			
			if(externalListener!=null){
				externalListener.onSoundStartsPlaying(url, mediaId, numberPlaysLeft);
			}					
		}
	};

	/**
	 * Releases every player created so far and clears the id map and the free slot list. After
	 * this, playAudio finds no free slot and reports an error.
	 */
	@Override
	public void destroyAll() {


		if(players!=null){
			synchronized(players){
				for(int i=0; i<players.length; i++){
					if(players[i]!=null){
						if(players[i].isPlaying()){							
							players[i].stop();
						}
						players[i].release();								
					}
				}
			}
		}
		if(mediaId2mediaPlayer!=null){
			synchronized (mediaId2mediaPlayer) {
				mediaId2mediaPlayer.clear();
			}
		}
		if(freePlayers!=null){
			synchronized (freePlayers) {
				freePlayers.clear();
			}
		}

	}
}
