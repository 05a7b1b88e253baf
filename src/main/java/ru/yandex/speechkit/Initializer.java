/*
 * Wraps a native initializer and delivers its progress to a listener. The constructor creates a
 * native listener binding first and then the native initializer that uses it. start begins the
 * native work, and the native side reports back through the private Internal methods, which post
 * each listener call to the Handler of the thread that built the object. finalize destroys both
 * native objects at most once.
 */
package ru.yandex.speechkit;

import android.os.Handler;

public class Initializer
{
	private Handler handler;
	private InitializerListener listener;
	
	private long native_initializer;
	private long native_listenerBinding;
	
	public static Initializer create(InitializerListener listener)
	{
		// Touching SpeechKit runs its static initializer, which loads the native libraries before
		// any native method here is called.
		SpeechKit.getInstance();
		return new Initializer(listener);
	}
	
	public static boolean initializeWithXml(String xml, String path)
	{
		// A nonzero native result is reported as success.
		return native_initializeWithXml(xml, path) != 0;
	}
	
	private Initializer(InitializerListener aInitializerListener)
	{
		listener = aInitializerListener;
		// The no-argument Handler binds to the current thread's Looper, so the object must be
		// created on a thread that has one, and callbacks run there.
		handler = new Handler();
		native_listenerBinding = native_ListenerBindingCreate();
		// The binding handle must exist first because it is passed into the initializer's
		// creation.
		native_initializer = native_Create(native_listenerBinding);
	}
	
	@Override
	protected void finalize() 
	{
		// handler doubles as a flag, so the native objects are freed only once.
		if (handler != null)
		{
			native_Destroy(native_initializer);
			native_ListenerBindingDestroy(native_listenerBinding);
			handler = null;
			listener = null;
		}
	}
	
	public void start()
	{
		native_start(native_initializer);
	}
	
	public static boolean isInitializationCompleted()
	{
		return native_isInitializationCompleted();
	}
	
	private void onInitializerBeginInternal()
	{
		// Native callback: the listener is called later on the Handler's thread, not on the
		// calling thread.
		handler.post(new MyRunnable(this)
		{
			public void run()
			{
				listener.onInitializerBegin(initializer);
			}
        });
	}
	
	private void onInitializerDoneInternal()
	{
		handler.post(new MyRunnable(this)
		{
			public void run()
			{
				listener.onInitializerDone(initializer);
			}
        });
	}
	
	private void onErrorInternal(final Error error)
	{
		handler.post(new MyRunnable(this)
		{
			public void run()
			{
				listener.onError(initializer, error);
			}
        });
	}
	
	// native
	
	private static native boolean native_isInitializationCompleted(); 
	private static native long native_initializeWithXml(String initializerXml, String path);
	private native long native_ListenerBindingCreate();
	private native void native_ListenerBindingDestroy(long nativeListenerBinding);
	private native long native_Create(long nativeListenerBinding);
	private native void native_Destroy(long nativeInitializer);
	private native void native_start(long nativeInitializer);
	
	/**
	 * Carries the Initializer so the posted runnable can pass it to the listener.
	 */
	private abstract class MyRunnable implements Runnable 
	{
		protected Initializer initializer;
		
		public MyRunnable(Initializer aInitializer) 
		{
			initializer = aInitializer;
		}
	}
}
