// Stand-in for androidx.fragment's FragmentActivity, which Maven Central does not serve: the
// framework's android.app.Activity, which holds android.app.Fragment.
package androidx.fragment.app;

public class FragmentActivity extends android.app.Activity {
}
