/*
 * Serialises requests and notices into framed byte arrays for the socket messenger. Each public
 * method builds an Iotapi.IotApiMessage protobuf of one type: write, read, browse, status or event
 * log. It then wraps the body in a MessengerHeader carrying the caller's packet signature, the
 * body length and the default message type, and returns the header bytes followed by the body.
 * Transaction ids taken from the maps become txid fields, so replies can be matched to pending
 * items by id. The class holds no state and every method is static.
 */
package com.telvatec.socket;

import com.telvatec.common.StatusFieldCollection;
import com.telvatec.common.StreamID;
import com.telvatec.common.TxId;
import com.telvatec.common.protobuf.Iotapi;
import com.telvatec.common.security.Credentials;
import com.telvatec.common.transaction.BrowseResult;
import com.telvatec.common.transaction.ITransactionalItem;
import com.telvatec.common.transaction.ITransactor;
import com.telvatec.common.transaction.ReadResult;
import com.telvatec.common.transaction.WriteResult;
import com.telvatec.eventlog.EventLogRecord;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FrameBuilder {

    /**
     * Joins two arrays into one. Example: s1 of 3 bytes and s2 of 2 bytes give a 5-byte array with
     * s2 starting at index 3.
     */
    private static byte[] _concatenate(byte[] s1, byte[] s2) {
        byte[] out = new byte[s1.length + s2.length];
        System.arraycopy(s1, 0, out, 0, s1.length);
        System.arraycopy(s2, 0, out, s1.length, s2.length);
        return out;
    }

    /**
     * The header's length field is set to the serialized body size, so a reader can tell where
     * this message ends. Writes appear in the iteration order of items.
     */
    public static byte[] writeToSocketMessengerProtocol(
        Credentials credentials,
        Map<TxId<Long>, ITransactionalItem<WriteResult>> items,
        StreamID originStream,
        long signature) throws IOException {
        byte[] protocolBuffersBytes = writeToGoogleProtocolBuffers(credentials, items, originStream);
        MessengerHeader header
            = MessengerHeader.getNewBuilder()
                .packetSignature(signature)
                .messageLength(protocolBuffersBytes.length)
                .messageType(MessengerHeader.DefaultMessageType)
                .build();

        byte[] messengerHeaderBytes = MessengerHeader.writeHeader(header);
        return _concatenate(messengerHeaderBytes, protocolBuffersBytes);
    }

    /**
     * Same framing as for writes, with a READ message body; reads follow the iteration order of
     * items.
     */
    public static byte[] readToSocketMessengerProtocol(
        Credentials credentials,
        Map<TxId<Long>, ITransactionalItem<ReadResult>> items,
        StreamID originStream,
        long signature) throws IOException {
        byte[] protocolBuffersBytes = readToGoogleProtocolBuffers(credentials, items, originStream);
        MessengerHeader header
            = MessengerHeader.getNewBuilder()
                .packetSignature(signature)
                .messageLength(protocolBuffersBytes.length)
                .messageType(MessengerHeader.DefaultMessageType)
                .build();

        byte[] messengerHeaderBytes = MessengerHeader.writeHeader(header);
        return _concatenate(messengerHeaderBytes, protocolBuffersBytes);
    }

    /**
     * Frames a single browse request identified by one transaction id.
     */
    public static byte[] browseToSocketMessengerProtocol(
        Credentials credentials,
        TxId<Long> id,
        ITransactor<BrowseResult> browser,
        StreamID originStream,
        long signature) throws IOException {
        byte[] protocolBuffersBytes = browseToGoogleProtocolBuffers(credentials, id, browser, originStream);
        MessengerHeader header
            = MessengerHeader.getNewBuilder()
                .packetSignature(signature)
                .messageLength(protocolBuffersBytes.length)
                .messageType(MessengerHeader.DefaultMessageType)
                .build();

        byte[] messengerHeaderBytes = MessengerHeader.writeHeader(header);
        return _concatenate(messengerHeaderBytes, protocolBuffersBytes);
    }

    /**
     * Status frames carry no credentials and no transaction ids.
     */
    public static byte[] statusToSocketMessengerProtocol(
        List<StatusFieldCollection> status,
        long signature) throws IOException {
        byte[] protocolBuffersBytes = statusToGoogleProtocolBuffers(status);
        MessengerHeader header
            = MessengerHeader.getNewBuilder()
                .packetSignature(signature)
                .messageLength(protocolBuffersBytes.length)
                .messageType(MessengerHeader.DefaultMessageType)
                .build();

        byte[] messengerHeaderBytes = MessengerHeader.writeHeader(header);
        return _concatenate(messengerHeaderBytes, protocolBuffersBytes);
    }

    /**
     * Event log frames carry no credentials and no transaction ids.
     */
    public static byte[] eventLogToSocketMessengerProtocol(
        List<EventLogRecord> events,
        long signature) throws IOException {
        byte[] protocolBuffersBytes = eventLogToGoogleProtocolBuffers(events);
        MessengerHeader header
            = MessengerHeader.getNewBuilder()
                .packetSignature(signature)
                .messageLength(protocolBuffersBytes.length)
                .messageType(MessengerHeader.DefaultMessageType)
                .build();

        byte[] messengerHeaderBytes = MessengerHeader.writeHeader(header);
        return _concatenate(messengerHeaderBytes, protocolBuffersBytes);
    }

    private static byte[] browseToGoogleProtocolBuffers(
        Credentials credentials,
        TxId<Long> id,
        ITransactor<BrowseResult> browser,
        StreamID originStream) {
        // The password bytes are turned into a String with the platform default charset before
        // being placed in the credentials.
        byte[] plainTextPassword = credentials.getPassword().getPlainText();

        // The Long id is narrowed with intValue, so only its low 32 bits are sent; for example,
        // 4294967297L is sent as 1.
        Iotapi.Browse browse = Iotapi.Browse.newBuilder()
            .setVersion(0)
            .setTxid(id.getId().intValue())
            .setCredentials(Iotapi.Credentials.newBuilder()
                .setUser(credentials.getUser())
                .setPassword(new String(plainTextPassword))
                .build())
            .build();

        // The outer message tags the body as BROWSE and records the id of the stream the request
        // came from.
        Iotapi.IotApiMessage m = Iotapi.IotApiMessage.newBuilder()
            .setVersion(0)
            .setType(Iotapi.IotApiMessage.MessageType.BROWSE)
            .setStreamId(originStream.getId())
            .setBrowse(browse)
            .build();

        return m.toByteArray();
    }

    private static byte[] readToGoogleProtocolBuffers(
        Credentials credentials,
        Map<TxId<Long>, ITransactionalItem<ReadResult>> items,
        StreamID originStream) {
        List<Iotapi.Read> reads = new ArrayList<>();

        for (Map.Entry<TxId<Long>, ITransactionalItem<ReadResult>> entry : items.entrySet()) {
            TxId<Long> txId = entry.getKey();

            // The item's name is sent as the protocol id, and no value is sent for a read.
            Iotapi.Read read = Iotapi.Read.newBuilder()
                .setVersion(0)
                .setTxid(txId.getId().intValue())
                .setId(entry.getValue().getItem().getName())
                .build();

            reads.add(read);
        }

        byte[] plainTextPassword = credentials.getPassword().getPlainText();

        // Credentials are attached once for the whole batch, not once per read.
        Iotapi.Reads protobuf = Iotapi.Reads.newBuilder()
            .addAllRead(reads)
            .setCredentials(Iotapi.Credentials.newBuilder()
                .setUser(credentials.getUser())
                .setPassword(new String(plainTextPassword))
                .build())
            .build();

        Iotapi.IotApiMessage m = Iotapi.IotApiMessage.newBuilder()
            .setVersion(0)
            .setType(Iotapi.IotApiMessage.MessageType.READ)
            .setStreamId(originStream.getId())
            .setReads(protobuf)
            .build();

        return m.toByteArray();
    }

    private static byte[] writeToGoogleProtocolBuffers(
        Credentials credentials,
        Map<TxId<Long>, ITransactionalItem<WriteResult>> items,
        StreamID originStream) {
        List<Iotapi.Write> writes = new ArrayList<>();

        for (Map.Entry<TxId<Long>, ITransactionalItem<WriteResult>> entry : items.entrySet()) {
            TxId<Long> txId = entry.getKey();
            ITransactionalItem<WriteResult> item = entry.getValue();

            // The value is sent as the toString of the record's value, so the receiver always gets
            // text whatever the value's type.
            Iotapi.Write write = Iotapi.Write.newBuilder()
                .setVersion(0)
                .setTxid(txId.getId().intValue())
                .setId(entry.getValue().getItem().getName())
                .setValue(item.getRecord().getValue().toString())
                .build();

            writes.add(write);
        }

        byte[] plainTextPassword = credentials.getPassword().getPlainText();

        // As with reads, one set of credentials covers every write in the batch.
        Iotapi.Writes protobufWrites = Iotapi.Writes.newBuilder()
            .addAllWrite(writes)
            .setCredentials(Iotapi.Credentials.newBuilder()
                .setUser(credentials.getUser())
                .setPassword(new String(plainTextPassword))
                .build())
            .build();

        Iotapi.IotApiMessage m = Iotapi.IotApiMessage.newBuilder()
            .setVersion(0)
            .setType(Iotapi.IotApiMessage.MessageType.WRITE)
            .setStreamId(originStream.getId())
            .setWrites(protobufWrites)
            .build();

        return m.toByteArray();
    }

    /**
     * Records keep their list order, and only the message text and severity are sent for each one.
     */
    private static byte[] eventLogToGoogleProtocolBuffers(List<EventLogRecord> events) {
        List<Iotapi.EventLog> logs = new ArrayList<>();

        for (EventLogRecord record : events) {
            Iotapi.EventLog.Severity severity = mapLevelToSeverity(record.getLevel());

            Iotapi.EventLog protobufLog = Iotapi.EventLog.newBuilder()
                .setVersion(0)
                .setMessage(record.getMessage())
                .setSeverity(severity)
                .build();

            logs.add(protobufLog);
        }

        Iotapi.EventLogs protobufLogs = Iotapi.EventLogs.newBuilder()
            .addAllLog(logs)
            .build();

        Iotapi.IotApiMessage m = Iotapi.IotApiMessage.newBuilder()
            .setVersion(0)
            .setType(Iotapi.IotApiMessage.MessageType.EVENTLOG)
            .setLogs(protobufLogs)
            .build();

        return m.toByteArray();
    }

    /**
     * INFO and WARNING map directly. ERROR and every other level, including null since only == is
     * used, map to ERROR_LEVEL.
     */
    private static Iotapi.EventLog.Severity mapLevelToSeverity(EventLogRecord.LEVEL level) {
        return level == EventLogRecord.LEVEL.INFO
            ? Iotapi.EventLog.Severity.INFO_LEVEL
            : level == EventLogRecord.LEVEL.WARNING
            ? Iotapi.EventLog.Severity.WARN_LEVEL
            : level == EventLogRecord.LEVEL.ERROR
            ? Iotapi.EventLog.Severity.ERROR_LEVEL
            : Iotapi.EventLog.Severity.ERROR_LEVEL;
    }


    /**
     * Builds one AgentStatus per collection, with that collection's stream id and key/value
     * fields. An empty list still yields a Status with version 0 and no agents.
     */
    private static byte[] statusToGoogleProtocolBuffers(List<StatusFieldCollection> status) {
        Iotapi.Status.Builder protoStatusBuilder = Iotapi.Status.newBuilder();

        protoStatusBuilder.setVersion(0);

        for (int i = 0; i < status.size(); i++) {
            // A fresh builder per agent so fields don't carry over between agents
            Iotapi.AgentStatus.Builder protoAgentStatusBuilder = Iotapi.AgentStatus.newBuilder();
            StatusFieldCollection sfc = status.get(i);
            protoAgentStatusBuilder.setStreamId(sfc.getStreamID().getId());
            // Fields are read by index from 0 to getNumberOfFields() minus one, so they keep the
            // collection's order.
            for (int j = 0; j < sfc.getNumberOfFields(); j++) {
                Iotapi.StatusField.Builder protoStatusFieldBuilder
                    = Iotapi.StatusField.newBuilder();

                protoStatusFieldBuilder.setKey(sfc.getField(j).getKey());
                protoStatusFieldBuilder.setValue(sfc.getField(j).getValue());

                protoAgentStatusBuilder.addFields(protoStatusFieldBuilder.build());
            }
            protoStatusBuilder.addAgents(protoAgentStatusBuilder.build());
        }

        Iotapi.IotApiMessage m = Iotapi.IotApiMessage.newBuilder()
            .setVersion(0)
            .setType(Iotapi.IotApiMessage.MessageType.STATUS)
            .setStatus(protoStatusBuilder.build())
            .build();

        return m.toByteArray();
    }
}
