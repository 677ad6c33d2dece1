package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads an asset's tags through its AssetFileDescriptor. Hands null to the callback where the
 * asset can't be read.
 */
public class AssetMetadataTask extends AsyncMetadataLoader<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    public AssetMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        // The task owns the descriptor the screen opened, and closes it once the tags are read
        try (AssetFileDescriptor descriptor = descriptors[0]) {
            return TrackInfo.read(retriever -> retriever.setDataSource(descriptor.getFileDescriptor(),
                    descriptor.getStartOffset(), descriptor.getLength()));
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
