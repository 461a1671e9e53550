/*
 * Turns one protobuf-encoded byte array either into a call on the configuration decoder or into an
 * IotApiFrame that is handed to a message handler. fromClientGoogleProtocolBuffers parses the
 * bytes and sends CONFIGURATION and RESET straight to the ConfigurationDecoder. Every other type
 * is mapped to a Message, and a fresh frame is filled by the builder registered for that Message.
 * The frame then goes to the handler registered under the same key. The builders share nothing but
 * the frame they are given, to whose msg.data list they append maps. Bytes that fail to parse are
 * logged and dropped.
 */
package com.telvatec.socket;

import com.google.protobuf.InvalidProtocolBufferException;
import com.telvatec.ConfigurationDecoder;
import com.telvatec.IMessageHandler;
import com.telvatec.IotApiFrame;
import com.telvatec.Message;
import com.telvatec.common.Item;
import com.telvatec.common.StreamID;
import com.telvatec.common.Value;
import com.telvatec.common.protobuf.Iotapi;
import com.telvatec.common.transaction.BrowseResult;
import com.telvatec.common.transaction.ReadResult;
import com.telvatec.common.transaction.Result;
import com.telvatec.common.transaction.WriteResult;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses the IOT API message packets received
 */
public class FrameParser {

    private static final Logger LOG = LoggerFactory.getLogger(FrameParser.class);

    /**
     * Filled in the constructor with six message kinds; CONFIGURATION and RESET need no builder
     * because they are handled before any lookup.
     */
    private final Map<Message, IFrameBodyBuilder> frameBuilders;
    /**
     * Supplied by the caller and must hold a handler for each of the six built kinds that can
     * arrive, since the lookup result is called without a check.
     */
    private final Map<Message, IMessageHandler> frameDispatchers;
    private ConfigurationDecoder configDecoder;


    /**
     * Creates a parser object
     *
     * @param frameDispatchers
     *            A dictionary/map of message types to message handlers to be
     *            notified when parsing is complete
     */
    FrameParser(Map<Message, IMessageHandler> frameDispatchers, ConfigurationDecoder configDecoder) {

        this.configDecoder = configDecoder;
        this.frameDispatchers = frameDispatchers;

        frameBuilders = new HashMap<Message, IFrameBodyBuilder>();
        frameBuilders.put(Message.UPDATE, new UpdateBuilder());
        frameBuilders.put(Message.WRITECOMPLETE, new WriteCompleteBuilder());
        frameBuilders.put(Message.READCOMPLETE, new ReadCompleteBuilder());
        frameBuilders.put(Message.BROWSECOMPLETE, new BrowseCompleteBuilder());
        frameBuilders.put(Message.TAGSREMOVED, new TagsRemovedBuilder());
        frameBuilders.put(Message.TAGSADDED, new TagsAddedBuilder());
    }

	/**
	 * Each protobuf type is compared in turn, and any type not matched earlier falls through to
	 * TAGSREMOVED. The assert only checks that case when assertions are enabled, so otherwise an
	 * unlisted type is silently treated as tags removed.
	 */
	static Message _messageFromProtobufType(Iotapi.IotApiMessage.MessageType type) {
        Message m;

		if (type == Iotapi.IotApiMessage.MessageType.UPDATE) {
			m = Message.UPDATE;
		} else if (type == Iotapi.IotApiMessage.MessageType.CONFIGURATION) {
			m = Message.CONFIGURATION;
		} else if (type == Iotapi.IotApiMessage.MessageType.RESET) {
			m = Message.RESET;
		} else if (type == Iotapi.IotApiMessage.MessageType.ONWRITECOMPLETE) {
			m = Message.WRITECOMPLETE;
		} else if (type == Iotapi.IotApiMessage.MessageType.ONREADCOMPLETE) {
			m = Message.READCOMPLETE;
		} else if (type == Iotapi.IotApiMessage.MessageType.ONBROWSECOMPLETE) {
			m = Message.BROWSECOMPLETE;
		} else if (type == Iotapi.IotApiMessage.MessageType.TAGSADDED) {
			m = Message.TAGSADDED;
		} else {
			assert type == Iotapi.IotApiMessage.MessageType.TAGSREMOVED;
			m = Message.TAGSREMOVED;
		}

        return m;
    }


	/**
	 * Translates a protobuf result code to the common Result constant with the same meaning; any
	 * constant not named in the cases falls to Result.unauthorized.
	 */
	static Result _fromProtobuf(Iotapi.Result protoResult) {
		Result result;

        switch(protoResult) {
		case OK:
				result = Result.ok;
				break;
		case BAD_QUALITY:
				result = Result.badQuality;
				break;
		case INVALID_AGENT:
				result = Result.invalidAgent;
				break;
		case INVALID_TAG:
				result = Result.invalidTag;
				break;
		case REQUEST_PENDING:
				result = Result.requestPending;
				break;
		case UNSUPPORTED:
				result = Result.unsupported;
				break;
		case BAD_SYNTAX:
				result = Result.badSyntax;
				break;
		case REJECTED:
				result = Result.rejected;
				break;
			default:
				result = Result.unauthorized;
				break;
        }

		return result;
	}


	/**
	 * Each implementation reads the sub-message matching the frame's type from msg and appends
	 * entries to frame.msg.data.
	 */
	interface IFrameBodyBuilder {
		void buildMessageBody(IotApiFrame frame, Iotapi.IotApiMessage msg);
	}

    /**
     * Builds the write complete body
     */
	class WriteCompleteBuilder implements IFrameBodyBuilder {

        @Override
		public void buildMessageBody(IotApiFrame frame, Iotapi.IotApiMessage msg) {
            Iotapi.OnWriteCompletes owc = msg.getOnWriteCompletes();

            // One map, with keys "id" and "res", is added per write completion, so a message with
            // three completions adds three entries in their wire order.
            for (int i = 0; i < owc.getOnWriteCompleteCount(); i++) {
                Iotapi.OnWriteComplete wc = owc.getOnWriteComplete(i);
                Map<String, Object> m = new HashMap<String, Object>();
                m.put("id", wc.getTxid());
                m.put("res", new WriteResult(wc.getSuccess(), _fromProtobuf(wc.getResult())));

                frame.msg.data.add(m);
            }
        }
    }

    /**
     * Builds the read complete body
     */
	class ReadCompleteBuilder implements IFrameBodyBuilder {

        @Override
		public void buildMessageBody(IotApiFrame frame, Iotapi.IotApiMessage msg) {
            Iotapi.OnReadCompletes orc = msg.getOnReadCompletes();

            for (int i = 0; i < orc.getOnReadCompleteCount(); i++) {
                Iotapi.OnReadComplete rc = orc.getOnReadComplete(i);
                Map<String, Object> m = new HashMap<String, Object>();
                m.put("id", rc.getTxid());
                Value v = new Value(rc.getValue());
				// The single success flag sets both the record quality (GOOD or BAD) and the
				// success field of the ReadResult.
				com.telvatec.common.Record.QUALITY q = rc.getSuccess() ? com.telvatec.common.Record.QUALITY.GOOD : com.telvatec.common.Record.QUALITY.BAD;
                // Date(long) takes milliseconds since the epoch, so the timestamp is read in those
                // units.
                Date t = new Date(rc.getTimestamp());
                com.telvatec.common.Record record = new com.telvatec.common.Record(v, t, q);
				ReadResult result = new ReadResult(rc.getSuccess(), _fromProtobuf(rc.getResult()), record);
                m.put("res", result);

                frame.msg.data.add(m);
            }
        }
    }

    /**
     * Builds the browse complete body
     */
	class BrowseCompleteBuilder implements IFrameBodyBuilder {

        @Override
		public void buildMessageBody(IotApiFrame frame, Iotapi.IotApiMessage msg) {
            // A browse message carries a single completion, so exactly one map is added whatever
            // the number of values. Zero values give an empty item list rather than no entry.
            Iotapi.OnBrowseComplete bc = msg.getOnBrowseComplete();

            Map<String, Object> m = new HashMap<String, Object>();
            m.put("id", bc.getTxid());

            List<Item> items = new ArrayList<Item>();

            for (int i = 0; i < bc.getValuesCount(); i++) {
				items.add(new Item(bc.getValues(i)));
            }

			BrowseResult result = new BrowseResult(bc.getSuccess(), _fromProtobuf(bc.getResult()), items);
			m.put("res", result);
                    frame.msg.data.add(m);
        }
    }

    /**
     * Builds the tags removed body
     */
	class TagsRemovedBuilder implements IFrameBodyBuilder {

        @Override
		public void buildMessageBody(IotApiFrame frame, Iotapi.IotApiMessage msg) {
            Iotapi.TagsRemoved tr = msg.getTagsRemoved();
            Map<String, Object> m = new HashMap<String, Object>();

            // All removed tags go into one map under "items", so this builder adds a single entry
            // per message, unlike the per-tag entries of TagsAddedBuilder.
            List<Item> items = new ArrayList<Item>();

            for (int i = 0; i < tr.getTagsCount(); i++) {
                items.add(new Item(tr.getTags(i)));
            }

            m.put("items", items);
            frame.msg.data.add(m);
        }
    }


    class TagsAddedBuilder implements IFrameBodyBuilder {
        @Override
		public void buildMessageBody(IotApiFrame frame, Iotapi.IotApiMessage msg) {

            Iotapi.IotTagsAdded addedTags = msg.getTagsAdded();
            // One map per added tag holding its name, description, address and client access. No
            // "id" key is set, unlike the transaction builders.
            for (int i = 0; i < addedTags.getTagsCount(); i++) {
                Iotapi.IotTag t = addedTags.getTags(i);
                Map<String, Object> m = new HashMap<String, Object>();
                m.put("name", t.getName());
                m.put("description", t.getDescription());
                m.put("address", t.getAddress());
                m.put("clientaccess", t.getClientaccess());
                frame.msg.data.add(m);
            }
        }
    }

    /**
     * Builds the update body
     */
	class UpdateBuilder implements IFrameBodyBuilder {

        @Override
		public void buildMessageBody(IotApiFrame frame, Iotapi.IotApiMessage msg) {
            Iotapi.Updates updates = msg.getUpdates();
            // Update entries keep the raw protobuf value, quality and timestamp instead of
            // wrapping them in Value, Record or Date as read completions do.
            for (int i = 0; i < updates.getUpdateCount(); i++) {
                Iotapi.Update u = updates.getUpdate(i);
                Map<String, Object> m = new HashMap<String, Object>();
                m.put("id", u.getId());
                m.put("v", u.getValue());
                m.put("q", u.getQuality());
                m.put("t", u.getTimestamp());
                frame.msg.data.add(m);
            }
        }
    }

    public void fromClientGoogleProtocolBuffers(byte[] bytes) {

        Iotapi.IotApiMessage msg;

        try {
            // parseFrom throws InvalidProtocolBufferException on malformed bytes, which skips
            // everything below and ends in the catch.
            msg = Iotapi.IotApiMessage.parseFrom(bytes);
            Iotapi.IotApiMessage.MessageType e = msg.getType();
            // Built before branching so that the configuration dispatch and the framed messages
            // both use the same stream id.
            StreamID streamId = new StreamID(msg.getStreamId());

            if (e == Iotapi.IotApiMessage.MessageType.CONFIGURATION) {
                LOG.debug("Processing CONFIGURATION request");
                configDecoder.dispatch(streamId, msg.getConfiguration());
            } else if(e == Iotapi.IotApiMessage.MessageType.RESET) {
                LOG.debug("Processing RESET request");
                // A reset carries no payload that is read here; only the decoder is reinitialised.
                configDecoder.reinitialize();
            } else {

                final IotApiFrame frame = new IotApiFrame();
                frame.ver = msg.getVersion();
                // Calls getType() again, so it maps the same value as e; by this point e is
                // neither CONFIGURATION nor RESET.
                frame.evt = _messageFromProtobufType(msg.getType());
                frame.msg.stream = streamId;

                // The body must be built before dispatch so that the handler sees every entry. For
                // example, an update with two items reaches the handler with two maps in
                // frame.msg.data.
                frameBuilders.get(frame.evt).buildMessageBody(frame, msg);
                frameDispatchers.get(frame.evt).dispatch(frame);
            }
        } catch (InvalidProtocolBufferException e) {
            // Only parse failures are caught here. Exceptions thrown by a builder or a handler
            // propagate to the caller.
            LOG.debug("GPB parse failed: {}", e.getMessage());
        }
    }
}
