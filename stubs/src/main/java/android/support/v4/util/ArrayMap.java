// Stand-in for the old support library's android.support.v4.util.ArrayMap: the AndroidX class under
// the old name.
package android.support.v4.util;

public class ArrayMap<K, V> extends androidx.collection.ArrayMap<K, V> {
}
