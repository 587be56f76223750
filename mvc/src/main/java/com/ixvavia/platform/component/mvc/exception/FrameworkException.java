/*
 * Unchecked exception whose text is a MessageFormat pattern with optional arguments, prefixed by a
 * tag. A wrapped FrameworkException passes on its existing tag, so a failure keeps one tag as it
 * is rewrapped. Otherwise the tag is generated from a hash code and the clock. buildException
 * searches a cause chain through NestedUncheckedException for an existing FrameworkException.
 */
package com.ixvavia.platform.component.mvc.exception;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 框架异常
 */
public class FrameworkException extends NestedUncheckedException {
	private boolean appendParam;
	
	private String _displayMessage = null;
	private String _messageTag = null;
	private boolean _hasContainedException;
	protected String _messagePattern;
	protected Object[] _messageArgs;

	public static FrameworkException buildException(String message,
			Throwable t) {

		// t must not be null, because the search begins by reading t's class.
		Throwable nested = unburyExceptionFromNestedException(
				FrameworkException.class, t);
		if (nested != null) {
			return (FrameworkException) nested;
		} else {
			// When no FrameworkException is nested, the new one is thrown from here rather than
			// returned.
			throw new FrameworkException(message, t);
		}
	}

	public static FrameworkException buildException(String message,
			String arg, Throwable t) {

		Throwable nested = unburyExceptionFromNestedException(
				FrameworkException.class, t);
		if (nested != null) {
			return (FrameworkException) nested;
		} else {
			throw new FrameworkException(message, arg, t);
		}
	}

	public FrameworkException(String message) {
		super(message);
		this._messagePattern = message;
		this._messageArgs = null;
		this._messageTag = getMessageTag(this);
	}

	public FrameworkException(String message, Throwable t) {
		super(message, t);
		this._messagePattern = message;
		this._messageArgs = null;
		this._messageTag = getMessageTag(t);
		this._hasContainedException = true;
	}

	public FrameworkException(Throwable t) {
		// Uses the message of t's cause when it has one, else t's own message; t must not be null.
		this(t.getCause() == null ? t.getMessage() : t.getCause()
				.getMessage(), t);
	}

	public FrameworkException(String message, String arg) {
		this(message);
		// Only getDisplayMessage(Locale) reads this flag. With message "Missing key" and arg
		// "db.url" it yields "Missing key db.url", while getDisplayMessage() formats "Missing key"
		// with no placeholder and yields just "Missing key".
		this.appendParam=true;
		this._messageArgs = new Object[] { arg };
	}

	public FrameworkException(String message, String arg, Throwable t) {
		this(message, t);
		this.appendParam=true;
		this._messageArgs = new Object[] { arg };
	}
	
	private String appendParam(String message){
		if(message.indexOf("{0}")==-1)
			message=new StringBuilder(escapeMessage(message)).append(" {0}").toString();
		return message;
	}

	public FrameworkException(String message, Object[] args) {
		this(message);
		this._messageArgs = args;
	}

	public FrameworkException(String message, Object[] args, Throwable t) {
		this(message, t);
		this._messageArgs = args;
	}

	public static String getStackTrace(Throwable t) {
		StringWriter trace = new StringWriter();
		t.printStackTrace(new PrintWriter(trace));

		return trace.toString();
	}

	public static String getMessageTag(Throwable t) {
		if ((t instanceof FrameworkException)
				&& (((FrameworkException) t).getMessageTag() != null)) {
			return ((FrameworkException) t).getMessageTag();
		}
		// Example: a hash code of 12345 gives "9ix" in base 36, followed by "-" and the current
		// millisecond time in base 36.
		return new StringBuilder().append(
				Integer.toString(t.hashCode(), 36)).append("-")
				.append(Long.toString(new Date().getTime(), 36)).toString();
	}

	public String getMessageTag() {
		return this._messageTag;
	}

	public String getDisplayMessage(Locale locale) {
		String message=this._messagePattern;
		if(appendParam)
			message=this.appendParam(this._messagePattern);
		return prepareDisplayMessage(message, this._messageArgs);
	}

	public String getDisplayMessage() {
		// Formatted once and cached without synchronization; later calls return the same string.
		if (this._displayMessage == null) {
			this._displayMessage = prepareDisplayMessage(
					this._messagePattern, this._messageArgs);
		}
		return this._displayMessage;
	}

	/**
	 * Overrides the parent version, so the nested cause's message is not appended here; the cause
	 * still shows in printStackTrace.
	 */
	public String getMessage() {
		return new StringBuilder("[").append(getMessageTag()).append(
				"] ").append(getDisplayMessage()).toString();
	}

	public String getLocalizedMessage() {
		return getMessage();
	}

	public boolean hasContainedException() {
		return this._hasContainedException;
	}

	protected static String prepareDisplayMessage(String msg,
			Object[] args) {
		// With null args the pattern is returned as written, including any quotes or braces. A
		// formatting failure such as a malformed pattern is swallowed, and the raw pattern is
		// returned.
		if (args != null)
			try {
				msg = MessageFormat.format(msg, args);
			} catch (Exception e) {
			}
		return msg;
	}

	private static String escapeMessage(String message) {

		if (message.indexOf('\'') != -1) {

			StringBuffer m = new StringBuffer(message);

			// Walks from the end so that an inserted quote is never examined again and doubled a
			// second time.
			int i = m.length();
			while (i-- > 0) {

				if (m.charAt(i) != '\'')
					continue;
				m.insert(i, '\'');
			}

			message = m.toString();
		}

		return message;
	}

}
