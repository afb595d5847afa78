/*
 * One-method callback, installed through Engine.setSocketProtector, that receives an fd as a long.
 */
package engine;

public interface SocketProtector {
  boolean protect(long fd);
}
