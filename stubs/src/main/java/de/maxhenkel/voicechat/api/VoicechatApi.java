// Stand-in for the Simple Voice Chat API (no registry here serves it): only the members this plug-in calls.
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.opus.OpusDecoder;

public interface VoicechatApi {
    /** A decoder for 48 kHz mono Opus frames. */
    OpusDecoder createDecoder();
}
