/*
 * Minimal state-machine contract: callers post events of any type to it.
 */
package zalvidor.interfaces;

public interface StateMachineInterface {
  
  void postEvent(Object event);
  
}
