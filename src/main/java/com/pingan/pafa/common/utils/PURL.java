/*
 * Parses connection URL text into a protocol, credentials, a host list, a path and query
 * parameters. valueOf cuts off the query first, then chooses the protocol form, then hands the
 * authority part to parseAuthority, which splits it into user info and comma-separated hosts. Both
 * helpers write the instance fields directly. The first host and its port are kept apart from the
 * full address list. There are no setters, so a PURL returned by valueOf does not change
 * afterwards.
 */
package com.pingan.pafa.common.utils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 配置地址URL, 格式:
 * <pre>
 *   protocol://[user[:password]@]host[:port][,host2[:port2]...][/path][?k1=v1&amp;k2=v2]
 *   protocol:/path
 *   host[:port]
 * </pre>
 * e.g. "redis://u:pw@h1:6379,h2:6380/db?timeout=2000", "local://classpath:/x", "local:///data".
 */
public class PURL {

    /** 原始文本 */
    private final String text;

    private String protocol;

    private String username;

    private String password;

    /** 第一个主机 */
    private String host;

    /** 第一个主机的端口,未指定时为0 */
    private int port;

    /** 主机列表,如 "h1:1,h2:2" */
    private String address;

    private String path;

    private final Map<String, String> parameters = new LinkedHashMap<String, String>();

    protected PURL(String text) {
        this.text = text;
    }

    /**
     * 解析URL文本
     * @param url URL文本
     * @return PURL
     * @throws IllegalArgumentException 格式错误时
     */
    public static PURL valueOf(String url) {
        // The input is trimmed before parsing, and the trimmed text is what toString returns.
        if (url == null || (url = url.trim()).length() == 0) {
            throw new IllegalArgumentException("url is null.");
        }
        PURL purl = new PURL(url);
        String rest = url;
        // 参数
        int i = rest.indexOf('?');
        // The query is split off at the first '?', so a later '?' stays inside parameter values,
        // and a '/' or '@' in the query cannot affect the steps below.
        if (i >= 0) {
            purl.parseParameters(rest.substring(i + 1));
            rest = rest.substring(0, i);
        }
        // 协议
        String authority = null;
        i = rest.indexOf("://");
        if (i >= 0) {
            // E.g. "://h" has no protocol name and is rejected.
            if (i == 0) {
                throw new IllegalArgumentException("url<" + url + "> missing protocol.");
            }
            purl.protocol = rest.substring(0, i);
            rest = rest.substring(i + 3);
            int j = rest.indexOf('/');
            if (j < 0) {
                authority = rest;
            } else if (j == 0) {
                // "p:///data": no host, the path stays absolute
                purl.path = rest;
            } else {
                // "p://h/path": path is relative to the host
                authority = rest.substring(0, j);
                purl.path = rest.substring(j + 1);
            }
        } else {
            // Without "://", a ':/' marks the one-slash form; e.g. "local:/data" gives protocol
            // local and path data, with no host.
            i = rest.indexOf(":/");
            if (i >= 0) {
                // "p:/path": path without its leading slash, as for "p://h/path"
                if (i == 0) {
                    throw new IllegalArgumentException("url<" + url + "> missing protocol.");
                }
                purl.protocol = rest.substring(0, i);
                purl.path = rest.substring(i + 2);
            } else {
                // bare "host:port[/path]"
                int j = rest.indexOf('/');
                if (j < 0) {
                    authority = rest;
                } else {
                    authority = rest.substring(0, j);
                    purl.path = rest.substring(j + 1);
                }
            }
        }
        if (purl.path != null && purl.path.length() == 0) {
            purl.path = null;
        }
        if (authority != null && authority.length() > 0) {
            purl.parseAuthority(authority);
        }
        return purl;
    }

    private void parseParameters(String query) {
        // Pairs are split on '&' and their keys and values trimmed, with no URL decoding. A
        // repeated key overwrites the earlier value but keeps its first position in the map.
        for (String pair : query.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int i = pair.indexOf('=');
            if (i < 0) {
                // A key without '=' is stored with an empty value, which getParameter reports as
                // null.
                parameters.put(pair.trim(), "");
            } else {
                parameters.put(pair.substring(0, i).trim(), pair.substring(i + 1).trim());
            }
        }
    }

    private void parseAuthority(String authority) {
        // lastIndexOf lets the password contain '@'; e.g. "u:p@x@h" gives username u and password
        // p@x.
        int i = authority.lastIndexOf('@');
        if (i >= 0) {
            String userInfo = authority.substring(0, i);
            authority = authority.substring(i + 1);
            int j = userInfo.indexOf(':');
            if (j >= 0) {
                username = userInfo.substring(0, j);
                password = userInfo.substring(j + 1);
            } else {
                username = userInfo;
            }
            // An empty user, as in ":pw@h", yields a null username but keeps the password pw.
            if (username.length() == 0) {
                username = null;
            }
        }
        if (authority.length() == 0) {
            return;
        }
        StringBuilder hosts = new StringBuilder();
        // Hosts are comma-separated and blank entries are dropped, e.g. "h1:1,,h2" keeps h1:1 and
        // h2.
        String[] items = authority.split(",");
        for (int k = 0; k < items.length; k++) {
            String item = items[k].trim();
            if (item.length() == 0) {
                continue;
            }
            String itemHost = item;
            int itemPort = 0;
            int j = item.lastIndexOf(':');
            // A trailing ':' belongs to the host, as in "classpath:".
            if (j >= 0 && j < item.length() - 1) {
                itemHost = item.substring(0, j);
                try {
                    itemPort = Integer.parseInt(item.substring(j + 1).trim());
                } catch (NumberFormatException ex) {
                    throw new IllegalArgumentException("url<" + text + "> port error:" + item, ex);
                }
                // Ports outside 0..65535 are rejected, with the full URL text in the message; 0 is
                // accepted and reads the same as no port.
                if (itemPort < 0 || itemPort > 65535) {
                    throw new IllegalArgumentException("url<" + text + "> port error:" + item);
                }
            }
            // Only the first non-blank item sets host and port; e.g. for "h1:6379,h2:6380" host is
            // h1 and port is 6379.
            if (host == null) {
                host = itemHost;
                port = itemPort;
            }
            if (hosts.length() > 0) {
                hosts.append(',');
            }
            hosts.append(item);
        }
        if (hosts.length() > 0) {
            address = hosts.toString();
        }
    }

    public String getProtocol() {
        return protocol;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    /**
     * @return 第一个主机名,没有时为null
     */
    public String getHost() {
        return host;
    }

    /**
     * @return 第一个主机的端口,未指定时为0
     */
    public int getPort() {
        return port;
    }

    /**
     * @param defaultPort 未指定端口时的默认值
     * @return 端口
     */
    public int getPort(int defaultPort) {
        return port > 0 ? port : defaultPort;
    }

    /**
     * @return 主机列表,如 "h1:1,h2:2"
     */
    public String getAddress() {
        return address;
    }

    public String getPath() {
        return path;
    }

    public Map<String, String> getParameters() {
        // Callers get a read-only view, so the parsed parameters cannot be changed through it.
        return Collections.unmodifiableMap(parameters);
    }

    public String getParameter(String key) {
        String value = parameters.get(key);
        // An empty value counts as absent, so "?a=" and "?a" both give null here.
        if (value == null || value.length() == 0) {
            return null;
        }
        return value;
    }

    public int getParameter(String key, int defaultValue) {
        String value = getParameter(key);
        // A non-numeric value throws NumberFormatException rather than falling back to the
        // default.
        return value == null ? defaultValue : Integer.parseInt(value);
    }

    public long getParameter(String key, long defaultValue) {
        String value = getParameter(key);
        return value == null ? defaultValue : Long.parseLong(value);
    }

    public boolean getParameter(String key, boolean defaultValue) {
        String value = getParameter(key);
        // Any text other than "true", in any letter case, gives false.
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    @Override
    public String toString() {
        return text;
    }
}
