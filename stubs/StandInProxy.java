// Stand-in for the BungeeCord proxy: only what the plug-in calls. Survival is the host:port given;
// each "tag sub-channel" pair typed is a plugin message to a player on the lobby server.
import static org.mockito.Mockito.*;

import com.google.common.io.ByteArrayDataInput;
import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.Scanner;
import java.util.concurrent.Executors;
import java.util.logging.Logger;
import net.md_5.bungee.api.Callback;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PluginMessageEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;

public class StandInProxy {

    public static void main(String[] args) {
        ProxyServer proxy = mock(ProxyServer.class, RETURNS_DEEP_STUBS);
        when(proxy.getLogger()).thenReturn(Logger.getLogger("Proxy"));
        ProxyServer.setInstance(proxy);
        PluginManager pluginManager = new PluginManager(proxy);
        when(proxy.getPluginManager()).thenReturn(pluginManager);
        // Unlike BungeeCord, whose schedule returns a ScheduledTask tied to the plugin, this stub
        // ignores the plugin and returns null.
        when(proxy.getScheduler().schedule(any(), any(), anyLong(), anyLong(), any())).then(call -> {
            Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(call.getArgument(1),
                    call.getArgument(2), call.getArgument(3), call.getArgument(4));
            return null;
        });
        ServerInfo survival = mock(ServerInfo.class);
        String[] address = args[0].split(":");
        doAnswer(call -> {
            Callback<ServerPing> callback = call.getArgument(0);
            // Only a TCP connect is tried and an empty ServerPing is given, whereas BungeeCord's
            // ping runs a real status request.
            try (Socket socket = new Socket(address[0], Integer.parseInt(address[1]))) {
                callback.done(new ServerPing(), null);
            } catch (IOException ex) {
                callback.done(null, ex);
            }
            return null;
        }).when(survival).ping(any());
        when(proxy.getServers().get("survival")).thenReturn(survival);
        ProxiedPlayer player = mock(ProxiedPlayer.class, RETURNS_DEEP_STUBS);
        ServerInfo lobby = player.getServer().getInfo();
        doAnswer(call -> {
            ByteArrayDataInput reply = ByteStreams.newDataInput((byte[]) call.getArgument(1));
            System.out.println("lobby <- " + reply.readUTF() + " " + reply.readUTF() + " "
                    + reply.readBoolean());
            return null;
        }).when(lobby).sendData(anyString(), any());

        pluginManager.detectPlugins(new File("target"));
        pluginManager.loadPlugins();
        pluginManager.enablePlugins();
        Scanner input = new Scanner(System.in);
        while (input.hasNext()) {
            String tag = input.next();
            ByteArrayDataOutput data = ByteStreams.newDataOutput();
            data.writeUTF(input.next());
            pluginManager.callEvent(
                    new PluginMessageEvent(player.getServer(), player, tag, data.toByteArray()));
        }
        pluginManager.getPlugins().forEach(Plugin::onDisable);
        System.exit(0);
    }
}
