package com.evvivo.tools;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.evvivo.tools.compatibility.CapsuleAPI;

import java.net.URL;
import java.util.LinkedList;

/**
 * Loads an image from a given URL and given the listener as a parameter as soon as the image
 * has been loaded the listener will be called.
 * Note: this class is designed to be used statically and not as a single object!!!
 * 
 */
public class AsyncImageLoader extends AsyncTask<Object, Integer, Bitmap> {

	/** private static members*/
	private static final int MAX_THREADS = 10;
	/**
	 * Counts tasks started and not yet finished; it goes up in processWaitingQueue and down in
	 * onPostExecute, and both run under the class lock.
	 */
	private static int working = 0;
	/**
	 * Requests being downloaded. A later request for the same image joins one of these instead of
	 * starting a second download.
	 */
	private static LinkedList<ImageRequestObject> workingQueue = new LinkedList<ImageRequestObject>();
	/**
	 * Requests waiting for a free slot. New and repeated requests go to the front, so the newest
	 * request is served first.
	 */
	private static LinkedList<ImageRequestObject> waitingQueue = new LinkedList<ImageRequestObject>();
	
	/** private instance members*/
	private final ImageRequestObject myIro;

	
	/**
	 * This method is thread-safe
	 * @param url
	 * @param listener
	 * @param context
	 */
	public static synchronized void loadimage(URL url, int imageType, Object id, ImageLoadedListener listener, Context context){
		// Puts the URL and the strategy for imageType into a request with one requester. An
		// unknown imageType throws IllegalArgumentException from ImageLoadingStrategy.instance.
		loadimage(new ImageRequestObject(new ImageIdentifier(ImageLoadingStrategy.instance(context, imageType), url), id, listener, context));
	}
	
	/**
	 * This method is thread-safe
	 * @param iro
	 */
	public static synchronized  void loadimage(ImageRequestObject iro)
	{
		
		// check if image is already available in the cache
		// if is the case then return the found bitmap to the listeners of the request
		Bitmap cachedBitmap = ImageUtil.imageCacher.getImage(iro);
		// The callback runs on the calling thread while the class lock is still held.
		if(cachedBitmap != null){
			iro.imageLoaded(cachedBitmap);
			return;
		}

		// A URL that failed before is skipped until ImageUtil.shouldRetryNonAvailablePic allows a
		// retry.
		if(ImageUtil.urlsNotLoadable.containsKey(iro.iid.url) && !ImageUtil.shouldRetryNonAvailablePic(iro.iid.url))
		{
			iro.failure(new Exception("Image from URL '" + iro.iid.url + "' not loadable! " +
					"URL is in List of not loadable URL's"));
			
			return;
		}

		// if the image is not in the list of already downloaded images check if
		// the image is not in the working queue or the waiting queue
		int iWaiting = waitingQueue.indexOf(iro);
		// indexOf uses ImageRequestObject.equals, so requests with the same identifier count as
		// the same, even when their listeners differ.
		int iWorking = workingQueue.indexOf(iro);

		if (iWaiting != -1) {
			// if the image is already in the waiting queue move it up
			// and add the given listener and id to the corresponding list
			// all listeners in the list will be notified as soon as the
			// image is created
			iro.addAllListener(waitingQueue.remove(iWaiting));
			// The merged request replaces the queued one and moves to the front, keeping the
			// listeners of both.
			waitingQueue.addFirst(iro);

		} else if (iWorking != -1) {
			// if the image is already in the working queue add the listeners
			// of the given request to the running request
			workingQueue.get(iWorking).addAllListener(iro);

		} else {
			// if the image is not available in any of the the above mentioned
			// queues it has to be added to the waiting-queue
			waitingQueue.addFirst(iro);

		}

		// last, but not least start one of the new images
		processWaitingQueue();

	}

	/**
	 * Get the next image from the waiting queue start to load
	 */
	
	private static synchronized void processWaitingQueue()
	{
		// At most MAX_THREADS (10) downloads run at the same time.
		while (working < MAX_THREADS) {

			if (!waitingQueue.isEmpty()) {
				ImageRequestObject iro = waitingQueue.remove();
				boolean stillActive = false;
				if(iro.requesters != null){
					for (ImageRequestObject.Requester requester : iro.requesters){
						// A requester counts as active unless its context is an Activity that is
						// finishing.
						stillActive = !(requester.context instanceof Activity) || !((Activity)requester.context).isFinishing();					
						if(stillActive){
							break;
						}
					}
					if (!stillActive) {
						// A request whose requesters are all finishing is dropped without any
						// callback; the loop goes on with the next waiting request.
						continue;
					}
				}
				
				// start a new async process to load the waiting image
				CapsuleAPI.startAsyncTaskParallel(new AsyncImageLoader(iro), null);
				// The task is added to workingQueue while the lock is still held, so onPostExecute
				// cannot remove it before it is added.
				workingQueue.add(iro);

				working++;
			} else {
				break;
			}
		}
	}


	/**
	 * This Constructor sets the image request of this task
	 * @param iro
	 */
	private AsyncImageLoader(ImageRequestObject iro) {

		myIro = iro;
	}

	/**
	 * This method will be executed asynchronous from the Main-Thread
	 * @return Bitmap
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected Bitmap doInBackground(Object... params) {
			
		Bitmap bitmap = null;
		
		// The first requester's context is used for the whole download.
		Context ctx = myIro.requesters.get(0).context;
		bitmap = ImageUtil.loadBitmapFromURL(ctx, myIro.iid.url);
		// modifyBitmapAfterLoading receives a null bitmap when the download fails.
		bitmap = myIro.iid.type.modifyBitmapAfterLoading(ctx, bitmap);
		
		return bitmap;
	}
	
	/**
	 * This method will be executed on the Main-Thread after the doInBackground
	 * @param bitmap
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(Bitmap bitmap) {
		
		// Updating the queues and the cache under the class lock keeps them in step with loadimage
		// and processWaitingQueue.
		synchronized(AsyncImageLoader.class){
			if (bitmap != null) {

				//cache the loaded bitmap
				ImageUtil.imageCacher.addImage(myIro, bitmap);

			}else{
				// Saves the time of the failure so that shouldRetryNonAvailablePic can later
				// decide whether to try the URL again.
				ImageUtil.urlsNotLoadable.put(myIro.iid.url, System.currentTimeMillis());
			}
			
			workingQueue.remove(myIro);
			working--;
			
			// Frees a slot and starts the next waiting request.
			processWaitingQueue();
		}
		
		// The listeners are called outside the lock, so a listener that starts a new load does not
		// run while the queues are being changed.
		if(bitmap != null){
			myIro.imageLoaded(bitmap);
		}else{
			myIro.failure(new Exception("Image from URL '" + myIro.iid.url + "' not loadable! Error while loading"));
		}
	}


}
