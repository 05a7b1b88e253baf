/*
 * Hands text to the listener given at construction through print, while call() is implemented
 * natively.
 */
package ru.yandex.speechkit.internal;

public class Tester {

	public interface LogListener {
		public void onTextReceived(String text);
	}

	public Tester(LogListener listener) {
		log_listener = listener;
	}
	
	public native void call();

	private LogListener log_listener;
	
	public void print(String text) {
		log_listener.onTextReceived(text);
	}
}
