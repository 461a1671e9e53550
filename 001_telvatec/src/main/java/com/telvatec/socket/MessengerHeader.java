package com.telvatec.socket;

/**
 * Header for the messenger protocol.
 * 
 */
public class MessengerHeader {
    
    public static class InvalidFormatException extends Exception {

        public InvalidFormatException(String message) {
            super(message);
        }

        public InvalidFormatException(String message, Throwable cause) {
            super(message, cause);
       }

    }

    public static class Builder {
        private long packetSignature;
        private long messageLength;
        private long messageType;

        public Builder packetSignature(long packetSignature) {
            this.packetSignature = packetSignature;
            return this;
        }

        public Builder messageLength(long messageLength) {
            this.messageLength = messageLength;
            return this;
        }

        public Builder messageType(long messageType) {
            this.messageType = messageType;
            return this;
        }

        public MessengerHeader build() {
            return new MessengerHeader(this);
        }

    }

    private long packetSignature;
    private long messageLength;
    private long messageType;

    private MessengerHeader(Builder builder) {
        this.packetSignature = builder.packetSignature;
        this.messageLength = builder.messageLength;
        this.messageType = builder.messageType;
    }

    public long getPacketSignature() {
        return packetSignature;
    }

    public long getMessageLength() {
        return messageLength;
    }

    public long getMessageType() {
        return messageType;
    }

    public static Builder getNewBuilder() {
        return new Builder();
    }

    /**
     * Reads a {@link MessengerHeader} from a byte buffer.
     * @param buffer the bytes of the messenger header
     * @return a new {@link MessengerHeader} containing the retrieved data
     */
    public static MessengerHeader readHeader(byte[] buffer) throws InvalidFormatException {
        if (buffer.length < wireSize) {
            throw new InvalidFormatException("Byte buffer must be at least " +
                    wireSize + " bytes long");
        }
        long packetSignature = _readUnsignedInteger64(buffer, 0);
        long messageType = _readUnsignedInteger32(buffer, 12);
        long messageLength = _readUnsignedInteger32(buffer, 16);
        return getNewBuilder().packetSignature(packetSignature)
                    .messageLength(messageLength)
                    .messageType(messageType)
                    .build();
    }

    public static byte[] writeHeader(MessengerHeader header) {
        byte[] bytes = new byte[wireSize];
        _writeUnsignedInteger64(bytes, 0, header.getPacketSignature());
        _writeUnsignedInteger32(bytes, 8, header.getMessageLength() + 4); // 4 == size of the message type
        _writeUnsignedInteger32(bytes, 12, header.getMessageType());
        _writeUnsignedInteger32(bytes, 16, header.getMessageLength());
        return bytes;
    }

    /**
     * Writes an uint32 to the buffer at the specified offset.  An exception
     * is thrown if the resulting write would move past the end of the buffer.
     * @param buffer
     * @param offset
     * @param uint32
     */
    private static void _writeUnsignedInteger32(byte[] buffer, int offset, long uint32) {
        assert buffer.length >= 4;
        buffer[offset + 3] = (byte)(uint32 >> 24);
        buffer[offset + 2] = (byte)(uint32 >> 16);
        buffer[offset + 1] = (byte)(uint32 >> 8);
        buffer[offset] = (byte) uint32;
    }

    /**
     * Reads an uint32 from the buffer(4 bytes) at the specified offset.  An
     * exception is thrown if the offset doesn't point to enough data field in the buffer.
     * @param buffer
     * @param offset
     */
    private static long _readUnsignedInteger32(byte[] buffer, int offset) {
        long value = 0;
        value = buffer[offset + 3] & 0xff;
        value = value << 8;
        value += buffer[offset + 2] & 0xff;
        value = value << 8;
        value += buffer[offset + 1] & 0xff;
        value = value << 8;
        value += buffer[offset] & 0xff;
        return value; 
    }

    /**
     * Writes an uint64 to the buffer at the specified offset.  An exception
     * is thrown if the resulting write would move past the end of the buffer.
     * @param buffer
     * @param offset
     * @param int64
     */
    private static void _writeUnsignedInteger64(byte[] buffer, int offset, long int64) {
        assert buffer.length >= 8;
        buffer[offset + 7] = (byte) (int64 >>> 56);
        buffer[offset + 6] = (byte) (int64 >>> 48);
        buffer[offset + 5] = (byte) (int64 >>> 40);
        buffer[offset + 4] = (byte) (int64 >>> 32);
        buffer[offset + 3] = (byte) (int64 >>> 24);
        buffer[offset + 2] = (byte) (int64 >>> 16);
        buffer[offset + 1] = (byte) (int64 >>> 8);
        buffer[offset] = (byte) int64;
    }

    /**
     * Reads an uint64 from the buffer(8 bytes) at the specified offset.  An
     * exception is thrown if the offset doesn't point to enough data field in the buffer.
     * @param buffer
     * @param offset
     */
    private static long _readUnsignedInteger64(byte[] buffer, int offset) {
        long value = 0;
        value |= buffer[offset + 7] & 0xff;
        value = value << 8;
        value |= buffer[offset + 6] & 0xff;
        value = value << 8;
        value |= buffer[offset + 5] & 0xff;
        value = value << 8;
        value |= buffer[offset + 4] & 0xff;
        value = value << 8;
        value |= buffer[offset + 3] & 0xff;
        value = value << 8;
        value |= buffer[offset + 2] & 0xff;
        value = value << 8;
        value |= buffer[offset + 1] & 0xff;
        value = value << 8;
        value |= buffer[offset] & 0xff;
        if ((buffer[offset + 7] & 0x80) != 0)
            value |= 0x8000000000000000L;
        return value;
    }

    /**
     * The size of the header when on the wire.
     */
    public static final int wireSize = 20;
    public static final long DefaultMessageType = 0L;
    
}
