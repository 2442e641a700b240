/*
 * Mutable settings holder for a credential-file password source. It has an enable switch, the
 * credential file path, and safe and folder names, all filled through setters such as property
 * binding uses.
 */
package com.pingan.pafa.common.security.cyber;

/**
 * CyberArk密码获取配置(cyberArk.enable/credFilePath/safe/folder)
 */
public class CyberPasswordConfig {

    private boolean enable;

    private String credFilePath;

    private String safe;

    private String folder;

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public String getCredFilePath() {
        return credFilePath;
    }

    public void setCredFilePath(String credFilePath) {
        this.credFilePath = credFilePath;
    }

    public String getSafe() {
        return safe;
    }

    public void setSafe(String safe) {
        this.safe = safe;
    }

    public String getFolder() {
        return folder;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    @Override
    public String toString() {
        // The text shows every field value, including the credential file path.
        return "{enable=" + enable + ",credFilePath=" + credFilePath + ",safe=" + safe + ",folder=" + folder + "}";
    }

}
