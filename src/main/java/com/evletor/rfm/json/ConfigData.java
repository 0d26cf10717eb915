/*
 * Holds the client configuration that travels in the conf section of the JSON payload. Reading and
 * writing are asymmetric: readJson fills power, update, time and a color index, while writeJson
 * emits the debug and test flags, shared, the full color scheme and the word table. Instances
 * meant for writing are built with create; the public no-argument constructor serves as a read
 * target.
 */
package com.evletor.rfm.json;

import android.util.JsonReader;
import android.util.JsonWriter;

import com.evletor.rfm.config.AppConstants;
import com.evletor.rfm.item.ColorScheme;

import java.io.IOException;

public class ConfigData
{

    public boolean power;
    public boolean update;
    public long time;
    public ColorData color;
    public boolean shared;
    /**
     * Only set through create; when it is null the word section is left out.
     */
    private WordData word;

    public ConfigData()
    {
    }

    private ConfigData(ColorData color, WordData word, boolean shared)
    {
        this.color=color;
        this.word=word;
        this.shared=shared;
    }

    /**
     * Nothing to clear; this exists so that Payload.reset can call it like every other section.
     */
    public void reset()
    {
    }

    /**
     * Unknown keys are skipped with skipValue, so extra fields do not break parsing; a wrong value
     * type for a known key still throws.
     */
    public void readJson(JsonReader jsonReader) throws IOException
    {
        jsonReader.beginObject();
        while (jsonReader.hasNext())
        {
            String name= jsonReader.nextName();
            switch (name)
            {
                case "power":
                    power= jsonReader.nextBoolean();
                    break;

                case "update":
                    update= jsonReader.nextBoolean();
                    break;

                case "time":
                    time= jsonReader.nextLong();
                    break;

                case "color":
                    readColor(jsonReader);
                    break;

                default:
                    // skip
                    jsonReader.skipValue();
                    break;
            }
        }
        jsonReader.endObject();
    }

    private void readColor(JsonReader jsonReader) throws IOException
    {
        // Any earlier color is replaced by a new object with index -1 and no theme or rows, so -1
        // remains when the object has no index key.
        color=new ColorData(-1, null, (String[][])null);
        jsonReader.beginObject();
        while (jsonReader.hasNext())
        {
            String name= jsonReader.nextName();
            switch (name)
            {
                case "index":
                    color.index= jsonReader.nextInt();
                    break;

                default:
                    // skip
                    jsonReader.skipValue();
                    break;
            }
        }
        jsonReader.endObject();
    }

    /**
     * Writes conf as a named member, so the caller must already be inside an open object, as
     * Payload.writeJson is.
     */
    public void writeJson(JsonWriter jsonWriter) throws IOException
    {
        jsonWriter.name("conf");
        jsonWriter.beginObject();

        // debug
        if (AppConstants.debugLogging)
        {
            // The debug and test keys appear only when true; their absence means false.
            jsonWriter.name("debug").value(true);
        }
        // test
        if (AppConstants.scanOnStart)
        {
            jsonWriter.name("test").value(true);
        }

        // shared
        {
            jsonWriter.name("shared").value(shared);
        }

        // color
        if (null != color)
        {
            // The color branch reads both theme and rows, so a ColorData written here needs both
            // of them set.
            jsonWriter.name("color");
            jsonWriter.beginObject();

            // active
            jsonWriter.name("index").value(color.index);
            jsonWriter.name("active").value(ColorScheme.toHex(color.theme.code));
            jsonWriter.name("inactive").value(ColorScheme.toHex(color.theme.active));
            jsonWriter.name("status").value(ColorScheme.toHex(color.theme.status));
            jsonWriter.name("disabled").value(ColorScheme.toHex(color.theme.disabled));
            jsonWriter.name("selecting").value(ColorScheme.toHex(color.theme.selecting));
            jsonWriter.name("base").value(ColorScheme.toHex(color.theme.base));

            // logo
            jsonWriter.name("logo_blue").value(ColorScheme.toHex(color.theme.logoBlue));
            jsonWriter.name("logo_yellow").value(ColorScheme.toHex(color.theme.logoYellow));
            jsonWriter.name("logo_green").value(ColorScheme.toHex(color.theme.logoGreen));
            jsonWriter.name("logo_red").value(ColorScheme.toHex(color.theme.logoRed));

            // album
            jsonWriter.name("album_top").value(ColorScheme.toHex(color.theme.mercury));
            jsonWriter.name("album_middle").value(ColorScheme.toHex(color.theme.gray));
            jsonWriter.name("album_bottom").value(ColorScheme.toHex(color.theme.darkGray));

            // list
            jsonWriter.name("list");
            jsonWriter.beginArray();
            // Each row is read at positions 1 to 3, so every row needs at least four entries;
            // position 0 is not written. For {"a","b","c","d"} the object is
            // {"active":"b","inactive":"c","status":"d"}.
            for (String[] row : color.rows)
            {
                jsonWriter.beginObject();
                {
                    jsonWriter.name("active").value(row[1]);
                    jsonWriter.name("inactive").value(row[2]);
                    jsonWriter.name("status").value(row[3]);
                }
                jsonWriter.endObject();
            }
            jsonWriter.endArray();

            jsonWriter.endObject();
        }

        // word
        if (null != word)
        {
            jsonWriter.name("word");
            jsonWriter.beginObject();

            // language
            jsonWriter.name("lang").value(word.lang);

            // list
            jsonWriter.name("list");
            // Words are written as one object keyed by entry key, in array order.
            jsonWriter.beginObject();
            for (WordData.WordEntry entry : word.entries)
            {
                jsonWriter.name(entry.key).value(entry.value);
            }
            jsonWriter.endObject();

            jsonWriter.endObject();
        }

        jsonWriter.endObject();
    }

    /**
     * The only way to set word; power, update and time stay at their defaults.
     */
    public static ConfigData create(ColorData color, WordData word, boolean shared)
    {
        return new ConfigData(color, word, shared);
    }

    /**
     * index is written as is, and readColor leaves -1 when no index was sent; theme supplies the
     * single hex colors and rows the per-row list colors.
     */
    public static class ColorData
    {
        public int index;
        public ColorScheme.ColorPalette theme;
        public String[][] rows;

        public ColorData(int index, ColorScheme.ColorPalette theme, String[][] rows)
        {
            this.index=index;
            this.theme=theme;
            this.rows=rows;
        }
    }

    /**
     * A language code plus key/value pairs, written as the word section.
     */
    public static class WordData
    {

        public String lang;
        public WordEntry[] entries;

        public WordData(String lang, WordEntry[] entries)
        {
            this.lang=lang;
            this.entries=entries;
        }

        public static class WordEntry
        {

            public String key;
            public String value;

            public WordEntry(String key, String value)
            {
                this.key=key;
                this.value=value;
            }

        }

    }

}
