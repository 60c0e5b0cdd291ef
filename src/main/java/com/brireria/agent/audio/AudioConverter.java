package com.brireria.agent.audio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class AudioConverter {

    // 48kHz, 1 channel
    private static final int OPUS_SAMPLE_RATE = 48000;
    private static final int OPUS_CHANNELS = 1; // mono for speech

    /**
     * Converts raw Opus packets to Ogg Opus format.
     *
     * @param opusData Raw Opus audio packets (concatenated)
     * @return Ogg Opus encoded audio
     * @throws IOException if conversion fails
     */
    public static byte[] convertOpusToOgg(byte[] opusData) throws IOException {
        // Builds the stream in memory as two header pages (ID, then comments) followed by data
        // pages; an empty input yields only the two header pages and no page marked end-of-stream.
        ByteArrayOutputStream oggStream = new ByteArrayOutputStream();

        // Derive the serial number from the current time
        int serialNumber = (int) (System.currentTimeMillis() & 0xFFFFFFFFL);
        int pageNumber = 0;

        // Calculate granule position (samples)
        long granulePosition = 0;

        // Write Opus ID header
        byte[] opusHead = createOpusIdHeader();
        // The ID header goes alone on page 0 with the beginning-of-stream flag; header pages carry
        // granule position 0.
        writeOggPage(oggStream, opusHead, serialNumber, pageNumber++, 0, 0x02); // BOS flag

        // Write Opus comment header (can be empty)
        byte[] opusTags = createOpusCommentHeader();
        writeOggPage(oggStream, opusTags, serialNumber, pageNumber++, 0, 0x00);

        // Group Opus packets into Ogg pages
        // Each Ogg page can hold multiple packets
        int packetsPerPage = 50; // ~1 second of audio per page at 48kHz with 960 sample frames
        int samplesPerPacket = 960; // typical Opus frame size

        // Input is cut into fixed chunks of up to 255 bytes; the bytes are not parsed as Opus
        // packets.
        int offset = 0;
        while (offset < opusData.length) {
            ByteArrayOutputStream pageData = new ByteArrayOutputStream();
            int packetsInPage = 0;

            // Write packet sizes and data
            while (packetsInPage < packetsPerPage && offset < opusData.length) {
                // Determine packet length (simplified - in real scenario parse Opus packet header)
                int packetLen = Math.min(255, opusData.length - offset);
                if (offset + packetLen > opusData.length) {
                    packetLen = opusData.length - offset;
                }

                pageData.write(opusData, offset, packetLen);
                offset += packetLen;
                packetsInPage++;

                // A packet shorter than 255 bytes ends the page
                if (packetLen < 255) {
                    break;
                }
            }

            // Update granule position
            granulePosition += packetsInPage * samplesPerPacket;

            int headerType = 0;
            // The end-of-stream flag goes on the page that takes the last input byte.
            if (offset >= opusData.length) {
                headerType = 0x04; // EOS (end of stream)
            }

            writeOggPage(oggStream, pageData.toByteArray(), serialNumber, pageNumber++, granulePosition, headerType);
        }

        return oggStream.toByteArray();
    }

    /**
     * 19 bytes: 8 magic + 1 version + 1 channels + 2 pre-skip + 4 rate + 2 gain + 1 mapping
     * family; all multi-byte fields little-endian.
     */
    private static byte[] createOpusIdHeader() {
        ByteBuffer buffer = ByteBuffer.allocate(19);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        // Magic signature "OpusHead"
        buffer.put("OpusHead".getBytes(StandardCharsets.US_ASCII));
        buffer.put((byte) 1); // Version
        buffer.put((byte) OPUS_CHANNELS); // Channel count
        buffer.putShort((short) 0); // Pre-skip
        buffer.putInt(OPUS_SAMPLE_RATE); // Input sample rate
        buffer.putShort((short) 0); // Output gain (Q7.8)
        buffer.put((byte) 0); // Channel mapping family (0 = mono/stereo)

        return buffer.array();
    }

    private static byte[] createOpusCommentHeader() {
        String vendor = "VoiceCommandAgent";
        // Sized from the character count, which equals the byte count only while the vendor string
        // is ASCII; here 8 + 4 + 17 + 4 = 33 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(8 + 4 + vendor.length() + 4);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        // Magic signature "OpusTags"
        buffer.put("OpusTags".getBytes(StandardCharsets.US_ASCII));

        // Vendor string length and vendor string
        buffer.putInt(vendor.length());
        buffer.put(vendor.getBytes(StandardCharsets.US_ASCII));

        // Comment list length (0 = no comments)
        buffer.putInt(0);

        return buffer.array();
    }

    private static void writeOggPage(ByteArrayOutputStream output, byte[] pageData,
                                     int serialNumber, int pageNumber, long granulePosition,
                                     int headerType) throws IOException {
        // Calculate segment table
        // A packet ends with a lacing value below 255, so a length that is a multiple of 255 ends with 0
        int numSegments = pageData.length / 255 + 1;
        byte[] segmentTable = new byte[numSegments];
        int remaining = pageData.length;
        for (int i = 0; i < numSegments; i++) {
            segmentTable[i] = (byte) Math.min(255, remaining);
            remaining -= 255;
        }

        // Build page header
        ByteArrayOutputStream headerStream = new ByteArrayOutputStream();

        // Capture pattern "OggS"
        headerStream.write("OggS".getBytes(StandardCharsets.US_ASCII));

        // Stream structure version (0)
        headerStream.write(0);

        // Header type flag
        headerStream.write(headerType);

        // Granule position (64-bit LE)
        ByteBuffer gpBuffer = ByteBuffer.allocate(8);
        gpBuffer.order(ByteOrder.LITTLE_ENDIAN);
        gpBuffer.putLong(granulePosition);
        headerStream.write(gpBuffer.array());

        // Bitstream serial number (32-bit LE)
        ByteBuffer snBuffer = ByteBuffer.allocate(4);
        snBuffer.order(ByteOrder.LITTLE_ENDIAN);
        snBuffer.putInt(serialNumber);
        headerStream.write(snBuffer.array());

        // Page sequence number (32-bit LE)
        ByteBuffer pnBuffer = ByteBuffer.allocate(4);
        pnBuffer.order(ByteOrder.LITTLE_ENDIAN);
        pnBuffer.putInt(pageNumber);
        headerStream.write(pnBuffer.array());

        // CRC checksum (32-bit LE) - placeholder, will calculate later
        headerStream.write(new byte[4]);

        // Number of segments
        headerStream.write(numSegments);

        // Segment table
        headerStream.write(segmentTable);

        // Calculate the Ogg CRC over header and page data
        byte[] headerBytes = headerStream.toByteArray();
        int crcValue = oggCrc(oggCrc(0, headerBytes), pageData);

        // Update CRC in header
        // Offset 22 is where the checksum field starts: 4 capture + 1 version + 1 type + 8 granule
        // + 4 serial + 4 sequence.
        ByteBuffer crcBuffer = ByteBuffer.wrap(headerBytes, 22, 4);
        crcBuffer.order(ByteOrder.LITTLE_ENDIAN);
        crcBuffer.putInt(crcValue);

        // Write header and data
        output.write(headerBytes);
        output.write(pageData);
    }

    /**
     * Ogg's CRC-32: polynomial 0x04C11DB7, not reflected, initial value 0, no final XOR.
     */
    private static int oggCrc(int crc, byte[] data) {
        for (byte b : data) {
            crc ^= (b & 0xFF) << 24;
            for (int bit = 0; bit < 8; bit++) {
                crc = crc < 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
            }
        }
        return crc;
    }

    /**
     * Returns the data wrapped as Ogg Opus; no FLAC encoding is performed.
     */
    public static byte[] convertOpusToFlac(byte[] opusData) throws IOException {
        return convertOpusToOgg(opusData);
    }

    /**
     * Wraps the data in a WAV header as 48kHz mono 16-bit PCM, without decoding it.
     */
    public static byte[] convertOpusToWav(byte[] opusData) throws IOException {
        return createWavFromPcm(opusData, OPUS_SAMPLE_RATE, OPUS_CHANNELS, 16);
    }

    /**
     * Creates a simple PCM WAV file from raw PCM data.
     */
    private static byte[] createWavFromPcm(byte[] pcmData, int sampleRate, int channels, int bitsPerSample)
            throws IOException {
        // For 48 kHz mono 16-bit: byte rate 96000, block align 2.
        int byteRate = sampleRate * channels * bitsPerSample / 8;
        int blockAlign = channels * bitsPerSample / 8;
        int dataSize = pcmData.length;
        // RIFF size excludes the 8 bytes of the "RIFF" id and size field: 44-byte header - 8 = 36,
        // plus the data.
        int fileSize = 36 + dataSize;

        ByteArrayOutputStream wavStream = new ByteArrayOutputStream();

        // RIFF header
        ByteBuffer buffer = ByteBuffer.allocate(44);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        buffer.put("RIFF".getBytes(StandardCharsets.US_ASCII));
        buffer.putInt(fileSize); // File size - 8
        buffer.put("WAVE".getBytes(StandardCharsets.US_ASCII));

        // fmt chunk
        buffer.put("fmt ".getBytes(StandardCharsets.US_ASCII));
        buffer.putInt(16); // Chunk size
        buffer.putShort((short) 1); // Audio format (1 = PCM)
        buffer.putShort((short) channels);
        buffer.putInt(sampleRate);
        buffer.putInt(byteRate);
        buffer.putShort((short) blockAlign);
        buffer.putShort((short) bitsPerSample);

        // data chunk
        buffer.put("data".getBytes(StandardCharsets.US_ASCII));
        buffer.putInt(dataSize);

        wavStream.write(buffer.array());
        wavStream.write(pcmData);

        return wavStream.toByteArray();
    }
}
