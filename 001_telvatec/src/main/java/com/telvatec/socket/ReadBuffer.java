package com.telvatec.socket;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * 
 * Accumulates framed messages read from the socket in a buffer and passes each
 * completed payload to the {@link IMessageCompletionHandler}.
 *
 * Messages can be added via add(byte[], int) and will be passed to the callback object as they
 *  are completed.
 *
 */
public class ReadBuffer {

    /**
     * The header of the message we are reading. If null, read from partialHeader
     */
    MessengerHeader header;

    /**
     * Used to store the header when add is called with less than
     * {@link MessengerHeader#wireSize} bytes for the first time.
     */
	ByteArrayOutputStream partialHeader;

    /**
     * The payload buffer used to accumulate a message's contents.
     */
	ByteArrayOutputStream payload;


    IMessageCompletionHandler handler;
    long packetSignature;

	ReadBuffer(IMessageCompletionHandler handler, long packetSignature) {
        this.handler = handler;
        this.packetSignature = packetSignature;
    }


    /**
     * Add frame data to the buffer. A header split across several frames is
     * accumulated until it is complete.
     *
     * @param frame raw data from the socket
     * @param payloadLength number of bytes in the array to consider (i.e. for reading partial
     * data in the frame array)
     * @throws MessengerHeader.InvalidFormatException
     */
    synchronized void add(byte[] frame, int payloadLength) throws MessengerHeader.InvalidFormatException {
        assert frame.length >= payloadLength;
        int offset = 0;

        // Deal with the header
        if (header == null) {
            if (partialHeader == null && payloadLength >= MessengerHeader.wireSize) {
                header = MessengerHeader.readHeader(frame);
                payload = new ByteArrayOutputStream(128);
                offset += MessengerHeader.wireSize;
            } else if (partialHeader == null) {
                // First time, the header is smaller than the wire size
                partialHeader = new ByteArrayOutputStream(MessengerHeader.wireSize);
                int bytes = Math.min(MessengerHeader.wireSize, payloadLength);
                partialHeader.write(frame, 0, bytes);
                offset += bytes;
            } else {
                assert partialHeader != null;
                int bytes = Math.min(MessengerHeader.wireSize - partialHeader.size(), payloadLength);
                partialHeader.write(frame, 0, bytes);
                offset += bytes;
                if (partialHeader.size() == MessengerHeader.wireSize) {
                    header = MessengerHeader.readHeader(partialHeader.toByteArray());
                    partialHeader = null;
                    payload = new ByteArrayOutputStream(128);
                }
            }
            if (offset == payloadLength) {
                return;
            }
        }
        // If we reach this point, header is non-null
        int messageLength = payloadLength - offset;
        assert messageLength >= 0;
        if (header.getPacketSignature() != packetSignature) {
            throw new MessengerHeader.InvalidFormatException("Packet signature did not match internal signature." +
                    " Expected: " + packetSignature + " Received: " + header.getPacketSignature());
        }
        if (payload.size() + messageLength > header.getMessageLength()) {
            // Handle a frame that contains a packet and part of another. This branch breaks the frame
            // into the part for this packet, and the other for the next by copying.
            int lengthToCompleteMsg = (int) (header.getMessageLength() - payload.size());
            payload.write(frame, offset, lengthToCompleteMsg);
            _completeMessage();
            offset += lengthToCompleteMsg;

            // Recurse to process the remainder of the frame as the next message
            add(Arrays.copyOfRange(frame, offset, payloadLength), payloadLength - offset);
        } else {
            payload.write(frame, offset, messageLength);
            if (payload.size() == header.getMessageLength())
                _completeMessage();
        }
    }

    private void _completeMessage() {
        handler.onMessage(payload.toByteArray());
        header = null;
        payload.reset();
    }

}
