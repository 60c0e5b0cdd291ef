// Stand-in for the Simple Voice Chat server plug-in: hands registered plug-ins the API and sends a
// player's speech from a WAV file as 20 ms Opus microphone packets in real time (Concentus codec).
package standin.host;

import de.maxhenkel.voicechat.api.BukkitVoicechatService;
import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.opus.OpusDecoder;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Gives each registering plug-in this object as API and event registration, keeps its microphone
 * listeners, and plays a WAV clip to them as Opus packets paced 20 ms apart, with a Concentus
 * decoder for reading them back.
 */
public class VoiceChat implements BukkitVoicechatService, VoicechatApi, EventRegistration {
    static final int SAMPLE_RATE = 48000;
    static final int FRAME_SAMPLES = 960;
    private final List<Consumer<MicrophonePacketEvent>> microphoneListeners = new CopyOnWriteArrayList<>();

    @Override
    public void registerPlugin(VoicechatPlugin plugin) {
        plugin.initialize(this);
        plugin.registerEvents(this);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> void registerEvent(Class<T> eventClass, Consumer<T> onEvent) {
        // Any other event class is dropped silently, while Simple Voice Chat delivers many event
        // types, such as player connections.
        if (eventClass == MicrophonePacketEvent.class) {
            microphoneListeners.add((Consumer<MicrophonePacketEvent>) onEvent);
        }
    }

    @Override
    public OpusDecoder createDecoder() {
        try {
            io.github.jaredmdobson.concentus.OpusDecoder decoder = new io.github.jaredmdobson.concentus.OpusDecoder(SAMPLE_RATE, 1);
            return new OpusDecoder() {
                private boolean closed;

                @Override
                public short[] decode(byte[] opusData) {
                    short[] pcm = new short[FRAME_SAMPLES * 6];
                    try {
                        int samples = decoder.decode(opusData, 0, opusData.length, pcm, 0, pcm.length, false);
                        return Arrays.copyOf(pcm, samples);
                    } catch (OpusException e) {
                        throw new IllegalArgumentException("Opus decoding failed: " + e.getMessage(), e);
                    }
                }

                @Override
                public boolean isClosed() {
                    return closed;
                }

                @Override
                public void close() {
                    closed = true;
                }
            };
        } catch (OpusException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sends the WAV (48 kHz mono 16-bit) as the player's microphone packets, one per 20 ms. */
    public void say(UUID player, File wav) throws IOException, OpusException, InterruptedException {
        short[] samples = readWav(wav);
        OpusEncoder encoder = new OpusEncoder(SAMPLE_RATE, 1, OpusApplication.OPUS_APPLICATION_VOIP);
        byte[] packet = new byte[1275];
        long next = System.nanoTime();
        for (int offset = 0; offset + FRAME_SAMPLES <= samples.length; offset += FRAME_SAMPLES) {
            byte[] opus = Arrays.copyOf(packet, encoder.encode(samples, offset, FRAME_SAMPLES, packet, 0, packet.length));
            MicrophonePacketEvent event = new MicrophonePacketEvent() {
                @Override
                public de.maxhenkel.voicechat.api.VoicechatConnection getSenderConnection() {
                    return () -> () -> player;
                }

                @Override
                public de.maxhenkel.voicechat.api.packets.MicrophonePacket getPacket() {
                    return () -> opus;
                }
            };
            microphoneListeners.forEach(listener -> listener.accept(event));
            next += 20_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            }
        }
    }

    /** The samples of a PCM WAV file that is 48 kHz, mono, 16-bit; anything else is refused. */
    static short[] readWav(File wav) throws IOException {
        ByteBuffer data = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        if (data.getInt(0) != 0x46464952 || data.getInt(8) != 0x45564157) {
            throw new IOException(wav + " is not a WAV file");
        }
        int position = 12;
        boolean formatChecked = false;
        while (position + 8 <= data.limit()) {
            int id = data.getInt(position);
            int size = data.getInt(position + 4);
            if (id == 0x20746d66) { // "fmt "
                if (data.getShort(position + 8) != 1 || data.getShort(position + 10) != 1
                        || data.getInt(position + 12) != SAMPLE_RATE || data.getShort(position + 22) != 16) {
                    throw new IOException(wav + " must be PCM, 48000 Hz, mono, 16-bit");
                }
                formatChecked = true;
            } else if (id == 0x61746164 && formatChecked) { // "data"
                short[] samples = new short[Math.min(size, data.limit() - position - 8) / 2];
                data.position(position + 8);
                data.asShortBuffer().get(samples);
                return samples;
            }
            position += 8 + size + (size & 1);
        }
        throw new IOException(wav + " has no PCM data");
    }
}
