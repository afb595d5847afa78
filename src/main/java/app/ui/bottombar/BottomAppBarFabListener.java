/*
 * Callback that, given a floating action button, sets its horizontal translation from the bar
 * using the stored index, then passes the button a nested callback with true.
 */
package app.ui.bottombar;

import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public final class BottomAppBarFabListener extends FloatingActionButton.a_2 {
  public final BottomAppBar bar;
  public final int index;

  public BottomAppBarFabListener(BottomAppBar bar, int index) {
    this.bar = bar;
    this.index = index;
  }

  @Override
  public final void a(FloatingActionButton button) {
    // Computed when called, not when the listener is built.
    button.setTranslationX(bar.z(index));
    button.k(
        new FloatingActionButton.a_2() {
          @Override
          public final void b() {
              BottomAppBar appBar = bar;
            int ignored = BottomAppBar.g0_3;
            appBar.getClass();
          }
        },
        true);
  }
}
