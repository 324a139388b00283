package com.calmelix.external.data;

import java.util.List;
import java.util.Map;

/**
 * An interface implemented by external data services.
 */
public interface CustomData {
    /**
     * @param dbConfig The Database config details, converted to a map.
     * @param cmd      The command sent to get data.
     * @return List of rows, each a map of key & object value.
     */
    List<Map<String, Object>> getData(Map<String, Object> dbConfig, String cmd);

    /**
     * @param dbConfig The Database config details, converted to a map.
     * @param cmd      The command sent to get schema.
     * @return List of column metadata, each a map of key & object value.
     */
    List<Map<String, Object>> getMetaData(Map<String, Object> dbConfig, String cmd);

    /**
     * @param dbConfig Database details for the connection.
     * @param message  Message passed to the test connection operation.
     * @return The result message of the test connection
     */
    String testConnection(Map<String, Object> dbConfig, String message);
}
