/*
 * Serializes the side-menu items for the menu section of the payload, resolving each title through
 * the given language resources. create loads the items from SideMenu; readJson skips all content.
 */
package com.evletor.rfm.json;

import android.util.JsonReader;
import android.util.JsonWriter;

import com.evletor.rfm.item.Language;
import com.evletor.rfm.item.SideMenu;

import java.io.IOException;

public class MenuData
{

    public Language resources;
    public SideMenu.MenuItem2[] items;

    private MenuData(Language resources)
    {
        this.resources=resources;
    }

    /**
     * Nothing to clear; this exists so that Payload.reset can call every section alike.
     */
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

    /**
     * Writes menu as a named member with a fixed grid of 5 and one object per item. Several keys
     * differ from the field names: grid carries expandable, album carries hidden, down carries
     * pinned and sort carries sortBy.
     */
    public void writeJson(JsonWriter jsonWriter) throws IOException
    {
        jsonWriter.name("menu");
        jsonWriter.beginObject();
        {
            // column
            jsonWriter.name("grid").value(5);

            // list
            jsonWriter.name("list");
            jsonWriter.beginArray();
            for (SideMenu.MenuItem2 item : items)
            {
                jsonWriter.beginObject();
                {
                    jsonWriter.name("tag").value(item.shortcut);
                    jsonWriter.name("menu").value(item.key);
                    jsonWriter.name("path").value(item.path);
                    // Only the title is localized; the tag, menu, path and icon values are written
                    // as stored.
                    jsonWriter.name("name").value(resources.getText(item.titleRes));
                    jsonWriter.name("icons");
                    jsonWriter.beginObject();
                    {
                        jsonWriter.name("active").value(item.iconActive);
                        jsonWriter.name("inactive").value(item.iconInactive);
                    }
                    jsonWriter.endObject();
                    jsonWriter.name("grid").value(item.expandable);
                    jsonWriter.name("album").value(item.hidden);
                    jsonWriter.name("down").value(item.pinned);
                    jsonWriter.name("sort").value(item.sortBy);
                }
                jsonWriter.endObject();
            }
            jsonWriter.endArray();
        }
        jsonWriter.endObject();
    }

    /**
     * The only way to build an instance, so items is filled from SideMenu.getItems before any
     * write.
     */
    public static MenuData create(Language resources)
    {
        MenuData instance=new MenuData(resources);
        instance.items= SideMenu.getItems();
        return instance;
    }

}
