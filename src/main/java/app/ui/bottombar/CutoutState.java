/*
 * Mutable float offsets and radii added to its superclass, marked Cloneable.
 */
package app.ui.bottombar;

import z1.e_2;

public final class CutoutState extends e_2 implements Cloneable {
  public float horizontalOffset;
  public float verticalOffset;

  public float radius;
  public float cornerRadius;
}
