package de.milavan.xmc.versioncheck;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;

public class VersionCheck {

    /**
     * xMC and its add-on plugins
     */
    public static enum XType {
        xMC,
        xPermission,
        xSignIn,
        xChat,
        xBans;
    }

    private static HashMap<XType, VersionRoot> roots = null;

    /**
     * the supported builds of a type, read from versions.properties
     */
    public static synchronized VersionRoot getVersionRoot(XType type) {
        if (roots == null) {
            roots = new HashMap<XType, VersionRoot>();
            Properties builds = new Properties();
            try (InputStream in = VersionCheck.class.getResourceAsStream("/versions.properties")) {
                builds.load(in);
            } catch (IOException ex) {
            }
            for (XType xType : XType.values()) {
                String[] list = builds.getProperty(xType.name()).split(",");
                int[] sorted = new int[list.length];
                for (int i = 0; i < list.length; i++) {
                    sorted[i] = Integer.parseInt(list[i].trim());
                }
                Arrays.sort(sorted);
                HashMap<Integer, VersionNode> nodes = new HashMap<Integer, VersionNode>();
                for (int i = 0; i < sorted.length; i++) {
                    nodes.put(i, new VersionNode(sorted[i]));
                }
                roots.put(xType, new VersionRoot(xType, nodes));
            }
        }
        return roots.get(type);
    }

    public static boolean isSupported(XType type, int build) {
        for (VersionNode node : getVersionRoot(type).getNodes().values()) {
            if (node.getBuild() == build)
                return true;
        }
        return false;
    }
}
