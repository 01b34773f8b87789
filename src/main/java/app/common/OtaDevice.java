/*
 * Holds one device's firmware-update details, namely name, MAC, MCU type, current and new version,
 * short and full product name and an updating flag, written through setters, read through getters
 * and printed by toString.
 */
package app.common;

public class OtaDevice {
    private String currentVersion;
    /**
     * Has a setter but no getter; only toString reads it.
     */
    private String deviceName;
    private String mac;
    private String mcuType;
    private String newVersion;
    private String productName;
    private String fullProductName;
    private Boolean isUpdating;
    /**
     * Boxed and null until setUpdating runs, so unboxing getUpdating() before then throws
     * NullPointerException.
     */
    private Boolean updating;

    public String getCurrentVersion() {
        return this.currentVersion;
    }

    public String getMac() {
        return this.mac;
    }

    public String getMcuType() {
        return this.mcuType;
    }

    public String getNewVersion() {
        return this.newVersion;
    }

    public String getProductName() {
        return this.productName;
    }

    public String getFullProductName() {
        return this.fullProductName;
    }

    public Boolean getUpdating() {
        return this.updating;
    }

    public void setCurrentVersion(String currentVersion) {
        this.currentVersion = currentVersion;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName=deviceName;
    }

    public void setMac(String mac) {
        this.mac=mac;
    }

    public void setMcuType(String mcuType) {
        this.mcuType=mcuType;
    }

    public void setNewVersion(String newVersion) {
        this.newVersion=newVersion;
    }

    public void setProductName(String  productName) {
        this.productName=productName;
    }
    public void setFullProductName(String  fullProductName) {
        this.fullProductName=fullProductName;
    }

    public void setUpdating(Boolean updating) {
        this.updating=updating;
    }

    @Override
    public String toString() {
        // Null fields print as the word null, inside the quotes for string fields, e.g.
        // deviceName='null'.
        return "OtaDevice{deviceName='" + deviceName + '\'' + ", mac='" + mac + '\'' + ", CurrentVersion='" + currentVersion + '\'' + ", newVersion='" + newVersion + '\'' + ", productName='" + productName + '\'' + ", fullProductName='" + fullProductName + '\'' + ", mcuType='" + mcuType + '\'' + ", isUpdating=" + isUpdating + '}';
    }
}
