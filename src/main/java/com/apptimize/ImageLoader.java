/*
 * Turns image URIs named by experiment configurations into drawables kept by URI, and runs a
 * callback once a batch has arrived. resolveUris passes each value task to the handler for its
 * type name; the handlers fill the shared request queue, which then yields the URIs. startLoading
 * starts a new generation, marks each uncached URI pending and sends it to the listener or the
 * fetcher. Each bitmap or failure clears a pending URI and calls onRequestDone, which posts a
 * GenerationReadyTask once the current generation has nothing pending. A new generation clears the
 * pending set and the callbacks of older ones.
 */
package com.apptimize;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageLoader implements ImageSource, Scheduler
{
	static final String TAG = ImageLoader.class.getSimpleName();

	/**
	 * Built from SchemeSet in the static block; the constructor creates one value handler for each
	 * entry.
	 */
	private static final Set<String> knownSchemes;

	// URI -> Drawable mapping
	Map<URI, Drawable> drawablesByUri;
	/**
	 * Reverse lookup; as a WeakHashMap it drops an entry once its drawable key is no longer
	 * strongly reachable.
	 */
	Map<Drawable, URI> uriByDrawable;
	/**
	 * URIs of the current generation still awaiting a bitmap or failure; once it is empty,
	 * onRequestDone treats the generation as ready.
	 */
	private Set<URI> pendingUris;
	/**
	 * Generation current when a URI was handed to the listener, so a later handleImageResponse can
	 * report the bitmap under that id.
	 */
	private Map<URI, Integer> requestIdByUri;

	// Maps generationId -> callbacks maintained to be invoked when requests have
	// finished
	Map<Integer, List<Runnable>> callbacksById;
	final ClientEnvironment environment;
	private final Context appContext;
	private final ActivityTaskRunner scheduler;
	final ImageFetcher loader;
	ImageListener listener;
	private Map<String, ImageValueHandler<?, ?>> handlersByType;
	private RequestQueue queue;
	final BitmapCache bitmapCache;

	PrimaryTimer primaryTimer;

	SecondaryTimer secondaryTimer;

	/**
	 * Raised by one on each startLoading; completions carrying an older id do not trigger
	 * readiness.
	 */
	private int generation;

	public static int flowState;

	private static final String[] strings;

	static
	{
		final String[] encoded = new String[]
		{
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", ""
		};
		final String[] decoded = new String[encoded.length];
		// Decodes the obfuscated string table
		for (int index = 0; index < encoded.length; index++)
		{
			// Each character is XORed with one of five fixed keys, chosen by its position modulo
			// 5, so the key sequence repeats every five characters.
			final char[] val = encoded[index].toCharArray();
			int count = 0;
			while (count < val.length)
			{
				int key;
				switch (count % 5)
				{
					case 0 :
						key = 95;
						break;
					case 1 :
						key = 12;
						break;
					case 2 :
						key = 124;
						break;
					case 3 :
						key = 126;
						break;
					default :
						key = 14;
						break;
				}
				val[count] = (char) (val[count] ^ key);
				++count;
			}
			decoded[index] = new String(val).intern();
		}
		strings = decoded;
		knownSchemes = Collections.unmodifiableSet(new SchemeSet());
	}

	public static boolean isKnownScheme(String scheme)
	{
		return knownSchemes.contains(scheme);
	}

	/**
	 * Only marks the URI complete in the bitmap cache and loads nothing; unparsable input is
	 * logged and ignored.
	 */
	private void prefetch(final String uriString)
	{
		URI uri = null;
		try
		{
			uri = new URI(uriString);
		}
		catch (URISyntaxException e)
		{
			ApptimizeLog.logWarningRemote(TAG, strings[11], e);
		}
		if (uri != null)
		{
			this.bitmapCache.complete(uri);
		}
	}

	/**
	 * Starts a fresh generation for one URI, so any batch still being waited on loses its
	 * callback.
	 */
	private void loadUri(final String uriString)
	{
		environment.getMonitor().onLoadStart();
		URI uri = null;
		try
		{
			uri = new URI(uriString);
		}
		catch (URISyntaxException e)
		{
			ApptimizeLog.logWarningRemote(TAG, strings[12], e);
		}
		if (uri != null)
		{
			final List uris = new LinkedList();
			uris.add(uri);
			this.startLoading(uris, new LoadCallback(this));
		}
	}

	@Override
	public long computeChecksum()
	{
		return 0L;
	}

	@Override
	public void onResume()
	{
	}

	@Override
	public void onStart()
	{
	}

	@Override
	public void onStop()
	{
	}

	/**
	 * Order matters: the bitmap cache exists before the fetcher that receives it, and the queue
	 * exists before the handlers built around it. If a timer method lookup fails, the error is
	 * logged and construction goes on with that timer unset.
	 */
	@SuppressWarnings("unchecked")
	public ImageLoader(final Context context, final ActivityTaskRunner scheduler, final
	ExecutorService executor, final SettingsStorage storage, final ClientEnvironment environment)
	{
		this.drawablesByUri = new HashMap<URI, Drawable>();
		this.uriByDrawable = new WeakHashMap();
		this.pendingUris = new HashSet();
		this.requestIdByUri = new HashMap<URI, Integer>();
		this.callbacksById = new ConcurrentHashMap<Integer, List<Runnable>>();
		this.bitmapCache = new BitmapCache(this, null);
		this.generation = 0;
		this.appContext = context.getApplicationContext();
		this.scheduler = scheduler;
		this.environment = environment;
		try
		{
			this.primaryTimer = new PrimaryTimerBuilder(this).withMethod(strings[13], ImageLoader.class.getDeclaredMethod("", String.class))
					.build(environment.getMonitor());
			this.secondaryTimer = new SecondaryTimerBuilder(this).withMethod(strings[15], ImageLoader.class.getDeclaredMethod("", String.class))
					.build(environment.getMonitor());
		}
		catch (NoSuchMethodException e)
		{
			ApptimizeLog.logErrorRemote(TAG, strings[14], e);
		}
		this.loader = new ImageFetcher(new FetchCallback(this, null), context, executor, storage, this.bitmapCache);
		this.queue = new RequestQueue(this, null);
		this.handlersByType = new HashMap();
		// Handlers are keyed by scheme, and resolveUris looks them up by each task's type name.
		final Iterator<String> schemeIterator = knownSchemes.iterator();
		while (schemeIterator.hasNext())
		{
			final String scheme = schemeIterator.next();
			this.handlersByType.put(scheme, HandlerFactory.create(this.queue));
		}
	}

	public Resources getResources()
	{
		return this.appContext.getResources();
	}

	public void setListener(final ImageListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Checks the value against the handler's declared type; a handler typed for String that is
	 * given an Integer throws a JSONException naming the value.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private static <S, T> void dispatchValue(final ImageValueHandler<S, T> handler, final Object value)
			throws JSONException, FetchException
	{
		if (!handler.getType().isInstance(value))
		{
			throw new JSONException(strings[16] + value);
		}
		handler.handle(handler.getType().cast(value));
	}

	/**
	 * Clears the shared queue before the handlers refill it, so the result holds only URIs from
	 * this list. The first exception ends the loop, and URIs queued before it are still returned.
	 */
	private synchronized List<URI> resolveUris(final List<ExperimentConfig> list)
	{
		final List triggers = ExperimentConfig.collectTriggers(list);
		this.queue.clear();
		try
		{
			for (final Object item : triggers)
			{
				final Task trigger = (Task)item;
				if (trigger instanceof ValueTask)
				{
					final ValueTask valueTask = (ValueTask)trigger;
					if (this.handlersByType.containsKey(valueTask.getTypeName()))
					{
						dispatchValue(this.handlersByType.get(valueTask.getTypeName()), valueTask.getValue());
					}
				}
			}
		}
		catch (JSONException e)
		{
			ApptimizeLog.logWarningRemote(TAG, strings[24], e);
		}
		catch (FetchException e)
		{
			ApptimizeLog.logWarningRemote(TAG, strings[23], e);
		}
		return this.queue.getUris();
	}

	/**
	 * With no URIs, the callback runs at once on the calling thread and no generation is started.
	 */
	public void fetch(final List<ExperimentConfig> list, final Runnable runnable)
	{
		final List uris = this.resolveUris(list);
		if (uris.isEmpty())
		{
			runnable.run();
			return;
		}
		this.startLoading(uris, runnable);
	}

	/**
	 * Example: for [a, b], where a already has a drawable, only b becomes pending, and the closing
	 * onRequestDone waits. If every URI is cached, that same call posts readiness immediately.
	 */
	private synchronized void startLoading(final List<URI> uris, final Runnable callback)
	{
		this.generation += 1;
		this.pendingUris.clear();
		this.callbacksById.clear();
		final Iterator uriListIterator = uris.iterator();
		while (uriListIterator.hasNext())
		{
			final URI uri = (URI)uriListIterator.next();
			if (!this.drawablesByUri.containsKey(uri))
			{
				ApptimizeLog.logDebugRemote(TAG, strings[2] + uri);
				this.pendingUris.add(uri);
				final String scheme = uri.getScheme();
				// Without a listener the URI is neither requested nor removed, so the generation
				// stays pending.
				if (scheme.equals(strings[3]))
				{
					// Requested through the listener; stays pending while there is none
					if (this.listener != null)
					{
						this.requestIdByUri.put(uri, this.generation);
						this.listener.onImageRequested(uri);
					}
				}
				else if (scheme.equals(strings[5]) || scheme.equals(strings[1]))
				{
					this.loader.load(uri, this.generation);
				}
				else if (scheme.equals(strings[4]))
				{
					// Added and then removed at once, so URIs with this scheme never hold up
					// readiness.
					this.pendingUris.remove(uri);
				}
				else
				{
					ApptimizeLog.logWarningRemote(TAG, strings[6] + uri);
				}
			}
		}
		// Registered after dispatch; the clear at the top means only this generation's callback
		// remains.
		this.callbacksById.put(this.generation, new ArrayList());
		this.callbacksById.get(this.generation)
				.add(callback);
		this.onRequestDone(this.generation);
	}

	/**
	 * Stale ids are ignored. The posted task receives the id so it can find this generation's
	 * callbacks.
	 */
	private synchronized void onRequestDone(final int generationId)
	{
		if (generationId == this.generation && this.pendingUris.isEmpty())
		{
			scheduler.postDeferred(new GenerationReadyTask(this, generationId));
			BitmapCache.accessFlushCompleted(this.bitmapCache);
		}
	}

	/**
	 * Records both directions of the mapping and clears the pending mark; the raw bytes go to the
	 * cache separately.
	 */
	private synchronized void storeBitmap(final URI uri, final Bitmap bitmap)
	{
		final BitmapDrawable drawable = new BitmapDrawable(this.appContext.getResources(), bitmap);
		this.bitmapCache.complete(uri);
		this.drawablesByUri.put(uri, drawable);
		this.uriByDrawable.put(drawable, uri);
		this.pendingUris.remove(uri);
	}

	/**
	 * The bitmap is kept even when stale: a bitmap for generation 3 arriving during generation 4
	 * is cached, but onRequestDone ignores id 3.
	 */
	final synchronized void deliverBitmap(final URI uri, final Bitmap bitmap, final int generationId)
	{
		ApptimizeLog.logInfoRemote(ImageLoader.TAG, ImageLoader.strings[0] + uri);
		this.storeBitmap(uri, bitmap);
		this.onRequestDone(generationId);
	}

	/**
	 * Unlike deliverBitmap, a stale failure changes nothing.
	 */
	final synchronized void deliverFailure(final URI uri, final int generationId)
	{
		if (generationId == this.generation)
		{
			this.pendingUris.remove(uri);
			this.onRequestDone(generationId);
		}
	}

	/**
	 * Input without the expected prefix is rejected with an IOException; otherwise the part after
	 * the prefix is decoded by Encoder.
	 */
	private byte[] decodeDataUri(final String dataUri)
			throws IOException
	{
		if (!dataUri.startsWith(strings[8]))
		{
			throw new IOException(strings[9] + dataUri);
		}
		return Encoder.decode(dataUri.substring(strings[7].length()));
	}

	/**
	 * The raw bytes are cached before checking whether the URI was requested, so even unrequested
	 * responses are stored; only URIs recorded in requestIdByUri are delivered.
	 */
	public void handleImageResponse(final JSONObject response)
	{
		try
		{
			final String data = response.getString(strings[18]);
			final byte[] bytes = this.decodeDataUri(data);
			final Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			final URI uri = new URI(response.getString(strings[19]));
			bitmapCache.store(uri, bytes);
			if (this.requestIdByUri.containsKey(uri))
			{
				this.deliverBitmap(uri, bitmap, this.requestIdByUri.get(uri));
			}
			else
			{
				ApptimizeLog.logInfoRemote(ImageLoader.TAG, ImageLoader.strings[20] + uri);
			}
		}
		catch (JSONException e)
		{
			ApptimizeLog.logInfoRemote(ImageLoader.TAG, strings[22], e);
		}
		catch (IOException e)
		{
			ApptimizeLog.logInfoRemote(ImageLoader.TAG, strings[21], e);
		}
		catch (URISyntaxException e)
		{
			ApptimizeLog.logInfoRemote(ImageLoader.TAG, strings[17], e);
		}
	}

	@Override
	public void loadFor(final ExperimentNode experimentNode, final Runnable runnable)
	{
		this.fetch(experimentNode.getUriSources(), runnable);
	}

	/**
	 * Works synchronously from bitmaps the fetcher already holds. At the first URI without one it
	 * logs and stops, leaving later URIs unstored, but still runs the callback.
	 */
	@Override
	public void fetchFor(final ExperimentNode experimentNode, final Runnable runnable)
	{
		final Iterator iterator = this.resolveUris(experimentNode.getUriSources()).iterator();
		while (iterator.hasNext())
		{
			final URI uri = (URI)iterator.next();
			final Bitmap bitmap = this.loader.getBitmap(uri);
			if (bitmap == null)
			{
				ApptimizeLog.logWarningRemote(ImageLoader.TAG, String.format(ImageLoader.strings[10], uri));
				break;
			}
			this.storeBitmap(uri, bitmap);
		}
		runnable.run();
	}

	public Request createRequest()
	{
		return new ImageRequestTask(this, null);
	}

	/**
	 * True only if every resolved URI has a drawable, so an empty list gives true. Resolving also
	 * clears and refills the shared request queue.
	 */
	public synchronized boolean isLoaded(final List<ExperimentConfig> sources)
	{
		final Iterator iterator = this.resolveUris(sources).iterator();
		while (true)
		{
			if (iterator.hasNext())
			{
				if (!this.drawablesByUri.containsKey(iterator.next()))
				{
					break;
				}
				continue;
			}
			else
			{
				return true;
			}
		}
		return false;
	}
}
