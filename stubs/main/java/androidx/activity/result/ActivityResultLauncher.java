// Stand-in for androidx.activity.result.ActivityResultLauncher: launch is all that is called.
package androidx.activity.result;

public abstract class ActivityResultLauncher<I> {
    public abstract void launch(I input);
}
