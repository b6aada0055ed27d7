/*
 * Static helpers that turn socket, connection and status values into pipe-separated text for log
 * lines, alongside string constants used as log category, message and parameter labels. All the
 * methods are stateless. Many of them pad fields to fixed widths with
 * StringUtils.generateFormattedString so that columns line up across log lines. Numeric codes map
 * to names, with "Unknown" or an empty string as the fallback. The format overloads are chosen by
 * argument type, and the SocketEntityInfo overload routes to the request or response form.
 */
package com.obmevel.wallcooler.log;

import com.obmevel.net.JxSocket;
import com.obmevel.net.JxSocketAddress;
import com.obmevel.net.JxSocketDataChunk;
import com.obmevel.net.server.SocketEntityInfo;
import com.obmevel.net.server.SocketRequestInfo;
import com.obmevel.net.server.SocketResponseInfo;
import com.obmevel.util.IntegerUtils;
import com.obmevel.util.StringUtils;
import com.obmevel.util.history.JxStatus;
import com.obmevel.util.log.JxLogger;
import com.obmevel.util.net.IPAddressUtil;

import java.net.Socket;

public class WCCLogUtil
{
    /**
     * Category labels written into log lines. Several values also appear among the MSG_ constants
     * ("Update", "Start", "Stop"), so the logged text alone does not show which group it came
     * from.
     */
    public static final String TYPE_STATUS = "Status";
    public static final String TYPE_SOCKET = "Socket";
    public static final String TYPE_READ = "Read";
    public static final String TYPE_WRITE = "Write";
    public static final String TYPE_INTERNAL = "Internal";
    public static final String TYPE_CONNECT = "Connect";
    public static final String TYPE_DISCONNECT = "Disconnect";
    public static final String TYPE_MESSAGE = "Message";
    public static final String TYPE_START = "Start";
    public static final String TYPE_STOP = "Stop";
    public static final String TYPE_ACCEPT = "Accept";
    public static final String TYPE_PARAM = "Parameter";
    public static final String TYPE_ACTIVITY = "Activity";
    public static final String TYPE_STATISTICS = "Statistics";
    public static final String TYPE_DISPATCH = "Dispatch";
    public static final String TYPE_COMPRESS = "Compress";
    public static final String TYPE_LOCK = "Lock";
    public static final String TYPE_REQUEST = "Request";
    public static final String TYPE_CONNECTION = "Connection";
    public static final String TYPE_TUNNEL = "Tunnel";
    public static final String TYPE_CHECK = "Check";
    public static final String TYPE_INFO = "Info";
    public static final String TYPE_FLUSH = "Flush";
    public static final String TYPE_GET = "Get";
    public static final String TYPE_ADD = "Add";
    public static final String TYPE_UPDATE = "Update";
    public static final String TYPE_DELETE = "Delete";
    public static final String TYPE_TEST = "Test";
    public static final String TYPE_RELEASE = "Release";
    public static final String TYPE_INITIALIZE = "Init";
    public static final String TYPE_HANDSHAKE = "Handshake";
    public static final String TYPE_HEARTBEAT = "Heartbeat";

    /**
     * Outcome and action words that follow a category in a log line.
     */
    public static final String MSG_FAILED = "Failed";
    public static final String MSG_OK = "OK";
    public static final String MSG_UPDATE = "Update";
    public static final String MSG_TIMEOUT = "Timeout";
    public static final String MSG_START = "Start";
    public static final String MSG_STOP = "Stop";
    public static final String MSG_ACQUIRE = "Acquire";
    public static final String MSG_RELEASE = "Release";
    public static final String MSG_ADD = "Add";
    public static final String MSG_REMOVE = "Remove";
    public static final String MSG_KILL = "Kill";

    /**
     * Parameter names written into logs; PARAM_COMPRESSED is logged as "Zipped", not as its
     * constant name.
     */
    public static final String PARAM_STATUS = "Status";
    public static final String PARAM_MSG = "Message";
    public static final String PARAM_SIZE = "Size";
    public static final String PARAM_FLAGS = "Flags";
    public static final String PARAM_COMPRESSED = "Zipped";
    public static final String PARAM_ADDRESS = "Address";
    public static final String PARAM_VPORT = "VirtualPort";
    public static final String PARAM_TYPE = "Type";
    public static final String PARAM_ID = "ID";
    public static final String PARAM_PORT = "Port";
    public static final String PARAM_SOCKET = "Socket";
    public static final String PARAM_REQUEST = "Request";
    public static final String PARAM_RESPONSE = "Response";
    public static final String PARAM_TIME = "Time";
    public static final String PARAM_TIMEOUT = "Timeout";
    public static final String PARAM_PROCESSING_TIME = "ProcessingTime";
    public static final String PARAM_CONNECTION_ID = "CxnID";
    public static final String PARAM_CONNECTION = "Connection";
    public static final String PARAM_INFO = "Information";
    public static final String PARAM_USER = "User";
    public static final String PARAM_LOGIN = "Login";
    public static final String PARAM_SERVER = "Server";
    public static final String PARAM_SERVER_AVAILABLE = "Available";
    public static final String PARAM_SQL_CONNECTION = "SQL Connection";
    public static final String PARAM_NAME = "Name";
    public static final String PARAM_CONTEXT = "Context";
    public static final String PARAM_HOST = "Host";

    /**
     * Record type labels; the later ones contain spaces, unlike the single-word labels above.
     */
    public static final String TYPE_ONLINE_ACCOUNT = "OnlineAccount";
    public static final String TYPE_CONNECTION_INFO = "ConnectionInfo";
    public static final String TYPE_CONNECTION_BRIDGE = "ConnectionBridge";
    public static final String TYPE_CONNECTION_STATS = "ConnectionStats";
    public static final String TYPE_CONNECTION_STATS_HIST = "ConnectionStatsHist";
    public static final String TYPE_SERVER = "OnlineServer";
    public static final String TYPE_SERVER_INFO = "ServerInfo";
    public static final String TYPE_SERVER_INFO_HIST = "ServerInfoHist";
    public static final String TYPE_USER = "OnlineUser";
    public static final String TYPE_USER_ROLE = "OnlineUserRole";

    public static final String TYPE_SCHEME_ONLINE = "Scheme Online";
    public static final String TYPE_SCHEME_PASS = "Scheme Pass";
    public static final String TYPE_SCHEME_PASS_TRANSACTION = "Scheme Pass Transaction";
    public static final String TYPE_MAIL_SENT = "Mail Sent";
    public static final String TYPE_MAIL_PENDING = "Mail Pending";
    public static final String TYPE_MAIL = "Mail";

    // HSBC
    public static final String TYPE_HSBC_ESEC_CPI = "HSBC CPI";
    public static final String TYPE_HSBC_ESEC_CPI_COUNTRY = "HSBC CPI Country";
    public static final String TYPE_HSBC_ESEC_CPI_RESULT_CODE = "HSBC CPI Result";

    /**
     * Produces the user ID, then the data size, then the user flags in hex, each part after the
     * first preceded by " | ".
     */
    public static String format(JxSocketDataChunk dataChunk)
    {
        String logText = "";
        logText += "";
        logText += JxLogger.getIntM(dataChunk.getUserID());
        logText += " | Size=" + JxLogger.getIntM(dataChunk.getDataSize());
        logText += " | Flags=" + IntegerUtils.toHexString(dataChunk.getUserFlags(), 1, true);

        return logText;
    }

    /**
     * Maps socket states 0 to 5; any other value, such as 6 or -1, gives "Unknown".
     */
    public static String formatSocketStatus(int status)
    {
        String statusStr = "Unknown";

        if (status == 0)
            statusStr = "Closed";
        else if (status == 1)
            statusStr = "Opening";
        else if (status == 2)
            statusStr = "Open";
        else if (status == 3)
            statusStr = "Connected";
        else if (status == 4)
            statusStr = "Closing";
        else if (status == 5)
            statusStr = "Reconnect";

        return statusStr;
    }

    /**
     * Maps connection result codes: 0 and 1 are non-error states, and the listed negative codes
     * are specific failures. Codes with no case, such as -1, -7, -8 or any value above 1, stay
     * "Unknown".
     */
    public static String formatSocketConnectionStatus(int status)
    {
        String statusStr = "Unknown";

        switch (status)
        {
            case 0: statusStr = "Ok"; break;
            case 1: statusStr = "Socket Plugged"; break;
            case -12: statusStr = "Socket Error"; break;
            case -11: statusStr = "Virtual Port Collision"; break;
            case -2: statusStr = "Invalid Info"; break;
            case -4: statusStr = "No Socket"; break;
            case -3: statusStr = "No Server"; break;
            case -5: statusStr = "Timeout"; break;
            case -6: statusStr = "Authentication Failed"; break;
            case -13: statusStr = "No Admin Socket"; break;
            case -14: statusStr = "No Empty slot for new Socket"; break;
            case -15: statusStr = "Same socket trying to reconnect to itself"; break;
            case -9: statusStr = "Plug Connection Refused"; break;
            case -10: statusStr = "Plug Tunnel Failed"; break;
        }

        return statusStr;
    }

    /**
     * The millisecond value goes through IntegerUtils.toString with a width argument of 4,
     * followed by " ms".
     */
    public static String formatMillis(long millis)
    {
        String text = "";
        text += IntegerUtils.toString(millis, 4) + " ms";
        return text;
    }

    /**
     * A null argument, or any subtype other than request or response, fails both instanceof checks
     * and gives "(Unknown)".
     */
    public static String format(SocketEntityInfo msg)
    {
        String msgText = "(Unknown)";

        if (msg instanceof SocketRequestInfo)
            msgText = format((SocketRequestInfo) msg);
        else if (msg instanceof SocketResponseInfo)
            msgText = format((SocketResponseInfo) msg);

        return msgText;
    }

    public static String format(SocketRequestInfo sci)
    {
        String logText = "";
        logText += "" + StringUtils.generateFormattedString(sci.getUserName(), 16, false);
        logText += " | Bridge=" + StringUtils.generateFormattedString(sci.getBridgeName(), 16, false);
        logText += " | VPort=" + formatBridgeVirtualPort(sci.getVirtualPort());
        logText += " | Location=" + formatBridgeLocation(sci.getBridgeLocation());
        logText += " | Computer=" + StringUtils.generateFormattedString(sci.getComputerName(), 16, false);
        logText += " | Type=" + formatSocketType(sci.getType());
        logText += " | UKey=" + sci.getBridgeUniqueKey();
        logText += " | IP=" + StringUtils.generateFormattedString(sci.getBridgeIP(), 15, false);
        logText += " | VersionName=" + StringUtils.generateFormattedString(sci.getVersionName(), 0x10, false);
        logText += " | VersionNumber=" + StringUtils.generateFormattedString(sci.getVersionNumber(), 8, false);

        return logText;
    }

    /**
     * Unpadded. Unlike the other formats, the separators here carry two spaces after the pipe.
     */
    public static String format(SocketResponseInfo sci)
    {
        String logText = "";
        logText += "Status=" + sci.getStatus();
        logText += " |  ID=" + sci.getID();
        logText += " |  IsClient=" + sci.isClient();

        return logText;
    }

    /**
     * Treats port 5 as the default bridge and numbers the others from it: 5 gives "(Default)", 7
     * gives "Bridge 2", and 3 gives "Bridge -2".
     */
    public static String formatBridgeVirtualPortSimple(int virtualPort)
    {
        return (virtualPort == 5) ? "(Default)" : "Bridge " + Integer.toString(virtualPort - 5);
    }

    /**
     * Uses the raw port number without the offset that the Simple form applies, so 7 gives "Bridge
     * 7". The result is padded to 12.
     */
    public static String formatBridgeVirtualPort(int virtualPort)
    {
        return StringUtils.generateFormattedString((virtualPort == 5) ? "(Default)" : ("Bridge " + Integer.toString(virtualPort)), 12, false);
    }

    /**
     * Locations 1 to 3 get names; any other value yields an empty string padded to 6 so the column
     * keeps its width.
     */
    public static String formatBridgeLocation(int location)
    {
        String txt = "";

        if (location == 1)
            txt = "Home";
        else if (location == 2)
            txt = "Office";
        else if (location == 3)
            txt = "Mobile";

        return StringUtils.generateFormattedString(txt, 6, false);
    }

    /**
     * Puts the localized type in brackets, then " ==> ", then the message.
     */
    public static String format(JxStatus status)
    {
        String statusText = "";
        statusText += "[" +status.getLocalizedType() + "]"+" ==> "+status.getMessage();

        return statusText;
    }

    /**
     * A null socket gives "(No Socket)". Admin sockets show "(Admin)" in place of their type,
     * padded to 18.
     */
    public static String format(JxSocket socket)
    {
        String logText = "";

        if (socket != null)
        {
            logText += StringUtils.generateFormattedString(socket.isAdmin() ? "(Admin)" : socket.getType(), 18, false);
            logText += " | SocketID=" + socket.getSocketId();
            logText += " | InternalID=" + socket.getInternalId();
            logText += " | Status=" + WCCLogUtil.formatSocketStatus(socket.getStatus());
            logText += " | Host=" + socket.getHost();
            logText += " | VPort=" + socket.getVirtualPort();
        }
        else
        {
            logText += "(No Socket)";
        }

        return logText;
    }

    /**
     * Delegates to the long-address form, which renders the address through IPAddressUtil.
     */
    public static String formatSocketAddress(JxSocketAddress socketAddr)
    {
        return formatIPAddress(socketAddr.getAddress(), socketAddr.getPort());
    }

    public static String formatIPAddress(long address, int port)
    {
        return IPAddressUtil.toString(address) + ":" + port;
    }

    public static String formatIPAddress(String host, int port)
    {
        return host + ":" + port;
    }

    /**
     * When StringUtils.getString returns null, the type is shown as "(Admin)", matching the admin
     * label in the JxSocket format.
     */
    public static String formatSocketType(String socketType)
    {
        String type = StringUtils.getString(socketType);
        return StringUtils.generateFormattedString((type != null) ? type : "(Admin)", 16, false);
    }

    /**
     * Shows the socket's hash code in hex, then the remote endpoint followed by " -> " and the
     * local endpoint. An unconnected socket's remote address prints as "null".
     */
    public static String format(Socket socket)
    {
        String logText = "";

        if (socket != null)
        {
            logText += "" + IntegerUtils.toHexString(socket.hashCode(), true) + " " +  socket.getInetAddress() + ":" + socket.getPort() + " -> " + socket.getLocalAddress() + ":" + socket.getLocalPort() + "";
        }
        else
        {
            logText += "(No Socket)";
        }

        return logText;
    }

    /**
     * Uses a different numbering from formatSocketStatus: here 2 is Closed, 1 Connected and 3
     * Waiting, while 0 falls through to "Unknown".
     */
    public static String formatConnectionStatus(int status)
    {
        String text = "Unknown";

        if (status == 2)
            text = "Closed";
        else if (status == 1)
            text = "Connected";
        else if (status == 3)
            text = "Waiting";

        return text;
    }
}
