/*
 * Checked AppException subtype whose constructors delegate to the matching parent constructors.
 * The three-argument form assigns errorCode again with the same value the parent already set.
 */
package com.ixvavia.platform.component.mvc.exception;

public class UniqueException extends AppException{
	
    public UniqueException() {
		      super();
    }
    
    public UniqueException(String _message) {
        super(_message);
    }
    
    public UniqueException(Throwable _t){
    	super(_t);
    }
    
    public UniqueException(String _message,Throwable _t){
    	super(_message,_t);
    }
    
    public UniqueException(String _message,String _errorCode,Throwable _t){
    	super(_message,_errorCode, _t);
    	this.errorCode=_errorCode;
    }
    
    public UniqueException(String _message,String _errorCode){
    	super(_message,_errorCode);
    }

}
