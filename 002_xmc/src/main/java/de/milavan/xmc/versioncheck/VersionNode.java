package de.milavan.xmc.versioncheck;

public class VersionNode {

    private int build;

    public VersionNode(int build) {
        this.build = build;
    }

    public int getBuild() {
        return build;
    }
}
