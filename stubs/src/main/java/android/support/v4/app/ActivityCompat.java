// Stand-in for the old support library's android.support.v4.app.ActivityCompat: the AndroidX class
// under the old name (finishAffinity is inherited).
package android.support.v4.app;

public class ActivityCompat extends androidx.core.app.ActivityCompat {
    protected ActivityCompat() {}
}
