// Stand-in for androidx.activity.result.contract.ActivityResultContracts: StartActivityForResult
// launches the given intent as it is and answers an ActivityResult.
package androidx.activity.result.contract;

public final class ActivityResultContracts {
    public static final class StartActivityForResult {
    }
}
