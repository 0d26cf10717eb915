/*
 * Wraps up to five optional sections (conf, info, menu, file and warning) into one JSON object and
 * converts it to and from text. read decodes the text and hands each known key to the matching
 * section only when that section has been set. toJson writes the set sections in a fixed order and
 * encodes the result. A caller therefore sets the sections it expects before calling read.
 */
package com.evletor.rfm.json;

import android.util.JsonReader;
import android.util.JsonWriter;

import com.evletor.log.RemoteLogger;
import com.evletor.rfm.config.AppConstants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import lombok.SneakyThrows;

public class Payload
{

    public ConfigData config;
    public InfoData info;
    public MenuData menu;
    public JsonFile file;
    /**
     * Only reachable through setWarning; its type becomes the key under which it is written.
     */
    private WarningData warning;

    public Payload()
    {
    }

    /**
     * Sets one section; the others stay null and are neither read nor written.
     */
    public Payload(ConfigData config)
    {
        this.config=config;
    }

    public Payload(JsonFile file)
    {
        this.file=file;
    }

    public void setConfig(ConfigData config)
    {
        this.config=config;
    }

    public void setInfo(InfoData info)
    {
        this.info=info;
    }

    public void setMenu(MenuData menu)
    {
        this.menu=menu;
    }

    public void setFile(JsonFile file)
    {
        this.file=file;
    }

    public void setWarning(WarningData warning)
    {
        this.warning=warning;
    }

    /**
     * Forwards reset to each section that is set; null sections are left alone.
     */
    public void reset()
    {
        if (null != config)
        {
            config.reset();
        }
        if (null != info)
        {
            info.reset();
        }
        if (null != menu)
        {
            menu.reset();
        }
        if (null != file)
        {
            file.clear();
        }
        if (null != warning)
        {
            warning.reset();
        }
    }

    /**
     * Null content is ignored; parse errors are logged and rethrown unchecked through SneakyThrows
     * after the reader is closed.
     */
    @SneakyThrows
    public void read(String content)
    {
        // check
        if (null != content)
        {
            // reader
            ByteArrayInputStream jsonStream=new ByteArrayInputStream(AppConstants.decodeIfNeeded(content).getBytes());
            JsonReader jsonReader=new JsonReader(new InputStreamReader(jsonStream, "UTF-8"));

            // read
            try {
                readJson(jsonReader);
            } catch (Exception e) {
                RemoteLogger.error("Json", e);
                // Rethrowing after logging keeps the failure visible to the caller, while the
                // finally block still closes the reader.
                throw e;
            } finally {
                try {
                    jsonReader.close();
                } catch (IOException e) {
                    RemoteLogger.warning("Json", e);
                }
            }
        }
    }

    /**
     * Keys whose section is null, and unknown keys, are skipped, so a payload may carry more than
     * this instance consumes; the file section uses read rather than readJson.
     */
    private void readJson(JsonReader jsonReader) throws IOException
    {
        jsonReader.beginObject();
        while (jsonReader.hasNext())
        {
            String name= jsonReader.nextName();
            switch (name)
            {
                case "conf":
                    if (null != config)
                    {
                        config.readJson(jsonReader);
                    }
                    else
                    {
                        jsonReader.skipValue();
                    }
                    break;

                case "info":
                    if (null != info)
                    {
                        info.readJson(jsonReader);
                    }
                    else
                    {
                        jsonReader.skipValue();
                    }
                    break;

                case "menu":
                    if (null != menu)
                    {
                        menu.readJson(jsonReader);
                    }
                    else
                    {
                        jsonReader.skipValue();
                    }
                    break;

                case "file":
                    if (null != file)
                    {
                        file.read(jsonReader);
                    }
                    else
                    {
                        jsonReader.skipValue();
                    }
                    break;

                case "warning":
                    if (null != warning)
                    {
                        warning.readJson(jsonReader);
                    }
                    else
                    {
                        jsonReader.skipValue();
                    }
                    break;

                default:
                    // skip
                    jsonReader.skipValue();
                    break;
            }
        }
        jsonReader.endObject();
    }

    @SneakyThrows
    public String toJson()
    {
        // load
        ByteArrayOutputStream jsonStream=new ByteArrayOutputStream();
        JsonWriter jsonWriter=new JsonWriter(new OutputStreamWriter(jsonStream, "UTF-8"));
        // Indented with four spaces when remote logging is available and compact otherwise; the
        // text is passed through encodeIfEnabled before it is returned.
        jsonWriter.setIndent(RemoteLogger.isAvailable() ? "    " : "");
        try {
            writeJson(jsonWriter);
        } catch (Exception e) {
            RemoteLogger.error("Json", e);
            throw e;
        } finally {
            try {
                // Closing flushes the writer into jsonStream; toString must come after it or the
                // JSON may be cut short.
                jsonWriter.close();
            } catch (IOException e) {
                RemoteLogger.warning("Json", e);
            }
        }
        return AppConstants.encodeIfEnabled(jsonStream.toString());
    }

    /**
     * Sections appear in the order conf, info, menu, file, warning, and each writes its own named
     * member. For a payload with only config set, the output is {"conf":{...}}.
     */
    @SneakyThrows
    private void writeJson(JsonWriter jsonWriter)
    {
        jsonWriter.beginObject();

        // config
        if (null != config)
        {
            config.writeJson(jsonWriter);
        }

        // info
        if (null != info)
        {
            info.writeJson(jsonWriter);
        }

        // menu
        if (null != menu)
        {
            menu.writeJson(jsonWriter);
        }

        // file
        if (null != file)
        {
            file.write(jsonWriter);
        }

        // warning
        if (null != warning)
        {
            warning.writeJson(jsonWriter);
        }

        jsonWriter.endObject();
    }

}
