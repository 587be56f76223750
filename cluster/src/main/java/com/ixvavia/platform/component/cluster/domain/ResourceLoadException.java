/*
 * Unchecked exception InternalDomainManager throws when the domain file can't be found, read or
 * parsed.
 */
package com.ixvavia.platform.component.cluster.domain;

public class ResourceLoadException
  extends RuntimeException
{
  public ResourceLoadException(String message)
  {
    super(message);
  }

  public ResourceLoadException(String message, Throwable t) {
    super(message, t);
  }
}
