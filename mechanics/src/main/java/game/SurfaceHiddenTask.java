package game;

import game.environment.World;

class SurfaceHiddenTask implements Runnable {
  
  /**
   * Deferred editor task applying a surface-hidden change to the world.
   */
  final SurfaceHiddenListener owner;
  private final Boolean newValue;

  SurfaceHiddenTask(SurfaceHiddenListener o, Boolean b) {
    owner = o;
    newValue = b;
  }
  
  @Override
  public void run() {
    World.me.updateSurfaceHidden(newValue);
  }
  
}
