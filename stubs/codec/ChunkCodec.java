package codec;

import tracks.TrackGroupArray;

/** Stand-in for the media library's chunk codec: the data behind one byte of track-group count. */
public final class ChunkCodec {
  private ChunkCodec() {}

  public static byte[] encode(byte[] data, TrackGroupArray trackGroups) {
    byte[] encoded = new byte[data.length + 1];
    encoded[0] = (byte) trackGroups.length;
    System.arraycopy(data, 0, encoded, 1, data.length);
    return encoded;
  }
}
