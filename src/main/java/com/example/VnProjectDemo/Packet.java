/*
 * Turns a raw IPv4 packet from the tun into parsed headers, and builds the headers of replies. The
 * constructor reads the IPv4 fields at fixed offsets and moves to the end of the IPv4 header. It
 * then reads a UDP or TCP header sequentially and, for UDP to port 53, parses the DNS question
 * without moving the buffer, so for UDP and TCP the position ends at the transport payload. The
 * write methods fill the header bytes of a separate buffer that already holds the payload, using
 * only this packet's parsed fields, and compute the checksums last because both sum bytes written
 * earlier.
 */
package com.example.VnProjectDemo;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

/**
 * A packet read from the tun, parsed from its buffer: the IPv4 header, then the UDP or TCP header, and
 * for a DNS query its question. The buffer is left positioned at the payload. The write methods put
 * the headers of a reply to this packet (addresses and ports swapped) into another buffer.
 */
public class Packet {
    public static final int IP4_HEADER_SIZE = 20;
    public static final int UDP_HEADER_SIZE = 8;
    public static final int TCP_HEADER_SIZE = 20;
    private static final int ICMP = 1;
    private static final int TCP = 6;
    private static final int UDP = 17;

    public final ByteBuffer backingBuffer;
    public final IP4Header ip4Header;
    public UDPHeader udpHeader;
    public TCPHeader tcpHeader;
    public DNSPacket dnsPacket;

    public Packet(ByteBuffer buffer) throws UnknownHostException {
        backingBuffer = buffer;
        ip4Header = new IP4Header(buffer);
        // For other versions only the IPv4 fields are read, so isUDP, isTCP and isICMP all return
        // false.
        if (ip4Header.version != 4) {
            return;
        }
        // headerLength comes from IHL, so any IPv4 options are skipped before the transport header
        // is read.
        buffer.position(ip4Header.headerLength);
        if (ip4Header.protocol == UDP) {
            udpHeader = new UDPHeader(buffer);
            // isDNS needs udpHeader, so it is checked only after that header is parsed; DNSPacket
            // starts at the position just past the UDP header.
            if (isDNS()) {
                dnsPacket = new DNSPacket(buffer);
            }
        } else if (ip4Header.protocol == TCP) {
            tcpHeader = new TCPHeader(buffer);
        }
    }

    public boolean isUDP() {
        return udpHeader != null;
    }

    public boolean isTCP() {
        return tcpHeader != null;
    }

    public boolean isICMP() {
        return ip4Header.version == 4 && ip4Header.protocol == ICMP;
    }

    public boolean isDNS() {
        return isUDP() && udpHeader.destinationPort == 53;
    }

    /**
     * Puts into buffer the IPv4 and UDP headers of a reply whose payloadSize bytes already follow
     * them, and leaves the buffer positioned after the payload.
     */
    public void writeUDPReply(ByteBuffer buffer, int payloadSize) {
        // The UDP length covers header and payload: a 30-byte answer gives 38, and the IPv4 total
        // length becomes 58.
        int length = UDP_HEADER_SIZE + payloadSize;
        writeIP4Reply(buffer, UDP, length);
        // Ports are swapped so the reply comes from the port the device sent to; offset 20 relies
        // on the option-free header that writeIP4Reply writes.
        buffer.putShort(20, (short) udpHeader.destinationPort);
        buffer.putShort(22, (short) udpHeader.sourcePort);
        buffer.putShort(24, (short) length);
        // The checksum field must be zero while the checksum is summed over the datagram.
        buffer.putShort(26, (short) 0);
        int sum = transportChecksum(buffer, UDP, length);
        // A computed zero is sent as 0xFFFF, since a zero UDP checksum means that no checksum was
        // computed.
        buffer.putShort(26, (short) (sum == 0 ? 0xFFFF : sum));
        // Position ends after the payload, 58 in the example above.
        buffer.position(IP4_HEADER_SIZE + length);
    }

    /** As writeUDPReply, for a TCP segment with the given flags and numbers. */
    public void writeTCPReply(ByteBuffer buffer, int flags, long sequenceNumber, long acknowledgementNumber,
                              int payloadSize) {
        int length = TCP_HEADER_SIZE + payloadSize;
        writeIP4Reply(buffer, TCP, length);
        buffer.putShort(20, (short) tcpHeader.destinationPort);
        buffer.putShort(22, (short) tcpHeader.sourcePort);
        buffer.putInt(24, (int) sequenceNumber);
        buffer.putInt(28, (int) acknowledgementNumber);
        // Data offset goes in the high nibble, counted in 32-bit words: 20 bytes is 5 words, 0x50,
        // which is 20 << 2.
        buffer.put(32, (byte) (TCP_HEADER_SIZE << 2));
        buffer.put(33, (byte) flags);
        // Advertises the largest unscaled window, 65535 bytes.
        buffer.putShort(34, (short) 0xFFFF);
        // Zeroes the checksum and urgent pointer before summing; the checksum is then written over
        // the first half.
        buffer.putInt(36, 0);
        buffer.putShort(36, (short) transportChecksum(buffer, TCP, length));
        buffer.position(IP4_HEADER_SIZE + length);
    }

    private void writeIP4Reply(ByteBuffer buffer, int protocol, int transportLength) {
        // 0x45 is version 4 with a five-word header and no options; the low 16 bits carry the
        // total length.
        buffer.putInt(0, 0x45000000 | (IP4_HEADER_SIZE + transportLength));
        // Identification 0, and 0x4000 sets the Don't Fragment flag with fragment offset 0.
        buffer.putInt(4, 0x4000);
        // TTL 64 and the protocol, with the header checksum left zero until it is computed below.
        buffer.putInt(8, 64 << 24 | protocol << 16);
        // Source and destination are swapped so the reply goes back to the device; the relative
        // puts fill bytes 12 to 19.
        buffer.position(12);
        buffer.put(ip4Header.destinationAddress.getAddress());
        buffer.put(ip4Header.sourceAddress.getAddress());
        // Summed only after the addresses are in place, over all 20 bytes while the checksum field
        // is still zero.
        buffer.putShort(10, (short) checksum(buffer, 0, IP4_HEADER_SIZE, 0));
    }

    /**
     * Adds the pseudo-header: the addresses at bytes 12 to 19 as four 16-bit words, the protocol
     * and the transport length, so it must run after writeIP4Reply has written those addresses.
     */
    private static int transportChecksum(ByteBuffer buffer, int protocol, int length) {
        int sum = protocol + length;
        for (int i = 12; i < IP4_HEADER_SIZE; i += 2) {
            sum += buffer.getShort(i) & 0xFFFF;
        }
        return checksum(buffer, IP4_HEADER_SIZE, length, sum);
    }

    /**
     * Internet checksum: big-endian 16-bit words are summed in an int, an odd last byte is padded
     * as the high byte, carries are folded back and the result is complemented. For example, a sum
     * of 0x12345 folds to 0x2346 and returns 0xDCB9.
     */
    private static int checksum(ByteBuffer buffer, int offset, int length, int sum) {
        for (int i = 0; i + 1 < length; i += 2) {
            sum += buffer.getShort(offset + i) & 0xFFFF;
        }
        if ((length & 1) != 0) {
            sum += (buffer.get(offset + length - 1) & 0xFF) << 8;
        }
        // Loops because adding a carry back can itself carry.
        while ((sum >>> 16) != 0) {
            sum = (sum & 0xFFFF) + (sum >>> 16);
        }
        return ~sum & 0xFFFF;
    }

    public static class IP4Header {
        public final int version;
        public final int headerLength;
        public final int protocol;
        public final InetAddress sourceAddress;
        public final InetAddress destinationAddress;

        IP4Header(ByteBuffer buffer) throws UnknownHostException {
            // The high nibble is the version and the low nibble the header length in 32-bit words:
            // 0x45 gives version 4 and 20 bytes.
            int versionAndLength = buffer.get(0) & 0xFF;
            version = versionAndLength >> 4;
            headerLength = (versionAndLength & 0x0F) * 4;
            protocol = buffer.get(9) & 0xFF;
            byte[] address = new byte[4];
            // Leaves the position at 20; the constructor then sets it from headerLength.
            buffer.position(12);
            buffer.get(address);
            sourceAddress = InetAddress.getByAddress(address);
            buffer.get(address);
            destinationAddress = InetAddress.getByAddress(address);
        }
    }

    public static class UDPHeader {
        public final int sourcePort;
        public final int destinationPort;

        UDPHeader(ByteBuffer buffer) {
            // Masked so ports read as unsigned values: 0xFFFF is 65535 rather than -1.
            sourcePort = buffer.getShort() & 0xFFFF;
            destinationPort = buffer.getShort() & 0xFFFF;
            buffer.getInt(); // length and checksum
        }
    }

    public static class TCPHeader {
        public static final int FIN = 0x01;
        public static final int SYN = 0x02;
        public static final int RST = 0x04;
        public static final int PSH = 0x08;
        public static final int ACK = 0x10;

        public final int sourcePort;
        public final int destinationPort;
        public final long sequenceNumber;
        public final long acknowledgementNumber;
        public final int flags;

        TCPHeader(ByteBuffer buffer) {
            int start = buffer.position();
            sourcePort = buffer.getShort() & 0xFFFF;
            destinationPort = buffer.getShort() & 0xFFFF;
            // Held in a long as unsigned 32-bit values.
            sequenceNumber = buffer.getInt() & 0xFFFFFFFFL;
            acknowledgementNumber = buffer.getInt() & 0xFFFFFFFFL;
            // The high nibble counts 32-bit words, so shifting the masked byte right by 2 gives
            // bytes: 0x50 gives 20, and 0x80 gives 32.
            int dataOffset = (buffer.get() & 0xF0) >> 2;
            flags = buffer.get() & 0xFF;
            // Skips any TCP options, so the position is at the payload.
            buffer.position(start + dataOffset);
        }

        /**
         * True if any bit of the given mask is set.
         */
        public boolean is(int flag) {
            return (flags & flag) != 0;
        }
    }

    /**
     * The question of a DNS query: q_domain is the dotted name, label_length the length in bytes of
     * the QNAME (its labels and the closing zero), q_type the type asked for.
     */
    public static class DNSPacket {
        public int ID;
        public String q_domain = "";
        public int label_length;
        public int q_type;

        /**
         * Uses absolute gets only, so the buffer stays at the start of the DNS message for the
         * code that reads the payload.
         */
        DNSPacket(ByteBuffer buffer) {
            int start = buffer.position();
            int limit = buffer.limit();
            // Shorter than the 12-byte DNS header: all fields keep their defaults.
            if (limit - start < 12) {
                return;
            }
            ID = buffer.getShort(start) & 0xFFFF;
            StringBuilder name = new StringBuilder();
            // The question starts right after the 12-byte header.
            int i = start + 12;
            // Each label is a length byte followed by that many bytes; the loop ends at the zero
            // length byte or at limit.
            while (i < limit && buffer.get(i) != 0) {
                int length = buffer.get(i) & 0xFF;
                if (name.length() > 0) {
                    name.append('.');
                }
                // The j < limit test stops a label that runs past the buffer.
                for (int j = i + 1; j <= i + length && j < limit; j++) {
                    name.append((char) buffer.get(j));
                }
                i += length + 1;
            }
            q_domain = name.toString();
            // Counts the closing zero: for a.bc the bytes 1 a 2 b c 0 leave i at start + 17,
            // giving 6.
            label_length = i + 1 - (start + 12);
            // QTYPE is the two bytes after the zero, read only if both lie inside limit.
            if (i + 3 <= limit) {
                q_type = buffer.getShort(i + 1) & 0xFFFF;
            }
        }
    }
}
