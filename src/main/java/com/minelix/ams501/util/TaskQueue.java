/*
 * Runs queued tasks one at a time. enqueue appends a task and calls processNext, which starts a
 * QueueWorker thread for the head task unless busy is set. The worker waits in 500 ms steps while
 * appContext.mLineinPlay is set, then posts to the main looper. There busy and current are
 * cleared, execute or onCancelled runs, and processNext starts the next task.
 */
package com.minelix.ams501.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.minelix.dms500.AppContext;

import java.util.LinkedList;

import com.minelix.library.util.ValueRunnable;

public class TaskQueue {
	public Handler handler = new Handler(Looper.getMainLooper());;
	public boolean active = true;
	public boolean busy = false;
	public QueuedTask current = null;
	public LinkedList<QueuedTask> queue = new LinkedList<QueuedTask>();

	public AppContext appContext;

	public TaskQueue(Context context, AppContext appContext) {
		this.appContext = appContext;
	}

	public void enqueue(QueuedTask task) {
		queue.offer(task);
		processNext();
	}
	
	public void processNext() {
		if (!busy) {
			busy = true;
			current = queue.poll();
			if (current != null) {
				new QueueWorker(current).start();
			} else {
				busy = false;
			}
		}
	}
	
	/**
	 * Only sets flags: the tasks stay queued and each later gets onCancelled instead of execute. A
	 * task whose worker has already posted execute still runs.
	 */
	public void cancelAll() {
		if (current != null) {
			current.cancelled = true;
		}
		int size = queue.size();
		for (int i = 0; i < size; i++) {
			queue.get(i).cancelled = true;
		}
	}

	public class QueueWorker extends Thread {
		public QueuedTask task;

		public QueueWorker(QueuedTask task) {
			this.task = task;
		}

		@Override
		public void run() {
			// wait while line-in is playing, unless the queue is stopped or the task is cancelled
			while (appContext.mLineinPlay) {
				try {
					if (active && !task.cancelled) {
						Thread.sleep(500L);
						continue;
					}
				} catch (Exception ignore) {
					continue;
				}
				break;
			}

			// Checked after the wait. With active false, the posted runnable only clears busy and
			// current, so tasks still queued are not started.
			if (active) {
				if (!task.cancelled) {
					handler.post(new ValueRunnable(task) {
						public void run() {
							busy = false;
							current = null;
							if (!active) {
								return;
							}
							QueuedTask mytask = (QueuedTask) value;
							if (mytask != null) {
								mytask.execute(mytask.params);
							}
							processNext();
						}
					});
				} else {
					handler.post(new ValueRunnable(task) {
						public void run() {
							busy = false;
							current = null;
							if (!active) {
								return;
							}
							QueuedTask mytask = (QueuedTask) value;
							if (mytask != null) {
								mytask.onCancelled(mytask.params);
							}
							processNext();
						}
					});
				}
			} else {
				handler.post(new ValueRunnable(task) {
					public void run() {
						busy = false;
						current = null;
					}
				});
			}
		}
	}
}
