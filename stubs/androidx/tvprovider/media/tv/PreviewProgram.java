// Stand-in for androidx.tvprovider's PreviewProgram (androidx.tvprovider is not served): a program
// of one of the app's channels on the TV home screen.
package androidx.tvprovider.media.tv;

import androidx.tvprovider.media.tv.TvContractCompat.PreviewPrograms;

public final class PreviewProgram extends BasePreviewProgram {

    PreviewProgram(Builder builder) {
        super(builder);
    }

    public static final class Builder extends BasePreviewProgram.Builder<Builder> {

        public Builder setChannelId(long channelId) {
            return put(PreviewPrograms.COLUMN_CHANNEL_ID, channelId);
        }

        public Builder setWeight(int weight) {
            return put(PreviewPrograms.COLUMN_WEIGHT, weight);
        }

        public PreviewProgram build() {
            return new PreviewProgram(this);
        }
    }
}
