/*
 * Queues each boolean property change as a SurfaceHiddenTask on the world editor instead of
 * applying it at once.
 */
package game;

import util.Property;
import util.PropertyListener;

class SurfaceHiddenListener implements PropertyListener<Boolean> {
  
  @Override
  public void valueChanged(Property<? extends Boolean> property, Boolean oldValue, Boolean newValue) {
    WorldEditor.me.enqueueRunnable(new SurfaceHiddenTask(this, newValue));
  }
  
}
