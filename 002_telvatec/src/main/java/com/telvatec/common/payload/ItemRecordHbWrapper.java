package com.telvatec.common.payload;

import com.telvatec.common.ItemRecord;
import com.telvatec.common.Record;

/**
 * We cannot use {@link com.telvatec.common.ItemRecord} as the context for the handlebars template if it is to have its
 * derivative tags filled in. Handlebars will not resolve tags that do not have a java bean getter type associated with
 * them. So we must use these wrappers to resolve them. As the wrapper objects will only be given to a handlebars
 * template, there should be no reason to implement setters.
 */
public class ItemRecordHbWrapper {
    private final ItemRecord itemRecord;

    public ItemRecordHbWrapper(ItemRecord itemRecord){
        this.itemRecord = itemRecord;
    }

    public String getTAGNAME() { return itemRecord.getItem().getName(); }
    public String getVALUE() { return itemRecord.getRecord().getValue().toString(); }
    public boolean isQUALITY() {
        return itemRecord.getRecord().getQuality() == Record.QUALITY.GOOD;
    }
    /** Time in number of milliseconds since the epoch */
    public long getTIMESTAMP() {
        return itemRecord.getRecord().getTimestamp().getTime();
    }
    public String getISO8601UTC() {
        return TimestampHelper.formatTimeStampISO8601(itemRecord.getRecord().getTimestamp(), false);
    }
    public String getISO8601LOCAL() {
        return TimestampHelper.formatTimeStampISO8601(itemRecord.getRecord().getTimestamp(), true);
    }

    public String getADDRESS() { return itemRecord.getItem().getAddress(); }
    public String getDESCRIPTION() { return itemRecord.getItem().getDescription(); }
    public boolean isCLIENTACCESS() { return itemRecord.getItem().getClientAccess(); }

    /** Emits a single line feed into the template output. */
    public String getLINEFEED() {
        return "\n";
    }
    public String getTAG() {
        return itemRecord.getItem().getName().substring(itemRecord.getItem().getName().lastIndexOf(".") + 1);
    }
}
