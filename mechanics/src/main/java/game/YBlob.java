package game;

import mechanics.AABB;
import mechanics.editor.Placeable;

/**
 * A placeable, movable object carrying a key and an integer value that can be hidden and
 * shown.
 */
public interface YBlob extends Placeable, AABB.MovableAABB {

  String getKey();

  int getValue();

  boolean isHidden();

  void hide();

  void show();
  
}
