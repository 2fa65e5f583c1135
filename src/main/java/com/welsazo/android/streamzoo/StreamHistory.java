package com.welsazo.android.streamzoo;

import com.welsazo.android.api.AppDatabase;
import com.welsazo.android.streamzoo.model.ItemCallback;
import com.welsazo.android.streamzoo.model.StreamItem;

import java.util.List;

/**
 * The StreamHistory holds an in-memory copy of the pending uploads read from the local database.
 * Adding or removing a stream updates both the in-memory copy and the database.
 */
public class StreamHistory {

	private static ItemCallback listener;
	private static AppDatabase db = null;
	private static List<StreamItem> streams = null;
	private static Object lock = new Object();

	private static StreamHistory instance = null;
	
	/**
	 * Only the first call creates the instance and loads pending uploads from the database. Until
	 * then, getCount returns 0 and getLastStream returns null.
	 */
	public static StreamHistory getInstance() {
		if (instance == null) {
			synchronized(StreamHistory.class) {
				if (instance == null) {
					instance = new StreamHistory();
				}
			}
		}
		return instance;
	}
	
	private StreamHistory() {
		if (db == null) {
			db = AppDatabase.getInstance(AppState.getContext());
		}
		// streams is shared static state, and every read and write goes through lock.
		synchronized(lock) {
			if (streams == null) {
				streams = db.getPendingUploads();
			}
		}
	}
	
	/**
	 * Only one listener is kept. Setting a new one replaces the old.
	 */
	public static void setListener(ItemCallback listener) {
		StreamHistory.listener = listener;
	}
	
	public static int getCount() {
		synchronized(lock) {
			if (streams != null) {
				return streams.size();
			}
		}
		return 0;
	}
	
	private static StreamItem peekLast() {
		synchronized(lock) {
			if (streams != null && streams.size() > 0) {
				return streams.get(streams.size() - 1);
			}
		}
		return null;
	}

	public static int getLastStreamPercent() {
		StreamItem item = peekLast();
		return (item != null ? item.getPercent() : -1);
	}
	
	public static StreamItem getLastStream() {
		synchronized(lock) {
			if (streams != null && streams.size() > 0) {
				return streams.get(streams.size() - 1);
			}
		}
		return null;
	}
	
	/**
	 * Returns the shared list itself, so later adds and removes are visible to the caller.
	 */
	public static List<StreamItem> getStreams() {
		synchronized(lock) {
			return streams;
		}
	}
	
	public static void removeStream(StreamItem item) {
		synchronized(lock) {
			streams.remove(item);
			db.deletePendingUpload(item.getLocalId());
		}
		// The listener is called after the lock is released, so it does not run while holding
		// lock.
		if (listener != null) {
			listener.onFinish();
		}
	}

	public static void deleteStream(StreamItem item) {
		synchronized(lock) {
			streams.remove(item);
			db.deletePendingUpload(item.getLocalId());
		}
		if (listener != null) {
			listener.onFinish();
		}
	}
	
	/**
	 * New items go to the front, so getLastStream returns them last. The item is written to the
	 * database, and its row id becomes the local id that removeStream deletes.
	 */
	public static void addStream(StreamItem item) {
		Long ts = Long.valueOf(System.currentTimeMillis());
		long id = db.insertPendingUpload(AppState.getUserId(), item.toString(), ts);
		item = new StreamItem((int) id, AppState.getUserId(), item.toString(), ts);
		synchronized(lock) {
			streams.add(0, item);
		}
		if (listener != null) {
			listener.onStart();
		}
	}
	
}
