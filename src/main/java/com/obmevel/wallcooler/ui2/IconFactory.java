/*
 * Resolves icon keys to images. Each constant is a base resource path with no size suffix or
 * extension, grouped either at top level or in nested classes by screen area. Callers pass a key,
 * and optionally a size, to getImageIcon, which builds the file name and asks the JIDE
 * IconsFactory to load it relative to this class. Constants are plain strings, so any key can be
 * combined with any size, but only files that exist on the classpath will load.
 */
package com.obmevel.wallcooler.ui2;

import com.jidesoft.icons.IconsFactory;

import javax.swing.ImageIcon;

/**
 * Class to manage the application icons
 * Each icon is identified by a unique key.
 * The application load the icons, based on the given key at run time
 */
public class IconFactory
{
  /**
   * Size suffixes appended as "_" plus the value; for example, SIZE_SMALL turns "icons/start" into
   * "icons/start_small.png".
   */
  public static final String SIZE_SMALL = "small";
  public static final String SIZE_MEDIUM = "medium";
  public static final String SIZE_NORMAL = "normal";
  public static final String SIZE_LARGE = "large";

  /**
   * Toolbar action keys. The _OFF variant is a separate file, not a derived disabled state.
   */
  public static final String ACTION_START = "icons/start";
  public static final String ACTION_STOP = "icons/stop";
  public static final String ACTION_REMOVE = "icons/delete";
  public static final String ACTION_REMOVE_OFF = "icons/delete_off";
  public static final String ACTION_CLEAR = "icons/clear";
  public static final String ACTION_HELP = "icons/help";

  /**
   * Account keys; the _OUT and _IN variants are separate images alongside the base one.
   */
  public static final String MYACCOUNT = "icons/my_account";
  public static final String MYACCOUNT_OUT = "icons/my_account_out";
  public static final String MYACCOUNT_IN = "icons/my_account_in";

  public static final String ACCOUNT = "icons/account";

  /**
   * The client, server and online status keys below all hold the three bridge_client paths, so all
   * three groups load the same images.
   */
  public static final String BRIDGES = "icons/bridges";
  public static final String BRIDGE_CLIENT_OFF = "icons/bridge_client_off";
  public static final String BRIDGE_CLIENT_ON = "icons/bridge_client_on";
  public static final String BRIDGE_CLIENT_CON = "icons/bridge_client_con";
  public static final String BRIDGE_SERVER_OFF = "icons/bridge_client_off";
  public static final String BRIDGE_SERVER_ON = "icons/bridge_client_on";
  public static final String BRIDGE_SERVER_CON = "icons/bridge_client_con";
  public static final String BRIDGE_ONLINE_OFF = "icons/bridge_client_off";
  public static final String BRIDGE_ONLINE_ON = "icons/bridge_client_on";
  public static final String BRIDGE_ONLINE_CON = "icons/bridge_client_con";

  /**
   * Connection command keys, both single and all-at-once.
   */
  public static final String CONNECT = "icons/connect";
  public static final String DISCONNECT = "icons/disconnect";
  public static final String CONNECT_ALL = "icons/connect_all";
  public static final String DISCONNECT_ALL = "icons/disconnect_all";

  public static final String JOURNAL = "icons/journal";

  public static final String TOOLS = "icons/tools";

  public static final String CONTROL_WINDOW = "icons/control_window";

  public static final String CREATE_BRIDGE = "icons/create_bridge";
  /**
   * The constant name differs from the file stem; the key is the string on the right, not the
   * name.
   */
  public static final String PERFORMANCES = "icons/statistics2";
  public static final String DHCP_OFF = "icons/dhcp_off";
  public static final String DHCP_ON = "icons/dhcp";
  /**
   * IPROUTER_* and IPROUTING_* hold the same paths and load the same files.
   */
  public static final String IPROUTER_OFF = "icons/iprouter_off";
  public static final String IPROUTER_ON = "icons/iprouter";
  public static final String IPROUTING_OFF = "icons/iprouter_off";
  public static final String IPROUTING_ON = "icons/iprouter";

  public static final String SETTINGS = "icons/settings";
  public static final String UPLOAD = "icons/upload";
  public static final String DOWNLOAD = "icons/download";
  /**
   * SSL_SIMPLE and SSL_DOUBLE load different files.
   */
  public static final String SSL_SIMPLE = "icons/ssl";
  public static final String SSL_DOUBLE = "icons/dbssl";
  public static final String WEB = "icons/web";
  public static final String WEB_FILL = "icons/web_fill";

  /**
   * Four activity states: none, incoming only, outgoing only, and both.
   */
  public static final String ACTIVITY_NONE = "icons/activity_none";
  public static final String ACTIVITY_IN = "icons/activity_in";
  public static final String ACTIVITY_OUT = "icons/activity_out";
  public static final String ACTIVITY_BOTH = "icons/activity_both";

  public static final String CONFIG = "icons/config";

  /**
   * Nested classes only group keys; they add no behavior, and their strings go through the same
   * getImageIcon.
   */
  public static class WallCooler
  {
    /**
     * These tray keys sit in their own subfolder, unlike LOGO below, which stays in the top icons
     * folder.
     */
    public static final String TRAY_SIGNED_OUT = "icons/wallcooler/tray_signedout";
    public static final String TRAY_SIGNED_IN_STOPPED = "icons/wallcooler/tray_signedin_stop";
    public static final String TRAY_SIGNED_IN = "icons/wallcooler/tray_signedin";
    public static final String TRAY_SIGNED_IN_ERROR = "icons/wallcooler/tray_signedin_error";
    public static final String TRAY_SIGNED_IN_RUN = "icons/wallcooler/tray_run";
    public static final String LOGO = "icons/logo";
    public static final String SPLASH_SCREEN = "icons/wallcooler/splash_screen";
  }

  public static class Vedivi
  {
    /**
     * Subfolder key for the shaded logo.
     */
    public static final String LOGO_SHADE = "icons/vedivi/logo_shade";
  }

  public static class Wizard
  {
    /**
     * Wizard images live in their own subfolder and use mixed-case file names, which must match
     * the resource exactly.
     */
    public static final String CONFIGURE_BRIDGE = "icons/wizard/ConfigureBridge";
  }

  public static class Tools
  {
    /**
     * File names here contain hyphens; they are used as written.
     */
    public static final String RDP_ON = "icons/tools/RDP-on";
    public static final String NET_FILE_SHARING_ON = "icons/tools/netsharing-on";
  }

  public static class Misc
  {
    /**
     * Separator images in horizontal and vertical form.
     */
    public static final String HRZ_SEPARATOR = "icons/misc/hrz_separator";
    public static final String VRT_SEPARATOR = "icons/misc/vrt_separator";
  }
  public static class Task
  {
    /**
     * Most task keys use the task subfolder, but TASK_RUNNING points at the top icons folder.
     */
    public static final String ALERT_CLOSE = "icons/task/close";
    public static final String ALERT_DELETE = "icons/task/delete";
    public static final String TASK_ERROR = "icons/task/task_error";
    public static final String TASK_WARNING = "icons/task/task_warning";
    public static final String TASK_OK = "icons/task/task_ok";
    public static final String TASK_RUNNING = "icons/task_run";
    public static final String TASK_STATUS_ERROR = "icons/task/task_status_error";
    public static final String TASK_STATUS_OK = "icons/task/task_status_ok";
    public static final String TASK_STATUS_WARN = "icons/task/task_status_warn";
    public static final String TASK_STATUS_INFO = "icons/task/task_status_info";
  }

  public static class Service
  {
    /**
     * Service status keys, kept at the top icons folder.
     */
    public static final String SERVICE_STOP = "icons/service_stop";
    public static final String SERVICE_DISABLED = "icons/service_disabled";
    public static final String SERVICE_OK = "icons/service_ok";
    public static final String SERVICE_WARN = "icons/service_warn";
  }

  public static class Options
  {
    /**
     * One key per settings page.
     */
    public static final String SETTINGS_GENERAL = "icons/settings_general";
    public static final String SETTINGS_SECURITY = "icons/settings_security";
    public static final String SETTINGS_CONNECTIVITY = "icons/settings_connectivity";
    public static final String SETTINGS_HISTORY = "icons/settings_history";
  }

  public static class Bridge
  {
    /**
     * Bridge status keys are built as role, location and state, where the state is one of OFF, ON,
     * CON or SERVER.
     */
    public static final String BRIDGE_CLIENT_HOME_OFF = "icons/bridge_client_home_off";
    public static final String BRIDGE_CLIENT_HOME_ON = "icons/bridge_client_home_on";
    public static final String BRIDGE_CLIENT_HOME_CON = "icons/bridge_client_home_con";
    public static final String BRIDGE_SERVER_OFFICE_OFF = "icons/bridge_server_office_off";
    public static final String BRIDGE_SERVER_OFFICE_ON = "icons/bridge_server_office_on";
    public static final String BRIDGE_SERVER_OFFICE_CON = "icons/bridge_server_office_con";
    public static final String BRIDGE_ONLINE_HOME_OFF = "icons/bridge_online_home_off";
    public static final String BRIDGE_ONLINE_HOME_ON = "icons/bridge_online_home_on";
    public static final String BRIDGE_ONLINE_HOME_SERVER = "icons/bridge_online_home_server";
    public static final String BRIDGE_ONLINE_HOME_CON = "icons/bridge_online_home_con";
    public static final String BRIDGE_ONLINE_OFFICE_OFF = "icons/bridge_online_office_off";
    public static final String BRIDGE_ONLINE_OFFICE_ON = "icons/bridge_online_office_on";
    public static final String BRIDGE_ONLINE_OFFICE_SERVER = "icons/bridge_online_office_server";
    public static final String BRIDGE_ONLINE_OFFICE_CON = "icons/bridge_online_office_con";
    public static final String BRIDGE_ONLINE_MOBILE_OFF = "icons/bridge_online_mobile_off";
    public static final String BRIDGE_ONLINE_MOBILE_ON = "icons/bridge_online_mobile_on";
    public static final String BRIDGE_ONLINE_MOBILE_SERVER = "icons/bridge_online_mobile_server";
    public static final String BRIDGE_ONLINE_MOBILE_CON = "icons/bridge_online_mobile_con";

    /**
     * Bridge type keys, each with a separate _OFF image.
     */
    public static final String TYPE_DIRECT = "icons/bridge_type_direct";
    public static final String TYPE_ONLINE = "icons/bridge_type_online";
    public static final String TYPE_DIRECT_OFF = "icons/bridge_type_direct_off";
    public static final String TYPE_ONLINE_OFF = "icons/bridge_type_online_off";

    /**
     * Location keys for home, office and mobile, each with an _OFF image.
     */
    public static final String LOCATION_HOME = "icons/bridge_location_home";
    public static final String LOCATION_HOME_OFF = "icons/bridge_location_home_off";
    public static final String LOCATION_OFFICE = "icons/bridge_location_office";
    public static final String LOCATION_OFFICE_OFF = "icons/bridge_location_office_off";
    public static final String LOCATION_MOBILE = "icons/bridge_location_mobile";
    public static final String LOCATION_MOBILE_OFF = "icons/bridge_location_mobile_off";
  }

  /**
   * Returns null for a null name without any lookup. A null size skips the suffix: "icons/start"
   * becomes "icons/start.png", while size "large" gives "icons/start_large.png".
   */
  public static ImageIcon getImageIcon(String name, String size)
  {
    if (name != null)
    {
      String strPath = name;

      // Add size if any
      if (size != null)
      {
        strPath += "_" + size;
      }

      // Add extension
      strPath += ".png";

      // The built path is passed with IconFactory.class, so IconsFactory resolves it as a resource
      // relative to this class.
      return IconsFactory.getImageIcon(IconFactory.class, strPath);
    }
    else
    {
      return null;
    }
  }

  /**
   * Development entry point that passes this class to IconsFactory.generateHTML; the application
   * does not need it to load icons.
   */
  public static void main(String args[])
  {
    IconsFactory.generateHTML(IconFactory.class);
  }
}
