package com.obmevel.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

/**
 * This utility class provides convenience methods for Properties files.
 */
public class PropertiesUtils {
    /**
     * Failures are reported in-band: the returned Properties carries one of these keys with the
     * exception text, so a source that defines such a key itself looks like a failure to callers.
     */
    public final static String STATUS_XML_TO_PROPERTIES_ERROR =
            "LoadFromXMLError";
    public final static String STATUS_LOAD_ERROR = "LoadError";

    /**
     * Serialize properties to xml stream.
     *
     * @param properties properties
     * @param comment the service comment
     * @return java.lang.String
     */
    public static String propertiesToXML(Properties properties,
            String comment) {
        String xml = "";

        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            properties.storeToXML(stream, comment);
            xml = stream.toString();
        } catch (Exception e) {
            // On failure the caller still gets a properties XML string, with the exception text
            // placed in the comment element instead of entries.
            xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                    + "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">"
                    + "<properties>"
                    + "<comment>exception while storing Properties object to XML: "
                    + e.toString() + "</comment>" + "</properties>";
        }
        return xml;
    }

    /**
     * Serialize properties from xml string
     *
     * @param xml the XML string
     * @return java.util.Properties
     */
    public static Properties XMLtoProperties(String xml) {
        Properties props = new Properties();

        try {
            ByteArrayInputStream stream = new ByteArrayInputStream(xml
                    .getBytes());
            props.loadFromXML(stream);
            stream.close();
        } catch (Exception e) {
            // Never throws; a parse failure or a null xml is reported under
            // STATUS_XML_TO_PROPERTIES_ERROR.
            props.setProperty(STATUS_XML_TO_PROPERTIES_ERROR, e.toString());
        }

        return props;
    }

    /**
     * Serialize properties from url
     *
     * @param url the URL to get the properties from
     * @return java.util.Properties
     */
    public static Properties urlToProperties(URL url) {
        Properties props = new Properties();
        InputStream is = null;

        try {
            is = url.openStream();
            props.load(is);
        } catch (Exception e) {
            // Open and read failures both end up under STATUS_LOAD_ERROR, and the finally block
            // closes the stream however the read ends.
            props.setProperty(STATUS_LOAD_ERROR, e.toString());
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                System.out.println(
                        "Error while closing input stream in com.obmevel.util.PropertiesUtils.urlToProperties("
                                + url + ") in AtebUtils");
                e.printStackTrace();
            }
        }

        return props;
    }

    /**
     * Serialize properties from file
     *
     * @param path file path
     * @return java.util.Properties
     */
    public static Properties pathToProperties(String path) {
        Properties props = new Properties();

        // Try-with-resources closes the stream; a missing file or a read error becomes
        // STATUS_LOAD_ERROR.
        try (InputStream is = new FileInputStream(path)) {
            props.load(is);
        } catch (Exception e) {
            props.setProperty(STATUS_LOAD_ERROR, e.toString());
        }
        return props;
    }

    /**
     * Serialize properties from file using classloader
     *
     * @param path file path
     * @return java.util.Properties
     */
    public static Properties classLoaderToProperties(String path) {
        Properties props = new Properties();
        InputStream is = null;

        try {
            is = Thread.currentThread().getContextClassLoader()
                    .getResourceAsStream(path);
            // getResourceAsStream returns null for a missing resource, so load throws here and the
            // miss is reported as STATUS_LOAD_ERROR.
            props.load(is);
        } catch (Exception e) {
            props.setProperty(STATUS_LOAD_ERROR, e.toString());
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                System.out.println(
                        "Error while closing input stream in com.obmevel.util.PropertiesUtils.fileToProperties("
                                + path + ") in AtebUtils");
                e.printStackTrace();
            }
        }
        return props;
    }

    /**
     * First attempt loading properties from path.  If that fails, use the
     * passed resource name, and try to load it from the classloader.
     *
     * @param  path
     * @param  resourcePath
     * @return Properties
     */
    public static Properties contextToProperties(String path,
            String resourcePath) {
        Properties props = PropertiesUtils.pathToProperties(path);

        // compareStrings treats null as equal to the empty string, so the fallback runs only when
        // the path load left a non-empty error text; the classloader result then replaces the
        // first one entirely.
        if (!StringUtils.compareStrings(props
                .getProperty(STATUS_LOAD_ERROR), "")) {
            props = PropertiesUtils.classLoaderToProperties(resourcePath);
        }
        return props;
    }
}
