/*
 * Builds and serializes a snapshot of device and server state for the info section of the payload.
 * create is the only way to get an instance: it gathers timestamps, ad and logo links, storage
 * sizes, server and client addresses, Wi-Fi details and battery values from the controller,
 * storage and analytics singletons. writeJson then emits them under fixed keys. It leaves out the
 * client list for local requests, and the ads and logo objects when their flags are off. readJson
 * accepts and ignores any content.
 */
package com.evletor.rfm.json;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.util.JsonReader;
import android.util.JsonWriter;

import com.evletor.log.RemoteLogger;
import com.evletor.rfm.MainController;
import com.evletor.rfm.cache2.LocalHostInfo;
import com.evletor.rfm.cache2.LocalHostServer;
import com.evletor.rfm.cache2.RequestInfo;
import com.evletor.rfm.cache2.StorageManager;
import com.evletor.rfm.free.R;
import com.evletor.rfm.item.AnalyticsTracker;
import com.evletor.rfm.item.Language;
import com.evletor.rfm.item.LocaleManager;
import com.evletor.util.DeviceUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class InfoData
{

    /**
     * The last update time from the controller, written as info.time.
     */
    public long time;
    /**
     * Set from the create argument; it chooses between the full-ad and banner branches and decides
     * whether the client list is written.
     */
    public boolean local;
    public final StorageData storage;
    public final ServerData server;
    public final ClientData client;
    public final NetworkData network;
    public final NotificationData notification;
    /**
     * Guards the ads output; when false, the ads object is not written even though ads always
     * exists.
     */
    public boolean hasAds;
    private final AdsData ads;
    public boolean hasLogo;
    public final LogoData logo;

    /**
     * Allocates every nested holder so that writeJson can read their fields without null checks;
     * strings inside them may still be null.
     */
    private InfoData()
    {
        this.storage=new StorageData();
        this.server=new ServerData();
        this.client=new ClientData();
        this.network=new NetworkData();
        this.notification=new NotificationData();
        this.ads=new AdsData();
        this.logo=new LogoData();
    }

    /**
     * Clears only the client and network lists; scalar values and the other holders keep their
     * contents.
     */
    public void reset()
    {
        client.clear();
        network.clear();
    }

    /**
     * Nothing is read from the info section; every key is skipped so that the reader ends up after
     * the object.
     */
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
     * Writes info as a named member, so it must be called inside an open object.
     */
    public void writeJson(JsonWriter jsonWriter) throws IOException
    {
        jsonWriter.name("info");
        jsonWriter.beginObject();
        {
            // time
            jsonWriter.name("time").value(time);

            // storage
            jsonWriter.name("storage");
            jsonWriter.beginObject();
            {
                // Keys match the StorageData field names one to one.
                jsonWriter.name("total").value(storage.total);
                jsonWriter.name("free").value(storage.free);
                jsonWriter.name("files").value(storage.files);
                jsonWriter.name("video").value(storage.video);
                jsonWriter.name("audio").value(storage.audio);
                jsonWriter.name("image").value(storage.image);
            }
            jsonWriter.endObject();

            // server
            jsonWriter.name("server");
            jsonWriter.beginObject();
            {
                // host
                jsonWriter.name("name").value(server.name);
            }
            jsonWriter.endObject();

            // client
            jsonWriter.name("client");
            jsonWriter.beginObject();
            {
                // host
                jsonWriter.name("name").value(client.name);

                // clients
                if (!local)
                {
                    // Only non-local requests get this list; each client becomes an array of six
                    // positional values in ClientEntry field order.
                    jsonWriter.name("list");
                    jsonWriter.beginArray();
                    for (ClientData.ClientEntry entry : client.entries)
                    {
                        jsonWriter.beginArray();
                        {
                            jsonWriter.value(entry.enabled);
                            jsonWriter.value(entry.type);
                            jsonWriter.value(entry.address);
                            jsonWriter.value(entry.netmask);
                            jsonWriter.value(entry.gateway);
                            jsonWriter.value(entry.dhcp);
                        }
                        jsonWriter.endArray();
                    }
                    jsonWriter.endArray();
                }
            }
            jsonWriter.endObject();

            // network
            jsonWriter.name("network");
            jsonWriter.beginObject();
            {
                // network info
                jsonWriter.name("list");
                jsonWriter.beginArray();
                // Each network entry is a two-element array [name, address]; the list is empty
                // when no Wi-Fi info was found.
                for (NetworkData.NetworkEntry entry : network.entries)
                {
                    jsonWriter.beginArray();
                    {
                        jsonWriter.value(entry.name);
                        jsonWriter.value(entry.address);
                    }
                    jsonWriter.endArray();
                }
                jsonWriter.endArray();
            }
            jsonWriter.endObject();

            // notification
            jsonWriter.name("notification");
            jsonWriter.beginObject();
            {
                // notification info
                jsonWriter.name("time").value(notification.time);
                // Notification values are written unconditionally, so 0 or null appears for
                // anything create did not set.
                jsonWriter.name("status").value(notification.status);
                jsonWriter.name("level").value(notification.level);
                jsonWriter.name("scale").value(notification.scale);
                jsonWriter.name("plug").value(notification.plug);
                jsonWriter.name("wifi").value(notification.wifi);
            }
            jsonWriter.endObject();

            // ads
            if (hasAds)
            {
                jsonWriter.name("ads");
                jsonWriter.beginObject();
                {
                    // store link
                    jsonWriter.name("href").value(ads.href);
                    jsonWriter.name("text").value(ads.text);
                }
                jsonWriter.endObject();
            }

            // logo
            if (hasLogo)
            {
                jsonWriter.name("logo");
                jsonWriter.beginObject();
                {
                    // store link
                    jsonWriter.name("href").value(logo.href);
                }
                jsonWriter.endObject();
            }
        }
        jsonWriter.endObject();
    }

    /**
     * Assembles a full snapshot for one request, looking up texts through the language helper
     * chosen for that request. local selects between the full-ad path and the banner path and
     * decides how the client name is filled.
     */
    public static InfoData create(Context context, RequestInfo request, boolean local)
    {
        // language
        Language lang=LocaleManager.getInstance().getHelperFor(request);

        // load
        MainController controller=MainController.getInstance();
        AnalyticsTracker analyticsTracker=AnalyticsTracker.getInstance();
        InfoData instance=new InfoData();

        // time
        instance.time=controller.getLastUpdate();

        // local or not
        instance.local=local;

        // ads
        if (instance.local)
        {
            // Local requests use the full-ad check with the free id and a free label; others use
            // the banner check with the paid id and a no-ads label. With remote logging available,
            // the link is the blank text instead of a store link.
            if (analyticsTracker.canShowFullAd(context))
            {
                instance.hasAds=true;
                if (RemoteLogger.isAvailable())
                {
                    instance.ads.href=lang.getText(R.string.href_blank);
                }
                else
                {
                    instance.ads.href=lang.getText(R.string.href_store)+lang.getText(R.string.id_free);
                }
                instance.ads.text=lang.getText(R.string.free)+"!";
            }
        }
        else
        {
            if (analyticsTracker.canShowBanner(context))
            {
                instance.hasAds=true;
                if (RemoteLogger.isAvailable())
                {
                    instance.ads.href=lang.getText(R.string.href_blank);
                }
                else
                {
                    instance.ads.href=lang.getText(R.string.href_store)+lang.getText(R.string.id_paid);
                }
                instance.ads.text=lang.getText(R.string.no_ads)+"!";
            }
        }

        // logo
        if (analyticsTracker.canShowPromo(context))
        {
            // The logo is decided independently of local and always links with the paid id, or to
            // the blank text under remote logging.
            instance.hasLogo=true;
            if (RemoteLogger.isAvailable())
            {
                instance.logo.href=lang.getText(R.string.href_blank);
            }
            else
            {
                instance.logo.href=lang.getText(R.string.href_store)+lang.getText(R.string.id_paid);
            }
        }

        // refresh
        StorageManager instance2=StorageManager.getInstance();
        // Total and free space are refreshed here, while the media sizes are read as the manager
        // reports them.
        instance.storage.total= instance2.refreshTotalSpace();
        instance.storage.free= instance2.refreshFreeSpace();
        instance.storage.files= instance2.getDocumentsSize();
        instance.storage.video= instance2.getVideosSize();
        instance.storage.audio= instance2.getAudiosSize();
        instance.storage.image= instance2.getImagesSize();

        // network
        LocalHostServer updateQueue=controller.getUpdateQueue();
        instance.server.name=updateQueue.getNetworkAddress(context);
        // The remote address gives the client name for local requests, and for non-local ones with
        // at most one client.
        InetAddress remoteAddress=request.getRemoteAddress();

        if (local)
        {
            instance.client.name=remoteAddress.getHostAddress();
        }
        else
        {
            // One entry per known client: enabled takes guest, type is 1 for secure and 0
            // otherwise, and dhcp is the negation of closed.
            for (LocalHostInfo.ClientInfo clientInfo : updateQueue.getInfo().getClients())
            {
                instance.client.entries.add(new ClientData.ClientEntry(clientInfo.guest, clientInfo.secure?1:0, clientInfo.address, clientInfo.host, clientInfo.port, !clientInfo.closed));
            }
            // With more than one client, the name shows the active count in brackets; for example,
            // three clients with two active give "[2]".
            if (1<instance.client.entries.size())
            {
                instance.client.name="["+updateQueue.getInfo().countActive()+"]";
            }
            else
            {
                instance.client.name=remoteAddress.getHostAddress();
            }
        }

        WifiInfo wifiInfo= updateQueue.getWifiInfo(context);
        // Without Wi-Fi info, the network list stays empty and notification.wifi stays 0.
        if (null != wifiInfo)
        {
            instance.network.entries.add(new NetworkData.NetworkEntry(lang.getText(R.string.SSID), LocalHostServer.ssidOf(wifiInfo)));
            instance.network.entries.add(new NetworkData.NetworkEntry(lang.getText(R.string.BSSID), LocalHostServer.bssidOf(wifiInfo)));
            instance.network.entries.add(new NetworkData.NetworkEntry(lang.getText(R.string.MAC_address), LocalHostServer.macOf(wifiInfo)));
            instance.network.entries.add(new NetworkData.NetworkEntry(lang.getText(R.string.IP_address), DeviceUtil.wifiIp(wifiInfo)));
            // Frequency is added only on Lollipop or later, so the list has six or seven entries.
            if (DeviceUtil.isLollipopOrLater())
            {
                instance.network.entries.add(new NetworkData.NetworkEntry(lang.getText(R.string.Frequency), wifiInfo.getFrequency() + "MHz"));
            }
            instance.network.entries.add(new NetworkData.NetworkEntry(lang.getText(R.string.Link_speed), wifiInfo.getLinkSpeed() + "Mbps"));
            instance.network.entries.add(new NetworkData.NetworkEntry(lang.getText(R.string.RSSI), wifiInfo.getRssi() + lang.getText(R.string.dBm)));
            // signal level for icon
            instance.notification.wifi=DeviceUtil.signalLevel(wifiInfo.getRssi());
        }

        // Battery and time values are copied from the controller as they stand at this call.
        instance.notification.time=controller.getLastMinute();
        instance.notification.status=controller.getBatteryStatus();
        instance.notification.level=controller.getBatteryLevel();
        instance.notification.scale=controller.getBatteryScale();
        instance.notification.plug=controller.getBatteryPlugged();

        return instance;
    }

    /**
     * Values copied from StorageManager in create and written under the same names.
     */
    public static class StorageData
    {
        long total;
        public long free;
        public long files;
        public long video;
        public long audio;
        public long image;
    }

    public static class ServerData
    {

        public String name;

    }

    /**
     * name is either a single address or a bracketed active count; entries is filled only for
     * non-local requests.
     */
    public static class ClientData
    {
        public String name;
        public final List<ClientEntry> entries=new ArrayList<>();

        public void clear()
        {
            entries.clear();
        }

        /**
         * The field order here defines the positional order of each client array in writeJson.
         */
        public static class ClientEntry
        {
            public boolean enabled;
            public int type;
            public String address;
            public String netmask;
            public String gateway;
            public boolean dhcp;

            public ClientEntry(boolean enabled, int type, String address, String netmask, String gateway, boolean dhcp)
            {
                this.enabled=enabled;
                this.type=type;
                this.address=address;
                this.netmask=netmask;
                this.gateway=gateway;
                this.dhcp=dhcp;
            }
        }
    }

    /**
     * Label/value pairs describing the Wi-Fi connection; the labels are localized texts.
     */
    public static class NetworkData
    {
        public final List<NetworkEntry> entries=new ArrayList<>();

        public void clear()
        {
            entries.clear();
        }

        /**
         * Written as [name, address]; address holds the value text, such as a speed with its unit.
         */
        public static class NetworkEntry
        {
            public String name;
            public String address;

            public NetworkEntry(String name, String address)
            {
                this.name=name;
                this.address=address;
            }
        }
    }

    /**
     * Battery values come from the controller; wifi holds the signal level derived from RSSI, or 0
     * without Wi-Fi info.
     */
    public static class NotificationData
    {
        public String time;
        public int status;
        int level;
        public int scale;
        int plug;
        int wifi;
    }

    /**
     * href and text are set only when create turns hasAds on.
     */
    public static class AdsData
    {
        String href;
        public String text;
    }

    /**
     * href is set only together with hasLogo.
     */
    public static class LogoData
    {
        String href;
    }

}
