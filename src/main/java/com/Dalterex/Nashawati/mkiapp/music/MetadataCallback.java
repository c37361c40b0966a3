package com.Dalterex.Nashawati.mkiapp.music;

/**
 * Receives the metadata read from a track; null when there is none.
 */
public interface MetadataCallback {
  void onMetadata(TrackMetadata metadata);
}
