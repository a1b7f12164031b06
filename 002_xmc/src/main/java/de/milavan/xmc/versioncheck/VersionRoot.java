package de.milavan.xmc.versioncheck;

import java.util.HashMap;

public class VersionRoot {

    private VersionCheck.XType type;
    private HashMap<Integer, VersionNode> nodes;

    public VersionRoot(VersionCheck.XType type, HashMap<Integer, VersionNode> nodes) {
        this.nodes = nodes;
        this.type = type;
    }

    public VersionCheck.XType getType() {
        return type;
    }

    public HashMap<Integer, VersionNode> getNodes() {
        return nodes;
    }

    // Nodes are keyed by index from 0, so the last key is size - 1
    public VersionNode getHighestNode() {
        // Keys must run from 0 to size - 1 without gaps; an empty map yields null here.
        return nodes.get(nodes.size() - 1);
    }
}
