/*
 * Settings bean for one ES log data source. LogConfigFactory reads the first such entry to build
 * the ES part of LogConfig.
 */
package kd.bos.eye.api.log.datasource;
/**
 * 日志ES数据源(monitor.es.config中的一项)
 */
public class LogDataSourceInfo {
    /**
     * LogConfigFactory picks https only when url starts with the lower-case text https, and
     * otherwise picks http.
     */
    private String url;
    private String number;
    private String name;
    private String index;
    /**
     * LogConfigFactory copies us and pp into LogESConfig's user and password setters. It copies
     * certificatePath and certificatePP into the cert path and cert password setters.
     */
    private String us;
    private String pp;
    /**
     * sslEnable is a primitive boolean, false until set.
     */
    private boolean sslEnable;
    private String certificatePath;
    private String certificatePP;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public String getUs() {
        return us;
    }

    public void setUs(String us) {
        this.us = us;
    }

    public String getPp() {
        return pp;
    }

    public void setPp(String pp) {
        this.pp = pp;
    }

    public boolean isSslEnable() {
        return sslEnable;
    }

    public void setSslEnable(boolean sslEnable) {
        this.sslEnable = sslEnable;
    }

    public String getCertificatePath() {
        return certificatePath;
    }

    public void setCertificatePath(String certificatePath) {
        this.certificatePath = certificatePath;
    }

    public String getCertificatePP() {
        return certificatePP;
    }

    public void setCertificatePP(String certificatePP) {
        this.certificatePP = certificatePP;
    }
}
