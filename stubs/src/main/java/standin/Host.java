// Stand-in for the host program that loads the plug-in (Bukkit/Paper, Fabric, Forge, legacy Forge
// or Velocity; none can be had here). Its game server is an echo server on
// 127.0.0.1:<server-port of ./server.properties, 25565 without one>; the plug-in jar gets a class
// loader of its own and is started as that host starts it. A line on stdin, or its end, stops it.
//
// java -cp "target/nekorelay-0.0.24-stubs.jar:target/lib/*" standin.Host PLATFORM PLUGIN_JAR
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.Guice;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import net.fabricmc.api.DedicatedServerModInitializer;
import net.minecraftforge.fml.common.Mod;

import org.bukkit.plugin.java.JavaPlugin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;

public final class Host {

    private Host() {}

    public static void main(String[] args) throws Exception {
        String platform = args[0];
        File jar = new File(args[1]);
        int port = serverPort();
        startEchoServer(port);
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()},
                Host.class.getClassLoader());
        Runnable stop;
        switch (platform) {
            case "bukkit":
                Map<String, Object> yml = new Yaml().load(descriptor(loader, "plugin.yml"));
                JavaPlugin plugin = (JavaPlugin) create(loader, (String) yml.get("main"));
                plugin.init(() -> port, new File("plugins", (String) yml.get("name")));
                plugin.onEnable();
                stop = plugin::onDisable;
                break;
            case "fabric":
                // Fabric runs every entrypoint listed under "server", after any "main" ones, but
                // this stub runs only the first server entry.
                String entry = json(loader, "fabric.mod.json").getAsJsonObject("entrypoints")
                        .getAsJsonArray("server").get(0).getAsString();
                ((DedicatedServerModInitializer) create(loader, entry)).onInitializeServer();
                stop = () -> { }; // the mod's shutdown hook stops it as the JVM exits
                break;
            case "forge":
            case "forgelegacy":
                // FMLEnvironment and FMLCommonHandler report a dedicated server by default.
                constructMods(loader, jar);
                // Either Forge generation fires lifecycle and stopping events to a mod. None
                // follow here, and none fire at stop, so only the @Mod constructor ever runs.
                stop = () -> { };
                break;
            case "velocity":
                stop = startVelocity(loader, port);
                break;
            default:
                throw new IllegalArgumentException("unknown platform " + platform);
        }
        System.out.println("host: " + platform + " started; press Enter to stop");
        new BufferedReader(new InputStreamReader(System.in)).readLine();
        stop.run();
        System.exit(0);
    }

    private static Runnable startVelocity(URLClassLoader loader, int port) throws Exception {
        JsonObject desc = json(loader, "velocity-plugin.json");
        String id = desc.get("id").getAsString();
        ProxyServer proxy = () -> new InetSocketAddress("127.0.0.1", port);
        Logger logger = LoggerFactory.getLogger(id);
        Path dataDir = Paths.get("plugins", id);
        Object plugin = Guice.createInjector(binder -> {
            binder.bind(ProxyServer.class).toInstance(proxy);
            binder.bind(Logger.class).toInstance(logger);
            binder.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(dataDir);
        }).getInstance(loader.loadClass(desc.get("main").getAsString()));
        fire(plugin, new ProxyInitializeEvent());
        return () -> fire(plugin, new ProxyShutdownEvent());
    }

    /** Calls each @Subscribe method of {@code plugin} that takes this event. */
    private static void fire(Object plugin, Object event) {
        for (Method m : plugin.getClass().getMethods()) {
            if (m.isAnnotationPresent(Subscribe.class) && m.getParameterCount() == 1
                    && m.getParameterTypes()[0] == event.getClass()) {
                try {
                    m.invoke(plugin, event);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** Constructs every class of the jar that carries @Mod, as FML does. */
    private static void constructMods(URLClassLoader loader, File jar) throws Exception {
        try (JarFile file = new JarFile(jar)) {
            for (Enumeration<JarEntry> e = file.entries(); e.hasMoreElements(); ) {
                String name = e.nextElement().getName();
                if (name.endsWith(".class")) {
                    // FML finds @Mod by scanning class files without loading them, but here every
                    // class of the jar is loaded so that its annotation can be read.
                    Class<?> c = loader.loadClass(name.replace('/', '.').replace(".class", ""));
                    if (c.isAnnotationPresent(Mod.class)) {
                        c.getDeclaredConstructor().newInstance();
                    }
                }
            }
        }
    }

    private static Object create(ClassLoader loader, String className) throws Exception {
        return loader.loadClass(className).getDeclaredConstructor().newInstance();
    }

    /** A descriptor from the plug-in jar itself, not from the host's class path. */
    private static InputStream descriptor(URLClassLoader loader, String name) throws IOException {
        URL url = loader.findResource(name);
        if (url == null) {
            throw new IOException(name + " is not in the plug-in jar");
        }
        return url.openStream();
    }

    private static JsonObject json(URLClassLoader loader, String name) throws IOException {
        try (InputStream in = descriptor(loader, name)) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject();
        }
    }

    private static int serverPort() throws IOException {
        Properties p = new Properties();
        File file = new File("server.properties");
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                p.load(in);
            }
        }
        return Integer.parseInt(p.getProperty("server-port", "25565").trim());
    }

    private static void startEchoServer(int port) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("host: game server (echo) on 127.0.0.1:" + port);
        Relay.daemon(() -> {
            while (true) {
                try {
                    Socket s = server.accept();
                    Relay.daemon(() -> echo(s));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    private static void echo(Socket s) {
        try (Socket socket = s) {
            Relay.copyStream(socket.getInputStream(), socket.getOutputStream());
        } catch (IOException ignored) {
            // the player left
        }
    }
}
