package com.solreno.voidlauncher;

import java.net.URL;

/**
 * One server of the Servers view, as ServersPanel reads it from the feed: ip carries its "  IP: "
 * label, url is null for a server with no download, and modpack is null when its id names no pack.
 */
public class Server {

    public String name;
    public String ip;
    public String description;
    public String image;
    public URL url;
    public ServerEntry serverEntry;
    public ModPack modpack;

    public Server(String name, String ip, String description, String image, URL url, ServerEntry serverEntry, ModPack modpack) {
        this.name = name;
        this.ip = ip;
        this.description = description;
        this.image = image;
        this.url = url;
        this.serverEntry = serverEntry;
        this.modpack = modpack;
    }
}
