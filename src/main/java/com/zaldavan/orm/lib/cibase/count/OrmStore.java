/*
 * Buffers counting events in memory and writes them through OrmCountResolver, while the settings
 * getters and setters pass straight through to CountPerfer. addEvent keys each event by
 * System.nanoTime(). Once more than 20 events are held, addEvent starts a thread that drains the
 * buffer under its lock and inserts the drained events, and clearCache does the same without a
 * size check. Queries, retry-count updates, deletes and start's removal of old events call the
 * resolver directly on the caller's thread.
 */
package com.zaldavan.orm.lib.cibase.count;

import android.content.Context;

import com.zaldavan.orm.base.utils.logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrmStore {
	private OrmCountResolver resolver = null;

	private CountPerfer countPerfer = null;

	/**
	 * The synchronized map guards single calls such as put and size, but iterating it is only
	 * consistent inside synchronized(events), which both drains use.
	 */
	private Map<Long, Event> events = Collections
			.synchronizedMap(new HashMap<Long, Event>());

	public OrmStore(Context context) {
		resolver = new OrmCountResolver(context);
		countPerfer = CountPerfer.getInstance(context);
	}

	public void setUserId(String key) {
		countPerfer.setUserId(key);
	}

	public long getLastTime2() {
		return countPerfer.getLastTime2();
	}

	public int getTime1() {
		return countPerfer.getTime1();
	}

	public int getTime2() {
		return countPerfer.getTime2();
	}

	public String getUserId() {
		return countPerfer.getUserId();
	}

	public void setTime1(int n) {
		countPerfer.setTime1(n);
	}

	public void setServerUrl(String n) {
		countPerfer.setServerUrl(n);
	}

	public long getLastTime1() {
		return countPerfer.getLastTime1();
	}

	public void setChannel(String n) {
		countPerfer.setChannel(n);
	}

	public void setTime2(int n) {
		countPerfer.setTime2(n);
	}

	public void setLastTime1(long n) {
		countPerfer.setLastTime1(n);
	}

	public void setLastTime2(long n) {
		countPerfer.setLastTime2(n);
	}

	public void addEvent(Event event) {
		// Two events added at the same nanoTime value share a key, so the later one replaces the
		// earlier.
		events.put(System.nanoTime(), event);
		// The 21st buffered event starts a drain. Each further add that still sees more than 20
		// entries before that drain takes the lock starts another drain, so later drains may
		// insert an empty list.
		if (events.size() > 20) {
			new Thread() {
				@Override
				public void run() {
					try {
						List<Event> list = new ArrayList<Event>();
						Event event = null;
						List<Long> keys = new ArrayList<Long>();
						// Collecting and removing under one lock makes a concurrent put wait, so
						// its event stays in the map for the next drain instead of being removed
						// unseen.
						synchronized (events) {
							for (Long key : events.keySet()) {
								keys.add(key);
								event = events.get(key);
								if (event != null) {
									list.add(event);
								}
							}

							for (Long key : keys) {
								events.remove(key);
							}
						}
						// The insert runs outside the lock so addEvent callers are not held up by
						// the database; if it throws, only the exception is logged and the drained
						// events are not put back.
						resolver.insertEvents(list);
					} catch (Exception e) {
						logger.e(e);
					}

				}
			}.start();

		}
	}

	/**
	 * Passes 2 to queryEvents, while queryTime1Events passes 1.
	 */
	public List<Event> queryTime2Events(long limit, long first, boolean c) {
		return this.resolver.queryEvents(2, limit,
				first, c);
	}

	public void increaseRetryCount(List<Event> events) {
		this.resolver.updateCounts(events);
	}

	public void start() {
		this.resolver.deleteOldEvents();
	}

	public void clearCache() {
		// Same drain as in addEvent but without the size check, so everything buffered at this
		// moment is written.
		new Thread() {
			@Override
			public void run() {
				try {
					List<Event> list = new ArrayList<Event>();
					Event event = null;
					List<Long> keys = new ArrayList<Long>();
					synchronized (events) {
						for (Long key : events.keySet()) {
							keys.add(key);
							event = events.get(key);
							if (event != null) {
								list.add(event);
							}
						}

						for (Long key : keys) {
							events.remove(key);
						}
					}
					resolver.insertEvents(list);
				} catch (Exception e) {
					logger.e(e);
				}

			}
		}.start();
	}

	public List<Event> queryTime1Events(long limit, long first, boolean c) {
		// Type 1 counterpart of queryTime2Events, passing limit, first and c through unchanged.
		return this.resolver.queryEvents(1, limit,
				first, c);
	}

	public void deleteEvents(List<Event> events) {
		this.resolver.deleteEvents(events);
	}

}
