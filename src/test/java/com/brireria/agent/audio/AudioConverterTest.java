/*
 * Converts 50 × 255 + 10 raw bytes to Ogg, then checks the result twice. First it walks the pages
 * by the length each header gives and recomputes each page's checksum. Then it reads the stream
 * back with an Ogg packet reader to see where the packets end.
 */
package com.brireria.agent.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.gagravarr.ogg.CRCUtils;
import org.gagravarr.ogg.OggPacket;
import org.gagravarr.ogg.OggPacketReader;
import org.junit.jupiter.api.Test;

class AudioConverterTest {
    @Test
    void oggPagesCarryOggChecksumsAndEndTheirPacketsEvenAtMultiplesOf255Bytes() throws Exception {
        // A full page of 50 chunks (12750 bytes), then 10 bytes more.
        byte[] data = new byte[50 * 255 + 10];
        Arrays.fill(data, (byte) 7);
        byte[] ogg = AudioConverter.convertOpusToOgg(data);

        int pages = 0;
        for (int offset = 0; offset < ogg.length; pages++) {
            // Byte 26 of a page header is its segment count; the header is 27 bytes plus one
            // lacing byte per segment, and the body is the sum of those lacing bytes.
            int segments = ogg[offset + 26] & 0xFF;
            int length = 27 + segments;
            for (int i = 0; i < segments; i++) {
                length += ogg[offset + 27 + i] & 0xFF;
            }
            byte[] page = Arrays.copyOfRange(ogg, offset, offset + length);
            int stored = ByteBuffer.wrap(page, 22, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
            // The Ogg checksum is computed over the page with its checksum field, bytes 22 to 25,
            // set to zero.
            Arrays.fill(page, 22, 26, (byte) 0);
            assertEquals(CRCUtils.getCRC(page), stored, "the checksum of page " + pages);
            offset += length;
        }
        assertEquals(4, pages);

        OggPacketReader reader = new OggPacketReader(new ByteArrayInputStream(ogg));
        List<Integer> packets = new ArrayList<>();
        for (OggPacket packet = reader.getNextPacket(); packet != null; packet = reader.getNextPacket()) {
            packets.add(packet.getData().length);
        }
        // Two small packets come before the data. If the 12750-byte packet (exactly 50 × 255)
        // lacked its terminating lacing value, the reader would join it to the next 10 bytes and
        // report one 12760-byte packet.
        assertEquals(List.of(19, 33, 12750, 10), packets);
    }
}
