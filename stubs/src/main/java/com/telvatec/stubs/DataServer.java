/*
 * Stand-in for the data server, the industrial connectivity server that owns the tags, which can't
 * be had here. It connects to the gateway's port on 127.0.0.1 and frames each message with the
 * gateway's MessengerHeader (signature 0). Each line of standard input is one IotApiMessage in
 * protobuf text format, sent as it is; the values of the UPDATE messages it sends go into its tag
 * table. Each message the gateway sends is printed on one line in text format, and READ, WRITE
 * and BROWSE are answered from the tag table.
 *
 * Usage: java -cp target/iot-gateway-1.0.jar com.telvatec.stubs.DataServer [port] < messages.txt
 */
package com.telvatec.stubs;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.protobuf.TextFormat;
import com.telvatec.common.protobuf.Iotapi;
import com.telvatec.socket.MessengerHeader;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

public class DataServer implements Runnable {
    private final Socket socket;
    private final OutputStream toGateway;
    private final PrintStream out;
    /** The tag table: the latest update of each tag, by name. */
    private final Map<String, Iotapi.Update> tags = new ConcurrentSkipListMap<>();
    private static final ObjectMapper JSON = new ObjectMapper().enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);

    public DataServer(int port, PrintStream out) throws IOException {
        this.socket = new Socket("127.0.0.1", port);
        this.toGateway = socket.getOutputStream();
        this.out = out;
    }

    /**
     * Sends one message given in protobuf text format. The values of an UPDATE go into the tag table.
     */
    public void send(String text) throws IOException {
        Iotapi.IotApiMessage.Builder builder = Iotapi.IotApiMessage.newBuilder();
        TextFormat.merge(text, builder);
        Iotapi.IotApiMessage message = builder.build();
        if (message.getType() == Iotapi.IotApiMessage.MessageType.UPDATE) {
            for (Iotapi.Update update : message.getUpdates().getUpdateList()) {
                tags.put(update.getId(), update);
            }
        }
        _send(message);
    }

    /** The value the tag table holds for a tag, or null. */
    public String valueOf(String tag) {
        Iotapi.Update update = tags.get(tag);
        return update == null ? null : update.getValue();
    }

    /** Reads, prints and answers the gateway's messages until the connection ends. */
    @Override
    public void run() {
        try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
            byte[] header = new byte[MessengerHeader.wireSize];
            while (true) {
                in.readFully(header);
                byte[] body = new byte[(int) MessengerHeader.readHeader(header).getMessageLength()];
                in.readFully(body);
                Iotapi.IotApiMessage message = Iotapi.IotApiMessage.parseFrom(body);
                out.println(TextFormat.shortDebugString(message));
                _answer(message);
            }
        } catch (IOException | MessengerHeader.InvalidFormatException e) {
            out.println("connection to the gateway ended: " + e);
        }
    }

    public void close() throws IOException {
        socket.close();
    }

    private void _answer(Iotapi.IotApiMessage request) throws IOException {
        Iotapi.IotApiMessage.Builder answer = Iotapi.IotApiMessage.newBuilder().setStreamId(request.getStreamId());
        switch (request.getType()) {
            case READ:
                Iotapi.OnReadCompletes.Builder reads = Iotapi.OnReadCompletes.newBuilder();
                for (Iotapi.Read read : request.getReads().getReadList()) {
                    Iotapi.Update update = tags.get(read.getId());
                    Iotapi.OnReadComplete.Builder result = Iotapi.OnReadComplete.newBuilder().setTxid(read.getTxid());
                    if (update == null) {
                        result.setSuccess(false).setResult(Iotapi.Result.INVALID_TAG);
                    } else {
                        result.setSuccess(true).setResult(Iotapi.Result.OK)
                            .setValue(update.getValue()).setTimestamp(update.getTimestamp());
                    }
                    reads.addOnReadComplete(result);
                }
                answer.setType(Iotapi.IotApiMessage.MessageType.ONREADCOMPLETE).setOnReadCompletes(reads);
                break;
            case WRITE:
                Iotapi.OnWriteCompletes.Builder writes = Iotapi.OnWriteCompletes.newBuilder();
                for (Iotapi.Write write : request.getWrites().getWriteList()) {
                    tags.put(write.getId(), Iotapi.Update.newBuilder().setId(write.getId()).setValue(_jsonLiteral(write.getValue()))
                        .setQuality(true).setTimestamp(System.currentTimeMillis()).build());
                    writes.addOnWriteComplete(Iotapi.OnWriteComplete.newBuilder()
                        .setTxid(write.getTxid()).setSuccess(true).setResult(Iotapi.Result.OK));
                }
                answer.setType(Iotapi.IotApiMessage.MessageType.ONWRITECOMPLETE).setOnWriteCompletes(writes);
                break;
            case BROWSE:
                answer.setType(Iotapi.IotApiMessage.MessageType.ONBROWSECOMPLETE).setOnBrowseComplete(
                    Iotapi.OnBrowseComplete.newBuilder().setTxid(request.getBrowse().getTxid())
                        .setSuccess(true).setResult(Iotapi.Result.OK).addAllValues(tags.keySet()));
                break;
            default:
                return;
        }
        _send(answer.build());
    }

    /** A written value as the JSON literal the tag table keeps: as it is when it already is one, else a quoted string. */
    private static String _jsonLiteral(String value) throws IOException {
        try {
            if (!JSON.readTree(value).isMissingNode()) {
                return value;
            }
        } catch (IOException e) {
            // not JSON: a plain string
        }
        return JSON.writeValueAsString(value);
    }

    private synchronized void _send(Iotapi.IotApiMessage message) throws IOException {
        byte[] body = message.toByteArray();
        toGateway.write(MessengerHeader.writeHeader(MessengerHeader.getNewBuilder().packetSignature(0)
            .messageLength(body.length).messageType(MessengerHeader.DefaultMessageType).build()));
        toGateway.write(body);
        toGateway.flush();
    }

    public static void main(String[] args) throws Exception {
        DataServer server = new DataServer(args.length > 0 ? Integer.parseInt(args[0]) : 57212, System.out);
        Thread reader = new Thread(server, "DataServer reader");
        reader.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                continue;
            }
            try {
                server.send(line);
            } catch (TextFormat.ParseException e) {
                System.out.println("not sent, " + e.getMessage());
            }
        }
        reader.join();
    }
}
