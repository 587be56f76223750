/*
 * Unchecked exception domainPersist throws when backing up or writing the domain file fails.
 */
package com.ixvavia.platform.component.cluster.domain;

public class ResourcePersistException
  extends RuntimeException
{
  public ResourcePersistException(String message)
  {
    super(message);
  }

  public ResourcePersistException(String message, Throwable t) {
    super(message, t);
  }
}
