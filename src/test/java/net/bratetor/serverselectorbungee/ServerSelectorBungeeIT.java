package net.bratetor.serverselectorbungee;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.Scanner;
import org.junit.Test;

public class ServerSelectorBungeeIT {

    @Test(timeout = 30000)
    public void answersWithWhetherSurvivalIsOnline() throws Exception {
        // Port 0 takes any free port; nothing calls accept, but connects still succeed through the
        // listen backlog.
        ServerSocket survival = new ServerSocket(0);
        Process proxy = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
                "stubs/StandInProxy.java", "127.0.0.1:" + survival.getLocalPort()).start();
        PrintStream input = new PrintStream(proxy.getOutputStream(), true);
        BufferedReader output = new BufferedReader(new InputStreamReader(proxy.getInputStream()));
        String reply = "lobby <- ServerSelector survival ";
        // At most one reply line may come from these three pairs, or the later reads would get the
        // wrong lines.
        input.println("Other ServerSelector SrvSelector Other srvselector serverselector");
        assertEquals(reply + false, output.readLine());
        Thread.sleep(7000);
        input.println("SrvSelector ServerSelector");
        assertEquals(reply + true, output.readLine());
        survival.close();
        Thread.sleep(2000);
        input.println("SrvSelector ServerSelector");
        assertEquals(reply + false, output.readLine());
        input.close();
        assertNull(output.readLine());
        assertNotNull(new Scanner(proxy.getErrorStream()).findWithinHorizon("disabled", 0));
    }
}
