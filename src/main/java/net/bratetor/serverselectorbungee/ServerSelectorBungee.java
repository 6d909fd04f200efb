/*
 * A BungeeCord proxy plugin that answers requests on the "SrvSelector" plugin channel with whether
 * the "survival" server is reachable. A repeating task pings that server and stores the result in
 * a volatile flag. When a request arrives, the message listener reads that flag and sends a reply
 * through the player's current server.
 */
package net.bratetor.serverselectorbungee;

import com.google.common.io.ByteArrayDataInput;
import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;

import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.Callback;
import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PluginMessageEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.event.EventHandler;

public class ServerSelectorBungee extends Plugin implements Listener {

    /**
     * The ping callback writes this and the event handler reads it, so it is volatile. It stays
     * false until a ping succeeds, which is at least five seconds after enable.
     */
    private volatile boolean isOnline = false;

    @Override
    public void onEnable() {
        this.getProxy().registerChannel("SrvSelector");
        this.getProxy().getPluginManager().registerListener(this, this);
        this.getLogger().info("Server selector bungee extension has been enabled.");
        // Ping the survival server every second to keep its online state current
        this.getProxy().getScheduler().schedule(this, new Runnable() {
            @Override
            public void run() {
                ServerInfo survival = getProxy().getServers().get("survival");
                survival.ping(new Callback<ServerPing>() {
                    @Override
                    public void done(ServerPing serverPing, Throwable throwable) {
                        // Any ping error counts as offline; a ping that completes without an error
                        // marks the server online.
                        if (throwable != null) {
                            isOnline = false;
                            return;
                        }

                        isOnline = true;
                    }
                });
            }
        }, 5, 1, TimeUnit.SECONDS);
    }

    @Override
    public void onDisable() {
        this.getLogger().info("Server selector bungee extension has been disabled.");
    }

    /**
     * The payload holds the sub-channel name, the server name and the online flag, in that order,
     * and the receiving side must read them in the same order.
     */
    public void sendCustomData(ProxiedPlayer player, String server) {
        ByteArrayDataOutput output = ByteStreams.newDataOutput();
        output.writeUTF("ServerSelector");
        output.writeUTF(server);
        output.writeBoolean(isOnline);
        player.getServer().getInfo().sendData("SrvSelector", output.toByteArray());
    }

    @EventHandler
    public void on(PluginMessageEvent event) {
        if(!event.getTag().equalsIgnoreCase("SrvSelector")) {
            return;
        }

        ByteArrayDataInput input = ByteStreams.newDataInput(event.getData());
        String subChannel = input.readUTF();

        if (subChannel.equalsIgnoreCase("ServerSelector")) {
            // Only messages whose receiver is a player get a reply, which goes to that player's
            // server.
            if (event.getReceiver() instanceof ProxiedPlayer) {
                ProxiedPlayer receiver = (ProxiedPlayer) event.getReceiver();
                sendCustomData(receiver, "survival");
            }
        }

    }

}
