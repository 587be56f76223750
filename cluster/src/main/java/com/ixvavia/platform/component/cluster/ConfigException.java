/*
 * Unchecked exception that carries only a message, for configuration errors.
 */
package com.ixvavia.platform.component.cluster;

public class ConfigException extends RuntimeException {

  public ConfigException(String message) {
    super(message);
  }
}
