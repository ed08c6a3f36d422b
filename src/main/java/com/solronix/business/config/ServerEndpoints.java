/*
 * Holds process-wide, assignable host names and port numbers for nine kinds of server, and turns a
 * relative path into a full http URL for one of them. Host fields start as null, and ports without
 * an initializer start at 0. buildUrl reads whatever values the fields hold at call time: it picks
 * a host by a type number 1 to 9, a port by a slot number 1 to 4, and puts them in front of the
 * path.
 */
package com.solronix.business.config;

/**
 * 所有的服务器地址列表
 */
public class ServerEndpoints
{
    /**
     * Used by buildUrl when hostType is outside 1 to 9; while it is null, the built URL contains
     * the text "null" as its host.
     */
    public static String defaultHost;

    public static String socketHost;

    public static String apiHost;

    public static String pushHost;

    public static String fileHost;

    public static String imHost;

    public static String uploadHost;

    public static String statHost;

    public static String logHost;

    public static String voiceHost;

    /**
     * Port slots 1 to 4 for hostType 2 (socketHost); slots 3 and 4 stay 0 unless assigned, and
     * buildUrl then leaves the port out.
     */
    public static int socketPort1 = 9090;

    public static int socketPort2 = 5222;

    public static int socketPort3;

    public static int socketPort4;

    /**
     * Port slots 1 to 4 for hostType 1 (apiHost); slots 1 and 2 are preset, 3 and 4 start at 0.
     */
    public static int apiPort1 = 8080;

    public static int apiPort2 = 5222;

    public static int apiPort3;

    public static int apiPort4;

    /**
     * Port slots 1 to 4 for hostType 3 (pushHost); only slot 1 has a preset value, 8080.
     */
    public static int pushPort1 = 8080;

    public static int pushPort2;

    public static int pushPort3;

    public static int pushPort4;

    /**
     * Port slots 1 to 4 for hostType 4 (fileHost); only slot 1 is preset.
     */
    public static int filePort1 = 8080;

    public static int filePort2;

    public static int filePort3;

    public static int filePort4;

    /**
     * Port slots 1 to 4 for hostType 5 (imHost); only slot 1 is preset.
     */
    public static int imPort1 = 8080;

    public static int imPort2;

    public static int imPort3;

    public static int imPort4;

    /**
     * Port slots 1 to 4 for hostType 6 (uploadHost); only slot 1 is preset.
     */
    public static int uploadPort1 = 8080;

    public static int uploadPort2;

    public static int uploadPort3;

    public static int uploadPort4;

    /**
     * Port slots 1 to 4 for hostType 7 (statHost); only slot 1 is preset.
     */
    public static int statPort1 = 8080;

    public static int statPort2;

    public static int statPort3;

    public static int statPort4;

    /**
     * Port slots 1 to 4 for hostType 8 (logHost); slots 1 to 3 are preset and slot 4 starts at 0.
     */
    public static int logPort1 = 8080;

    public static int logPort2 = 5222;

    public static int logPort3 = 9090;

    public static int logPort4;

    /**
     * Port slots 1 to 4 for hostType 9 (voiceHost); only slot 1 is preset.
     */
    public static int voicePort1 = 8080;

    public static int voicePort2;

    public static int voicePort3;

    public static int voicePort4;

    public static boolean enableFlag1;

    public static boolean enableFlag2;

    public static boolean enableFlag3;

    public static boolean enableFlag4;

    public static boolean enableFlag5;

    public static boolean enableFlag6;

    public static boolean enableFlag7;

    public static boolean enableFlag8;

    public static boolean enableFlag9;

    // 根据服务器类型(1-9)和端口序号(1-4)拼接完整地址，端口为0时不带端口
    public static String buildUrl(String paramUrl, int hostType, int portType)
    {
        // A null path is returned as null without any lookup.
        if (null != paramUrl)
        {
            // An empty path is returned as it is, with no host added.
            if (paramUrl.length() < 1)
            {
                return paramUrl;
            }
            String url;
            // These defaults hold for anything the switch below does not match. An unknown
            // hostType keeps defaultHost, and a portType outside 1 to 4 keeps 8080 for every host
            // type; for example, (1, 7) gives apiHost with 8080.
            String host = defaultHost;
            int port = 8080;
            switch (hostType)
            {
                // Example: hostType 1 with portType 2 picks apiHost and apiPort2, which is 5222
                // unless reassigned.
                case 1:
                    host = apiHost;
                    if (portType == 1)
                    {
                        port = apiPort1;
                    }
                    else if (portType == 2)
                    {
                        port = apiPort2;
                    }
                    else if (portType == 3)
                    {
                        port = apiPort3;
                    }
                    else if (portType == 4)
                    {
                        port = apiPort4;
                    }

                    break;
                case 2:
                    host = socketHost;
                    if (portType == 1)
                    {
                        port = socketPort1;
                    }
                    else if (portType == 2)
                    {
                        port = socketPort2;
                    }
                    else if (portType == 3)
                    {
                        port = socketPort3;
                    }
                    else if (portType == 4)
                    {
                        port = socketPort4;
                    }
                    break;
                case 3:
                    host = pushHost;
                    if (portType == 1)
                    {
                        port = pushPort1;
                    }
                    else if (portType == 2)
                    {
                        port = pushPort2;
                    }
                    else if (portType == 3)
                    {
                        port = pushPort3;
                    }
                    else if (portType == 4)
                    {
                        port = pushPort4;
                    }
                    break;
                case 4:
                    host = fileHost;
                    if (portType == 1)
                    {
                        port = filePort1;
                    }
                    else if (portType == 2)
                    {
                        port = filePort2;
                    }
                    else if (portType == 3)
                    {
                        port = filePort3;
                    }
                    else if (portType == 4)
                    {
                        port = filePort4;
                    }
                    break;
                case 5:
                    host = imHost;
                    if (portType == 1)
                    {
                        port = imPort1;
                    }
                    else if (portType == 2)
                    {
                        port = imPort2;
                    }
                    else if (portType == 3)
                    {
                        port = imPort3;
                    }
                    else if (portType == 4)
                    {
                        port = imPort4;
                    }
                    break;
                case 6:
                    host = uploadHost;
                    if (portType == 1)
                    {
                        port = uploadPort1;
                    }
                    else if (portType == 2)
                    {
                        port = uploadPort2;
                    }
                    else if (portType == 3)
                    {
                        port = uploadPort3;
                    }
                    else if (portType == 4)
                    {
                        port = uploadPort4;
                    }
                    break;
                case 7:
                    host = statHost;
                    if (portType == 1)
                    {
                        port = statPort1;
                    }
                    else if (portType == 2)
                    {
                        port = statPort2;
                    }
                    else if (portType == 3)
                    {
                        port = statPort3;
                    }
                    else if (portType == 4)
                    {
                        port = statPort4;
                    }
                    break;
                case 8:
                    host = logHost;
                    if (portType == 1)
                    {
                        port = logPort1;
                    }
                    else if (portType == 2)
                    {
                        port = logPort2;
                    }
                    else if (portType == 3)
                    {
                        port = logPort3;
                    }
                    else if (portType == 4)
                    {
                        port = logPort4;
                    }
                    break;
                case 9:
                    host = voiceHost;
                    if (portType == 1)
                    {
                        port = voicePort1;
                    }
                    else if (portType == 2)
                    {
                        port = voicePort2;
                    }
                    else if (portType == 3)
                    {
                        port = voicePort3;
                    }
                    else if (portType == 4)
                    {
                        port = voicePort4;
                    }
                    break;
                default:
                    break;
            }

            if (paramUrl.startsWith("/"))
            {
                // 0 marks a slot with no port, so the ":port" part is left out.
                if (port == 0)
                {
                    url = "http://" + host + paramUrl;
                }
                else
                {
                    url = "http://" + host + ":" + port + paramUrl;
                }
                paramUrl = url;
            }
            else if (paramUrl.equals(""))
            {
                if (port == 0)
                {
                    url = "http://" + host;
                }
                else
                {
                    url = "http://" + host + ":" + port;
                }
                paramUrl = url;
            }
        }
        // Returns either the built URL or the input as it was received.
        return paramUrl;
    }
}
