// Stand-in for androidx.emoji2:emoji2-bundled (not served by Maven Central): the EmojiCompat config
// that loads the emoji font from the app's assets. Without the font asset, loading fails, as the
// real config does when the asset is missing.
package androidx.emoji2.bundled;

import android.content.Context;
import android.content.res.AssetManager;
import androidx.emoji2.text.EmojiCompat;
import androidx.emoji2.text.MetadataRepo;

public class BundledEmojiCompatConfig extends EmojiCompat.Config {
    private static final String FONT_NAME = "NotoColorEmojiCompat.ttf";

    public BundledEmojiCompatConfig(Context context) {
        super(new Loader(context.getApplicationContext().getAssets()));
    }

    private static class Loader implements EmojiCompat.MetadataRepoLoader {
        private final AssetManager assets;

        Loader(AssetManager assets) {
            this.assets = assets;
        }

        @Override
        public void load(EmojiCompat.MetadataRepoLoaderCallback callback) {
            new Thread(() -> {
                try {
                    callback.onLoaded(MetadataRepo.create(assets, FONT_NAME));
                } catch (Throwable t) {
                    callback.onFailed(t);
                }
            }).start();
        }
    }
}
