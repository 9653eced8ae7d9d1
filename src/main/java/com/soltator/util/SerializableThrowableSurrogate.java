/*
 * Replaces a throwable that fails a trial serialisation with a surrogate that keeps the original
 * class name, message and stack trace. The cause chain gets the same treatment. The public
 * overload starts an empty visited map, and the private overload recurses through getCause while
 * sharing that map.
 */
package com.soltator.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Converts an unserializable {@link Throwable} into one that is
 * definitely serialisable (though the class name is changed so
 * appears to be the original).
 */
public class SerializableThrowableSurrogate extends Throwable {

	private static final long serialVersionUID = -8325281594853974462L;
	
	public static Throwable makeSerializable(Throwable exception) {
		return makeSerializable(exception, new HashMap<Throwable,Throwable>());
	}
	
	private static Throwable makeSerializable(Throwable exception, Map<Throwable,Throwable> visited) {
		if (visited.containsKey(exception)) {
			return visited.get(exception);
		}
		
		// A throwable passes only if its whole object graph writes out, so a serialisable
		// exception with an unserialisable cause is still replaced.
		if (SerializationUtils.isSerializable(exception)) {
			return exception;
		}

		SerializableThrowableSurrogate result = new SerializableThrowableSurrogate(exception.getClass().getName(), exception.getMessage());
		// Recording the surrogate before recursing means a cause chain that loops back gets the
		// surrogate already being built instead of recursing forever.
		visited.put(exception, result);

		result.setStackTrace(exception.getStackTrace());
		// A null cause passes the serialisability check, because writing null succeeds, so null is
		// passed to initCause.
		result.initCause(makeSerializable(exception.getCause(), visited));

		return result;
	}
	
	private final String classString;
	
	private SerializableThrowableSurrogate(String classString) {
		this.classString = classString;
	}
	
	private SerializableThrowableSurrogate(String classString, String message) {
		super(message);
		this.classString = classString;
	}
	
	@Override
	public String toString() {
		// For example "java.lang.IllegalStateException: [could not be serialised]; bad state", or
		// without the "; ..." part when the message is null.
		return classString+": "+
				"[could not be serialised]"+
				(getMessage() != null ? "; "+getMessage() : "");
	}
}
