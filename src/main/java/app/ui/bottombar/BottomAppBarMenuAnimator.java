/*
 * Animator listener that, on an uncancelled end, applies any nonzero pending menu id stored on the
 * bar, then hands the menu view, mode, animate flag and change flag back to the bar.
 */
package app.ui.bottombar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import androidx.appcompat.widget.ActionMenuView;

import com.google.android.material.bottomappbar.BottomAppBar;

public final class BottomAppBarMenuAnimator extends AnimatorListenerAdapter {
  public boolean cancelled;
  public final BottomAppBar bar;
  public final ActionMenuView menuView;
  public final int alignmentMode;
  public final boolean fabAnimate;

  public BottomAppBarMenuAnimator(BottomAppBar appBar, ActionMenuView actionMenuView, int mode, boolean animate) {
    bar = appBar;
    menuView = actionMenuView;
    alignmentMode = mode;
    fabAnimate = animate;
  }

  @Override
  public final void onAnimationCancel(Animator animator) {
    // Android calls onAnimationEnd after a cancel too; this flag makes that call do nothing.
    cancelled = true;
  }

  @Override
  public final void onAnimationEnd(Animator animator) {
    if (!cancelled) {
        int pendingMenu = bar.d0;
      boolean menuChanged = pendingMenu != 0;
      if (pendingMenu != 0) {
        bar.d0 = 0;
        bar.getMenu().clear();
        bar.m(pendingMenu);
      }
      bar.C(menuView, alignmentMode, fabAnimate, menuChanged);
    }
  }
}
