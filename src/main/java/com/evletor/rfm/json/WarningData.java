/*
 * Describes one warning sent in the payload, created either as a general warning under the key
 * warn or as a file warning under the key file. writeJson always writes code and writes each other
 * field only when it is set or positive; readJson skips everything.
 */
package com.evletor.rfm.json;

import android.util.JsonReader;
import android.util.JsonWriter;

import java.io.IOException;

public class WarningData
{

    public String type;
    public int code;
    public String icon;
    public String text;
    public int count;
    public long size;
    public double rate;
    
    /**
     * Private so that every instance comes from a factory and has a type.
     */
    private WarningData()
    {
    }

    public void reset()
    {
    }

    public void readJson(JsonReader jsonReader) throws IOException
    {
        jsonReader.beginObject();
        while (jsonReader.hasNext())
        {
            String name= jsonReader.nextName();
            switch (name)
            {
                default:
                    // skip
                    jsonReader.skipValue();
                    break;
            }
        }
        jsonReader.endObject();
    }

    public void writeJson(JsonWriter jsonWriter) throws IOException
    {
        // type is used as the member name, so it must be non-null; the factories set it to warn or
        // file.
        jsonWriter.name(type);
        jsonWriter.beginObject();
        {
            // code
            jsonWriter.name("code").value(code);
            // icon
            if (null != icon)
            {
                jsonWriter.name("icon").value(icon);
            }
            // text
            if (null != text)
            {
                jsonWriter.name("text").value(text);
            }
            // count
            if (0 < count)
            {
                // Zero and negative values are treated as unset: createFileWarning(3, 0, 0.5)
                // writes {"code":0,"count":3,"rate":0.5}.
                jsonWriter.name("count").value(count);
            }
            // size
            if (0 < size)
            {
                jsonWriter.name("size").value(size);
            }
            // rate
            if (0 < rate)
            {
                jsonWriter.name("rate").value(rate);
            }
        }
        jsonWriter.endObject();
    }
    
    public static WarningData createWarning(int code, String icon, String text)
    {
        WarningData instance=new WarningData();
        instance.type="warn";
        instance.code=code;
        instance.icon=icon;
        instance.text=text;
        return instance;
    }

    /**
     * code stays 0, and icon and text stay null, so a file warning writes only code and its
     * positive counters.
     */
    public static WarningData createFileWarning(int count, long size, double rate)
    {
        WarningData instance=new WarningData();
        instance.type="file";
        instance.count=count;
        instance.size=size;
        instance.rate=rate;
        return instance;
    }

}
