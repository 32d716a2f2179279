// Stand-in for the platform's kd.bos.mservice.catalog.view.ServiceCatalogManager: the catalogue of the services this node
// offers, i.e. the service declarations (META-INF/services/<interface> -> implementations) on its class path, by package.
package kd.bos.mservice.catalog.view;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class ServiceCatalogManager {

    private static final String DIR = "META-INF/services/";
    private static volatile Map<String, List<String>> services;

    public static CatalogNode getAllCatalog() {
        CatalogNode root = new CatalogNode("", "");
        for (String service : services().keySet()) {
            CatalogNode node = root;
            for (String part : packageOf(service).split("\\.")) {
                node = node.child(part);
            }
        }
        return root;
    }

    public static List<MServiceInfo> getServiceByPackage(String pkg) {
        List<MServiceInfo> list = new ArrayList<>();
        services().forEach((service, impls) -> {
            if (packageOf(service).equals(pkg)) {
                list.add(new MServiceInfo(service, pkg, impls));
            }
        });
        return list;
    }

    private static String packageOf(String className) {
        int dot = className.lastIndexOf('.');
        return dot < 0 ? "" : className.substring(0, dot);
    }

    private static Map<String, List<String>> services() {
        if (services == null) {
            Map<String, List<String>> map = new TreeMap<>();
            try {
                Enumeration<URL> dirs = ServiceCatalogManager.class.getClassLoader().getResources(DIR);
                while (dirs.hasMoreElements()) {
                    URL url = dirs.nextElement();
                    if ("jar".equals(url.getProtocol())) {
                        JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                        for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                            JarEntry entry = e.nextElement();
                            if (entry.getName().startsWith(DIR) && !entry.isDirectory()) {
                                try (InputStream in = jar.getInputStream(entry)) {
                                    add(map, entry.getName().substring(DIR.length()), in);
                                }
                            }
                        }
                    } else if ("file".equals(url.getProtocol())) {
                        File[] files = new File(url.toURI()).listFiles(File::isFile);
                        for (File file : files == null ? new File[0] : files) {
                            try (InputStream in = Files.newInputStream(file.toPath())) {
                                add(map, file.getName(), in);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("service catalogue unreadable: " + e.getMessage(), e);
            }
            services = map;
        }
        return services;
    }

    private static void add(Map<String, List<String>> map, String service, InputStream in) throws IOException {
        List<String> impls = map.computeIfAbsent(service, s -> new ArrayList<>());
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            int hash = line.indexOf('#');
            String impl = (hash < 0 ? line : line.substring(0, hash)).trim();
            if (!impl.isEmpty() && !impls.contains(impl)) {
                impls.add(impl);
            }
        }
    }
}
