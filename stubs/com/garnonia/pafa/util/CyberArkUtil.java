/*
 * Stand-in for the CyberArk vault SDK: not the real library. Instead of asking the vault, it reads
 * the principal's credential from the local properties file named by cyberArkCredFilePath
 * (lines "principal=password", UTF-8) and fails when that file is absent.
 */
package com.garnonia.pafa.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Properties;

public class CyberArkUtil {

    private static final String KEY_CRED_FILE_PATH = "cyberArkCredFilePath";

    private static final String KEY_PRINCIPAL = "java.naming.security.principal";

    private static final String KEY_CREDENTIALS = "java.naming.security.credentials";

    /**
     * Puts the credential found for the principal under java.naming.security.credentials; a
     * principal missing from the file leaves that key unset.
     */
    public static void cyberArkHandler(Properties properties) throws IOException {
        String path = properties.getProperty(KEY_CRED_FILE_PATH);
        File file = new File(path);
        if (!file.isFile()) {
            throw new FileNotFoundException("CyberArk cred file not found:" + file.getAbsolutePath());
        }
        Properties credentials = new Properties();
        Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
        try {
            credentials.load(reader);
        } finally {
            reader.close();
        }
        String credential = credentials.getProperty(properties.getProperty(KEY_PRINCIPAL));
        if (credential != null) {
            properties.setProperty(KEY_CREDENTIALS, credential);
        }
    }
}
