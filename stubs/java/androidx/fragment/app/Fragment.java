// Stand-in for androidx.fragment's Fragment, which Maven Central does not serve: the framework's
// android.app.Fragment does the work (startActivity, startActivityForResult, requestPermissions).
package androidx.fragment.app;

public class Fragment extends android.app.Fragment {
}
