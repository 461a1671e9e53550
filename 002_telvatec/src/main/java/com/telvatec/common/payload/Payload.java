package com.telvatec.common.payload;

import com.telvatec.common.ItemRecord;
import com.telvatec.common.Record;

import java.text.ParseException;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates a string representation of a list of {@link com.telvatec.common.ItemRecord} objects and a timestamp.
 * The representation is based on a template string with one key/value pair per line, where the key and value are
 * separated by the first space. Each pair is written out as a JSON-like field.
 * <p>
 * The following tokens can be placed in the template values:
 * <ul>
 * <li>|TIME| - Unix timestamp in milliseconds. Surrounding quotes are removed.</li>
 * <li>|DATE| - timestamp string as produced by {@link Date#toString()}.</li>
 * <li>|ISO8601UTC| - Formats the date in the ISO 8601 time format, in UTC.</li>
 * <li>|ISO8601LOCAL| - Formats the date in the ISO 8601 time format. The local time zone is used instead of UTC though.</li>
 * </ul>
 * The key |values| marks where the array of item values is placed. Its value is a ';' separated list of
 * key=value pairs.
 * <ul>
 * <li>name=NAME - The array of values is written as "NAME":[...] and the payload is wrapped in '{' and '}'. If the name keyword is not found, then no name will be placed in the payload.</li>
 * </ul>
 * The following fields can be mapped to output names in |values| and will be replaced with running data
 * <ul>
 * <li>itemName - The name of the data item.</li>
 * <li>itemValue - The data point value.</li>
 * <li>itemQuality - True if quality is good, else it is false</li>
 * <li>itemUnixTimeStamp - Unix timestamp in milliseconds for the data.</li>
 * <li>itemAddress - The address string for the data item</li>
 * <li>itemDescription - The description of the data item</li>
 * <li>itemClientAccess - True if client access is allowed, else it is false.</li>
 * <li>itemTag - The part of the item name after the last '.'.</li>
 * <li>itemISO8601UTC - Formats the date in the ISO 8601 time format, in UTC.</li>
 * <li>itemISO8601Local - Formats the date in the ISO 8601 time format. The local time zone is used instead of UTC though.</li>
 * </ul>
 */
public class Payload extends ITemplateEngine {
    private final static Logger LOG = LoggerFactory.getLogger(Payload.class);

    private Map<String, String> payloadTemplate;
    private Map<valuesEnum, String> fieldNames;
    private String collectionName;

    public final static String wildcard = "|";

    private enum valuesEnum {
        itemName,
        itemValue,
        itemQuality,
        itemTimeStamp,
        itemAddress,
        itemDescription,
        itemClientAccess,
        itemTag,
        itemISO8601UTC,
        itemISO8601Local,
        itemInvalid,
    }

    /**
     * Configure a template for this payload.
     *
     * @param template The template to apply, before the ItemRecords will be applied.
     * @throws ParseException If the template failed to parse.
     */
    public Payload(String template) throws ParseException {
        payloadTemplate = _parseTemplate(template);
        initializeFieldNames(payloadTemplate);
    }

    /**
     * This function parses a template and placed the key value pairs into a map.
     *
     * @param template The template being used. It should be one field name/value pair per line.
     * @return The map that contains the names and values for the fields.
     * @throws ParseException If the template failed to parse.
     */
    static Map<String, String> _parseTemplate(String template) throws ParseException {
        Map<String, String> result = new LinkedHashMap<>();

        // Split it by lines.
        String[] lines = template.split("\\r?\\n");
        // go through the lines and store each key and value in the map.
        // Empty lines are skipped.
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            line = line.trim();
            if (!line.isEmpty()) {
                int firstSpace = line.indexOf(" ");
                if (firstSpace != -1) {
                    // get the key and value for this line.
                    String key = line.substring(0, firstSpace);
                    String value = line.substring(firstSpace + 1);
                    assert (!key.isEmpty());
                    assert (!value.isEmpty());

                    result.put(key, value);
                } else {
                    String detail = String.format(
                            "Line does not contain a space to delimit key and value:%s",
                            line);
                    int currentLine = i + 1;
                    throw new ParseException(detail, currentLine);
                }
            }
        }

        return result;
    }

    /**
     * Test if the field name is a valid field.
     *
     * @param fieldName The name of the field
     * @return True, if a valid field of this name exists, else false.
     */
    private boolean isValidField(String fieldName) {
        if (fieldName.compareTo("itemName") == 0) {
            return true;
        }
        if (fieldName.compareTo("itemValue") == 0) {
            return true;
        }
        if (fieldName.compareTo("itemQuality") == 0) {
            return true;
        }
        if (fieldName.compareTo("itemUnixTimeStamp") == 0) {
            return true;
        }
        if (fieldName.compareTo("itemAddress") == 0) {
            return true;
        }
        if (fieldName.compareTo("itemDescription") == 0) {
            return true;
        }
        if (fieldName.compareTo("itemClientAccess") == 0) {
            return true;
        }
        if (fieldName.compareTo("itemTag") == 0) {
            return true;
        }
        if (fieldName.compareTo("itemISO8601UTC") == 0) {
            return true;
        }
        if (fieldName.compareTo("itemISO8601Local") == 0) {
            return true;
        }
        return false;
    }

    private void initializeFieldNames(Map<String, String> payloadTemplate) {
        fieldNames = new LinkedHashMap<>();

        String rawPayloadValues = payloadTemplate.get(wildcard + "values" + wildcard);
        if (rawPayloadValues != null) {
            String[] kvPairs = rawPayloadValues.split(";");
            for (String kvPair : kvPairs) {
                String[] kv = kvPair.split("=");
                if (kv.length == 2) {
                    if (kv[0].compareTo("name") == 0) {
                        collectionName = kv[1];
                    } else {
                        if (isValidField(kv[0])) {
                            valuesEnum e = valuesEnum.itemInvalid;
                            String key = kv[0];
                            // map the field name to the enum used in applyItems
                            if (key.equals("itemName")) {
                                e = valuesEnum.itemName;
                            }
                            else if (key.equals("itemValue")) {
                                e = valuesEnum.itemValue;
                            }
                            else if (key.equals("itemQuality")) {
                                e = valuesEnum.itemQuality;
                            }
                            else if (key.equals("itemUnixTimeStamp")) {
                                e = valuesEnum.itemTimeStamp;
                            }
                            else if (key.equals("itemAddress")) {
                                e = valuesEnum.itemAddress;
                            }
                            else if (key.equals("itemDescription")) {
                                e = valuesEnum.itemDescription;
                            }
                            else if (key.equals("itemClientAccess")) {
                                e = valuesEnum.itemClientAccess;
                            }
                            else if (key.equals("itemTag")) {
                                e = valuesEnum.itemTag;
                            }
                            else if (key.equals("itemISO8601UTC")) {
                                e = valuesEnum.itemISO8601UTC;
                            }
                            else if (key.equals("itemISO8601Local")) {
                                e = valuesEnum.itemISO8601Local;
                            }
                            if (e != valuesEnum.itemInvalid) {
                                fieldNames.put(e, kv[1]);
                            }
                        }
                    }
                }  else {
                    LOG.debug("Invalid key/value pair detected: {}", kvPair);
                }
            }
        }
    }

    private static void replaceAll(StringBuilder builder, String from, String to)
    {
        int index = builder.indexOf(from);
        while (index != -1)
        {
            builder.replace(index, index + from.length(), to);
            index += to.length(); // Move to the end of the replacement
            index = builder.indexOf(from, index);
        }
    }

    private void applyItems(StringBuilder b, Collection<ItemRecord> records) {
        // start the array
        if (collectionName != null) {
            b.append("\"" + collectionName + "\":[");
        } else {
            b.append("[");
        }

        int recordCount = records.size();
        int masterFieldCount = fieldNames.size();

        // Loop through each data value
        for (ItemRecord record : records) {
            // start the object of these statements.
            b.append("{");

            // This field count variable and the code that sets it makes it so that an extra ',' isn't added to the output string.
            int fieldCount = masterFieldCount;
            // do the loop that places commas for each field and fill in the values here.
            for (Map.Entry<valuesEnum, String> entry : fieldNames.entrySet()) {
                valuesEnum e = entry.getKey();
                switch (e) {
                    case itemName:
                        b.append("\"" + entry.getValue() + "\":\"" + record.getItem().getName() + "\"");
                        break;
                    case itemValue:
                        b.append("\"" + entry.getValue() + "\":" + record.getRecord().getValue().toString());
                        break;
                    case itemQuality:
                        String quality;
                        if (record.getRecord().getQuality() == Record.QUALITY.GOOD) {
                            quality = "true";
                        } else {
                            quality = "false";
                        }
                        b.append("\"" + entry.getValue() + "\":" + quality);
                        break;
                    case itemTimeStamp:
                        b.append("\"" + entry.getValue() + "\":" + record.getRecord().getTimestamp().getTime());
                        break;
                    case itemAddress:
                        b.append("\"" + entry.getValue() + "\":\"" + record.getItem().getAddress() + "\"");
                        break;
                    case itemDescription:
                        b.append("\"" + entry.getValue() + "\":\"" + record.getItem().getDescription() + "\"");
                        break;
                    case itemClientAccess:
                        String clientaccess;
                        if (record.getItem().getClientAccess()) {
                            clientaccess = "true";
                        } else {
                            clientaccess = "false";
                        }
                        b.append("\"" + entry.getValue() + "\":" + clientaccess);
                        break;
                    case itemTag:
                        String tagName = record.getItem().getName().substring(record.getItem().getName().lastIndexOf(".") + 1);
                        b.append("\"" + entry.getValue() + "\":\"" + tagName + "\"");
                        break;
                    case itemISO8601UTC:
                        b.append("\"" + entry.getValue() + "\":\"" + TimestampHelper.formatTimeStampISO8601(record.getRecord().getTimestamp(), false) + "\"");
                        break;
                    case itemISO8601Local:
                        b.append("\"" + entry.getValue() + "\":\"" + TimestampHelper.formatTimeStampISO8601(record.getRecord().getTimestamp(), true) + "\"");
                        break;
                    default:
                        break;
                }
                if (--fieldCount > 0) {
                    b.append(",");
                }
            }

            // terminate to object with this token
            b.append("}");

            // only add a comma to the last building string if this one isn't the last object being placed in the array
            if (--recordCount > 0) {
                b.append(",");
            }
        }

        b.append("]");
    }


    /**
     * Apply data as a templated to a message
     *
     * @param records   to apply to the template
     * @param timestamp The timestamp associated with the records.
     * @return The representation of the payload built from a template.
     */
    @Override
    public String applyToTemplate(Collection<ItemRecord> records, Date timestamp) {
        StringBuilder b = new StringBuilder();
        if (collectionName != null) {
            b.append("{");
        }

        // Run through the list and replace what is needed in the template
        int count = payloadTemplate.size();

        for (Map.Entry<String, String> entry : payloadTemplate.entrySet()) {
            if (entry.getKey().compareTo(wildcard + "values" + wildcard) == 0) {
                applyItems(b, records);
            } else {
                b.append("\"" + entry.getKey() + "\":\"" + entry.getValue() + "\"");
            }
            if (--count > 0) {
                b.append(",");
            }
        }

        if (collectionName != null) {
            b.append("}");
        }

        // Replace the parts of the string that need to be changed.
        // The string may have been altered here to add quotes. If that happened then the time should also have quotes added.
        replaceAll(b, "\"" + wildcard + "TIME" + wildcard + "\"", String.valueOf(timestamp.getTime()));
        replaceAll(b, wildcard + "DATE" + wildcard, timestamp.toString());
        replaceAll(b, wildcard + "ISO8601UTC" + wildcard, TimestampHelper.formatTimeStampISO8601(timestamp, false));
        replaceAll(b, wildcard + "ISO8601LOCAL" + wildcard, TimestampHelper.formatTimeStampISO8601(timestamp, true));

        return b.toString();
    }

    @Override
    public String applyToTemplate(Collection<ItemRecord> items) {
        return applyToTemplate(items, new Date());
    }


}
