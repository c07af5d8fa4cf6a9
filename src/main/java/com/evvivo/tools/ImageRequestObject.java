/*
 * Bundles one image identifier with every party waiting for it, each Requester holding a context,
 * a listener and a loading id. The loader merges duplicate requests by copying requesters into a
 * single object, then fans the result or failure out to each requester in the order they were
 * added. Equality rests on the identifier alone.
 */
package com.evvivo.tools;

import android.content.Context;
import android.graphics.Bitmap;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ImageRequestObject
{
	public final ImageIdentifier iid;
	/**
	 * The loader reads the context of element 0 when it downloads, so a request needs at least one
	 * requester before loading; the two-argument constructor leaves the list empty.
	 */
	public final List<Requester> requesters;

	/**
	 * Being a non-static inner class, each Requester keeps a reference to the request that created
	 * it.
	 */
	public class Requester
	{
		public Context context;
		public ImageLoadedListener ill;
		public Object loadingId;

		public Requester(Context context, ImageLoadedListener ill, Object loadingId)
		{
			this.context = context;
			this.ill = ill;
			this.loadingId = loadingId;
		}
	}

	public ImageRequestObject(URL url, ImageLoadingStrategy type)
	{
		this.iid = new ImageIdentifier(type, url);

		requesters = new ArrayList<Requester>();
	}

	public ImageRequestObject(URL url, ImageLoadingStrategy type, Object id, ImageLoadedListener listener, Context context)
	{
		this.iid = new ImageIdentifier(type, url);

		requesters = new ArrayList<Requester>();
		requesters.add(new Requester(context, listener, id));
	}

	public ImageRequestObject(ImageIdentifier iid, Object id, ImageLoadedListener listener, Context context)
	{
		this.iid = iid;

		requesters = new ArrayList<Requester>();
		requesters.add(new Requester(context, listener, id));
	}

	/**
	 * Listeners run on the calling thread while this request is locked, so a slow listener delays
	 * addAllListener and failure on the same request.
	 */
	public synchronized void imageLoaded(Bitmap bitmap)
	{
		for (Requester requester : requesters)
		{
			requester.ill.imageLoaded(iid, requester.loadingId, bitmap);
		}
	}

	public synchronized void failure(Exception e)
	{
		for (Requester requester : requesters)
		{
			requester.ill.failure(e, iid, requester.loadingId);
		}
	}

	public synchronized void addListener(ImageLoadedListener ill, Object id, Context context)
	{
		requesters.add(new Requester(context, ill, id));
	}

	/**
	 * Duplicates are not filtered, so a listener merged twice is notified twice; the other
	 * request's list is left unchanged and shares the same Requester objects.
	 */
	public synchronized void addAllListener(ImageRequestObject other)
	{
		requesters.addAll(other.requesters);
	}

	/**
	 * Only iid takes part, so indexOf in the loader's queues finds an earlier request for the same
	 * identifier whatever its requesters are.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((iid == null) ? 0 : iid.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ImageRequestObject other = (ImageRequestObject) obj;
		if (iid == null) {
			if (other.iid != null)
				return false;
		} else if (!iid.equals(other.iid))
			return false;
		return true;
	}
}
