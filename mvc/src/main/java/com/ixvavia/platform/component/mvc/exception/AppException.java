/*
 * Checked exception that carries an optional error code, a public title and two collections for
 * handling advice and causes. The collections start empty and are filled by callers. errorCode
 * stays null unless a constructor taking it is used.
 */
package com.ixvavia.platform.component.mvc.exception;

import java.util.ArrayList;
import java.util.Collection;

public class AppException extends Exception{
	
    /** 操作的标题 */
    public String errorTitle;

    /** 操作帮助 "如何..." */
    public Collection handleInfoCollection = new ArrayList();

    /** 异常错误的原因 "什么原因..." */
    public Collection errorInfoCollection = new ArrayList();
    
    /**
     * Set only by the two constructors that take _errorCode; every other constructor leaves it
     * null.
     */
    public String errorCode = null;

    public AppException() {
		      super();
    }
    
    public AppException(String _message) {
        super(_message);
    }
    
    public AppException(Throwable _t){
    	super(_t);
    }
    
    public AppException(String _message,Throwable _t){
    	super(_message,_t);
    }
    
    public AppException(String _message,String _errorCode,Throwable _t){
    	super(_message,_t);
    	this.errorCode=_errorCode;
    }
    
    public AppException(String _message,String _errorCode){
    	super(_message);
    	this.errorCode=_errorCode;
    }
}
