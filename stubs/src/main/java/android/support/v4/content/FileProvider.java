// Stand-in for the old support library's android.support.v4.content.FileProvider: the AndroidX class
// under the old name (getUriForFile is inherited).
package android.support.v4.content;

public class FileProvider extends androidx.core.content.FileProvider {
}
