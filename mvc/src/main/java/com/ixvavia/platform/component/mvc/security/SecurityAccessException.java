/*
 * Application exception for a refused access check; the action proxy's interceptor rethrows it
 * unwrapped, so callers can tell a refusal from other failures.
 */
package com.ixvavia.platform.component.mvc.security;

import com.ixvavia.platform.component.mvc.exception.AppException;

public class SecurityAccessException extends AppException{

	public SecurityAccessException() {
		super();
	}

	public SecurityAccessException(String _message) {
		super(_message);
	}

	public SecurityAccessException(Throwable _t) {
		super(_t);
	}

	public SecurityAccessException(String _message, Throwable _t) {
		super(_message, _t);
	}

	public SecurityAccessException(String _message, String _errorCode,
			Throwable _t) {
		super(_message, _errorCode, _t);
		this.errorCode = _errorCode;
	}

	public SecurityAccessException(String _message, String _errorCode) {
		super(_message, _errorCode);
	}
}
