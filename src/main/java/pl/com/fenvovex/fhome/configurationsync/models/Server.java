package pl.com.fenvovex.fhome.configurationsync.models;

/**
 * Export form of the network connection: its alias, description and project version.
 */
public class Server {

    private String alias;
    private String desc;
    private Integer projectVersion;

    public Server(String alias, String desc, Integer projectVersion) {
        this.alias = alias;
        this.desc = desc;
        this.projectVersion = projectVersion;
    }

    public String getAlias() {
        return alias;
    }

    public String getDesc() {
        return desc;
    }
}
