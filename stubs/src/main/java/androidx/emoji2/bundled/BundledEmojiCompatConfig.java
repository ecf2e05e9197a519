// Stand-in for androidx.emoji2.bundled.BundledEmojiCompatConfig (emoji2-bundled is not served): this
// build bundles no emoji font, so the loader reports failure and EmojiCompat finishes init in
// LOAD_STATE_FAILED, leaving text to the system font.
package androidx.emoji2.bundled;

import android.content.Context;

import androidx.emoji2.text.EmojiCompat;

public class BundledEmojiCompatConfig extends EmojiCompat.Config {
    public BundledEmojiCompatConfig(Context context) {
        super(callback -> callback.onFailed(new IllegalStateException("no bundled emoji font in this build")));
    }
}
