/*
 * Runs a single background thread that takes queued EncoderTasks one at a time. Clients reach the
 * queue through a binder returned by the static getInstance, which starts and binds the service
 * and blocks until connected. Adding a task wakes the thread. If that thread dies from an uncaught
 * exception, the current task is failed and the loop restarts on a new thread. An intent with the
 * SEND action cancels the running task.
 */
package com.samsung.ssl.mediarenderer;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;

import java.util.concurrent.ConcurrentLinkedQueue;

import mediarenderer.logging.Logging;

public class EncoderService extends Service 
{
	private static EncoderServiceManager sInstance;
	/**
	 * Static, so ids keep increasing across service instances.
	 */
	private static int mTaskId = 0;


	public EncoderService()
	{
		// Field initializers, including the queue, run before this constructor body, so the thread
		// never sees a null queue.
		mEncoderThread.start();
	}

	@Override
	public IBinder onBind(Intent intent) 
	{
		return mManager;
	}

	@Override
	public void onDestroy()
	{
		// Ends the loop, either through the Thread.interrupted check or through the
		// InterruptedException thrown while waiting.
		mEncoderThread.interrupt();
		super.onDestroy();
	}

	private static Object mBindLock = new Object();
	private static ServiceConnection mConnection = new ServiceConnection()
	{

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			synchronized (mBindLock)
			{
				sInstance = null;
				
				try {
					mBindLock.notify();
				} catch (Exception e) {}
			}
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) 
		{
			synchronized (mBindLock) 
			{
				sInstance = (EncoderServiceManager)service;
				
				try {
					mBindLock.notify();
				} catch (Exception e) {}
			}
		}
	};

	public static EncoderServiceManager getInstance(Context context)
	{
		// The application context keeps the binding from being tied to a caller's lifetime.
		context = context.getApplicationContext();

		synchronized (mBindLock) 
		{
			if (sInstance == null) 
			{
				Intent intent = new Intent(context, EncoderService.class);
				// Starting as well as binding keeps the service alive after clients unbind.
				context.startService(intent);
				context.bindService(intent, mConnection, BIND_AUTO_CREATE);
				while (sInstance == null)
				{
					try 
					{ 
						// wait releases mBindLock so onServiceConnected can set sInstance and
						// notify; an interrupt breaks out and may return null.
						mBindLock.wait();
					}
					catch (InterruptedException e) 
					{
						break;
					}
				}
			}
			return sInstance;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			EncoderTask current = mCurrentTask;
			if ("com.samsung.ssl.mediarenderer.intent.action.SEND".equals(intent.getAction()) && current != null)
			{
				current.cancel();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	public class EncoderServiceManager extends Binder 
	{
		public void addEncodingTask(EncoderTask task){
			mEncodingTaskQueue.add(task);
			synchronized (mWaitLock) 
			{
				try 
				{
					mWaitLock.notify();
				}catch(Exception e) 
				{}
			}
		}

		public void removeEncodingTask(EncoderTask task)
		{
			mEncodingTaskQueue.remove(task);
		}
	}
	/**
	 * Volatile because onStartCommand reads it from another thread to cancel.
	 */
	private volatile EncoderTask mCurrentTask;
	private Object mWaitLock = new Object();

	private volatile Thread mEncoderThread = new Thread()
	{
		@Override
		public void run() 
		{
			// A restart runs this same loop again; a thread wrapping a finished wrapper would run nothing.
			final Thread loop = this;
			// The handler is process-wide; the check below limits the restart to the encoder
			// thread.
			Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler() 
			{
				@Override
				public void uncaughtException(Thread thread, Throwable ex) 
				{
					Logging.Log(new Exception("EncoderService crashed, restarting.", ex));
					if (thread == mEncoderThread)
					{
						EncoderTask failed = mCurrentTask;
						mCurrentTask = null;
						if (failed != null) 
						{
							failed.onEncoderTaskFailed(new Exception(ex));
						}
						// The new thread runs this same run body, so it reinstalls the handler and
						// keeps draining the queue.
						mEncoderThread = new Thread(loop);
						mEncoderThread.start();
					}
				}
			});

			while (!Thread.interrupted()) 
			{
				while (mEncodingTaskQueue.size() > 0)
				{
					EncoderTask task = mEncodingTaskQueue.poll();
					mCurrentTask = task;
					task.initialize(EncoderService.this);
					task.setTaskId(mTaskId++);
					task.run();
					mCurrentTask = null;
				}
				try 
				{
					synchronized (mWaitLock) 
					{
						// The empty check and the wait share the lock that addEncodingTask takes
						// to notify, so a task added after draining is not missed.
						if (mEncodingTaskQueue.isEmpty())
						{
							mWaitLock.wait();
						}
					}
				}
				catch (InterruptedException ex)
				{
					return;
				}
			}
		}
	};

	private ConcurrentLinkedQueue<EncoderTask> mEncodingTaskQueue = new ConcurrentLinkedQueue<EncoderTask>();
	private EncoderServiceManager mManager = new EncoderServiceManager();
}
