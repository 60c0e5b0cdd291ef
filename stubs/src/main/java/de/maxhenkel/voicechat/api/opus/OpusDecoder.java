// Stand-in for the Simple Voice Chat API (no registry here serves it): only the members this plug-in calls.
package de.maxhenkel.voicechat.api.opus;

public interface OpusDecoder {
    /** Decodes one Opus frame into 16-bit samples. */
    short[] decode(byte[] opusData);

    boolean isClosed();

    void close();
}
