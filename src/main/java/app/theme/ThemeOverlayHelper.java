package app.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.daimatu.lyproxy.R;

import h.c;

/**
 * Returns the base context unchanged when no overlay is set or the same overlay is already
 * applied.
 */
public final class ThemeOverlayHelper {

  /*
    Crea un `Context` con el tema superpuesto indicado por `materialThemeOverlay`.
    Si no hay superposición, o el contexto ya la tiene aplicada, devuelve el
    `Context` recibido. Sobre la superposición se vuelve a aplicar el tema de
    `android:theme` o, si falta, el de `theme`.
   */

  public static final int[] themeAttrs = {
          android.R.attr.theme,
          R.attr.theme
  };

  public static final int[] overlayAttrs = {
          R.attr.materialThemeOverlay
  };

  public static Context createThemeOverlayContext(
          final Context baseContext,
          final AttributeSet attrs,
          final int def,
          final int defStyleOverlay) {
    TypedArray t = baseContext.obtainStyledAttributes(attrs,
            overlayAttrs,
            def,
            defStyleOverlay);
    // A value of 0 means no overlay attribute was found. The array is recycled at once and must
    // not be read after that.
    int themeOverlayResId = t.getResourceId(0, 0);
    t.recycle();

    // This check stops the same overlay from being wrapped twice when the method runs again on its
    // own result.
    boolean sameThemeOverlay = baseContext instanceof c && ((c) baseContext).a == themeOverlayResId;
    if (themeOverlayResId != 0 && !sameThemeOverlay) {
      final Context overlayContext = new c(baseContext, themeOverlayResId);

      // android:theme takes precedence over theme; the chosen one is applied on top of the overlay.
      t = baseContext.obtainStyledAttributes(attrs, themeAttrs);
      int themeResId = t.getResourceId(0, 0);
      // Indexes follow the order of themeAttrs: 0 is android:theme and 1 is theme. Reordering that
      // array changes which one wins.
      if (themeResId == 0) {
        themeResId = t.getResourceId(1, 0);
      }
      t.recycle();

      if (themeResId != 0) {
        // With force set to true, the view theme overrides values the overlay already set.
        overlayContext.getTheme().applyStyle(themeResId, true);
      }

      return overlayContext;
    }

    return baseContext;
  }
}
