/*
 * Runtime exception that keeps its cause in the public detail field and reports it through
 * getCause. A nested NestedUncheckedException receives a back-link to its wrapper. getMessage and
 * printStackTrace append the cause's message and trace. unburyExceptionFromNestedException follows
 * detail fields, RemoteException details and InvocationTargetException targets recursively.
 */
package com.ixvavia.platform.component.mvc.exception;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;

public class NestedUncheckedException extends RuntimeException
  implements Serializable
{
  public Throwable detail = null;

  protected NestedUncheckedException exceptionThatContainsThisException = null;

  public NestedUncheckedException()
  {
  }

  public NestedUncheckedException(String s)
  {
    super(s);
  }

  public NestedUncheckedException(String s, Throwable t)
  {
    // The cause is not passed to RuntimeException; it lives only in detail, which the getCause
    // override returns.
    super(s);
    this.detail = t;
    if (t instanceof NestedUncheckedException) {
      ((NestedUncheckedException)t).setExceptionThatContainsThisException(this);
    }
  }

  /**
   * Returns the first throwable in the chain assignable to lookingFor, or null when the chain ends
   * in some other throwable. Example: searching for FrameworkException in an
   * InvocationTargetException whose target is a NestedUncheckedException holding a ConfigException
   * returns the ConfigException.
   */
  public static Throwable unburyExceptionFromNestedException(Class lookingFor, Throwable nestedException)
  {
    Throwable detailException = null;

    if (lookingFor.isAssignableFrom(nestedException.getClass()))
      detailException = nestedException;
    else if (nestedException instanceof NestedUncheckedException)
      detailException = ((NestedUncheckedException)nestedException).detail;
    else if (nestedException instanceof RemoteException)
      detailException = ((RemoteException)nestedException).detail;
    else if (nestedException instanceof InvocationTargetException) {
      detailException = ((InvocationTargetException)nestedException).getTargetException();
    }

    // Recurses only while a link exists and does not already match, so a direct match at any depth
    // ends the search.
    if ((detailException != null) && (!lookingFor.isAssignableFrom(detailException.getClass())))
    {
      detailException = unburyExceptionFromNestedException(lookingFor, detailException);
    }
    return detailException;
  }

  public String getMessage()
  {
    if (this.detail == null) {
      return super.getMessage();
    }
    // Example: message "load failed" with a cause whose message is "timeout" gives "load failed;
    // \n\tnested exception is:timeout".
    return super.getMessage() + "; \n\tnested exception is:" + this.detail.getMessage();
  }

  public synchronized void printStackTrace(PrintStream ps)
  {
    if (this.detail == null) {
      super.printStackTrace(ps);
    }
    else
      synchronized (ps) {
        // Holding the stream's lock keeps this header line and the cause's full trace together.
        // Only the cause's stack frames are printed, not this exception's own frames.
        ps.println(this);
        this.detail.printStackTrace(ps);
      }
  }

  public void printStackTrace()
  {
    printStackTrace(System.err);
  }

  public void printStackTrace(PrintWriter pw)
  {
    if (this.detail == null) {
      super.printStackTrace(pw);
    }
    else
      synchronized (pw) {
        pw.println(this);
        this.detail.printStackTrace(pw);
      }
  }

  public Throwable getCause()
  {
    return this.detail;
  }

  public NestedUncheckedException getExceptionThatContainsThisException()
  {
    return this.exceptionThatContainsThisException;
  }

  public void setExceptionThatContainsThisException(NestedUncheckedException exceptionThatContainsThisException)
  {
    this.exceptionThatContainsThisException = exceptionThatContainsThisException;
  }
}
